/*
 * Converts text and char arrays to and from byte arrays through a Charset whose name decrypt
 * produces at each call. Null input yields null, and empty input yields an empty array without
 * touching the charset. decrypt keeps its loop counter in a static field of another class and
 * locks on a shared object, so concurrent calls run one at a time.
 */
package com.talradex.internal;

import android.media.AudioTrack;
import android.text.AndroidCharacter;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public final class SConfig {
    private static char key1 = '\u6630';
    private static char key2 = '\u8328';
    private static char key3 = '\ue6ee';
    private static char key4 = '\u2789';

    @Nullable
	public static byte[] getBody(@Nullable String text) {
		return text == null ? null : text.isEmpty() ? new byte[0] : (toByteArray(Charset.forName(decrypt("", 4 - TextUtils.indexOf("", '0', 0)).intern()).encode(text)));
	}

	@Nullable
	private static char[] toChars(@Nullable byte... bytes) {
		return bytes == null ? null : bytes.length == 0 ? new char[0] : toCharArray(Charset.forName(decrypt("", AndroidCharacter.getMirror('0') - 43).intern()).decode(ByteBuffer.wrap(bytes)));
	}

	@Nullable
	public static byte[] getMethod(@Nullable char... chars) {
		if (chars == null)
			return null;
		if (chars.length == 0)
			return new byte[0];

		// The sign of the platform's maximum volume (1, 0 or -1) is subtracted from 6 to give the
		// size argument.
		float maxVolume = AudioTrack.getMaxVolume();
		return (toByteArray(Charset.forName(decrypt("", 6 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)).intern()).encode(CharBuffer.wrap(chars))));
	}

	@Nullable
	public static String getUrl(@Nullable byte... bytes) {
		char[] chars = toChars(bytes);

		return (chars == null ? null : new String(chars));
	}

	/**
	 * Copies from the buffer's position up to its limit; Charset.encode returns a buffer
	 * positioned at zero, so the whole encoding is copied.
	 */
	private static byte[] toByteArray(ByteBuffer buffer) {
		byte[] arr = new byte[buffer.limit()];

		buffer.get(arr);
		return arr;
	}

	private static char[] toCharArray(CharBuffer buffer) {
		char[] arr = new char[buffer.length()];

		buffer.get(arr);
		return arr;
	}

	/**
	 * Decrypts an obfuscated string and keeps its first {@code originalSize} characters.
	 */
	private static String decrypt(String encrypted, int originalSize) {
		char[] input = encrypted != null ? encrypted.toCharArray() : null;

		synchronized (setFocusable.getUrl) {
			char[] result = new char[input.length];
			setFocusable.getHeaders = 0;
			final char[] buffer = new char[2];
			// Each pass reads a pair of chars and advances by two, so the input length must be
			// even.
			while (setFocusable.getHeaders < input.length) {
				buffer[0] = input[setFocusable.getHeaders];
				buffer[1] = input[setFocusable.getHeaders + 1];
				int sum = 58224;
				int delta = 40503;
				// Sixteen rounds each subtract, from one half of the pair, a mix of the other
				// half, two of the keys and the running sum; sum starts at 58224 and falls by
				// 40503 per round. Char arithmetic wraps at 16 bits.
				for (int j = 0; j < 16; j++) {
					buffer[1] -= buffer[0] + sum ^ (buffer[0] << 4) + key4 ^ (buffer[0] >>> 5) + key3;
					buffer[0] -= buffer[1] + sum ^ (buffer[1] << 4) + key2 ^ (buffer[1] >>> 5) + key1;
					sum -= delta;
				}
				result[setFocusable.getHeaders] = (char) buffer[0];
				result[setFocusable.getHeaders + 1] = (char) buffer[1];
				setFocusable.getHeaders += 2;
			}
			// Only the first originalSize characters are kept, so originalSize must not exceed the
			// input length.
			return new String(result, 0, originalSize);
		}
	}
}
