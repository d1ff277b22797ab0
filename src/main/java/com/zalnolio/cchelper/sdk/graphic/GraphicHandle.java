package com.zalnolio.cchelper.sdk.graphic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.view.Surface;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.RemoteServiceManager;
import com.zalnolio.cchelper.sdk.graphic.capture.ScreenCapture;
import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;
import com.zalnolio.cchelper.sdk.utils.DeviceInfo;
import com.zalnolio.cchelper.sdk.utils.SystemProperty;
import com.zalnolio.cloudcc.utils.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 截屏和发送线程.
 */
public class GraphicHandle {

	private Logger mLogger = Logger.getInstance();

	private final String TAG = "graphic";

	private boolean isReady = false;

	/**
	 * 图片块ID.
	 */
	private int sendBlockCount = 0;

	/**
	 * 缩放比例.
	 */
	private float scaleX = 1.0f;
	private float scaleY = 1.0f;

	/**
	 * JPEG数据流.
	 */
	private ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();

	/**
	 * JPEG数据.
	 */
	private byte[] jpegData;

	/**
	 * JPEG数据头大小.
	 */
	private int jpegHeadLength;

	/**
	 * 是否运行.
	 */
	private boolean running = false;

	/**
	 * 是否使用黑白颜色.
	 */
	private boolean lastGrayscale = false;
	/**
	 * 截屏图片的宽.
	 */
	private int captureWidth;
	/**
	 * 截屏图片的高.
	 */
	private int captureHeight;
	/**
	 * 比较的长.
	 */
	private int scaledWidth;

	/**
	 * 比较的宽。
	 */
	private int scaledHeight;
	/**
	 * 每行像素数.
	 */
	private int bytesPerRow;

	/**
	 * 当前图片.
	 */
	private Bitmap probeBitmap;

	/**
	 * 比较用buffer容量.
	 */
	private int compareBufferCapacity;

	/**
	 * 存放当前截屏像素点数据的buffer.
	 */
	private IntBuffer compareBuffer;

	/**
	 * 像素buffer容量.
	 */
	private int pixelBufferCapacity;
	/**
	 * 像素数据buffer.
	 */
	private IntBuffer pixelBuffer;

	/**
	 * 左边坐标数组.
	 */
	private int[] blockLeft = new int[4];

	/**
	 * 顶部坐标数组.
	 */
	private int[] blockTop = new int[4];

	/**
	 * 右边坐标数组.
	 */
	private int[] blockRight = new int[4];

	/**
	 * 底部坐标数组.
	 */
	private int[] blockBottom = new int[4];

	/**
	 * the maxinum frame diff between two frames.
	 */
	private int maxFrameDiff = 5;
	private VideoChannel videoSender;
	private CaptureConfig controller;
	private Context mContext;
	private DeviceInfo deviceInfo;
	private int lastRotation;
	private int rotation = -1;
	/**
	 * 裁剪出的块图片.
	 */
	private Bitmap clipBitmap;
	/**
	 * 截屏图片缓冲区.
	 */
	private BlockingQueue<Bitmap> screenShotQueue;
	/**
	 * 更新块队列.
	 */
	private BlockingQueue<UpdateBlock> updateBlocksQueue;
	/**
	 * 截屏线程.
	 */
	private ScreenShotThread screenShotThread;
	/**
	 * 发送线程.
	 */
	private BlockSendThread blockSendThread;

	private String manufacturer;

	private boolean h264Enabled = false;

	/**
	 * Consumes screenShotQueue and feeds updateBlocksQueue. Starting, pausing and resuming it also
	 * start, pause and resume the send thread.
	 */
	private class ScreenShotThread extends Thread {

		private boolean stopped = false;

		private boolean paused = false;

		private BlockingQueue<Bitmap> frameQueue;

		public ScreenShotThread(BlockingQueue<Bitmap> screenQueue) {
			this.frameQueue = screenQueue;
		}

		public void shutdown() {
			this.stopped = true;
			this.frameQueue.clear();
		}

		public void pause() {
			blockSendThread.pause();
			paused = true;
		}

		public void resumeWork() {
			blockSendThread.resumeWork();
			paused = false;
		}

		@Override
		public synchronized void start() {
			mLogger.d("GraphicHandleThread start");
			blockSendThread.start();
			super.start();
		}

		@Override
		public void run() {
			while (!stopped) {
				if (paused) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				if (frameQueue.isEmpty()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				Bitmap screenShot = frameQueue.poll();
				if (frameQueue.size() < 2) {
					setUpdateFlag(true);
				}
				if (!h264Enabled) {
					// When the block queue is full, the frame is recycled and skipped rather than
					// blocking.
					if (updateBlocksQueue.size() == SystemProperty.SC_buffer_size) {
						mLogger.d("mUpdateBlocksQueue.size() == MAX_BLOCK_SIZE = " + updateBlocksQueue.size());
						if (screenShot != null && !screenShot.isRecycled()) {
							screenShot.recycle();
						}
						setUpdateFlag(true);
						continue;
					}
					long start = System.currentTimeMillis();
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(screenShot, scaledWidth,
							scaledHeight, true);
					mLogger.d("original scaled bitmap time " + (System.currentTimeMillis() - start));
					handleScreenshot(scaledBitmap);
				} else {
					handleScreenshot(screenShot);
				}
			}

		}

	}

