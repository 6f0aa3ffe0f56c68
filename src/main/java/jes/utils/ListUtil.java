package jes.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtil {

	/** A new modifiable list of the items. */
	@SafeVarargs
	public static <T> List<T> makeList(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	@SafeVarargs
	public static <T> List<T> listAnything(T... items) {
		return makeList(items);
	}
}
