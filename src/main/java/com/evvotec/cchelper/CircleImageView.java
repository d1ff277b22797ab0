/*
 * Draws the image clipped to the largest circle centred in the view, by clipping the canvas around
 * the ImageView's own drawing.
 */
package com.evvotec.cchelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Avatar image drawn inside a circle (the list rows of the recent helpers).
 */
public class CircleImageView extends ImageView {

	private final Path mClip = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Half the shorter side, so the circle fits: a 120 x 80 view gets radius 40, centred at
		// (60, 40).
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		mClip.reset();
		mClip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
