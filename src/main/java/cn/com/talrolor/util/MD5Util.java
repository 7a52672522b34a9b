/*
 * Hashes the text's bytes in the given charset, UTF-8 by default; an unknown charset name or null
 * text throws.
 */
package cn.com.talrolor.util;

import java.nio.charset.Charset;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 as 32 lower-case hex characters.
 */
public class MD5Util {

	public static String getMD5(String text) {
		return getMD5(text, "UTF-8");
	}

	public static String getMD5(String text, String charset) {
		return DigestUtils.md5Hex(text.getBytes(Charset.forName(charset)));
	}
}
