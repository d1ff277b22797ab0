package com.zalnolio.cloudcc.audio;

/**
 * Stand-in for the native narrow-band voice codec library (not available under Robolectric).
 * A crude but real codec in plain Java with the same frame sizes: each 20 ms frame of 8 kHz
 * 16-bit little-endian PCM (160 samples, 320 bytes) becomes 32 bytes. Every other sample is kept
 * (80 of them), and each one is quantised to 3 bits against the frame's peak:
 * [peak:2, big-endian][80 x 3-bit codes]. Decoding scales the codes back and interpolates to 160
 * samples, so a voice-band tone keeps its pitch through the round trip.
 */
public class NativeAudioProxy {
	private static final int PCM_FRAME = 320;
	private static final int CODED_FRAME = 32;
	private static final int HALF = 80;
	private static final int LEVELS = 8;

	/**
	 * Encodes whole 320-byte frames of pcm into out. Returns the bytes written, or 0 when not even
	 * one frame fits.
	 */
	public int Audio_encode_NB(byte[] pcm, int pcmLen, byte[] out, int outCap) {
		int frames = Math.min(pcmLen / PCM_FRAME, outCap / CODED_FRAME);
		for (int f = 0; f < frames; f++) {
			encodeFrame(pcm, f * PCM_FRAME, out, f * CODED_FRAME);
		}
		return frames * CODED_FRAME;
	}

	/**
	 * Decodes whole 32-byte frames of in into out. Returns the bytes written.
	 */
	public int Audio_decode_NB(byte[] in, int inLen, byte[] out, int outCap) {
		int frames = Math.min(inLen / CODED_FRAME, outCap / PCM_FRAME);
		for (int f = 0; f < frames; f++) {
			decodeFrame(in, f * CODED_FRAME, out, f * PCM_FRAME);
		}
		return frames * PCM_FRAME;
	}

	private static void encodeFrame(byte[] pcm, int off, byte[] out, int outOff) {
		int[] half = new int[HALF];
		int peak = 1;
		for (int i = 0; i < HALF; i++) {
			half[i] = (short) ((pcm[off + 4 * i] & 0xFF) | (pcm[off + 4 * i + 1] << 8));
			peak = Math.max(peak, Math.abs(half[i]));
		}
		out[outOff] = (byte) (peak >> 8);
		out[outOff + 1] = (byte) peak;
		long bits = 0;
		int nbits = 0;
		int pos = outOff + 2;
		for (int i = 0; i < HALF; i++) {
			// levels sit at the middles of 8 equal steps across -peak..peak
			int code = (int) Math.floor((half[i] + peak) * (double) LEVELS / (2 * peak));
			code = Math.max(0, Math.min(LEVELS - 1, code));
			bits = (bits << 3) | code;
			nbits += 3;
			while (nbits >= 8) {
				nbits -= 8;
				out[pos++] = (byte) (bits >> nbits);
			}
		}
	}

	private static void decodeFrame(byte[] in, int off, byte[] out, int outOff) {
		int peak = ((in[off] & 0xFF) << 8) | (in[off + 1] & 0xFF);
		int[] half = new int[HALF];
		long bits = 0;
		int nbits = 0;
		int pos = off + 2;
		for (int i = 0; i < HALF; i++) {
			if (nbits < 3) {
				bits = (bits << 8) | (in[pos++] & 0xFF);
				nbits += 8;
			}
			nbits -= 3;
			int code = (int) ((bits >> nbits) & 7);
			half[i] = (int) Math.round(((code + 0.5) * 2 * peak / LEVELS) - peak);
		}
		for (int i = 0; i < HALF; i++) {
			int next = i + 1 < HALF ? half[i + 1] : half[i];
			putSample(out, outOff + 4 * i, half[i]);
			putSample(out, outOff + 4 * i + 2, (half[i] + next) / 2);
		}
	}

	private static void putSample(byte[] out, int pos, int value) {
		value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
		out[pos] = (byte) value;
		out[pos + 1] = (byte) (value >> 8);
	}
}
