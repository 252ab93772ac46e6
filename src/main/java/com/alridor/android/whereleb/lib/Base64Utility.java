/*
 * Encodes bytes to Base64 ASCII, turning three input bytes into four output characters and padding
 * the last group with '='.
 */
package com.alridor.android.whereleb.lib;

/**
 * Base64 encoder for platforms before API 8, which have no android.util.Base64. It stands in for
 * android.util.Base64.encode(byte[], int).
 */
public class Base64Utility {

	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	/**
	 * Only flags 0 is used: the standard alphabet with '=' padding, on one line. 16 bytes give 24
	 * characters.
	 */
	public static byte[] encode(byte[] input, int flags) {
		// Rounds up to whole groups: 2 bytes give (2+2)/3*4 = 4 characters, and an empty array
		// gives an empty result.
		byte[] out = new byte[(input.length + 2) / 3 * 4];
		int o = 0;
		for (int i = 0; i < input.length; i += 3) {
			int n = (input[i] & 0xff) << 16;
			if (i + 1 < input.length)
				n |= (input[i + 1] & 0xff) << 8;
			if (i + 2 < input.length)
				n |= input[i + 2] & 0xff;

			out[o++] = (byte) ALPHABET[(n >> 18) & 63];
			out[o++] = (byte) ALPHABET[(n >> 12) & 63];
			// With 2 bytes left in the last group only the fourth character is '='; with 1 byte
			// left, both the third and fourth are.
			out[o++] = (byte) (i + 1 < input.length ? ALPHABET[(n >> 6) & 63] : '=');
			out[o++] = (byte) (i + 2 < input.length ? ALPHABET[n & 63] : '=');
		}
		return out;
	}
}