	/**
	 * Polls queued frames, sends them, recycles each bitmap and reports frames sent per second.
	 */
	private class BlockSendThread extends Thread {

		private boolean stopped = false;

		private boolean paused = false;

		private BlockingQueue<UpdateBlock> blockQueue;

		public BlockSendThread(BlockingQueue<UpdateBlock> blockQueue) {
			this.blockQueue = blockQueue;
		}

		public void shutdown() {
			this.stopped = true;
			this.blockQueue.clear();
		}

		public void pause() {
			this.paused = true;
		}

		public void resumeWork() {
			this.paused = false;
		}

		@Override
		public void run() {
			while (!stopped) {
				if (paused) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				if (blockQueue.isEmpty()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				UpdateBlock block = blockQueue.poll();
				handleFrame(block);
			}
		}

		long lastFpsTime = 0;
		int frameCount = 0;

		private void handleFrame(UpdateBlock block) {
			if (block != null) {
				Bitmap bitmap = block.bitmap;
				int lastBlockIndex = block.lastBlockIndex;
				boolean highQuality = block.highQuality;
				boolean needJpegHead = block.needJpegHead;
				int quality = block.quality;
				int sendCount = block.sendCount;
				int[] left = block.left;
				int[] top = block.top;
				int[] right = block.right;
				int[] bottom = block.bottom;
				if (controller.isCropped()) {
					sendBlocksClipped(bitmap, lastBlockIndex, highQuality, needJpegHead,
							quality, sendCount, left, top, right, bottom);
				} else {
					sendBlockList(bitmap, lastBlockIndex, highQuality, needJpegHead, quality,
							sendCount, left, top, right, bottom);
				}
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				// Frames are counted in windows of at least 1000 ms, and each window's count is
				// posted to videoSender.
				long current = System.currentTimeMillis();
				if (lastFpsTime == 0) {
					lastFpsTime = current;
					frameCount = 0;
				}
				frameCount++;
				if (current - lastFpsTime >= 1000) {
					mLogger.dd(TAG, "framecount frame count per second:" + frameCount);
					if (videoSender != null) {
						videoSender.postFrameCount(frameCount);
					}
					frameCount = 0;
					lastFpsTime = current;
				}
			}
		}

	}

	/**
	 * 构造函数.
	 *
	 * @param sender
	 *            视频通道对象.
	 */
	public GraphicHandle(VideoChannel sender, CaptureConfig config, Context context) {
		mContext = context;
		deviceInfo = new DeviceInfo();
		manufacturer = deviceInfo.getManufacturer();
		mLogger.d("GraphicHandle manufacturer =" + manufacturer);
		videoSender = sender;
		controller = config;
		screenShotQueue = new ArrayBlockingQueue<Bitmap>(SystemProperty.SC_buffer_size);
		updateBlocksQueue = new ArrayBlockingQueue<UpdateBlock>(SystemProperty.SC_buffer_size);
		screenShotThread = new ScreenShotThread(screenShotQueue);
		blockSendThread = new BlockSendThread(updateBlocksQueue);
	}

	/**
	 *
	 * @Description: 启动线程.
	 */
	public void start() {
		// start returns after 50 ms without initializing when the state is 3 or the orientation
		// lock is 2.
		if (getState() == 3 || isSuspended()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}
		running = true;
		h264Enabled = false;
		// init() runs the capture loop on the calling thread and returns only once running is
		// false, the state becomes 3, or H.264 mode ends, so start() blocks for the whole session.
		init();
	}

	/**
	 *
	 *
	 * @Description: 关闭.
	 */
	public synchronized void stop() {
		// stop clears the flags, stops both threads and empties their queues, then sets state 3 so
		// the init loop exits.
		running = false;
		h264Enabled = false;
		blockSendThread.shutdown();
		screenShotThread.shutdown();
		setState(3);
	}

	public void updateCount() {
		this.sendBlockCount = controller.getCount();
		mLogger.d("updateGraphicMode count = " + this.sendBlockCount);
	}

	private Bitmap getScreenBitmap() {
		if ("smartisan".equals(manufacturer)) {
			if ("com.smartisanos.handinhand".equals(MediaManager.getInstance().getPackageName())) {
				return ScreenshotHelper.captureScreenshot(captureWidth, captureHeight);
			}
		}
		return RemoteServiceManager.getInstance().getScreenshot(captureWidth, captureHeight);
	}

	/**
	 *
	 * @Description:灰度图.
	 *
	 * @param sourceImg
	 *            原图片.
	 * @return 灰度图.
	 */
	private static Bitmap toGrayscale(Bitmap sourceImg) {
		int height = sourceImg.getHeight();
		int width = sourceImg.getWidth();
		Bitmap bitmapGray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapGray);
		Paint paint = new Paint();

		ColorMatrix colorMat = new ColorMatrix();
		colorMat.setSaturation(0);

		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMat);
		paint.setColorFilter(colorFilter);
		canvas.drawBitmap(sourceImg, 0, 0, paint);
		if (sourceImg != null && !sourceImg.isRecycled()) {
			sourceImg.recycle();
		}
		return bitmapGray;
	}

