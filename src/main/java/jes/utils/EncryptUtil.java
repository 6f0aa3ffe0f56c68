package jes.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jes.pub.runtime.JesConfig;

public class EncryptUtil {

	/**
	 * AES-128 with the key setting ENCRYPT_KEY (the first 16 bytes of its SHA-256), Base64 out.
	 * ECB on purpose: the same text always gives the same cipher text, so results can be compared.
	 */
	public static String encrypt(String text) {
		String key = JesConfig.getConfigValue("ENCRYPT_KEY");
		if (StringUtils.isEmpty(key)) {
			throw new IllegalStateException("The setting ENCRYPT_KEY is missing");
		}
		try {
			byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(String.valueOf(text).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
