/*
 * Captures the device screen through a MediaProjection, either as Bitmap frames passed to a
 * FrameCallback or into an H.264 encoder surface. The one shared instance must get init before
 * anything else, then requestAuthorization and the system consent result (onActivityResult) to
 * obtain the projection, then startImageCapture or initMediaCodec. All state lives in fields
 * shared by the public calls, the orientation listener and callbacks run on a private looper
 * thread. Rotation changes rebuild the virtual display or the encoder, and stop or release tear
 * things down, with release also dropping the context and the projection.
 */
package com.zalnolio.cchelper.sdk.graphic.capture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.TimerScheduler;
import com.zalnolio.cchelper.sdk.utils.DeviceInfo;
import com.zalnolio.cchelper.sdk.utils.SystemProperty;

import java.nio.ByteBuffer;

@TargetApi(21)
public class ScreenCapture {
	/**
	 * Capture size in image mode after division by scale; the image listener needs it to size each
	 * Bitmap.
	 */
	int displayWidth;
	int displayHeight;
	private static ScreenCapture instance = null;
	private static String TAG = "graphic";
	private MediaProjection mediaProjection = null;
	private MediaCodec mediaCodec = null;
	private FrameCallback frameCallback;

	private ImageReader imageReader;
	private Display display;
	VirtualDisplay virtualDisplay = null;
	private Handler mHandler;
	Surface inputSurface = null;
	ByteBuffer[] outputBuffers = null;
	private boolean stopped = false;
	Context mContext;
	private OrientationMonitor orientationMonitor = null;
	private int rotation;
	/**
	 * Value handed to onFrame as rotation; -1 until a rotation is known.
	 */
	private int degree = -1;
	/**
	 * Chooses how orientation changes are handled: true rebuilds the encoder, false rebuilds the
	 * ImageReader display.
	 */
	private boolean encoding = false;
	/**
	 * True once a MediaProjection was obtained; a new consent request is skipped while it holds.
	 */
	private boolean projectionReady = false;
	/**
	 * True from starting the consent intent until a successful result arrives.
	 */
	private boolean projectionPending = false;
	private MediaProjectionManager projectionManager = null;
	private AuthorizationCallback authCallback;
	/**
	 * Set while the system consent screen is showing, so requestAuthorization does not launch the
	 * helper activity again.
	 */
	private boolean authorizing = false;
	private Activity activity;

	int scaledWidth;
	int scaledHeight;
	int densityDpi;

	private ScreenCapture() {
	}
	public interface AuthorizationCallback {

		public void onAuthorizationResult(boolean result);
	}

