package com.zalnolio.cchelper.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the device's screen source and input injector, which the privileged companion
 * service "com.zalnolio.cloudcc.service" provides on a real phone (no such service exists here,
 * e.g. under Robolectric). It works on what this app really shows: the screenshot is the top
 * (last resumed) activity's window drawn into a bitmap, and an injected event is dispatched to
 * that window on the main thread.
 */
public class RemoteServiceManager {
	private static RemoteServiceManager mInstance;
	private Logger mLogger = Logger.getInstance();
	private Application application;
	private Activity topActivity;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			topActivity = activity;
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			if (topActivity == activity) {
				topActivity = null;
			}
		}
	};

	public static synchronized RemoteServiceManager getInstance() {
		if (mInstance == null) {
			mInstance = new RemoteServiceManager();
		}
		return mInstance;
	}

	public void init(Context context) {
		Context app = context.getApplicationContext();
		if (application == null && app instanceof Application) {
			application = (Application) app;
			application.registerActivityLifecycleCallbacks(lifecycle);
		}
	}

	public void release() {
		if (application != null) {
			application.unregisterActivityLifecycleCallbacks(lifecycle);
			application = null;
		}
		topActivity = null;
	}

	private View getTopWindow() {
		Activity activity = topActivity;
		if (activity == null || activity.isFinishing() || activity.getWindow() == null) {
			return null;
		}
		return activity.getWindow().getDecorView();
	}

	/**
	 * Draws the top window into a width x height bitmap (the window is scaled to fill it). Returns
	 * null when no window is shown.
	 */
	public Bitmap getScreenshot(int width, int height) {
		View view = getTopWindow();
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		if (width <= 0 || height <= 0) {
			width = view.getWidth();
			height = view.getHeight();
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
		try {
			view.draw(canvas);
		} catch (RuntimeException e) {
			mLogger.e("getScreenshot failed: " + e.getMessage());
			bitmap.recycle();
			return null;
		}
		return bitmap;
	}

	/**
	 * Dispatches a touch or key event to the top window on the main thread.
	 */
	public void injectInputEvent(final InputEvent event, int mode) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Activity activity = topActivity;
				if (activity == null) {
					mLogger.e("injectInputEvent: no window");
					return;
				}
				if (event instanceof MotionEvent) {
					activity.dispatchTouchEvent((MotionEvent) event);
				} else if (event instanceof KeyEvent) {
					activity.dispatchKeyEvent((KeyEvent) event);
				}
			}
		});
	}
}
