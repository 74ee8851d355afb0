/*
 * Gives the device a random id of 40 hex digits, stored in private preferences. syncContext must
 * run before getOpenUDIDInContext, which returns null until then. After the first run, each later
 * run reads the stored id back, so the id lasts across starts.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * A random device id of 40 hex digits. syncContext keeps the app's id in its preferences, making
 * it once.
 */
public class OpenUDID {
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";
	private static String mOpenUDID = null;

	public static void syncContext(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mOpenUDID = prefs.getString(PREF_KEY, null);
		if (mOpenUDID == null) {
			mOpenUDID = generateOpenUDID();
			// commit writes the new id synchronously, so a process that dies right after still
			// finds it next time.
			prefs.edit().putString(PREF_KEY, mOpenUDID).commit();
		}
	}

	public static String getOpenUDIDInContext() {
		return mOpenUDID;
	}

	public static String generateOpenUDID() {
		byte[] bytes = new byte[20];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking makes each byte 0..255, so 0xF0 gives "f0", and 20 bytes give exactly 40
			// characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
