/*
 * A LinearLayout meant to float in its own window: init inflates an image, stop, video and voice
 * buttons and a provider text into it, and fills one WindowManager.LayoutParams that the owner
 * gets from getWindowManagerLayoutParams. Dragging is split between two handlers that share isMove
 * and the down position: onInterceptTouchEvent takes the gesture from the buttons once it passes
 * the touch slop, and onTouchEvent then moves the window through updateViewPosition. The owner
 * wires the button listeners and sets the icons and text. updateViewLayout needs the view already
 * in the window manager, so it must be added before any drag.
 */
package com.evvotec.cchelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Floating view which shows the provider id and the controls of a cc session.
 */

public class TopView extends LinearLayout {
	// video image size
	private final int VIDEO_IMAGE_SIZE_SMALL = 0;
	private final int VIDEO_IMAGE_SIZE_NORMAL = 1;
	private final int VIDEO_IMAGE_SIZE_LARGE = 2;

	/**
	 * Pixel edge lengths used for both width and height of the image; state VIDEO_IMAGE_SIZE_LARGE
	 * gives 256 by 256.
	 */
	private final int SMALL_SIZE = 64;
	private final int NORMAL_SIZE = 128;
	private final int LARGE_SIZE = 256;

	/**
	 * Size state that changeVideoImageSize maps to pixels; any value outside the three states
	 * falls back to NORMAL_SIZE.
	 */
	private int mCurrentVideoImageSize = VIDEO_IMAGE_SIZE_NORMAL;

	private ImageView mVideoImage;
	// stop button
	private ImageButton mStopButton;
	// video pause and play
	private ImageButton mVideoToggleBtn;
	// voice on and off
	private ImageButton mVoiceBtn;
	private TextView mProviderId;
	// screen
	private WindowManager windowManager;
	/**
	 * Filled once in init; updateViewPosition changes its x and y in place and hands the same
	 * object back to the window manager.
	 */
	private WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams();

	private static final int INIT_X = 0;
	private static final int INIT_Y = 0;

	// raw touch position and touch offset inside the view
	private float x, y, mTouchX, mTouchY;
	/**
	 * Set once movement passes mTouchSlop and cleared on down and after release, so a tap never
	 * moves the window.
	 */
	private boolean isMove = false;

	/**
	 * Down position in view coordinates, the origin for both slop tests.
	 */
	private float mLastX = 0, mLastY = 0;
	/**
	 * Scaled for screen density by ViewConfiguration.
	 */
	private int mTouchSlop;
	private OnVideoImageSizeListener mVideoImageSizeListener;
	/**
	 * Read only by isPaused; set by setVideoToggleButtonState and cleared by resetVideoImage.
	 */
	private boolean mPaused = false;// pause
	public interface OnVideoImageSizeListener {
		public void OnSizeChanged(int x, int y);
	}

	// constructor
	public TopView(Context context) {
		super(context);
		init(context);
	}

	public TopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	// listener added
	public void setOnVideoImageSizeListener(OnVideoImageSizeListener listener) {
		// Passing null removes the callback.
		if (mVideoImageSizeListener != listener) {
			mVideoImageSizeListener = listener;
		}
	}

	// initial view
	@SuppressLint("NewApi")
	private void init(Context context) {

		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		
	 		 
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this as root the inflated views become children of this layout, so the lookups
		// below search them.
		View view = inflater.inflate(R.layout.float_view_layout, this);
		mVideoImage = (ImageView) view.findViewById(R.id.cc_imageView);
		mStopButton = (ImageButton) view.findViewById(R.id.cc_floatBtn);
		mVideoToggleBtn = (ImageButton) view.findViewById(R.id.cc_floatBtn1);
		// Stays disabled until setVideoToggleButtonEnabled(true).
		mVideoToggleBtn.setEnabled(false);
		mVoiceBtn = (ImageButton) view.findViewById(R.id.cc_voiceBtn);
		mProviderId = (TextView) view.findViewById(R.id.cc_providerId);
		final ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		isMove = false;

		// set properties about WindowManager.LayoutParams.
		windowManagerParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		windowManagerParams.format = PixelFormat.RGBA_8888;
		// Not focusable keeps key input with the window underneath; not touch modal lets touches
		// outside its bounds reach windows behind.
		windowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		// Top-left gravity makes x and y offsets from the top-left corner, which
		// updateViewPosition relies on.
		windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;

		// coordinate original point
		windowManagerParams.x = INIT_X;
		windowManagerParams.y = INIT_Y;

		windowManagerParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

	}

