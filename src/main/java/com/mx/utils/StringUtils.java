/*
 * Hashes bytes with MD5 and spells the 16-byte digest as 32 lowercase hex characters.
 */
package com.mx.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private StringUtils() {
	}

	/**
	 * @return the MD5 digest of data as 32 lowercase hex digits
	 */
	public static String getMD5(byte[] data) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] digest = md.digest(data);
		char[] out = new char[digest.length * 2];
		for (int i = 0; i < digest.length; i++) {
			// High nibble first: a byte 0x3c gives '3', then 'c'. The & 0xf drops the sign bits
			// that >> copies in for negative bytes.
			out[i * 2] = HEX[(digest[i] >> 4) & 0xf];
			out[i * 2 + 1] = HEX[digest[i] & 0xf];
		}
		return new String(out);
	}
}
