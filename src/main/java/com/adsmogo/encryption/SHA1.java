/*
 * One stateless static method turns a string into a fixed-length hex digest.
 */
package com.adsmogo.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

	/** The SHA-1 of the text's UTF-8 bytes, in lower-case hex. */
	public static String SHA(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// %02x on a Byte prints its unsigned value in two digits, so -1 becomes "ff" and
				// 10 becomes "0a"; the 20 digest bytes always give 40 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
