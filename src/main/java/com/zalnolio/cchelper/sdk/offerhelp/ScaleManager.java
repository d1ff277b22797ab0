/*
 * Computes two uniform scale factors for showing a frame of a given size on a display, a fit scale
 * and a fill scale, and keeps each as a ScaledSize. calculateScale must run first; before that, or
 * after release, getScaledSize returns null.
 */
package com.zalnolio.cchelper.sdk.offerhelp;

import android.util.Log;

public class ScaleManager {
	private static ScaleManager instance;

	private ScaledSize fillScale;
	private ScaledSize fitScale;

	private ScaleManager() {
	}

	/**
	 * The second check inside the lock stops two threads that both saw null from creating two
	 * instances.
	 */
	public static ScaleManager getInstance() {
		if (instance == null) {
			synchronized (ScaleManager.class) {
				if (instance == null)
					instance = new ScaleManager();
			}

		}
		return instance;
	}

	/**
	 * When display and frame orientations differ, the fit scale compares swapped sides, as if the
	 * frame were turned. Equal sides fall to the else branches. For a 1920x1080 display and a
	 * 1280x720 frame, fit is min(1.5, 1.5) = 1.5 and fill is 1080 / 1280 = 0.84375. A zero frame
	 * side gives an infinite or NaN scale, since float division does not throw.
	 */
	public void calculateScale(int displayMaxWidth, int displayMaxHeight,
			int width, int height) {
		Log.d("alee", "ScaledUtils -----------displayMaxWidth = "
				+ displayMaxWidth + ", displayMaxHeight = " + displayMaxHeight);
		Log.d("alee", "ScaledUtils -----------width = " + width + ", height = "
				+ height);
		float fitScale = 0;
		float fillScale = 0;
		if (displayMaxWidth > displayMaxHeight) {
			if (width > height) {
				fitScale = Math.min((float) displayMaxWidth / (float) width,
						(float) displayMaxHeight / (float) height);
				fillScale = (float) displayMaxHeight / (float) width;
			} else {
				fitScale = Math.min((float) displayMaxWidth / (float) height,
						(float) displayMaxHeight / (float) width);
				fillScale = (float) displayMaxHeight / (float) height;
			}
		} else {
			if (width > height) {
				fitScale = Math.min((float) displayMaxWidth / (float) height,
						(float) displayMaxHeight / (float) width);
				fillScale = (float) displayMaxWidth / (float) width;
			} else {
				fitScale = Math.min((float) displayMaxWidth / (float) width,
						(float) displayMaxHeight / (float) height);
				fillScale = (float) displayMaxWidth / (float) height;
			}
		}

		// Both sizes use the unswapped width and height, so the scaled sides keep the frame's own
		// orientation; in the example above fit gives 1920x1080 and fill gives 1080x608.
		this.fitScale = new ScaledSize(fitScale, width, height);
		this.fillScale = new ScaledSize(fillScale, width, height);
	}

	/**
	 * Gets the scaled size.
	 * 
	 * @param fillWidth
	 *            Whether to return the fill scale instead of the fit scale.
	 * @return Scaled size that should be used for display.
	 */
	public ScaledSize getScaledSize(boolean fillWidth) {
		return fillWidth ? fillScale : fitScale;
	}

	/**
	 * After this getScaledSize returns null until calculateScale runs again.
	 */
	public void release() {
		fillScale = null;
		fitScale = null;
	}

	public class ScaledSize {
		public float scale;

		public int displayWidth;

		public int displayHeight;

		public ScaledSize(float scale, int width, int height) {
			final float xscale = scale * width;
			final float yscale = scale * height;
			Log.d("alee", "Scaled -----------width = " + width + ", height = "
					+ height);
			Log.d("alee", "Scaled -----------scaledWidth = " + xscale
					+ ", scaledHeight = " + yscale);
			// Rounds to the nearest pixel, so 607.5 becomes 608.
			this.displayWidth = Math.round(xscale);
			this.displayHeight = Math.round(yscale);
			this.scale = scale;
		}

		@Override
		public String toString() {
			return "Scaled [scale=" + scale + ", displayWidth=" + displayWidth
					+ ", displayHeight=" + displayHeight + "]";
		}
	}
}
