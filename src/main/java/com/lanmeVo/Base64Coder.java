package com.lanmeVo;

import com.lanmeVo.crypt.jni.CPassNiCryptoJNI;

/**
 * Base64 엔코더/디코더
 */
public class Base64Coder {

	/**
	 * A single native instance is shared by every static call. InitializeAPI is never called on it
	 * in this class.
	 */
	private static CPassNiCryptoJNI jni = new CPassNiCryptoJNI();

	/**
	 * String 값을 base64 alogrithm을 이용하여 encode한다.
	 * @param s
	 * @return base64로 encode된 값
	 */
	public static String encode(String s) {
		// Encodes the default-charset bytes of s. Null and "" give "", never null.
		if (s == null || s.equals("")) {
			return "";
		}
		return jni.Base64Encode(s.getBytes());
	}

	/**
	 * byte[] 값을 base64 alogrithm을 이용하여 encode한다.
	 * @param data
	 * @return Base64로 encode된 값
	 */
	public static byte[] encode(byte[] data) {
		// For any non-empty array the decoded String is non-empty, so this amounts to a length-0
		// check.
		if (data == null || new String(data).equals("")) {
			return new byte[0];
		}
		return jni.Base64Encode(data).getBytes();
	}

	/**
	 * byte[] 값을 base64 alogrithm을 이용하여 encode한다.
	 * @param data
	 * @return Base64로 encode된 값
	 */
	public static String B64Enc(byte[] data) {
		// Unlike encode, an empty array is not filtered out and goes to the native encoder.
		if (data == null) {
			return "";
		}
		return jni.Base64Encode(data);
	}

	/**
	 * String 값을 base64 alogrithm을 이용하여 decode한다.
	 * @param s
	 * @return byte[]
	 */
	public static byte[] B64Dec(String s) {
		// Empty input gives null here but "" from decode(String), so callers must check for null.
		if (s == null || s.equals("")) {
			return null;
		}
		return jni.Base64Decode(s);
	}

	/**
	 * String 값을 base64 alogrithm을 이용하여 decode한다.
	 * @param s
	 * @return String
	 */
	public static String decode(String s) {
		if (s == null || s.equals("")) {
			return "";
		}
		return new String(jni.Base64Decode(s));
	}

	/**
	 * byte[] 값을 base64 alogrithm을 이용하여 decode한다.
	 * @param data
	 * @return byte[]
	 */
	public static byte[] decode(byte[] data) {
		if (data == null || new String(data).equals("")) {
			return new byte[0];
		}
		return jni.Base64Decode(new String(data));
	}
}
