package jes.utils;

import org.springframework.beans.BeanUtils;

public class BeanUtil {

	/** Copies the readable properties of source onto target (Spring's BeanUtils). */
	public static void copyProperties(Object source, Object target) {
		BeanUtils.copyProperties(source, target);
	}
}
