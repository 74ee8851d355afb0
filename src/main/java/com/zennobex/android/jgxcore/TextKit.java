package com.zennobex.android.jgxcore;

/**
 * Names the files of the URL cache. A name maps the URL one character at a time, so that a URL's
 * prefix gives the name's prefix and a '*' in a clear call's mask still stands for the rest.
 */
public class TextKit {
	/**
	 * Letters, digits, '.', '-' and '*' stay; each other byte of the URL's UTF-8 becomes '_' and
	 * its two hex digits. With an app cache set, the name starts with the app cache's name and '@'.
	 */
	public static String getURLCacheName(String url, String appCache) {
		String name = urlToPath(url);
		if (appCache != null && appCache.length() > 0) {
			name = urlToPath(appCache) + "@" + name;
		}
		return name;
	}

	/**
	 * The slot folder 00..31 that holds the URL's cache file.
	 */
	public static int getCacheSlotNum(String url) {
		return url.hashCode() & 0x1F;
	}

	/**
	 * The extension of the URL's last path part, without query, session or anchor; "" if none.
	 */
	public static String getFileExt(String url) {
		int nEnd = url.length();
		for (char c : new char[] {'?', ';', '#'}) {
			int nPos = url.indexOf(c);
			if (nPos >= 0 && nPos < nEnd) {
				nEnd = nPos;
			}
		}
		String path = url.substring(0, nEnd);
		int nDot = path.lastIndexOf('.');
		if (nDot < 0 || nDot < path.lastIndexOf('/')) {
			return "";
		}
		return path.substring(nDot + 1);
	}

	/**
	 * A file name for a host or URL, by the rule of getURLCacheName.
	 */
	public static String urlToPath(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == '-' || c == '*') {
				sb.append(c);
			}
			else {
				sb.append(String.format("_%02x", (int) c));
			}
		}
		return sb.toString();
	}
}
