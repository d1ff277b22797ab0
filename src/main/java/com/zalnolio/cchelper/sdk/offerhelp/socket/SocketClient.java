package com.zalnolio.cchelper.sdk.offerhelp.socket;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

public class SocketClient {

	protected Socket socket;
	protected DataOutputStream outputStream;
	protected DataInputStream inputStream;
	private LocalGraphicListener listener;
	protected SendHandler sendHandler;
	protected HandlerThread sendThread;
	protected boolean released = false;
	
	
	protected Logger mLogger = Logger.getInstance();
	private final int serverLeaveWhat = 13;
	private final int clientLeaveWhat = 14;
	

	

	  private void resetHeartbeatTimer()
	  {
	    if (this.mHandler.hasMessages(15)) {
	      this.mHandler.removeMessages(15);
	    }
	    this.mHandler.sendEmptyMessageDelayed(15, 60000L);
	  }
	  private final int timeoutMillis = 60000;
	  private final int timeoutWhat = 15;

	public void setListener(LocalGraphicListener listener) {
		if (this.listener != listener) {
			this.listener = listener;
		}
	}

	public synchronized void setSocket(Socket socket) {
		if (this.socket != socket) {
			release();
			this.socket = socket;
			try {
				this.socket.setTcpNoDelay(true);
			} catch (SocketException e) {
				e.printStackTrace();
				mLogger.e("" + e.getMessage());
			}
			try {
				outputStream = new DataOutputStream(
						this.socket.getOutputStream());
				inputStream = new DataInputStream(this.socket.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
				sendStateMessage(2);
				return;
			}
			this.released = false;
			if (this.sendThread == null) {
				// send handlerthread
				sendThread = new HandlerThread("local_send_thread");
				sendThread.start();
				sendHandler = new SendHandler(sendThread.getLooper());
			}
			// connect success
			sendStateMessage(0);
		}
	}

	public void release() {
		synchronized (this) {
			this.released = true;
			if (this.mHandler.hasMessages(this.timeoutWhat)) {
				this.mHandler.removeMessages(this.timeoutWhat);
			}
			cancelPendingSends();
			if (sendThread != null) {
				sendThread.quit();
				sendThread = null;
			}
			sendHandler = null;
			try {
				if (socket != null) {
					socket.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
			outputStream = null;
			inputStream = null;
		}
	}

	protected void sendBytes(byte[] bytes) {
		if (sendHandler != null) {
			synchronized (sendHandler) {
				Message msg = sendHandler.obtainMessage();
				msg.obj = bytes;
				msg.sendToTarget();
			}
		}
	}

	public void receiveCommand() throws IOException {
		if (CChelperToolUtil.mGraphicLog) {
			this.mLogger.d("Thread "
					+ Thread.currentThread().getName() + " receiveCommand!");
		}
		if (this.inputStream != null) {
			try {
				decodeServerMessage(this.inputStream);
			} catch (IOException e) {
				e.printStackTrace();
				sendStateMessage(1);
				throw e;
			}
		}
	}

	protected boolean readFully(InputStream in, byte[] buffer, int byteCount)
			throws IOException {
		synchronized (in) {
			int bytesRead = 0;
			while (byteCount > 0) {
				int read = in.read(buffer, bytesRead, byteCount);
				if (CChelperToolUtil.mGraphicLog) {
					mLogger.d(Thread.currentThread().getName()
							+ ":read byte count->" + read);
				}
				if (read == -1) {
					throw new IOException(
							"Socket connection is disconnected, return -1.");
				}
				byteCount -= read;
				bytesRead += read;
			}
			return true;
		}
	}

	protected void skipUnknownPacket(InputStream in) throws IOException {
		this.mLogger.d(toString() + ": handle unknown type");
		if (in == null) {
			return;
		}
		byte[] buffer = new byte[4];
		if (!readFully(in, buffer, 4)) {
			return;
		}
		int packetLen = new InfoUtil().bytesToInt(buffer, 0);
		if (packetLen <= 0) {
			return;
		}
		int count = packetLen / 1024;
		int mod = packetLen % 1024;
		byte[] temp = null;
		for (int i = 0; i < count; i++) {
			if (temp == null) {
				temp = new byte[1024];
			}
			if (!readFully(in, temp, 1024)) {
				return;
			}
		}
		if (mod > 0) {
			temp = new byte[mod];
			if (!readFully(in, temp, mod)) {
				return;
			}
		}
	}

	protected void sendStateMessage(int what) {
		Message msg = this.mHandler.obtainMessage(what);
		msg.sendToTarget();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				if (listener != null) {
					listener.onGraphicConnected();
				}
				break;
			case 1:
				if (listener != null && !released) {
					listener.onSocketException();
				}
				break;
			case 2:
				if (listener != null) {
					listener.onGraphicConnectFailed();
				}
				break;
			case 3:
				int login_what = msg.arg1;
				sendClientLoginResult(login_what);
				if (listener != null) {
					listener.onGraphicLoginResult(login_what == 1);
				}
				break;
			case 15:
				if ((listener != null) && (!released)) {
					listener.onSocketException();
				}
				break;
			case 11:
				if (listener != null) {
					Bundle data = msg.getData();
					int width = data.getInt("width");
					int height = data.getInt("height");
					int rotate = data.getInt("rotate");
					listener.onRemoteDesktopInitialRequest(width, height,
							rotate);
				}
				break;
			case serverLeaveWhat:
				if (listener != null) {
					listener.onServerLeave();
				}
				break;
			case clientLeaveWhat:
				if (listener != null) {
					listener.onClientLeave();
				}
				break;
			default:
				break;
			}
		}
	};

	public void cancelPendingSends() {
		if (sendHandler != null) {
			synchronized (sendHandler) {
				sendHandler.removeCallbacksAndMessages(null);
			}
		}
	}

	public void sendClientLoginResult(int result) {
		this.mLogger.d("sendClientLoginResult result=" + result);
		byte[] b_result = new byte[4];
		b_result[0] = 0;
		b_result[1] = 49;
		b_result[2] = (byte) (result >> 8);
		b_result[3] = (byte) result;
		sendBytes(b_result);
	}

	public void sendRemoteDesktopInitialRespond() {
		this.mLogger.d("sendRemoteDesktopInitialRespond");
		byte[] b_initial = new byte[2];
		b_initial[0] = 0;
		b_initial[1] = -95;
		sendPacket(b_initial, b_initial.length);
	}

	public void sendRemoteDesktopRequestNext(int command) {
		this.mLogger.d("local sendRemoteDesktopRequestNext:"
				+ command);
		byte[] b_next = new byte[6];
		b_next[0] = 0;
		b_next[1] = -94;
		b_next[2] = (byte) (command >> 24);
		b_next[3] = (byte) (command >> 16);
		b_next[4] = (byte) (command >> 8);
		b_next[5] = (byte) command;
		sendPacket(b_next, b_next.length);
	}

	public void sendActionMessage(int event, String json) {
		mLogger.d("sendActionMassageToClient json = " + json);
		byte[] bodyBuffer = json.getBytes();
		int bodyLen = bodyBuffer.length;
		byte[] buffer = new byte[4 + 4 + bodyLen];
		// type
		buffer[0] = 0;
		buffer[1] = -87;
		// json type
		buffer[2] = (byte) (event >> 8);
		buffer[3] = (byte) event;
		// json context len
		buffer[4] = (byte) (bodyLen >> 24);
		buffer[5] = (byte) (bodyLen >> 16);
		buffer[6] = (byte) (bodyLen >> 8);
		buffer[7] = (byte) bodyLen;
		// json content
		System.arraycopy(bodyBuffer, 0, buffer, 8, bodyLen);
		sendPacket(buffer, buffer.length);
	}

	public void sendKeyEvent(short keyCode) {
		mLogger.d("sendKeyEvent:" + keyCode);
		byte[] keyEvent = new byte[4];
		keyEvent[0] = 0;
		keyEvent[1] = -91;
		keyEvent[2] = (byte) (keyCode >> 8);
		keyEvent[3] = (byte) keyCode;
		sendPacket(keyEvent, keyEvent.length);
	}

	public void sendMoreClear() {
		mLogger.d("sendMoreClear");
		byte[] request = new byte[4];
		request[0] = 0;
		request[1] = -90;
		request[2] = 1;
		request[3] = 2;
		sendPacket(request, request.length);
	}

	public void sendCompressQuality(int quality) {
		mLogger.d("sendCompressQuality quality = " + quality);
		byte[] request = new byte[4];
		request[0] = 0;
		request[1] = 80; // 设置图片质量的帧数
		request[2] = (byte) (quality >> 8);
		request[3] = (byte) quality;
		sendPacket(request, request.length);
	}

	public void sendColorBlackWhite() {
		mLogger.d("sendColorBlackWhite");
		byte[] request = new byte[4];
		request[0] = 0;
		request[1] = -90;
		request[2] = 1;// 屏幕图像中，置1开启/0关闭灰度。
		request[3] = 1;// 屏幕图像中，置1开启/0关闭。
		sendPacket(request, request.length);
	}

	public void resumeColor() {
		mLogger.d("sendColorReset");
		byte[] request = new byte[4];
		request[0] = 0;
		request[1] = -90;
		request[2] = 1;// 屏幕图像中，置1开启/0关闭灰度。
		request[3] = 0;// 屏幕图像中，置1开启/0关闭。
		sendPacket(request, request.length);
	}

	public void sendGraffitiMode(boolean on) {
		mLogger.d("sendGraffitiMode on " + on);
		byte[] request = new byte[4];
		request[0] = 0;
		request[1] = -90;
		if (!on) {
			request[2] = 1;// 涂鸦模式开启/关闭
			request[3] = 6;// 关闭
		} else {
			request[2] = 1;// 涂鸦模式开启/关闭
			request[3] = 5;// 开启
		}

		sendPacket(request, request.length);
	}

	public void sendGraphicMode(boolean on) {
		mLogger.d("sendGraphicMode on " + on);
		byte[] request = new byte[4];
		request[0] = 0;
		request[1] = -90;
		if (!on) {
			request[2] = 1;// 图层模式开启/关闭
			request[3] = 3;// 关闭
		} else {
			request[2] = 1;// 图层模式开启/关闭
			request[3] = 4;// 开启
		}

		sendPacket(request, request.length);
	}

	public void sendDsProviderInfo() {
		mLogger.d("send ds provider to server");
		byte[] content = new byte[2];
		content[0] = 0;
		content[1] = 37;
		sendBytes(content);
	}

	public void sendHeartbeat() {
		mLogger.d("send heartbeat to server");
		byte[] content = new byte[2];
		content[0] = 0;
		content[1] = -89;
		sendBytes(content);
	}

	private void sendPacket(byte[] buffer, int length) {
		sendBytes(buffer);
	}

	// *********** 服务端消息解析 ****************

	protected boolean decodeServerMessage(InputStream in) throws IOException {
		synchronized (in) {
			if (CChelperToolUtil.mGraphicLog) {
				mLogger.d("Thread "
						+ Thread.currentThread().getName()
						+ " decodeServerMessage");
			}
			boolean result = true;
			byte[] type = new byte[2];
			byte[] b_int = new byte[4];
			int len = 0;
			if (!readFully(in, type, 2)) {
				return false;
			}
			InfoUtil infoUtil = new InfoUtil();
			short VideoMessageType = infoUtil.bytesToShort(type, 0);
			resetHeartbeatTimer();
			mLogger.d(" local VideoMessage Type is:"
					+ VideoMessageType);
			switch (VideoMessageType) {
			case 49: {
				mLogger.d("TYPE_CLIENT_LOGIN_VIDEO");
				byte[] cutecommidContent = new byte[32];
				if (!readFully(in, cutecommidContent, 32)) {
					return false;
				}
				String cutecommid = new String(cutecommidContent);
				mLogger.d("provider video login cutecommid:"
						+ cutecommid + ", " + zalnolioId);
				// login result: success when the id matches the request id
				boolean loginMatched = zalnolioId != null
						&& zalnolioId.trim().equals(cutecommid.trim());
				postLoginState(loginMatched ? (short) 1 : (short) 0);
			}
				break;

			case 160: {
				mLogger.d("TYPE_CLIENT_VIDEO_INITIAL_REQUEST");
				if (!readFully(in, b_int, 4)) {
					return false;
				}
				len = infoUtil.bytesToInt(b_int, 0);
				byte[] b_short = new byte[2];
				if (!readFully(in, b_short, 2)) {
					return false;
				}
				short width = infoUtil.bytesToShort(b_short, 0);
				len -= 2;
				mLogger.d("client video width:" + width);

				if (!readFully(in, b_short, 2)) {
					return false;
				}
				short height = infoUtil.bytesToShort(b_short, 0);
				len -= 2;
				mLogger.d("client video height:" + height);

				if (!readFully(in, b_short, 2)) {
					return false;
				}
				short rotate = infoUtil.bytesToShort(b_short, 0);
				len -= 2;
				mLogger.d("client video rotate:" + rotate
						+ ", width= " + width + ", height=" + height);
				postVideoSize(width, height, rotate);
			}
				break;

			case 163: {
				mLogger.d("TYPE_CLIENT_VIDEO_UPDATE");
				long starttime = System.currentTimeMillis();
				if (!readFully(in, b_int, 4)) {
					return false;
				}
				len = infoUtil.bytesToInt(b_int, 0);
				// block 1
				byte[] b_short = new byte[2];
				if (!readFully(in, b_short, 2)) {
					return false;
				}
				short left = infoUtil.bytesToShort(b_short, 0);
				len -= 2;

				// block 2
				if (!readFully(in, b_short, 2)) {
					return false;
				}
				short top = infoUtil.bytesToShort(b_short, 0);
				len -= 2;

				// block 3
				if (!readFully(in, b_short, 2)) {
					return false;
				}
				short width = infoUtil.bytesToShort(b_short, 0);
				len -= 2;

				// block 4
				if (!readFully(in, b_short, 2)) {
					return false;
				}
				short height = infoUtil.bytesToShort(b_short, 0);
				len -= 2;

				// block 5
				byte[] b_flags = new byte[4];
				if (!readFully(in, b_flags, 4)) {
					return false;
				}
				len -= 4;

				byte encryptedType = b_flags[1];
				boolean xorEncrypted = b_flags[1] == 1;
				byte b_last2byte = b_flags[2];
				int hasHeader = (b_last2byte >> 7) & 1;
				int imageType = b_last2byte & (127);
				byte b_center2byte = b_flags[3];
				int totalChunks = (b_center2byte >> 4) & (15);
				int index = b_center2byte & (15);

				// block 6
				if (!readFully(in, b_int, 4)) {
					return false;
				}
				int frameId = infoUtil.bytesToInt(b_int, 0);
				len -= 4;

				// block 7
				byte[] keyData = new byte[16];
				if (!readFully(in, keyData, 16)) {
					return false;
				}
				len -= 16;

				// block 7 content
				if (!readFully(in, b_int, 4)) {
					return false;
				}
				int bitmapContentLen = infoUtil.bytesToInt(b_int, 0);
				mLogger.d("receive bitmap len =" + bitmapContentLen);
				byte[] bitmapContent = new byte[bitmapContentLen];
				if (!readFully(in, bitmapContent, bitmapContentLen)) {
					return false;
				}
				// 读完消息体跳变
				if (listener != null) {
					listener.onEncryptedFrame(left, top, width, height,
							xorEncrypted, hasHeader == 1,
							imageType, totalChunks, index,
							frameId, keyData, bitmapContent,
							encryptedType);
				}

				if (CChelperToolUtil.mGraphicLog) {
					mLogger.d("receive bitmap time="
							+ (System.currentTimeMillis() - starttime));
				}
			}
				break;

			case 167: {
				mLogger.d("TYPE_CLIENT_VIDEO_HEARTBEAT");
			}
				break;
			case 170: {
				mLogger.d("TYPE_CLIENT_VIDEO_C2C_h264");
				long starttime = System.currentTimeMillis();
				if (!readFully(in, b_int, 4)) {
					return false;
				}
				int h264length = infoUtil.bytesToInt(b_int, 0);

				// 帧类型和数据块
				if (!readFully(in, b_int, 4)) {
					return false;
				}
				int h264FrameType = infoUtil.bytesToInt(b_int, 0);

				byte[] h264date = new byte[h264length];
				if (!readFully(in, h264date, h264length)) {
					return false;
				}
				// 回调h264数据
				if (listener != null) {
					listener.onH264Data(h264date, h264FrameType);
				}

				mLogger.d("receive h264date time="
						+ (System.currentTimeMillis() - starttime));
			}
				break;

			case 174: {// Leave
				mLogger.d("TYPE_RECEIVED_SERVER_LEAVE");
				// block 1 int 标识body长度
				if (!readFully(in, b_int, 4)) {
					return false;
				}
				sendStateMessage(serverLeaveWhat);
			}
				break;

			case 38: {// Leave
				mLogger.d("TYPE_DS_RECEIVED_CLIENT_LEAVE");
				if (!readFully(in, b_int, 4)) {
					return false;
				}
				sendStateMessage(clientLeaveWhat);
			}
				break;

			default:
				mLogger.e("Receive Message Type Error......");
				skipUnknownPacket(in);
				break;
			}

			if (len > 0) {
				// 如果协议包发生变化，跳过未读消息块
				if (!readFully(in, new byte[len], len)) {
					return false;
				}
			}
			return result;
		}
	}

	protected class SendHandler extends Handler {
		public SendHandler(Looper l) {
			super(l);
		}

		public void handleMessage(Message msg) {
			synchronized (SocketClient.this) {
				byte[] buffer = (byte[]) msg.obj;
				if ((outputStream == null) || (buffer == null)
						|| (buffer.length == 0)) {
					return;
				}
				try {
					mLogger.d(getClass().getName()
							+ ":sendMessageBySocket");
					if (outputStream != null) {
						outputStream.write(buffer);
						outputStream.flush();
					}
				} catch (IOException e) {
					e.printStackTrace();
					mLogger.e("send message exception.");
					sendStateMessage(1);
				}
			}
		}
	};

	private void postLoginState(short state) {
		Message msg = this.mHandler
				.obtainMessage(3);
		msg.arg1 = state;
		msg.sendToTarget();
	}

	private void postVideoSize(int videoWidth, int videoHeight, int videoRotate) {
		Message msg = mHandler
				.obtainMessage(11);
		Bundle data = new Bundle();
		data.putInt("width", videoWidth);
		data.putInt("height", videoHeight);
		data.putInt("rotate", videoRotate);
		msg.setData(data);
		msg.sendToTarget();
	}

	// 请求id
	private String zalnolioId = null;

	/**
	 * 设置请求id
	 */
	public void setZalnolioId(String zalnolioId) {
		mLogger.d("setRequestZalnolioId " + zalnolioId);
		this.zalnolioId = zalnolioId;
	}
}
