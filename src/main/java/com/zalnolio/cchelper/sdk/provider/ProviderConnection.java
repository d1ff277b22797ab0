/*
 * Socket client for the provider link that frames outgoing data and decodes incoming provider
 * messages. sendPacket puts a six-byte header in front of each payload and hands it to sendBytes.
 * handleCommand reads one message per call from the stream. Decoded data and status codes are both
 * posted to mHandler, which calls the registered Listener on the thread whose Looper the Handler
 * was bound to at construction.
 */
package com.zalnolio.cchelper.sdk.provider;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import java.io.IOException;
import java.io.InputStream;

public class ProviderConnection extends SocketClient {
	/**
	 * 监听器
	 */
	private Listener listener;

	public void setListener(Listener listener) {
		if (this.listener != listener) {
			this.listener = listener;
		}
	}

	/**
	 * 发送提供端消息
	 * 
	 * @param data
	 */
	public void sendPacket(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		int dataLength = data.length;
		// 6字节包头：2字节类型 + 4字节长度
		int length = 6 + dataLength;
		byte[] buffer = new byte[length];
		// Header is type bytes 0x00 0x80 followed by the payload length big-endian; for example
		// 300 bytes gives 00 80 00 00 01 2C.
		buffer[0] = 0x00;
		buffer[1] = (byte) 0x80;
		buffer[2] = (byte) (dataLength >> 0x18);
		buffer[3] = (byte) (dataLength >> 0x10);
		buffer[4] = (byte) (dataLength >> 0x08);
		buffer[5] = (byte) dataLength;
		System.arraycopy(data, 0, buffer, 6, dataLength);
		sendBytes(buffer);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what codes: 0 connected, 1 disconnected (dropped once closed is set), 2 failed, 3
			// provider respond, 4 voice data carried in obj.
			switch (msg.what) {
			case 0:
				if (listener != null) {
					listener.onConnected();
				}
				break;
			case 1:
				if (listener != null && !closed) {
					listener.onDisconnected();
				}
				break;
			case 3:
				if (listener != null) {
					listener.onProviderRespond();
				}
				break;
			case 2:
				if (listener != null) {
					listener.onFailed();
				}
				break;
			case 4: {
				if (listener != null) {
					listener.onData((byte[]) msg.obj);
				}
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected boolean handleCommand(InputStream is) throws IOException {
		synchronized (is) {
			if (CChelperToolUtil.mGraphicLog) {
				mLogger.d("Thread " + Thread.currentThread().getName()
						+ " decodeServerMessage");
			}
			byte[] type = new byte[2];
			byte[] size = new byte[4];
			if (!readFully(is, type, 2)) {
				return false;
			}
			InfoUtil util = new InfoUtil();
			short eventType = util.bytesToShort(type, 0);
			mLogger.d("Incoming ProviderMessage Type is:" + eventType);
			// Type 128 carries a length-prefixed voice payload. Type 171 carries nothing more and
			// becomes status 3, so the listener receives onProviderRespond. A false return means a
			// read did not complete.
			switch (eventType) {
			case 128: {
				mLogger.d("TYPE_SERVER_RETURN_CLIENT_VOICE");
				if (!readFully(is, size, 4)) {
					return false;
				}
				int voiceSize = util.bytesToInt(size, 0);
				// A negative length stops decoding here instead of reaching the array allocation.
				if (voiceSize < 0) {
					mLogger.e("Invalid voice packet size:" + voiceSize);
					return false;
				}
				byte[] voiceBuf = new byte[voiceSize];
				if (!readFully(is, voiceBuf, voiceSize)) {
					return false;
				}
				dispatchVoice(voiceBuf);
			}
				break;
			case 171: {
				mLogger.d("TYPE_TCP_P2P_PROVIDER_RESPOND");
				onConnectionError(3);
			}
				break;
			default:
				mLogger.e("Receive Provider Message Type Error:" + eventType);
				// 处理未知事件
				handleUnknownType(is);
				break;
			}
			return true;
		}
	}

	private void dispatchVoice(byte[] buf) {
		Message msg = mHandler.obtainMessage(4);
		msg.obj = buf;
		msg.sendToTarget();
	}

	@Override
	protected void onConnectionError(int status) {
		mHandler.obtainMessage(status).sendToTarget();
	}

	/**
	 * Description：发送连接状态监听器<br>
	 */
	public interface Listener {

		void onConnected();

		void onFailed();

		void onDisconnected();

		void onProviderRespond();
		
		void onData(byte[]  buf);
	}
}
