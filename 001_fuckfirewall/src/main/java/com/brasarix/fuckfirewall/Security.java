/*
 * encryptMsg and decryptMsg share xor, which overwrites the array it is given; XOR with the same
 * repeating key bytes undoes itself, so one key from genRandomKey both encrypts and decrypts.
 */
package com.brasarix.fuckfirewall;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * 用共享的Key加密、解密消息：UTF-8字节与Key的字节循环异或，再以Base64写成一行文本。
 */
public class Security {
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * n个随机的可打印ASCII字符，不含空白
	 */
	public static String genRandomKey(int n) {
		StringBuilder key = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			// '~' - '!' + 1 is 94, so each character lies in codes 33 to 126, the printable ASCII
			// run above the space.
			key.append((char) ('!' + RANDOM.nextInt('~' - '!' + 1)));
		}
		return key.toString();
	}

	public static String encryptMsg(String key, String msg) {
		return Base64.getEncoder().encodeToString(xor(key, msg.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * 不是用此Key加密的文本返回空字符串
	 */
	public static String decryptMsg(String key, String text) {
		try {
			byte[] msg = xor(key, Base64.getDecoder().decode(text.trim()));
			// A fresh decoder reports malformed input rather than replacing it, so bytes that are
			// not UTF-8 reach the catch.
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(msg)).toString();
		} catch (IllegalArgumentException | CharacterCodingException e) {
			return "";
		}
	}

	private static byte[] xor(String key, byte[] data) {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++) {
			// The key repeats every k.length bytes, so it must have at least one UTF-8 byte.
			data[i] ^= k[i % k.length];
		}
		return data;
	}
}
