/*
 * Null-or-empty defaults for values: strings fall back to an empty string or a given replacement,
 * and the int forms fall back to 0 or a given int before parsing.
 */
package com.api.util;

/**
 * Web 관련 유틸
 */
public class webUtil {

	public static String NVL(String value) {
		if (value == null || value.equals("")) {
			return "";
		}
		return value;
	}

	public static String NVL(String value, String rep) {
		if (value == null || value.equals("")) {
			return rep;
		}
		return value;
	}

	public static String NVL(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		if (bytes.length > 0) {
			return new String(bytes);
		}
		return "";
	}

	public static int NVLtint(String value) {
		if (value == null || value.equals("")) {
			return 0;
		}
		// Text that is not a whole number, such as "12a", makes parseInt throw
		// NumberFormatException to the caller.
		return Integer.parseInt(value);
	}

	public static int NVLtint(String value, int rep) {
		if (value == null || value.equals("")) {
			return rep;
		}
		return Integer.parseInt(value);
	}
}
