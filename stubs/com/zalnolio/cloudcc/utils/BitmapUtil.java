package com.zalnolio.cloudcc.utils;

/**
 * Stand-in for the native frame-diff helper of the screen-share library, done in plain Java.
 */
public class BitmapUtil {

	/**
	 * Compares two ARGB frames of width x height pixels (rows stride pixels apart) and writes, for
	 * each quadrant (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right), the bounding box of
	 * its changed pixels into out as left, top, right, bottom (inclusive); all four are -1 when the
	 * quadrant did not change. The new frame is then copied into reference, so the next call
	 * compares against it. Returns the number of changed quadrants.
	 */
	public static int compimage(int[] reference, int[] current, int width, int height,
			int stride, int[] out) {
		int midX = width >> 1;
		int midY = height >> 1;
		for (int q = 0; q < 4; q++) {
			out[q * 4] = out[q * 4 + 1] = out[q * 4 + 2] = out[q * 4 + 3] = -1;
		}
		for (int y = 0; y < height; y++) {
			int row = y * stride;
			for (int x = 0; x < width; x++) {
				if (reference[row + x] == current[row + x]) {
					continue;
				}
				int q = (x < midX ? 0 : 1) + (y < midY ? 0 : 2);
				int i = q * 4;
				if (out[i + 2] == -1) {
					out[i] = x;
					out[i + 1] = y;
					out[i + 2] = x;
					out[i + 3] = y;
				} else {
					out[i] = Math.min(out[i], x);
					out[i + 2] = Math.max(out[i + 2], x);
					out[i + 3] = y;
				}
			}
		}
		int changed = 0;
		for (int q = 0; q < 4; q++) {
			if (out[q * 4 + 2] > -1) {
				changed++;
			}
		}
		int len = Math.min(Math.min(reference.length, current.length), height * stride);
		System.arraycopy(current, 0, reference, 0, len);
		return changed;
	}
}