	/**
	 * Lazily creates the single instance under the class lock, so concurrent first calls still
	 * share one object.
	 */
	public static ScreenCapture getInstance() {
		synchronized (ScreenCapture.class) {
			if (instance == null) {
				instance = new ScreenCapture();
			}
			return instance;
		}
	}
	/**
	 * Resets the authorization flags and starts a looper thread whose Handler runs projection,
	 * image and result callbacks. mHandler is assigned on that thread once it runs, not before
	 * this method returns.
	 */
	public void init(Context context) {
		mContext = context;
		projectionReady = false;
		projectionPending = false;
		authorizing = false;

		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		rotation = display.getRotation();
		// Holds the raw rotation index 0..3 here, not degrees, until startImageCapture or a
		// rotation change converts it.
		degree = rotation;
		deviceInfo = new DeviceInfo();
		Logger.dt(TAG, " h264 init rotation" + " " + rotation);
		Thread handlerThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mHandler = new Handler();
				Looper.loop();
			}
		};
		handlerThread.start();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mContext != null)
				projectionManager = (MediaProjectionManager) mContext
						.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		}
	}
	/**
	 * Stores the callback even if a request is already under way, so a later caller replaces the
	 * earlier one and only it hears the result.
	 */
	public void requestAuthorization(AuthorizationCallback callback) {
		Logger.dt(TAG, "requestAuthorization " + authorizing);
		authCallback = callback;
		if (!authorizing) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_NEW_TASK is set because mContext need not be an Activity.
			intent.setClass(mContext, RequetAuthorizationActivity.class);
			mContext.startActivity(intent);
		}
	}
	/**
	 * Starts the system screen-capture consent screen from the given activity with request code 1,
	 * which onActivityResult matches. The activity is kept so the result step can finish it. With
	 * a projection already held, it reports the current state at once without asking again.
	 */
	protected void requestMediaProjection(Activity activity) {
		Logger.dt(TAG, "requestMediaProjection " + activity);
		if (activity != null && activity instanceof Activity) {
			this.activity = activity;
			Logger.dt(TAG, "requestMediaProjection " + Build.VERSION.SDK_INT + "/ "
					+ projectionReady);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
					&& !projectionReady) {
				try {
					authorizing = true;
					activity.startActivityForResult(
							projectionManager.createScreenCaptureIntent(), 1);
					// The timer reports failure if no result arrives before it fires.
					startInitTimer();
					projectionPending = true;
				} catch (Exception e) {
					e.printStackTrace();
					Logger.dt(TAG, "requestMediaProjection exception ="
							+ e.getMessage());
					projectionReady = false;
					projectionPending = false;
					cancelInitTimer();
					notifyAuthorizationResult(false);
				}
			} else {
				notifyAuthorizationResult(projectionReady);
			}
		} else {
			projectionReady = false;
			projectionPending = false;
			notifyAuthorizationResult(false);
		}
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.dt(TAG, "onActivityResult " + requestCode + "/ "
				+ resultCode + "/mInitialSucc= " + projectionReady + "/ "
				+ authorizing);
		// Only request code 1, the one requestMediaProjection uses, is handled; other codes are
		// ignored without a callback.
		if (requestCode == 1) {
			cancelInitTimer();
			if (resultCode != Activity.RESULT_OK) {
				// request authorization fail
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mediaProjection != null) {
							mediaProjection.stop();
							mediaProjection = null;
						}
					}
				});
				notifyAuthorizationResult(false);
			} else {
				// request authorization success
				if (!projectionReady) {
					mediaProjection = projectionManager.getMediaProjection(
							resultCode, data);
					projectionReady = true;
					projectionPending = false;
					Logger.dt(
							TAG,
							"onActivityResult initial success "
									+ mediaProjection);
				}
				notifyAuthorizationResult(projectionReady);
			}
		}
	}
	/**
	 * Runs on the looper thread: clears authorizing, cancels the timer, finishes the requesting
	 * activity and calls the stored callback.
	 */
	private void notifyAuthorizationResult(final boolean result) {
		Logger.dt(TAG, "onAuthorizationResult " + result);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				authorizing = false;
				cancelInitTimer();
				if (activity != null)
					activity.finish();
				if (authCallback != null)
					authCallback.onAuthorizationResult(result);
			}
		});
	}
	/**
	 * Returns false without side effects when init was not called, release cleared the context, or
	 * no projection was granted. A scale of zero or less falls back to 1.0.
	 */
	public boolean startImageCapture(float scaleValue) {

		boolean result = false;

		if (mContext == null || mediaProjection == null) {
			Logger.dt(TAG, "initImageReader error");
			return result;
		}
		if (scaleValue > 0)
			this.scale = scaleValue;
		else
			this.scale = 1.0f;
		encoding = false;

		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		Point mSize = deviceInfo.getDisplaySize(mContext);
		rotation = display.getRotation();
		// Converts the rotation index to degrees, e.g. 1 becomes 90.
		degree = rotation * 90;
		displayWidth = mSize.x;
		displayHeight = mSize.y;
		densityDpi = mContext.getResources().getDisplayMetrics().densityDpi;
		Logger.dt(TAG, "initImageReader w =" + displayWidth + "/ height="
				+ displayHeight + "/densityDpi = " + densityDpi + "/degree ="
				+ degree);
		createVirtualDisplay();
		orientationMonitor = new OrientationMonitor(mContext);
		if (orientationMonitor.canDetectOrientation()) {
			orientationMonitor.enable();
		}
		// Registers the projection callback on the looper thread so a projection stop from outside
		// tears capture down.
		mediaProjection.registerCallback(new ProjectionCallback(), mHandler);
		result = true;
		return result;
	}
	/**
	 * Builds an RGBA_8888 ImageReader holding up to 2 images and mirrors the screen into it at the
	 * scaled size. Example: 1080x1920 with scale 1.5 gives 720x1280, since int over float divides
	 * as float before rounding.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void createVirtualDisplay() {
		Point mSize = deviceInfo.getDisplaySize(mContext);
		displayWidth = mSize.x;
		displayHeight = mSize.y;
		displayWidth = Math.round(displayWidth / scale);
		displayHeight = Math.round(displayHeight / scale);
		Logger.dt(TAG, "createVirtualDisplay: " + displayWidth
				+ "/height =" + displayHeight);
		// acquire image
		imageReader = ImageReader.newInstance(displayWidth, displayHeight,
				PixelFormat.RGBA_8888, 2);
		virtualDisplay = mediaProjection.createVirtualDisplay("jdoe",
				displayWidth, displayHeight, densityDpi,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
				imageReader.getSurface(), null, mHandler);
		imageReader.setOnImageAvailableListener(new ImageListener(), mHandler);
	}
	/**
	 * Sets encoding, creates an AVC encoder sized to the screen but clamped to the codec's largest
	 * supported width and height, and mirrors the screen into its input surface. Returns false
	 * when no projection or context exists or any codec step throws.
	 */
	@TargetApi(21)
	public boolean initMediaCodec() {

		boolean result = false;
		if (mediaProjection == null) {
			Logger.dt(TAG, "initMediaCodec error");
			return result;
		}

		if (mContext == null) {
			return result;
		}
		synchronized (this) {
			encoding = true;
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
			Point mSize = deviceInfo.getDisplaySize(mContext);
			scaledWidth = mSize.x;
			scaledHeight = mSize.y;
			// This local densityDpi shadows the field, so the field keeps the value from
			// startImageCapture.
			int densityDpi = mContext.getResources().getDisplayMetrics().densityDpi;
			Logger.dt(TAG, "initMediaCodec VirtualDisplay "
					+ scaledWidth + ",h " + scaledHeight + ",densityDpi= "
					+ densityDpi);
			stopped = false;
			if (orientationMonitor == null) {
				orientationMonitor = new OrientationMonitor(mContext);
			}
			if (orientationMonitor.canDetectOrientation()) {
				orientationMonitor.enable();
			}
			try {
				String mime=MediaFormat.MIMETYPE_VIDEO_AVC;

				mediaCodec = MediaCodec.createEncoderByType(mime);
				
				 MediaCodecInfo.CodecCapabilities capabilities =
				 mediaCodec.getCodecInfo().getCapabilitiesForType(mime);
				 String
				 h=capabilities.getVideoCapabilities().toString()+"";
				 Logger.dt(TAG,
				 "initMediaCodec capabilities---"+h);
				 android.util.Range<Integer>
				 bitrate=capabilities.getVideoCapabilities().getBitrateRange();
				 Logger.dt(TAG, "initMediaCodec bitrate----"+bitrate);
				 android.util.Range<Integer>
				 framerates=capabilities.getVideoCapabilities().getSupportedFrameRates();
				 Logger.dt(TAG,
				 "initMediaCodec framerates----"+framerates);
				 android.util.Range<Integer>
				 heights=capabilities.getVideoCapabilities().getSupportedHeights();
				 Logger.dt(TAG, "initMediaCodec heights----"+heights);
				 android.util.Range<Integer>
				 widths=capabilities.getVideoCapabilities().getSupportedWidths();
				 Logger.dt(TAG, "initMediaCodec widths----"+widths);
				
				 // Codec upper limits are queried so the format never asks for more than the
				 // encoder supports.
				 int width = widths.getUpper();
				 int hh=heights.getUpper();
				 Logger.dt(TAG, "initMediaCodec VirtualDisplay @@@ "
				 + width + ",h " + hh + ",densityDpi= "+densityDpi);
				 // Takes the smaller of screen and codec limit for each side. Example: screen
				 // width 1440 and codec maximum 1080 both end as 1080.
				 if(width>scaledWidth)width=scaledWidth;
				 if(width<scaledWidth)scaledWidth=width;
				 if(hh>scaledHeight)hh=scaledHeight;
				 if(hh<scaledHeight)scaledHeight=hh;
				// create format for output buffer.
				MediaFormat outputFormat = MediaFormat.createVideoFormat(
						MediaFormat.MIMETYPE_VIDEO_AVC, scaledWidth, scaledHeight);
				outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, CaptureConstants.bitRate);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					outputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
				}
				// COLOR_FormatSurface makes the encoder take frames from createInputSurface
				// instead of input buffers.
				outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
						MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
				outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE,  CaptureConstants.frameRate);
				outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,  CaptureConstants.iFrameInterval);
				mediaCodec.configure(outputFormat, null, null,
						MediaCodec.CONFIGURE_FLAG_ENCODE);
				inputSurface = mediaCodec.createInputSurface();
				virtualDisplay = mediaProjection.createVirtualDisplay(
						"cchelper", scaledWidth, scaledHeight,
						densityDpi,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
						inputSurface, null, null);
				// The encoder is started only after the input surface exists and the display
				// targets it.
				mediaCodec.start();
				bufferInfo = new MediaCodec.BufferInfo();
				outputBuffers = mediaCodec.getOutputBuffers();

			} catch (Exception e) {
				e.printStackTrace();
				Logger.dt(TAG,
						"initMediaCodec error" + e.getMessage());
				return result;
			}
			result = true;
			return result;
		}
	}
	/**
	 * Replaces the listener that receives frames from the image listener; null stops delivery.
	 */
	public void setFrameCallback(FrameCallback callback) {
		if (frameCallback != callback) {
			this.frameCallback = callback;
		}
	}
	/**
	 * Releases the virtual display, the encoder and the orientation listener and clears the
	 * projection flags, but keeps the MediaProjection and context, so capture can restart without
	 * new consent.
	 */
	public void stop() {
		Logger.dt(TAG, "h264 stop " + stopped);
		synchronized (this) {
			cancelInitTimer();
			projectionReady = false;
			projectionPending = false;
			stopped = true;
			if (virtualDisplay != null) {
				virtualDisplay.release();
				virtualDisplay = null;
			}
			if (inputSurface != null) {
				inputSurface.release();

			}
			if (mediaCodec != null) {
				mediaCodec.stop();
				mediaCodec.release();
				mediaCodec = null;
			}
			if (orientationMonitor != null) {
				orientationMonitor.disable();
				orientationMonitor = null;
			}
		}
	}
	/**
	 * Does what stop does, then stops the projection on the looper thread and clears the context,
	 * so init and new consent are needed before capturing again. Exceptions are swallowed.
	 */
	public void release() {
		Logger.dt(TAG, "h264 release " + stopped);
		try {
			synchronized (this) {
				cancelInitTimer();
				projectionReady = false;
				projectionPending = false;
				stopped = true;
				if (virtualDisplay != null) {
					virtualDisplay.release();
					virtualDisplay = null;
				}
				if (inputSurface != null) {
					inputSurface.release();

				}
				if (mediaCodec != null) {
					mediaCodec.stop();
					mediaCodec.release();
					mediaCodec = null;
				}
				if (orientationMonitor != null) {
					orientationMonitor.disable();
					orientationMonitor = null;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mediaProjection != null) {
							mediaProjection.stop();
							mediaProjection = null;
						}
					}
				});
				mContext = null;
			}
		} catch (Exception e) {
		}
	}
	/**
	 * listen orientation
	 */
	private class OrientationMonitor extends OrientationEventListener {
		/**
		 * SENSOR_DELAY_UI sets how often the sensor reports.
		 */
		public OrientationMonitor(final Context context) {
			super(context, SensorManager.SENSOR_DELAY_UI);
		}
		@Override
		public void onOrientationChanged(final int orientation) {

			synchronized (ScreenCapture.this) {
				
				// Sensor angles arrive often; work happens only when the display's rotation index
				// changes.
				int newRotation = display.getRotation();
				if (newRotation != rotation) {
					Logger.dt(TAG, "onOrientationChanged " + orientation
							+ "/ mRotation" + rotation + "/ rotation="
							+ newRotation);
					try {
						rotation = newRotation;
						// Surface rotation values 0..3 map to 0, 90, 180 and 270 degrees, which
						// onFrame receives. startImageCapture sets the first value the same way.
						switch (rotation) {
						case 0:
							degree = 0;
							break;
						case 1:
							degree = 90;
							break;
						case 2:
							degree = 180;
							break;
						case 3:
							degree = 270;
							break;
						default:
							degree = -1;
							break;
						}
						// Encoding mode tears down the display, surface and encoder, swaps the
						// stored width and height, and rebuilds through initMediaCodec. The nested
						// synchronized on the same object is allowed because Java monitors are
						// reentrant.
						if (encoding) {
							if (stopped || mediaCodec == null){
								Logger.dt(TAG, "---------onConfigurationChanged return");
								return;
							}
							synchronized (ScreenCapture.this) {
								stopped = true;
								if (virtualDisplay != null)
									virtualDisplay.release();
								if (inputSurface != null)
									inputSurface.release();
								if (mediaCodec != null) {
									mediaCodec.stop();
									mediaCodec.release();
								}
								if (orientationMonitor != null)
									orientationMonitor.disable();
								int h=scaledWidth;
								scaledWidth = scaledHeight;
								scaledHeight = h;
								Logger.dt(TAG, "---------onConfigurationChanged "+scaledWidth+"/ scaledHeight="+scaledHeight);
								initMediaCodec();
								stopped = false;
							}
						} else {
							// Image mode drops the old display and listener, and
							// createVirtualDisplay makes a new reader sized to the current
							// orientation.
							if (virtualDisplay != null)
								virtualDisplay.release();
							if (imageReader != null)
								imageReader.setOnImageAvailableListener(null,
										null);
							createVirtualDisplay();

						}
						Logger.dt(TAG, "onOrientationChanged======= "
								+ orientation + ", degree=" + degree);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
	}
	/**
	 * projection callback.
	 */
	private class ProjectionCallback extends MediaProjection.Callback {
		@Override
		public void onStop() {
			Logger.dt(TAG, "stopping projection.");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The resources are released, and the stopped projection is dropped so that a new
					// authorization is needed before capture starts again.
					if (virtualDisplay != null) {
						virtualDisplay.release();
					}
					if (imageReader != null) {
						imageReader.setOnImageAvailableListener(null, null);
					}
					if (orientationMonitor != null) {
						orientationMonitor.disable();
					}
					if (mediaProjection != null) {
						mediaProjection.unregisterCallback(ProjectionCallback.this);
						mediaProjection = null;
					}
					projectionReady = false;
				}
			});
		}
	}
	private class ImageListener implements ImageReader.OnImageAvailableListener {
		@Override
		public void onImageAvailable(ImageReader reader) {
			// Times each frame so frames closer than minFrameInterval after the last delivered one
			// are dropped; the acquired image is still closed in finally.
			long captureTime = System.currentTimeMillis();
			Image image = null;
			try {
				image = imageReader.acquireLatestImage();
				long timeLen = (captureTime - lastFrameTime);
				if (timeLen < minFrameInterval) {
					Logger.dt(TAG, "---------time is too short-------------" + timeLen);
					return;
				}
				lastFrameTime = captureTime;
				if (image != null) {
					Image.Plane[] planes = image.getPlanes();
					ByteBuffer buffer = planes[0].getBuffer();
					int pixelStride = planes[0].getPixelStride();
					// Rows may be padded past the visible width, so the Bitmap is made wide enough
					// to take whole rows. Example: width 1080, pixel stride 4, row stride 4352
					// gives padding 32 and a Bitmap width of 1088.
					int rowPadding = planes[0].getRowStride() - pixelStride * displayWidth;
					int bitmapWidth = displayWidth + rowPadding / pixelStride;
					Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, displayHeight, Bitmap.Config.ARGB_8888);
					bitmap.copyPixelsFromBuffer(buffer);
					Logger.dt(TAG, "bitmap  w --------" + bitmap.getWidth() + "/ h =" + bitmap.getHeight());
					if (frameCallback != null) {
						frameCallback.onFrame(bitmap, degree);
					}
					long endTime = System.currentTimeMillis();
					Logger.dt(TAG, "captured image time : " + (endTime - captureTime));
				}
			} catch (Exception e) {
				// Any failure while reading a frame stops all capture, not just this frame.
				stop();
				e.printStackTrace();
				Logger.dt(TAG, "captured excption = " + e.getMessage());
			} finally {
				if(image != null) {
					image.close();
				}
			}
		}
	}

	/**
	 * Receives each captured frame with the rotation in degrees, or -1 when unknown.
	 */
	public interface FrameCallback {
		/**
		 * on frame inputed
		 * 
		 * @param bitmap
		 *            screen frame data
		 * @param rotation
		 *            screen rotation
		 */
		public void onFrame(Bitmap bitmap, int rotation);
	}
	DeviceInfo deviceInfo;
	MediaCodec.BufferInfo bufferInfo;
    long lastFrameTime = 0;
    /**
     * Minimum gap in milliseconds between delivered frames, as compared with
     * System.currentTimeMillis differences.
     */
    long minFrameInterval = 75;
	// a bigger scale value gives a smaller resolution
	private float scale = 1.0f;
	private TimerScheduler initTimer = null;
	/**
	 * Creates the timer only once per request; cancelInitTimer nulls it, so the next request
	 * builds a fresh one with 30000 for both arguments.
	 */
	private void startInitTimer() {
		Logger.dt(TAG, "startInitTimer ");
		if (initTimer == null) {
			initTimer = new TimerScheduler(30000, 30000);
			initTimer.setListener(new TimerScheduler.Listener() {
				@Override
				public void onTick() {
					Logger.dt(TAG, "h264 startInitTimer "
							+ SystemProperty.SC_capture_mode);
					notifyAuthorizationResult(false);
				}
			});
		}
		if (initTimer != null) {
			initTimer.start();
		}
	}
	/**
	 * Called on every result path so a late tick cannot report failure after a result was already
	 * delivered.
	 */
	private void cancelInitTimer() {
		if (initTimer != null) {
			initTimer.cancel();
			initTimer = null;
		}
	}
}
