/*
 * Converts between 16-bit linear PCM samples and 8-bit G.711 mu-law bytes with static methods,
 * used by the audio recorder and player.
 */
package com.solteto.android.media;

public class Codec {

	// ========================================
	// * Constants
	// ========================================
	public enum Audio {
		G711_ULAW
	};

	private static final int ULAW_BIAS = 0x84;
	private static final int ULAW_CLIP = 32635;

	// ----------------------------------------
	// G.711 mu-law: 16bit linear PCM <-> 8bit
	// ----------------------------------------
	public static byte linearToULaw(short sample) {
		int pcm = sample;
		// Moves bit 15 of the sample, its sign, down to bit 7, the mu-law sign bit.
		int sign = (pcm >> 8) & 0x80;
		if (sign != 0)
			pcm = -pcm;
		if (pcm > ULAW_CLIP)
			pcm = ULAW_CLIP;
		pcm += ULAW_BIAS;

		int exponent = 7;
		// Finds the highest set bit from bit 14 down to bit 7; exponent is that bit's position
		// minus 7, and stays 0 if none of them is set.
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (pcm >> (exponent + 3)) & 0x0f;
		// Mu-law bytes are stored with all bits inverted, which ulawToLinear undoes first.
		return (byte)~(sign | (exponent << 4) | mantissa);
	}
	public static short ulawToLinear(byte ulaw) {
		int u = ~ulaw & 0xff;
		int exponent = (u >> 4) & 0x07;
		int mantissa = u & 0x0f;
		int pcm = (((mantissa << 3) + ULAW_BIAS) << exponent) - ULAW_BIAS;
		return (short)(((u & 0x80) != 0) ? -pcm : pcm);
	}
}
