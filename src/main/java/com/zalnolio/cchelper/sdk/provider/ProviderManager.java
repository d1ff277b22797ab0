/*
 * Singleton that owns one ProviderConnection, runs the connect-and-acknowledge handshake with a
 * provider and reports the result through ProviderCallback. init must run first to create the
 * connection and register this object as its listener; connectProvider then dials port 8080. Once
 * the socket connects, a receive thread starts and a 5-second acknowledgement timer is armed. A
 * provider respond before the timer fires reports connected; otherwise the timer reports failure
 * and stops the component. Incoming voice packets go to the receiver set with setDataReceiver.
 */
package com.zalnolio.cchelper.sdk.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.BaseComponent;
import com.zalnolio.cchelper.sdk.audio.PacketListener;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

public class ProviderManager extends BaseComponent implements ProviderConnection.Listener {
	/**
	 * 单例实例
	 */
	private static ProviderManager instance;

	/**
	 * 等待提供端应答的时间
	 */
	private final int ACK_TIMEOUT_MS = 5 * 1000;

	/// 时钟消息
	private final int MSG_ACK_TIMEOUT = 0;
	/**
	 * Codes for this class's own Handler, separate from the what codes that ProviderConnection
	 * uses.
	 */
	private final int MSG_CONNECTED = 1;
	private final int MSG_FAILED = 2;
	private final int MSG_DISCONNECTED = 3;

	private ProviderCallback providerCallback;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ACK_TIMEOUT:
				onAckTimeout();
				break;
			case MSG_CONNECTED:
				if (providerCallback != null) {
					providerCallback.onConnected();
				}
				break;
			case MSG_FAILED:
				if (providerCallback != null) {
					providerCallback.onFailed();
				}
				// After reporting failure the component is stopped, which also cancels any pending
				// acknowledgement timer.
				stop();
				break;
			case MSG_DISCONNECTED:
				if (providerCallback != null) {
					providerCallback.onDisconnected();
				}
				break;
			}
		}
	};

	private ProviderManager() {
	}

	private void onAckTimeout() {
		scheduleFailed();
	}

	private void scheduleFailed() {
		// Removing before sending collapses repeated failures into one pending message.
		mHandler.removeMessages(MSG_FAILED);
		mHandler.sendEmptyMessage(MSG_FAILED);
	}

	private void scheduleDisconnected() {
		mHandler.removeMessages(MSG_DISCONNECTED);
		mHandler.sendEmptyMessage(MSG_DISCONNECTED);
	}

	/**
	 * 获取单例对象
	 * 
	 * @return
	 */
	public static ProviderManager getInstance() {
		synchronized (ProviderManager.class) {
			if (instance == null) {
				instance = new ProviderManager();
			}
			return instance;
		}
	}

	public void setCallback(ProviderCallback callback) {
		if (this.providerCallback != callback) {
			this.providerCallback = callback;
		}
	}

	/**
	 * 连接提供端地址
	 * 
	 * @param providerIp
	 */
	public void connectProvider(String providerIp) {
		mLogger.d("connectProvider:" + providerIp);
		InfoUtil util = new InfoUtil();
		if (TextUtils.isEmpty(providerIp)) {
			mLogger.e("connectProvider providerIp is null");
			scheduleFailed();
		} else if (!util.isAvailableIp(providerIp)) {
			mLogger.e("connectProvider providerIp is invalid");
			scheduleFailed();
		} else {
			// Without init the connection is null, and the call does nothing and reports no
			// failure.
			if (connection != null) {
				connection.connect(providerIp, 8080);
			}
		}
	}

	/**
	 * 设置提供端语音数据接收者(stop()时清除)
	 */
	public void setDataReceiver(PacketListener receiver) {
		callback = receiver;
	}

	public void sendData(byte[] buffer) {
		if (connection != null) {
			((ProviderConnection) connection).sendPacket(buffer);
		}
	}

	public void init(Context context) {
		mContext = context;
		connection = new ProviderConnection();
		((ProviderConnection) connection).setListener(this);
	}

	@Override
	public void stop() {
		mHandler.removeMessages(MSG_ACK_TIMEOUT);
		super.stop();
	}

	public void release() {
		// The listener is detached before stop, so the connection's handler skips every listener
		// callback while it is torn down.
		if (connection != null) {
			((ProviderConnection) connection).setListener(null);
		}
		stop();
		connection = null;
		mContext = null;
		providerCallback = null;
	}

	protected void startReceiver() {
		stopWorker();
		if (connection != null) {
			worker = new ProviderReceiveThread(connection);
			worker.start();
		}
	}

	@Override
	public void onConnected() {
		startReceiver();
		if (mHandler != null) {
			mHandler.sendEmptyMessageDelayed(MSG_ACK_TIMEOUT, ACK_TIMEOUT_MS);
		}
	}

	@Override
	public void onDisconnected() {
		scheduleDisconnected();
	}

	@Override
	public void onProviderRespond() {
		// Acts only while the timer is pending, so a response that arrives after the timeout, or a
		// repeated one, is ignored.
		if (mHandler != null && mHandler.hasMessages(MSG_ACK_TIMEOUT)) {
			mHandler.removeMessages(MSG_ACK_TIMEOUT);
			mHandler.sendEmptyMessage(MSG_CONNECTED);
		}
	}

	@Override
	public void onData(byte[] buf) {
		if (callback != null) {
			callback.onPacket(buf);
		}
	}

	@Override
	public void onFailed() {
		scheduleFailed();
	}
}
