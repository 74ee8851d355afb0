package com.zennobex.android.jgxcore;

import java.security.MessageDigest;

/**
 * A 64-bit code from the SHA-1 digest of a string: its first eight bytes, big-endian.
 */
public class SHACode {
	public static long getCode(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			long code = 0;
			for (int i = 0; i < 8; ++i) {
				code = (code << 8) | (digest[i] & 0xff);
			}
			return code;
		}
		catch (Exception e) {
			return text.hashCode();
		}
	}
}
