package com.zalnolio.cchelper.sdk.offerhelp.graphic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.TimerScheduler;
import com.zalnolio.cchelper.sdk.offerhelp.UpdateBitmap;
import com.zalnolio.cchelper.sdk.offerhelp.socket.LocalGraphicListener;
import com.zalnolio.cchelper.sdk.offerhelp.socket.OfferHelpLocalManager;
import com.zalnolio.cchelper.sdk.offerhelp.impl.OfferHelpImpl;
import com.zalnolio.cchelper.sdk.offerhelp.thread.ReceiverThread;
import com.zalnolio.cchelper.sdk.utils.AesCipher;
import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;
import com.zalnolio.cchelper.sdk.utils.RsaUtils;

/***
 * 
 * 
 * 指示屏幕传输的类
 * 
 * 
 ***/
public class GraphicManager implements LocalGraphicListener {
	private AesCipher cipher = new AesCipher();
	private Context mContext;

	private int displayWidth;// 手机的宽度
	private int displayHeight;

	private RemoteDesktopListener listener;
	private int localPort;
	private DesktopProtocol socketClient;// 控制类
	private ReceiverThread receiveThread;// 接收的线程
	private TimerScheduler heartbeatTimer;
	private Logger mLogger = Logger.getInstance();
	private String zalnolioId;
	private String sessionToken;

	private boolean frameStarted = false;// 针对开始标记

	private byte[] jpegHead;// 头文件
	private boolean connecting = false;// 是否正在连接注册服务器
	private int maxDisplaySize = 0;
	private long lastFrameTimeMillis = 0;
	private int frameCountPerSecond = 0;
	private boolean connected = false;
	private int errorCount = 0;
	private final int maxRetryCount = 10;
	private final int timeoutMillis = 3000;
	private final int msgDisconnect = 1;
	private final int msgFrameUpdate = 2;
	private final int msgConnect = 3;
	private boolean displayReady = false;
	private String serverIp;
	int remoteWidth;
	int remoteHeight;

	// 横竖屏的判断标志打开
	private boolean landscape = false;

	private static GraphicManager instance = null;
	private int rotation = 0;

	private GraphicManager() {
	};

	public static GraphicManager getInstance() {
		synchronized (GraphicManager.class) {
			if (null == instance) {
				instance = new GraphicManager();
			}
			return instance;
		}
	}

	private void postMessage(int msgId) {
		mHandler.removeMessages(msgId);
		mHandler.sendEmptyMessage(msgId);
	}

	public void init(Context context) {
		this.mContext = context;
		socketClient = new DesktopProtocol();
		socketClient.setListener(this);
		OfferHelpLocalManager.getInstance().init(context);
	}

