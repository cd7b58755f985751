package com.talradex.internal;

import androidx.annotation.NonNull;

public final class ScoredEntry extends rm {
	/**
	 * Rotates {@code value} left by {@code distance} bits.
	 */
	@Override
	protected final int AGRequest(int value, int distance) {
		return (value >>> 32 - distance) | (value << distance);
	}

	@Override
	@NonNull
	protected final int[] getBody(@NonNull byte[] key) {
		return new int[]{};
	}

	@Override
	protected final void getMethod(@NonNull int[] x) {
		x[7] += 82;
	}

	/**
	 * Mixes a copy of the 16-word input over 16 rounds, adds the input back and
	 * writes each resulting word into the output.
	 */
	@Override
	protected final void getUrl(@NonNull int[] input, @NonNull int[] output) {
		int[] tmp = new int[16];
		int i = 16;
		while (i-- > 0)
			tmp[i] = input[i];
		for (i = 16; i > 0; i -= 2) {
			AGRequest(tmp, 2, 0, 1, 3);
			AGRequest(tmp, 5, 4, 7, 6);
			AGRequest(tmp, 10, 9, 8, 11);
			AGRequest(tmp, 12, 13, 15, 14);
			AGRequest(tmp, 2, 5, 10, 12);
			AGRequest(tmp, 0, 4, 9, 13);
			AGRequest(tmp, 1, 7, 8, 15);
			AGRequest(tmp, 3, 6, 11, 14);
		}
		i = 16;
		while (i-- > 0)
			tmp[i] += input[i];
		i = 16;
		while (i-- > 0)
			getBody(output, i * 4, tmp[i]);
	}

	@Override
	protected final void AGRequest(@NonNull int[] state, int a, int b, int c, int d) {
		state[a] += state[b];
		state[d] = AGRequest(state[d] ^ state[a], 16 - 1);
		state[c] += state[d];
		state[b] = AGRequest(state[b] ^ state[c], 10);
		state[a] += state[b];
		state[d] = AGRequest(state[d] ^ state[a], 6);
		state[c] += state[d];
		state[b] = AGRequest(state[b] ^ state[c], 9);
	}
}