	/**
	 *
	 * @Description: 初始化截屏尺寸.
	 */
	private void initScreenSize() {

		{
			// get screen size
			Point screenSize = getScreenSize();
			screenWidth = screenSize.x;
			screenHeight = screenSize.y;
			mLogger.d("initScreenSize start mWidth = " + this.captureWidth
					+ ", mHeight =" + this.captureHeight + ", mScreenWidth =" + screenWidth
					+ ", mScreenHeight = " + screenHeight);
			// A real screenshot is probed to learn the actual capture size. If none is returned,
			// the controller's rotated display size is used.
			probeBitmap = getScreenBitmap();

			if (probeBitmap != null && !probeBitmap.isRecycled()) {
				this.captureWidth = probeBitmap.getWidth();
				this.captureHeight = probeBitmap.getHeight();
				probeBitmap.recycle();
				mLogger.d("initScreenSize mWidth= " + this.captureWidth + ", mHeight="
						+ this.captureHeight);
			} else {
				this.captureWidth = screenWidth;
				this.captureHeight = screenHeight;
			}
		}
		return;
	}

	private int screenWidth;

	private int screenHeight;

	/**
	 *
	 * @Description: 初始化用变量和参数.
	 */
	private void init() {
		mLogger.d(" video init");
		initScreenSize();
		if (controller.isEnabled()) {
			int remoteMaxSize = controller.getMaxSize();
			mLogger.d("GraphicHandle init  remoteMaxSize= " + remoteMaxSize + ", mWidth = "
					+ captureWidth + ", mHeight = " + captureHeight);

			// With dpi 0, a single scale is derived so that the longer side fits the limit. For
			// example, a 1080x2340 capture and remoteMaxSize 720 give a limit of 640 and a scale of
			// 2340/640 = 3.656, which yields 295x640.
			if (controller.getDpi() == 0) {

				if (remoteMaxSize > 0) {
					boolean isLandscape = controller.isLandscape();

					int dpi = SystemProperty.SC_display_pixels;
					mLogger.d("init display pixels " + dpi + "/" + isLandscape);

					double screen = deviceInfo.getScreenSize(mContext);

					if (captureWidth > 1920 || captureHeight > 1920) {
						dpi = 640;
						if (screen >= 10) {
							dpi = 800;
						}
					}
					if (controller.isCropped()) {
						dpi = 1024;
					}
					if (remoteMaxSize <= dpi) {
						dpi = remoteMaxSize;
					}
					int max = Math.max(captureWidth, captureHeight);
					float scale = 1.0f;
					if (max > dpi) {
						scale = (float) max / dpi;
					}
					this.scaleY = this.scaleX = scale;
				}
			} else if (remoteMaxSize > 0) {
				// Integer division plus 1 gives a whole scale of at least 1, and the larger of the
				// two wins. For example, 1080/720+1 = 2 and 2340/720+1 = 4, so both become 4.
				scaleX = captureWidth / remoteMaxSize + 1;
				scaleY = captureHeight / remoteMaxSize + 1;
				if (scaleX >= scaleY) {
					scaleY = scaleX;
				} else {
					scaleX = scaleY;
				}
			} else {
				// Fixed steps are chosen when either side reaches the threshold.
				if (captureWidth >= 1920 || captureHeight >= 1920) {
					scaleX = 4.0f;
					scaleY = 4.0f;
				} else if (captureWidth >= 1280 || captureHeight >= 1280) {
					scaleX = 3.0f;
					scaleY = 3.0f;
				} else if (captureWidth >= 800 || captureHeight >= 800) {
					scaleX = 2.0f;
					scaleY = 2.0f;
				} else {
					scaleX = 1.0f;
					scaleY = 1.0f;
				}
			}
		} else {
			this.scaleX = 1.0f;
			this.scaleY = 1.0f;
		}

		controller.setScale(scaleX);
		if (getState() != 3) {
			scaledWidth = Math.round(captureWidth / scaleX);
			scaledHeight = Math.round(captureHeight / scaleY);
			int rotation = getRotateType();
			mLogger.d("GraphicHandle init  scaledWidth= " + scaledWidth
					+ ", scaledHeight = " + scaledHeight + ", rotateType = " + rotation);
			notifyVideoParams(scaledWidth, scaledHeight, rotation);
			setState(1);

			if (android.os.Build.VERSION.SDK_INT >= 21) {
				h264Enabled = ScreenCapture.getInstance().startImageCapture(scaleX);
				ScreenCapture.getInstance().setFrameCallback(encoderListener);
				mLogger.d("init h264 result =" + h264Enabled);
			}

			if (!screenShotThread.isAlive()) {
				screenShotThread.start();
			}

			// The buffers hold scaledWidth*scaledHeight ints plus 500000 spare. handleScreenshot
			// only ever grows them.
			pixelBuffer = IntBuffer.allocate(scaledWidth * scaledHeight + 500000);
			pixelBufferCapacity = pixelBuffer.capacity();
			probeBitmap = null;

			compareBuffer = IntBuffer.allocate(scaledWidth * scaledHeight + 500000);
			compareBufferCapacity = compareBuffer.capacity();
			sendBlockCount = 0;
			// When H.264 capture starts, frames arrive through encoderListener instead, and this
			// thread just waits here until start() or stop() clears h264Enabled.
			if (h264Enabled) {
				while (h264Enabled) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// State 3 ends the loop, state 1 waits in 50 ms steps, and only state 2 captures.
			while (running) {

				int state = getState();
				if (state == 3) {
					break;
				}

				if (state == 1) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				if (state == 2) {

					// While locked or while the orientation lock is 2, both worker threads are
					// paused.
					if ((controller != null && controller.isLocked()) || isSuspended()) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						screenShotThread.pause();
						continue;
					} else {
						screenShotThread.resumeWork();
					}
					if (isSuspended()) {
						screenShotThread.pause();
					} else {
						screenShotThread.resumeWork();
					}
					if (!isUpdating() || isSuspended()) {
						mLogger.d("init update is false");
						try {
							Thread.sleep(6);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					// Capture is held back while the local frame counter and controller.getCount()
					// differ by more than maxFrameDiff (5).
					if (Math.abs(sendBlockCount - controller.getCount()) > maxFrameDiff) {
						mLogger.dd(TAG, "Network is poor, sleep 6ms.");
						try {
							Thread.sleep(6);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					// The update flag works as a handshake: it is cleared before each grab and set
					// again when the queue holds fewer than 2 frames, a frame is dropped, or a
					// grab fails. The loop grabs only while it is set.
					setUpdateFlag(false);
					long start = System.currentTimeMillis();
					Bitmap grabScreenshot = getScreenBitmap();
					if (grabScreenshot != null && !grabScreenshot.isRecycled()) {
						// ArrayBlockingQueue.add throws when the queue is full, so the oldest
						// frame is dropped and recycled first.
						if (screenShotQueue.size() == SystemProperty.SC_buffer_size) {
							mLogger.dd(TAG, "mScreenShotQueue max screen size");
							Bitmap bitmap = screenShotQueue.poll();
							if (bitmap != null && !bitmap.isRecycled()) {
								bitmap.recycle();
							}
						}
						screenShotQueue.add(grabScreenshot);
						if (screenShotQueue.size() < 2) {
							setUpdateFlag(true);
						}
						if (CChelperToolUtil.mGraphicLog) {
							mLogger.d("Take one screenshort frame time="
									+ (System.currentTimeMillis() - start));
						}
					} else {
						mLogger.dd(TAG, "screenShot is null or recycled");
						setUpdateFlag(true);
					}
				}
			}
		}

	}

	/**
	 * 获取坐标数组最大值
	 */
	private int getMaxValue(int[] args) {
		// Returns -1 for null input and when every entry is -1 or less.
		int max = -1;
		if (args == null) {
			return max;
		}
		if (args.length == 1) {
			return args[0];
		}
		for (int i = 0; i < args.length; i++) {
			if (args[i] > max) {
				max = args[i];
			}
		}
		return max;
	}

	/**
	 * 获取坐标数组最小值
	 */
	private int getMinValue(int[] args) {
		// Returns -1 for null input, otherwise the minimum, with a result of -1 mapped to 0.
		int min = -1;
		if (args == null) {
			return min;
		}
		if (args.length == 1) {
			return args[0];
		}
		min = -1;
		for (int i = 0; i < args.length; i++) {
			if (i == 0) {
				min = args[0];
			} else {
				if (args[i] < min) {
					min = args[i];
				}
			}
		}
		return min != -1 ? min : 0;
	}

	private void sendBlocksClipped(Bitmap screenshot, int lastBlockIndex, boolean isHighQuality,
			boolean isFirstBlock, int compressQuality, final int sendCount, int[] arraryLeft,
			int[] arraryTop, int[] arraryRight, int[] arraryBottom) {
		mLogger.d("sendUpdateBlocks blockMaxId:" + lastBlockIndex);

		// Clipped mode merges all regions into one bounding box, padded by 3 pixels and clamped to
		// the scaled frame.
		int left = getMinValue(arraryLeft);
		int top = getMinValue(arraryTop);
		int right = getMaxValue(arraryRight);
		int bottom = getMaxValue(arraryBottom);
		left = left - 3 > 0 ? left - 3 : 0;
		top = top - 3 > 0 ? top - 3 : 0;
		right = right + 3 < scaledWidth ? right + 3 : scaledWidth;
		bottom = bottom + 3 < scaledHeight ? bottom + 3 : scaledHeight;
		if (getState() == 3) {
			mLogger.d("sendUpdateBlocks stop");
			return;
		}
		if (right <= -1 || bottom <= -1) {
			setUpdateFlag(true);
			mLogger.d("block don't update");
			return;
		}
		// Width includes the right edge and is then trimmed to stay inside the frame. For example,
		// left 0 and right clamped to 720 on a 720-wide frame gives 721, trimmed to 720.
		int width = right - left + 1;
		if (left + width > scaledWidth) {
			width = scaledWidth - left;
		}
		int height = bottom - top + 1;
		if (top + height > scaledHeight) {
			height = scaledHeight - top;
		}
		mLogger.d("sendUpdateBlocks stop");
		try {

			// createBitmap may hand back the source bitmap for a full-size rectangle, so
			// clipBitmap is not recycled when it is the screenshot itself.
			if (clipBitmap != null && clipBitmap != screenshot && !clipBitmap.isRecycled()) {
				clipBitmap.recycle();
			}
			if (left + width > scaledWidth || top + height > scaledHeight) {
				mLogger.d("clip rect invalid");
				setUpdateFlag(true);
				return;
			}
			clipBitmap = Bitmap.createBitmap(screenshot, left, top, width, height);
			if (clipBitmap != null && !clipBitmap.isRecycled()) {
				if (controller.isPaused()) {
					clipBitmap = toGrayscale(clipBitmap);
				}
				if (clipBitmap != null && !clipBitmap.isRecycled()) {
					clipBitmap.compress(Bitmap.CompressFormat.JPEG, 70, jpegStream);
					jpegData = jpegStream.toByteArray();
					if (jpegData != null) {
						mLogger.d("JPEG SIZE is " + jpegStream.size());
						// On API 24 and later, every block recomputes its head length and is
						// flagged as having a head; earlier versions compute the head length only
						// for the first block.
						if (isNougatOrLater()) {
							jpegHeadLength = getJpegHeadLength(jpegData);
							isFirstBlock = true;
						} else if (isFirstBlock) {
							jpegHeadLength = getJpegHeadLength(jpegData);
						}
						// A JPEG over 2097052 bytes is dropped and capture is re-armed.
						if (jpegStream.size() > 2097052) {
							mLogger.d("The jpeg is too large->" + jpegStream.size());
							jpegStream.reset();
							setUpdateFlag(true);
							return;
						}
						// Coordinates are narrowed to short, so values above 32767 would wrap.
						sendBlockData(jpegData, jpegHeadLength, (short) left, (short) top,
								(short) width, (short) height, 0, 0, 70, isFirstBlock, sendCount);

					}
				}
			}
			if (jpegStream != null) {
				jpegStream.reset();
			}

		} catch (Exception e) {
			e.printStackTrace();
			mLogger.e("Error:" + e.getMessage());
			setUpdateFlag(true);
		}

	}

	/**
	 * 发送方式方法.
	 *
	 * @Description: 发送方式方法.
	 *
	 * @param screenshot
	 *            截屏图片.
	 * @param lastBlockIndex
	 *            发送到第几个块的信息.
	 * @param isHighQuality
	 *            是否高质量发送.
	 * @param isFirstBlock
	 *            是否为首块数据.
	 * @param compressQuality
	 *            当前图片压缩率.
	 * @param sendCount
	 *            当前ID.
	 */
	private void sendBlockList(Bitmap screenshot, int lastBlockIndex, boolean isHighQuality,
			boolean isFirstBlock, int compressQuality, final int sendCount, int[] arraryLeft,
			int[] arraryTop, int[] arraryRight, int[] arraryBottom) {
		mLogger.d("sendUpdateBlocks blockMaxId:" + lastBlockIndex);
		controller.getDpi();
		for (int i = 0; i <= lastBlockIndex; i++) {
			if (getState() == 3) {
				mLogger.d("sendUpdateBlocks stop");
				return;
			}
			int left = arraryLeft[i];
			int top = arraryTop[i];
			int right = arraryRight[i];
			int bottom = arraryBottom[i];
			left = left - 3 > 0 ? left - 3 : 0;
			top = top - 3 > 0 ? top - 3 : 0;
			right = right + 3 < scaledWidth ? right + 3 : scaledWidth;
			bottom = bottom + 3 < scaledHeight ? bottom + 3 : scaledHeight;
			if (right <= -1 || bottom <= -1) {
				mLogger.d("block don't update id=" + i);
				continue;
			}
			if (CChelperToolUtil.mGraphicLog) {
				mLogger.d("block update id=" + i);
			}
			int width = right - left + 1;
			if (left + width > scaledWidth) {
				width = scaledWidth - left;
			}
			int height = bottom - top + 1;
			if (top + height > scaledHeight) {
				height = scaledHeight - top;
			}
			try {

				if (clipBitmap != null && clipBitmap != screenshot && !clipBitmap.isRecycled()) {
					clipBitmap.recycle();
				}
				if (left + width > scaledWidth || top + height > scaledHeight) {
					mLogger.d("clip rect invalid");
					setUpdateFlag(true);
					continue;
				}
				clipBitmap = Bitmap.createBitmap(screenshot, left, top, width, height);
				if (clipBitmap != null && !clipBitmap.isRecycled()) {
					if (controller.isPaused()) {
						// toGrayscale recycles its source, which must not be the screenshot itself.
						clipBitmap = toGrayscale(clipBitmap != screenshot ? clipBitmap
								: screenshot.copy(screenshot.getConfig(), false));
					}
					if (clipBitmap != null && !clipBitmap.isRecycled()) {
						clipBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality,
								jpegStream);
						jpegData = jpegStream.toByteArray();
						if (jpegData != null) {
							if (CChelperToolUtil.mGraphicLog) {
								mLogger.i("JPEG SIZE is " + jpegStream.size());
							}
							if (isNougatOrLater()) {
								jpegHeadLength = getJpegHeadLength(jpegData);
								isFirstBlock = true;
							} else if (isFirstBlock) {
								jpegHeadLength = getJpegHeadLength(jpegData);
							}
							if (jpegStream.size() > 2097052) {
								mLogger.e("The jpeg is too large->" + jpegStream.size());
								jpegStream.reset();
								setUpdateFlag(true);
								continue;
							}
							sendBlockData(jpegData, jpegHeadLength, (short) left, (short) top,
									(short) width, (short) height, i, lastBlockIndex,
									compressQuality, isFirstBlock, sendCount);
							// Outside high-quality mode only the first block sent carries the JPEG
							// head. On API 24 and later it is forced back to true for every block.
							if (isFirstBlock && !isHighQuality) {
								isFirstBlock = false;
							}

						}
					}
				}
				// The stream is reset so the next block's bytes do not get appended to this one.
				if (jpegStream != null) {
					jpegStream.reset();
				}

			} catch (Exception e) {
				e.printStackTrace();
				mLogger.e("Error:" + e.getMessage());
				setUpdateFlag(true);

			}

		}

	}

	private boolean isNougatOrLater() {
		return Build.VERSION.SDK_INT >= 24;
	}

	// Offset of the JPEG start-of-scan marker (0xFF 0xDA)
	public static int getJpegHeadLength(byte[] byteArray) {
		if (byteArray != null) {
			for (int i = 0; i < byteArray.length - 1; i++) {
				if (byteArray[i] == (byte) 0xFF && byteArray[i + 1] == (byte) 0xDA) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Unpacks four regions from AreaMod (needs at least 16 entries). A right value of -1 or less
	 * marks a region as unchanged. Returns the index of the last changed region, or -1 if none
	 * changed; for example, right values {-1, 200, -1, -1} return 1.
	 */
	private int parseBlockRegions(int[] AreaMod) {
		int lastUpdatedRegion = -1;
		for (int i = 0; i < 4; i++) {
			blockLeft[i] = AreaMod[i * 4];
			blockTop[i] = AreaMod[i * 4 + 1];
			blockRight[i] = AreaMod[i * 4 + 2];
			blockBottom[i] = AreaMod[i * 4 + 3];
			if (blockRight[i] > -1) {
				lastUpdatedRegion = i;
			}
		}
		return lastUpdatedRegion;
	}

	/**
	 * Splits the frame into four quadrants. Blocks 0 and 3 reach round(scale) pixels past the
	 * midpoint so they overlap the other quadrants; for example, width 1080 and scaleX 2.0 give
	 * block 0 right = 540 - 1 + 2 = 541 and block 3 left = 540 + 1 - 2 = 539.
	 */
	private void initBlockRegions() {
		blockLeft[0] = 0;
		blockTop[0] = 0;
		blockRight[0] = (scaledWidth >> 1) - 1 + Math.round(scaleX);
		blockBottom[0] = (scaledHeight >> 1) - 1 + Math.round(scaleY);
		blockLeft[1] = (scaledWidth >> 1);
		blockTop[1] = 0;
		blockRight[1] = scaledWidth - 1;
		blockBottom[1] = (scaledHeight >> 1) - 1;
		blockLeft[2] = 0;
		blockTop[2] = (scaledHeight >> 1);
		blockRight[2] = (scaledWidth >> 1) - 1;
		blockBottom[2] = scaledHeight - 1;
		blockLeft[3] = (scaledWidth >> 1) - (-1) - Math.round(scaleX);
		blockTop[3] = (scaledHeight >> 1) - (-1) - Math.round(scaleY);
		blockRight[3] = scaledWidth - 1;
		blockBottom[3] = scaledHeight - 1;
	}

	private int getCompressQuality() {
		return controller != null ? controller.getQuality() : 25;
	}

	private boolean needsFrameAck() {
		return controller != null ? controller.isReady() : true;
	}

	private void notifyFrameFlag(boolean state) {
		if (controller != null) {
			controller.setReady(state);
		}
	}

	private boolean isUpdating() {
		return controller != null ? controller.isRunning() : false;
	}

	private void setUpdateFlag(boolean flag) {
		if (controller != null) {
			controller.setRunning(flag);
		}
	}

	private boolean isSuspended() {
		return controller.getOrientationLock() == 2;
	}

	private int getState() {
		return controller != null ? controller.getState() : 1;
	}

	private void setState(int state) {
		if (controller != null) {
			controller.setState(state);
		}
	}

	private int getRotateType() {
		return controller != null ? controller.getMode() : 0;
	}

	private boolean isHighQuality() {
		return controller != null ? controller.isAdjusting() : false;
	}

	private void markHighQualityFrame() {
		if (controller != null) {
			controller.restoreQuality();
		}
	}

	private void notifyVideoParams(int scaledWidth, int scaledHeight, int rotation) {
		if (videoSender != null) {
			videoSender.sendInitialRequest(scaledWidth, scaledHeight, rotation);
		}
	}

	private void sendBlockData(byte[] bitmapData, int jpegHeadLength, short x, short y,
			short width, short height, int FrameOffset, int lastBlockIndex, int compressQuality,
			boolean isFirstBlock, final int sendCount) {
		mLogger.d("sendUpdateBlock blockId:" + FrameOffset + " blockMaxId:"
				+ lastBlockIndex + " quality:" + compressQuality + " needJpegHead:" + isFirstBlock
				+ ", mSendBlockCount = " + sendBlockCount);
		if (videoSender != null) {
			videoSender.sendUpdateBlockIfReady(bitmapData, jpegHeadLength, x, y, width, height,
					FrameOffset, lastBlockIndex, compressQuality, isFirstBlock, sendBlockCount);
		}
		// The counter moves on only after the last block of a frame and wraps to 0 at
		// Integer.MAX_VALUE. Clipped mode passes 0 for both indices, so each of its calls counts
		// as one frame.
		if (FrameOffset == lastBlockIndex) {
			if (sendBlockCount == Integer.MAX_VALUE) {
				sendBlockCount = 0;
			} else {
				sendBlockCount = sendBlockCount + 1;
			}
		}
	}

	private Point getScreenSize() {
		Point point = new Point(0, 0);
		return controller != null ? controller.getRotatedDisplaySize() : point;
	}

	/**
	 * One queued frame with its regions. BlockSendThread recycles the bitmap after sending it.
	 */
	private class UpdateBlock {
		Bitmap bitmap;
		int lastBlockIndex;
		boolean highQuality;
		boolean needJpegHead;
		int quality;
		int sendCount;
		int[] left;
		int[] top;
		int[] right;
		int[] bottom;
	}

	private ScreenCapture.FrameCallback encoderListener = new ScreenCapture.FrameCallback() {

		@Override
		public void onFrame(Bitmap bitmap, int rotation) {
			long start = System.currentTimeMillis();
			if (Math.abs(sendBlockCount - controller.getCount()) > maxFrameDiff) {
				mLogger.d("Network is poor. " + sendBlockCount + "/ "
						+ controller.getCount());
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			} else if (isSuspended()) {
				screenShotThread.pause();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			} else {
				screenShotThread.resumeWork();
				if (bitmap != null && !bitmap.isRecycled()) {
					GraphicHandle.this.rotation = rotation;
					// Same drop-oldest rule as the polling path, so add() cannot hit a full queue.
					if (screenShotQueue.size() == SystemProperty.SC_buffer_size) {
						Bitmap bmp = screenShotQueue.poll();
						if (bmp != null && !bmp.isRecycled()) {
							bmp.recycle();
						}
					}
					screenShotQueue.add(bitmap);
					long end = System.currentTimeMillis();
					mLogger.d("updataScreenBitmap time :" + (end - start));
				} else {
					mLogger.d("screenShot is null or recycled");
				}

			}
		}
	};

	private void handleScreenshot(Bitmap screenshot) {
		if (screenshot == null || screenshot.isRecycled()) {
			return;
		}
		long begin = System.currentTimeMillis();
		int compressQuality = SystemProperty.SC_quality;

		if (updateBlocksQueue.size() == SystemProperty.SC_buffer_size) {
			mLogger.d("mUpdateBlocksQueue.size() == MAX_BLOCK_SIZE = "
					+ updateBlocksQueue.size());
			if (screenshot != null && !screenshot.isRecycled()) {
				screenshot.recycle();
			}
			setUpdateFlag(true);
			return;
		}
		int tWidth = screenshot.getWidth();
		int tHeight = screenshot.getHeight();
		Logger.dt("jdoe", "handleScreenShot width = " + tWidth + ", height = " + tHeight);
		// In H.264 mode the frame is rotated when the rotation differs from lastRotation or a
		// landscape target gets a portrait frame. Surface constants are mapped to degrees.
		if (h264Enabled && (this.rotation != lastRotation
				|| scaledWidth > scaledHeight && tWidth < tHeight)) {
			int degrees = rotation;
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
			}
			screenshot = CChelperToolUtil.rotateBitmap(screenshot, degrees);
		}
		tWidth = screenshot.getWidth();
		tHeight = screenshot.getHeight();
		Logger.dt("jdoe", "@handleScreenShot width = " + tWidth + ", height = " + tHeight);
		// A frame is rejected only when neither of its sides matches either scaled dimension, so a
		// rotated frame of the right size still passes.
		if (tWidth != scaledWidth && tHeight != scaledHeight && tWidth != scaledHeight
				&& tHeight != scaledWidth) {
			mLogger.d("handleScreenShot width and height different, captured width="
					+ tWidth + "captured height=" + tHeight);
			if (screenshot != null && !screenshot.isRecycled()) {
				screenshot.recycle();
			}
			setUpdateFlag(true);
			return;
		}
		try {
			if (compareBuffer != null) {
				compareBuffer.rewind();
				if (screenshot == null || screenshot.isRecycled()) {
					setUpdateFlag(true);
					return;
				}
				// The capacity is counted in ints: byteCount divided by bytes per pixel. For
				// example, a 295x640 ARGB_8888 frame gives 755200/4 = 188800 ints and bytesPerRow
				// 188800/640 = 295.
				int tCaptureBufferCapacity = screenshot.getByteCount();
				Bitmap.Config config = screenshot.getConfig();
				if (Bitmap.Config.ALPHA_8 == config) {
				} else if (Bitmap.Config.ARGB_4444 == config) {
					tCaptureBufferCapacity /= 2;
				} else if (Bitmap.Config.RGB_565 == config) {
					tCaptureBufferCapacity /= 2;
				} else {
					tCaptureBufferCapacity /= 4;
				}
				bytesPerRow = tCaptureBufferCapacity / scaledHeight;
				if (tCaptureBufferCapacity > compareBufferCapacity) {
					compareBufferCapacity = tCaptureBufferCapacity + 1;
					compareBuffer = IntBuffer.allocate(compareBufferCapacity);
				}
				if (tCaptureBufferCapacity > pixelBufferCapacity) {
					pixelBufferCapacity = tCaptureBufferCapacity + 1;
					pixelBuffer = IntBuffer.allocate(pixelBufferCapacity);
				}

				// copyPixelsToBuffer throws if the buffer has too little room, and the catch below
				// then drops the frame.
				screenshot.copyPixelsToBuffer(compareBuffer);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mLogger.e("handleScreenShot Buffer Size=" + compareBuffer.limit() + ", BMP size="
					+ tWidth * tHeight * 4);
			if (screenshot != null && !screenshot.isRecycled()) {
				screenshot.recycle();
			}
			setUpdateFlag(true);
			return;
		}
		if (compareBuffer != null) {
			// Both buffers are rewound so the diff and the next copy start at index 0.
			compareBuffer.rewind();
		}
		if (pixelBuffer != null) {
			pixelBuffer.rewind();
		}
		boolean isHighQuality = isHighQuality();
		int currentCompressQuality = getCompressQuality();
		if (CChelperToolUtil.mGraphicLog) {
			mLogger.d("handleScreenShot isHighQuality is " + isHighQuality
					+ ", currentCompressQuality = " + currentCompressQuality);
		}
		int lastBlockIndex = -1;
		if (!isHighQuality) {
			boolean isLightMode = controller.isPaused();
			// A grayscale toggle makes the old reference pixels useless for diffing, so the whole
			// frame is resent as four quadrants and the reference is refreshed.
			if (Boolean.compare(isLightMode, lastGrayscale) != 0) {
				lastGrayscale = isLightMode;

				if (screenshot != null && !screenshot.isRecycled()) {
					screenshot.copyPixelsToBuffer(pixelBuffer);
				}
				initBlockRegions();
				lastBlockIndex = 3;
			} else {
				int[] AreaMod = new int[16];
				long compareStart = System.currentTimeMillis();
				// Compares the reference pixels in pixelBuffer with the new frame in compareBuffer
				// and fills AreaMod with 16 ints that parseBlockRegions reads as four left, top,
				// right, bottom groups.
				BitmapUtil.compimage(pixelBuffer.array(), compareBuffer.array(), scaledWidth,
						scaledHeight, bytesPerRow, AreaMod);
				long compareEnd = System.currentTimeMillis();
				if (CChelperToolUtil.mGraphicLog) {
					mLogger.i("handleScreenShot Compare Time:" + (compareEnd - compareStart));
				}
				lastBlockIndex = parseBlockRegions(AreaMod);
				if (lastBlockIndex == -1) {
					if (screenshot != null && !screenshot.isRecycled()) {
						screenshot.recycle();
					}
					setUpdateFlag(true);
					return;
				}
			}
		}
		// A high-quality frame always resends all four quadrants and refreshes the reference
		// buffer, whatever the diff would report.
		if (isHighQuality) {

			// 快速发送块时,为第一次发送整图
			if (screenshot != null && !screenshot.isRecycled()) {
				screenshot.copyPixelsToBuffer(pixelBuffer);
			}
			initBlockRegions();
			lastBlockIndex = 3;
		}

		// needJpegHead is taken from the controller's ready flag. In normal mode the flag is
		// cleared after one frame uses it, while a high-quality frame always carries the head and
		// sets the flag again.
		boolean needAck = needsFrameAck();
		if (needAck) {
			if (!isHighQuality) {
				notifyFrameFlag(false);
			}
		}
		if (isHighQuality) {
			markHighQualityFrame();
			if (!needAck) {
				notifyFrameFlag(true);
				needAck = true;
			}
		}
		UpdateBlock item = new UpdateBlock();
		item.bitmap = screenshot;
		item.lastBlockIndex = lastBlockIndex;
		item.highQuality = isHighQuality;
		item.needJpegHead = needAck;
		item.quality = currentCompressQuality;
		item.sendCount = sendBlockCount;
		// The regions are copied because the next frame rewrites blockLeft and the other arrays
		// while this item is still queued.
		item.left = Arrays.copyOf(blockLeft, 4);
		item.top = Arrays.copyOf(blockTop, 4);
		item.right = Arrays.copyOf(blockRight, 4);
		item.bottom = Arrays.copyOf(blockBottom, 4);
		updateBlocksQueue.add(item);
		long duration = System.currentTimeMillis() - begin;
		if (CChelperToolUtil.mGraphicLog) {
			mLogger.d("handle one frame[" + sendBlockCount + "] time:" + duration);
		}
	}
}