	public void setListener(RemoteDesktopListener l) {
		if (this.listener != l) {
			this.listener = l;
			OfferHelpLocalManager.getInstance().setCallback(l);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgConnect:
				if (null != socketClient) {
					socketClient.connect(serverIp, 8080);
				}
				break;
			case msgFrameUpdate:
				if (null != socketClient) {
					socketClient.sendRemoteDesktopRequestNext(msg.arg1);
				}
				break;
			case msgDisconnect:// 提示用户进行网络检测
				if (listener != null) {
					listener.onConnectFailed();
				}
				break;
			default:
				break;
			}
		}
	};

	/***
	 * 开始进行操作接口
	 * 
	 * @param preview
	 * @param windowWidth
	 * @param windowHeight
	 */
	public void startDisplay(SurfaceView preview, int windowWidth,
			int windowHeight) {
		DesktopRenderer.getInstance().setListener(displayCallback);
		// 开始进行视频和和绘制相关的线程
		DesktopRenderer.getInstance().init(preview, mContext, windowWidth,
				windowHeight);

	}

	/***
	 * 释放相关的连接
	 */
	public void release() {
		OfferHelpLocalManager.getInstance().release();
		if (null != socketClient) {
			socketClient.setListener(null);
		}
		stop();

		DesktopRenderer.getInstance().release();// 释放相关的异步任务的实例得对象

		socketClient = null;
		mContext = null;
		connected = false;
		errorCount = 0;
		listener = null;
	}

	/***
	 * 开始进行停止操作
	 */
	public void stop() {
		mLogger.d("OfferHelpGraphicManager stop");
		OfferHelpLocalManager.getInstance().stop();
		// 停止接受线程
		stopReceiveThread();
		// 停止心跳
		stopHeartbeat();
		// 关闭连接状态
		if (null != socketClient) {
			socketClient.release();
		}

		displayReady = false;
		// 设置旋转角度为0
		rotation = 0;
	}

	/***
	 * 开始进行远程图像的传输
	 * 
	 * @param serverIp
	 *            服务器地址
	 * @param zalnolioId
	 *            针对当前帐户的连接问题
	 * @param token
	 */
	public void startRemoteDesktop(final String serverIp,
			final String zalnolioId, final String token) {
		if (TextUtils.isEmpty(serverIp)) {
			mLogger.d("startRemoteDesktop serverIp is empty");
			postMessage(msgDisconnect);
			return;
		}
		if (TextUtils.isEmpty(zalnolioId)) {
			mLogger.d("startRemoteDesktop zalnolioId is empty");
			postMessage(msgDisconnect);
			return;
		}

		this.zalnolioId = zalnolioId;
		this.sessionToken = token;
		this.serverIp = serverIp;
		connecting = false;
		if(DesktopRenderer.getInstance().isSurfaceReady()){
			requestConnect();
		}
		
	}
	
	private void requestConnect(){
		if (null != socketClient && !connecting) {
			connecting = true;
			OfferHelpLocalManager.getInstance().startListening(zalnolioId,
					sessionToken, new OfferHelpLocalManager.ServerCallback() {
						@Override
						public void onServerReady(boolean result, int port) {
							localPort = port;
							if (null != socketClient) {
								socketClient.connect(serverIp, 8080);
							}
						}
					});
		}
	}
	
	private void resetClient() {
		if (null != socketClient) {
			socketClient.sendRemoteDesktopInitialRespond();// 回复当前发起者手机的宽和高
		}
	}

	// -------------------------------------------------
	// 向对方发送数据
	// -------------------------------------------------
	/***
	 * 向对方发送触摸事件
	 * 
	 * @param type
	 * @param touchMsg
	 */
	public void sendTouchEvent(final int type, final String touchMsg) {
		if(OfferHelpLocalManager.getInstance().graphicLoggedIn){
			OfferHelpLocalManager.getInstance().sendActionMessage(type, touchMsg);
		}else{
			if (null != socketClient) {
				socketClient.sendActionMessage(type, touchMsg);
			}
		}
	}

	/***
	 * 向对方发送消息
	 * 
	 * @param key
	 */
	public void sendKeyEvent(short key) {
		if(OfferHelpLocalManager.getInstance().graphicLoggedIn){
			OfferHelpLocalManager.getInstance().sendKeyCode(key);
		}else{
			if (null != socketClient) {
				socketClient.sendKeyEvent(key);
			}
		}
	}

	/***
	 * 向对方发送信息
	 * 
	 */
	public void sendDsProviderInfo() {
		if(OfferHelpLocalManager.getInstance().graphicLoggedIn){
			OfferHelpLocalManager.getInstance().sendDsProviderInfo();
		}
		if (null != socketClient) {
			socketClient.sendDsProviderInfo();
		}
	}

	/**
	 * 请求清楚
	 */
	public void requestClear() {
		if(OfferHelpLocalManager.getInstance().graphicLoggedIn){
			OfferHelpLocalManager.getInstance().sendMoreClear();
		}else{
			if (null != socketClient) {
				socketClient.sendMoreClear();
			}
		}
	}

	/***
	 * 设置当前远程桌面的
	 * 
	 * @param quality
	 */
	public void sendCompressQuality(final int quality) {
		if(OfferHelpLocalManager.getInstance().graphicLoggedIn){
			OfferHelpLocalManager.getInstance().sendCompressQuality(quality);
		}else{
			if (null != socketClient) {
				socketClient.sendCompressQuality(quality);
			}
		}
	}

	/***
	 * 设置当前输入模式的控制功能
	 * 
	 * @param on
	 */
	public void setGraffitiMode(boolean on) {
		if(OfferHelpLocalManager.getInstance().graphicLoggedIn){
			OfferHelpLocalManager.getInstance().sendGraffitiMode(on);
		}else{
			if (null != socketClient) {
				socketClient.sendGraffitiMode(on);
			}
		}
	}

	/****
	 * 设置当前的拌到 黑白模式的开关控制
	 * 
	 */
	public void setColorMode(final boolean blackWhite) {
		if (OfferHelpLocalManager.getInstance().graphicLoggedIn) {
			OfferHelpLocalManager.getInstance().setColorMode(blackWhite);
		} else {
			if (null != socketClient) {
				if (blackWhite) {
					socketClient.sendColorBlackWhite();// 关闭颜色
				} else {
					socketClient.resumeColor();// 开启颜色
				}
			}
		}
	}

	/***
	 * 设置发送图像的线程
	 * 
	 * @param on
	 */
	public void setGraphicMode(boolean on) {
		if (OfferHelpLocalManager.getInstance().graphicLoggedIn) {
			OfferHelpLocalManager.getInstance().sendGraphicMode(on);
		} else {
			if (null != socketClient) {
				socketClient.sendGraphicMode(on);
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void refreshDisplay() {
		DesktopRenderer.getInstance().disconnect();
	}

	// ---------------------------------------------------
	// 发送图像接受线程
	// ---------------------------------------------------
	private void startReceiveThread() {
		stopReceiveThread();
		if (socketClient != null) {
			receiveThread = new ReceiveThread(socketClient);
			receiveThread.start();
		}
	}

	private void stopReceiveThread() {
		if (receiveThread != null) {
			if (receiveThread.isAlive()) {
				if (!receiveThread.isStopRequested()) {
					receiveThread.requestStop();
				}
			}
		}
		receiveThread = null;
	}

	private void startHeartbeat() {
		if (heartbeatTimer == null) {
			heartbeatTimer = new TimerScheduler(60000L, 60000L);// 每60秒钟发送一次心跳
			heartbeatTimer.setListener(new TimerScheduler.Listener() {
				@Override
				public void onTick() {
					if (socketClient != null) {
						socketClient.sendHeartbeat();
					}
				}
			});
		}

		if (heartbeatTimer != null) {
			heartbeatTimer.start();
		}
	}

	private void stopHeartbeat() {
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
	}

	// ----------------------------------
	// 回调显示区域 的
	// ----------------------------------
	private DesktopRenderer.DesktopListener displayCallback = new DesktopRenderer.DesktopListener() {
		@Override
		public void onSurfaceReady() {
			requestConnect();
		}

		@Override
		public void onSurfaceLost() {
			
		}

		@Override
		public void onDesktopInit(int deviceWidth, int deviceHeight) {
			mLogger.d("sendDesktopInitInfo " + deviceWidth + "/"
					+ deviceHeight);
			// 重置角度并且获取
			rotation = 0;
			maxDisplaySize = 0;
			// 设置操作的像素大小信息
			OfferHelpLocalManager.getInstance().setDesktopSize(deviceWidth,
					deviceHeight);
			// 获取最大的像素信息
			displayWidth = deviceWidth;
			displayHeight = deviceHeight;
			maxDisplaySize = Math.max(displayWidth, displayHeight);
			if (displayWidth > displayHeight) {
				landscape = true;
			}

			if (displayReady && listener != null) {
				displayReady = false;
				listener.onDesktopSize(maxDisplaySize, localPort);
			}
		}

		@Override
		public void onInputEvent(int action, String touchMsg) {
			mLogger.d("sendTouchEvent");
			sendTouchEvent(action, touchMsg);
		}

		@Override
		public void onClear() {
			mLogger.d("requestClear");
			requestClear();
		}
	};

	// =======================================
	// OfferHelp相关的连接信息
	// =======================================
	@Override
	public void onGraphicConnected() {
		mLogger.d("onGraphicConnected ");
		if (socketClient != null && mContext != null) {
			socketClient.sendDeviceName(zalnolioId);
			startReceiveThread();
			startHeartbeat();
		} else {
			postMessage(msgDisconnect);
			stop();
		}
	}

	@Override
	public void onGraphicConnectFailed() {
		mLogger.d("video onGraphicConnectedFailed " + errorCount
				+ " / " + connected);
		stop();
		postMessage(msgDisconnect);
	}

	@Override
	public void onSocketException() {
		mLogger.d("video socket exception " + errorCount + " / "
				+ connected);
		stop();
		if (listener != null) {
			listener.onDisconnected();
		}
	}

	@Override
	public void onServerLeave() {
		mLogger.d("onServerLeave");
		if (mHandler.hasMessages(msgConnect)) {
			mHandler.removeMessages(msgConnect);
		}
		if (listener != null) {
			listener.onClientLeave();
		}
	}

	@Override
	public void onClientLeave() {
		mLogger.d("onClientLeave");
		if (mHandler.hasMessages(msgConnect)) {
			mHandler.removeMessages(msgConnect);
		}
		if (listener != null) {
			listener.onClientLeave();
		}
	}

	@Override
	public void onGraphicLoginResult(boolean result) {
		mLogger.d("onGraphicLoginResult result :" + result);
		if (result) {
			displayReady = true;
			mLogger.d("mDisplayMaxSize =" + maxDisplaySize);
			if (listener != null && maxDisplaySize > 0) {
				displayReady = false;
				listener.onDesktopSize(maxDisplaySize, localPort);
			}
		} else {
			postMessage(msgDisconnect);
			stop();
		}
	}

	@Override
	public void onRemoteDesktopInitialRequest(int width, int height,
			int model) {
		mLogger.d("online:onRemoteDesktopInitialRequest width="
						+ width + ",height=" + height);
		remoteWidth = width;
		remoteHeight = height;
		if (listener != null) {
			listener.onInitialRequest();
		}
		DesktopRenderer.getInstance().requestInitial(width, height, 0);
		// 重置客户端
		resetClient();
		// 进行帧率控制
		if (null != socketClient) {
			socketClient.sendRemoteDesktopRequestNext(0);
		}
	}

	private void sendFrameMessage(int frameID) {
		Message msg = mHandler.obtainMessage(2);
		msg.arg1 = frameID;
		msg.sendToTarget();
	}

	public void handleFrame(int x, int y, int frameWidth,
			int frameHeight, boolean hasHeader, int imageType, int totalChunks,
			int index, int frameID, byte[] datatemp) {
		if (hasHeader) {
			int headSize = CommonUtils.getJpegHeadLength(datatemp);
			if (headSize > 0) {
				byte[] header = new byte[headSize];
				System.arraycopy(datatemp, 0, header, 0, headSize);
				jpegHead = header;
			}
		}

		if (jpegHead == null) {
			mLogger.d("Jpeg Head is null");
			if (totalChunks - index <= 2) {
				sendFrameMessage(frameID);
			}
			frameStarted = false;
		} else {
			// 如果没有手机等的实时变化头文件，则手动控制
			if (!hasHeader) {
				int leng = CommonUtils.getJpegHeadSizeIndex(jpegHead);
				InfoUtil utilBaseT = new InfoUtil();// 字节转换map
				byte[] wwidth = utilBaseT.shortToBytes((short) frameWidth);
				byte[] hheight = utilBaseT.shortToBytes((short) frameHeight);
				jpegHead[leng + 5] = hheight[0];
				jpegHead[leng + 6] = hheight[1];
				jpegHead[leng + 7] = wwidth[0];
				jpegHead[leng + 8] = wwidth[1];

				byte[] data = new byte[jpegHead.length + datatemp.length];
				System.arraycopy(jpegHead, 0, data, 0, jpegHead.length);

				System.arraycopy(datatemp, 0, data, jpegHead.length,
						datatemp.length);
				datatemp = data;
			}

			if (totalChunks - index <= 2) {
				if (frameStarted == false) {
					frameStarted = true;
					sendFrameMessage(frameID);
				}
			}

			if (totalChunks == index) {
				frameStarted = false;
				countFrame();
			}

			// 创建一个Bitbmap更新实例传送给显示界面
			UpdateBitmap bitmap = new UpdateBitmap();
			bitmap.setX(x);
			bitmap.setY(y);
			bitmap.setData(datatemp);// 数据添加进去
			DesktopRenderer.getInstance().addUpdateBitmap(bitmap);
		}
	}

	public void toggleRemoteDesktop(boolean paused) {
		DesktopRenderer.getInstance().toggleRemoteDesktop(paused);
	}

	@Override
	public void onEncryptedFrame(int x, int y,
			int frameWidth, int frameHeight, boolean xorEncrypted,
			boolean hasHeader, int imageType, int totalChunks,
			int index, int frameID, byte[] keyBlock, byte[] datatemp,
			short encryptedType) {
		if (CChelperToolUtil.mGraphicLog) {
			mLogger.d("encryptedType =" + encryptedType);
		}
		InfoUtil utilBase = new InfoUtil();
		if (encryptedType == 2
				&& OfferHelpImpl.getInstance().privateKey != null) {// 使用RSA解密
			int keyLength = utilBase.bytesToInt(keyBlock, 0);
			if (keyLength < 0 || keyLength > datatemp.length) {
				mLogger.d("invalid key length =" + keyLength);
				return;
			}
			byte[] data = new byte[keyLength];
			System.arraycopy(datatemp, 0, data, 0, keyLength);

			// 解密出相关的密钥
			String aesKey = new String(RsaUtils.decryptWithPrivateKey(data,
					OfferHelpImpl.getInstance().privateKey));
			cipher.setKey(aesKey);
			// 开始进行解密操作
			byte[] datadecrypt = new byte[datatemp.length - keyLength];
			System.arraycopy(datatemp, keyLength, datadecrypt, 0,
					datatemp.length - keyLength);
			if (CChelperToolUtil.mGraphicLog) {
				mLogger.d("datatemplenth = " + datadecrypt.length);
			}

			handleFrame(x, y, frameWidth, frameHeight,
					hasHeader, imageType, totalChunks, index, frameID,
					cipher.decrypt(datadecrypt));
		} else if (xorEncrypted) {
			AesCipher cipher = new AesCipher();
			byte[] keyData = cipher.decrypt(keyBlock);// 解密出AES密钥
			if (keyData == null || keyData.length == 0) {
				mLogger.d("invalid key data");
				return;
			}
			int keyDataLength = keyData.length;

			for (int i = 0; i < datatemp.length; i++) {
				int keyIndex = i % keyDataLength;
				byte tmp = keyData[keyIndex];
				datatemp[i] ^= tmp;
			}

			handleFrame(x, y, frameWidth, frameHeight,
					hasHeader, imageType, totalChunks, index, frameID,
					datatemp);
		}
	}

	private void countFrame() {// 统计每秒帧数
		long currentUs = System.currentTimeMillis();
		if (lastFrameTimeMillis == 0) {
			lastFrameTimeMillis = currentUs;
			frameCountPerSecond = 0;
		}

		frameCountPerSecond++;
		if (currentUs - lastFrameTimeMillis >= 1000) {
			mLogger.d("framecount frame count per second:"
					+ frameCountPerSecond);
			if (listener != null) {
				listener.onReceivedFrameCountFromControlled(frameCountPerSecond);
			}
			frameCountPerSecond = 0;
			lastFrameTimeMillis = currentUs;
		}
	}

	@Override
	public void onH264Data(byte[] h264Data, int frameID) {
		mLogger.d("onRemoteDeskTopUpdateH264Data count ="
				+ frameID);
		countFrame();// 也是记录当前也时间进行控制

		// 进行帧的缓跳操作
		sendFrameMessage(frameID);

		if (listener != null) {
			listener.onRemoteDesktopUpdateH264Data(h264Data, frameID);
		}
	}
	
	public void rightRotate(){// 顺时针旋转
		rotation = rotation + 90;
		if(Math.abs(rotation)==360){
			rotation = 0;
		}
		int rotate = rotation<0? rotation+360 : rotation;
		
		OfferHelpLocalManager.getInstance().rightRotate();
		
		DesktopRenderer.getInstance().requestInitialRotated(rotate);
		requestClear();
	}

	public void leftRotate(){// 逆时针旋转
		rotation = rotation - 90;
		if(Math.abs(rotation)==360){
			rotation = 0;
		}
		int rotate = rotation<0? rotation+360 : rotation;
		
		OfferHelpLocalManager.getInstance().leftRotate();
		
		DesktopRenderer.getInstance().requestInitialRotated(rotate);
		requestClear();
		
	}
}
