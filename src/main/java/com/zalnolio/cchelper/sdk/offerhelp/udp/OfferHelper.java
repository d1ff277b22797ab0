/*
 * Singleton that drives one UdpClient through connect, the hello handshake and audio relay, and
 * turns the client's listener events into OfferHelpCallback results. init must run before connect.
 * connect checks its inputs and the stored id. The client then reports onConnected, which starts a
 * UdpReceiveThread and begins the hello retries on mHandler. The first hello reply marks the link
 * as connected and reports success, and socket errors after that point report reconnecting instead
 * of failure. Received payloads go straight to the AudioDataCallback.
 */
package com.zalnolio.cchelper.sdk.offerhelp.udp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.offerhelp.audio.AudioDataCallback;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;

/**
 * @ClassName: OfferHelper
 * @Description: 帮助服务类
 */
public class OfferHelper implements UdpClient.Listener {

	private Logger mLogger = Logger.getInstance();
	private Context mContext;
	private UdpClient udpClient;
	private UdpReceiveThread receiveThread;
	private OfferHelpCallback callback;
	private AudioDataCallback dataCallback;
	private int helloRetries = 0;
	private static OfferHelper instance;
	/**
	 * Becomes true when the first hello reply arrives. It decides whether a socket error counts as
	 * a failed connect or a reconnect, and it makes later hello replies do nothing.
	 */
	private boolean connected = false;

	/**
	 * Message codes for mHandler. They are distinct, so removing queued messages of one type
	 * leaves the other types queued.
	 */
	private final int msgHello = 0;
	private final int msgError = 2;
	private final int msgSuccess = 3;
	private final int msgReconnect = 4;

	private OfferHelper() {

	}

	/**
	 * Sends at most 3 hellos, one second apart, and onHelloRespond cancels the pending one. With no
	 * reply a second after the third, the connect has failed. helloRetries is reset only in onConnected.
	 */
	private void sendServerHello() {
		mLogger.d("sendServerHello--->" + helloRetries);
		if (helloRetries < 3) {
			if (udpClient != null) {
				udpClient.sendServerHello();
			}
			helloRetries++;

			mHandler.sendEmptyMessageDelayed(msgHello, 1000L);
		} else {
			postConnectFailed();
		}
	}

	/**
	 * Removing before sending keeps at most one pending message per type, so a burst of failures
	 * produces a single callback.
	 */
	private void postMessage(int type) {
		mHandler.removeMessages(type);
		mHandler.sendEmptyMessage(type);
	}

	private void postConnectFailed() {
		postMessage(msgError);
	}

	private void postSuccess() {
		postMessage(msgSuccess);
	}

	private void postReconnect() {
		postMessage(msgReconnect);
	}

	/**
	 * Lazily creates the shared instance under the class lock, so concurrent first calls get the
	 * same object.
	 */
	public static OfferHelper getInstance() {
		synchronized (OfferHelper.class) {
			if (instance == null) {
				instance = new OfferHelper();
			}
			return instance;
		}
	}

	public void setCallback(OfferHelpCallback back) {
		if (this.callback != back) {
			this.callback = back;
		}
	}

	public void init(Context context) {
		mContext = context;
		udpClient = new UdpClient();
		udpClient.setListener(this);
	}

	/**
	 * Detaches the listener before stopping, so events the client has already queued are dropped
	 * when they are handled. init must run again before the next connect.
	 */
	public void release() {
		if (udpClient != null) {
			udpClient.setListener(null);
		}
		stop();
		mContext = null;
		udpClient = null;
	}

	/**
	 * Clearing the callbacks first means queued error, success or reconnect messages reach nobody.
	 * Releasing the client closes its socket, which unblocks a receive thread waiting in receive.
	 */
	public void stop() {
		callback = null;
		dataCallback = null;
		mHandler.removeMessages(msgHello);
		stopReceiveThread();
		if (udpClient != null) {
			udpClient.release();
		}
	}

	/**
	 * connectServer to relay udp server
	 * 
	 * @param serverIp
	 *            udp relay server address
	 * @param host
	 *            relay id
	 * @param port
	 *            relay port
	 */
	public void connect(String serverIp, String host, int port) {
		// An empty server address or host reports failure. A missing client or context returns
		// without reporting anything.
		if (TextUtils.isEmpty(serverIp)) {
			mLogger.e("Offer help Udp connectServer serverIp is empty");
			postConnectFailed();
			return;
		}
		if (TextUtils.isEmpty(host)) {
			postConnectFailed();
			return;
		}
		if (udpClient == null || mContext == null) {
			return;
		}
		// The stored id is decoded by CommonUtils and trimmed. If the result is empty, the connect
		// fails before any socket work.
		String id = CommonUtils.Base64DecodeToString(
				SharedPreferencesUtils.getZalnolioId(mContext)).trim();
		if (TextUtils.isEmpty(id)) {
			postConnectFailed();
			return;
		}
		udpClient.connectServer(serverIp, host, port, id);
	}

	public void sendData(byte[] data) {
		if (udpClient != null) {
			udpClient.sendData(data);
		}
	}

	public void setDataCallback(AudioDataCallback data) {
		dataCallback = data;
	}

	/**
	 * Any previous thread is asked to stop first, so only the newest thread is tracked. The old
	 * thread ends after its current pass.
	 */
	private void startReceiveThread() {
		mLogger.d("stat udp receive thread");
		stopReceiveThread();
		if (udpClient != null) {
			receiveThread = new UdpReceiveThread(udpClient);
			receiveThread.start();
		}
	}

	/**
	 * Only sets the stop flag and does not join. A thread blocked in receive ends once that call
	 * returns or the socket is closed.
	 */
	private void stopReceiveThread() {
		mLogger.d("stop udp receive thread");
		if (receiveThread != null) {
			if (receiveThread.isAlive() && !receiveThread.isStopRequested()) {
				receiveThread.requestStop();
			}
		}
		receiveThread = null;
	}

	/**
	 * Resets the handshake: retries go to 0 and connected goes to false. The receiver starts
	 * before the first hello so the reply can be read, and an immediate hello starts the
	 * one-second retry chain.
	 */
	@Override
	public void onConnected() {
		mLogger.d("Udp server connected");
		helloRetries = 0;
		connected = false;
		startReceiveThread();
		mHandler.removeMessages(msgHello);
		mHandler.sendEmptyMessage(msgHello);
	}

	@Override
	public void onConnectFailed() {
		mLogger.d("Udp server connect failed");
		postConnectFailed();
	}

	/**
	 * Before any hello reply, the error means the connect failed. After a reply, the link is
	 * reported as reconnecting.
	 */
	@Override
	public void onSocketError() {
		mLogger.d("Udp socket exception");
		if (!connected) {
			postConnectFailed();
		} else {
			postReconnect();
		}
	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that first
	 * created the singleton. Every callback and every hello retry runs there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgHello:
				sendServerHello();
				break;
			case msgError:
				if (callback != null) {
					callback.onFailure();
				}
				break;
			case msgSuccess:
				if (callback != null) {
					callback.onSuccess();
				}
				break;
			case msgReconnect:
				if (callback != null) {
					callback.onReconnecting();
				}
				break;
			}
		}
	};

	/**
	 * Only the first reply counts: it cancels the pending retry and reports success. Later replies
	 * are ignored until onConnected clears connected again.
	 */
	@Override
	public void onHelloRespond() {
		if (!connected) {
			mHandler.removeMessages(msgHello);
			connected = true;
			postSuccess();
		}
	}

	@Override
	public void onDataReceived(byte[] data) {
		if (dataCallback != null) {
			dataCallback.onAudioData(data);
		}
	}
}