	/**
	 * With isCallBack false the image is resized without notifying the listener.
	 */
	private void changeVideoImageSize(boolean isCallBack) {
		int size = NORMAL_SIZE;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mVideoImage
				.getLayoutParams();
		switch (mCurrentVideoImageSize) {
		case VIDEO_IMAGE_SIZE_SMALL:
			size = SMALL_SIZE;
			break;
		case VIDEO_IMAGE_SIZE_NORMAL:
			size = NORMAL_SIZE;
			break;
		case VIDEO_IMAGE_SIZE_LARGE:
			size = LARGE_SIZE;
			break;
		default:
			break;
		}
		params.width = size;
		params.height = size;

		mVideoImage.setLayoutParams(params);
		if (mVideoImageSizeListener != null && isCallBack) {
			mVideoImageSizeListener.OnSizeChanged(size, size);
		}

	}

	public WindowManager.LayoutParams getWindowManagerLayoutParams() {
		return windowManagerParams;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Coordinates relative to this view, not the screen.
		final float x = event.getX();
		final float y = event.getY();
	
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isMove = false;
			mLastX = x;
			mLastY = y;
			mTouchX = x;
			mTouchY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			
			// With a slop of 8 and a down at (10,10), a move to (15,20) gives diffY 10, so the
			// gesture becomes a drag and returning true sends the remaining events to
			// onTouchEvent.
			final int diffX = (int) Math.abs(x - mLastX);
			final int diffY = (int) Math.abs(y - mLastY);
			if (diffX > mTouchSlop || diffY > mTouchSlop) {
				isMove = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isMove) {
				isMove = false;
			} 
			break;
		} 
		// Returning false for taps leaves them to the buttons.
		return isMove;
	}
	

	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 
		// The top of the visible frame is taken as the status bar height and subtracted from the
		// raw y before positioning.
		Rect frame = new Rect();
		getWindowVisibleDisplayFrame(frame); 
		int statusBarHeight = frame.top;   
		x = event.getRawX();
		y = event.getRawY()-statusBarHeight;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the down; the intercept handler has already set
			// mLastX and mLastY for it.
			mTouchX = event.getX();
			mTouchY = event.getY();
			Log.i("tag", "startX" + mTouchX + "====startY" + mTouchY);
			break;
		case MotionEvent.ACTION_MOVE:
			// Drags started on the background arrive here without passing through intercept, so
			// the slop test is repeated.
			if (!isMove) {
				final int diffX = (int) Math.abs(event.getX() - mLastX);
				final int diffY = (int) Math.abs(event.getY() - mLastY);
				if (diffX > mTouchSlop || diffY > mTouchSlop) {
					isMove = true;
				}
			}
			if (isMove) {
				// With the finger at raw (300,500), a status bar of 50 and a touch offset of
				// (20,30), the window moves to x 280, y 420.
				updateViewPosition();
			}
			break;

		case MotionEvent.ACTION_UP:
			if (isMove) {
				updateViewPosition();
				isMove = false;
			}
			mTouchX = mTouchY = 0;

			break;
		}
		// Claiming every event keeps later moves and the up coming here.
		return true;

	}

	public void setVideoToggleButtonEnabled(boolean enabled) {
		mVideoToggleBtn.setEnabled(enabled);
	}

	public void setVideoToggleButtonState(boolean isPaused) {
		mPaused = isPaused;
		if (isPaused) {
			mVideoToggleBtn.setImageResource(R.drawable.cc_button_grey_play);
		} else {
			mVideoToggleBtn.setImageResource(R.drawable.cc_button_blue_play);
		}
	}

	public boolean isPaused() {
		return mPaused;
	}
	// stop
	public void setStopOnClickListener(OnClickListener listener) {
		mStopButton.setOnClickListener(listener);
	}
	// voice on / off
	public void setVoiceToggleOnClickListener(OnClickListener listener) {
		mVoiceBtn.setOnClickListener(listener);
	}
	// video on / off
	public void setVideoToggleOnClickListener(OnClickListener listener) {
		mVideoToggleBtn.setOnClickListener(listener);
	}

	public void setProvider(String id) {
		if (mProviderId != null) {
			mProviderId.setText(id);
		}
	}
	 
	public void setVideoImage(Bitmap bitmap) {
		if (mVideoImage != null) {
		}
	}
	// reset video image
	public void resetVideoImage() {
		mPaused = false;
		if (mVideoImage != null) {
		}
	}
	// reset voice button
	public void resetVoiceButton() {
		if (mVoiceBtn != null) {
			mVoiceBtn.setImageResource(R.drawable.cc_voip_on);
		}
	}

	public void setVoiceButtonState(boolean on) {
		if (mVoiceBtn != null) {
			// The mapping is inverted: true shows cc_voip_off and false shows cc_voip_on, the icon
			// resetVoiceButton restores.
			mVoiceBtn.setImageResource(on ? R.drawable.cc_voip_off
					: R.drawable.cc_voip_on);
		}
	}
	 
	// update layout
	private void updateViewPosition() {
		// Subtracting the grab offset keeps the touched point under the finger.
		windowManagerParams.x = (int) (x - mTouchX);
		windowManagerParams.y = (int) (y - mTouchY);
		windowManager.updateViewLayout(this, windowManagerParams);
	}

	 

}
