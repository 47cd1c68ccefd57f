/*
 * Base64 through the JDK: standard encoding without line breaks, and MIME decoding, which skips
 * line breaks and other characters outside the alphabet.
 */
package com.lanrolin.ccatstep.common;

import java.util.Base64;

/**
 * Base64编码解码
 */
public class RtsBase64 {

	/** 将字节数组编码成Base64字符串*/
	public static String encodeBytes(byte[] source) {
		return Base64.getEncoder().encodeToString(source);
	}

	/** 将Base64字符串解码,不是Base64时返回null*/
	public static byte[] decode(String s) {
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
