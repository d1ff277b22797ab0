/*
 * Owns one accepted socket and frames the traffic on it. Outgoing frames are queued to a
 * HandlerThread and written while holding the connector's lock. receiveCommand, called from the
 * receive thread, reads a two-byte type and, for type 128, a four-byte length followed by that
 * many payload bytes. Received payloads and disconnects are posted to mHandler, which is bound to
 * the looper of the thread that constructed the connector, and reach the ConnectorListener from
 * there. attachSocket must come before any send or receive.
 */
package com.zalnolio.cchelper.sdk.offerhelp.localserver;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

public class SocketConnector {
	private ConnectorListener listener;
	protected boolean released = false;

	public interface ConnectorListener {
		void onDisconnected();

		void onData(byte[] data);
	}

	/**
	 * Runs on the send thread. Holding the connector's lock keeps release from closing the stream
	 * in the middle of a write, and a null or empty frame, or a missing stream, is silently
	 * dropped.
	 */
	protected class SendHandler extends Handler {
		public SendHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (SocketConnector.this) {
				byte[] data = (byte[]) msg.obj;
				if (outputStream == null || data == null || data.length == 0) {
					return;
				}

				try {
					mLogger.d(getClass().getName()
							+ ":sendMessageBySocket");
					if (outputStream != null) {
						outputStream.write(data);
						outputStream.flush();
					}
				} catch (IOException e) {
					e.printStackTrace();
					mLogger.e("send message exception.");
					// A failed write is reported the same way as a failed read, through the
					// disconnect message.
					postEvent(MSG_DISCONNECTED);
				}
			}
		}
	}

	protected Logger mLogger;
	protected SendHandler sendHandler;
	protected HandlerThread sendThread;
	protected Socket socket;
	protected DataOutputStream outputStream;
	protected DataInputStream inputStream;

	public SocketConnector() {
		mLogger = Logger.getInstance();
	}

	public void setListener(ConnectorListener listener) {
		if (this.listener == listener) {
			return;
		}
		this.listener = listener;
	}

	/**
	 * Attaching the same socket again does nothing; a different socket first releases the current
	 * socket and send thread.
	 */
	public synchronized void attachSocket(Socket socket) {
		if (this.socket == socket) {
			return;
		}
		release();
		this.socket = socket;
		try {
			// Disables Nagle's algorithm so small frames go out at once; a failure here is logged
			// and otherwise ignored.
			this.socket.setTcpNoDelay(true);
		} catch (SocketException e) {
			e.printStackTrace();
			mLogger.e(e.getMessage() + "");
		}

		try {
			outputStream = new DataOutputStream(this.socket.getOutputStream());
			inputStream = new DataInputStream(this.socket.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			// Without streams the session cannot run, so the listener is told the client
			// disconnected.
			postEvent(MSG_DISCONNECTED);
			return;
		}

		released = false;

		// release sets sendThread to null, so each newly attached socket gets a fresh send thread;
		// getLooper blocks until that thread's looper exists.
		if (sendThread == null) {
			sendThread = new HandlerThread("local_send_thread");
			sendThread.start();
			sendHandler = new SendHandler(sendThread.getLooper());
		}

	}

	/**
	 * Quitting the send thread abandons frames still queued on it. Closing the socket also
	 * unblocks a pending read on the receive thread, which then fails with IOException.
	 */
	public void release() {
		synchronized (this) {
			released = true;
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

	/**
	 * The frame is just the two type bytes 0x00 0xAB, with no length field and no payload.
	 */
	public void sendConnectedResponse() {
		mLogger.d("sendConnectedRespond");

		int dataLen = 0;
		dataLen += 2; // short type
		byte[] data = new byte[dataLen];
		int byteIndex = 0;

		// set type
		data[byteIndex] = 0;
		byteIndex++;
		data[byteIndex] = (byte) 0xAB;
		byteIndex++;

		enqueueSend(data);
	}

	/**
	 * Frame layout is the type bytes 0x00 0x80, then the payload length as four big-endian bytes,
	 * then the payload. For example, a 300-byte payload gives length bytes 00 00 01 2C and a
	 * 306-byte frame. A null or empty payload sends nothing.
	 */
	public void sendPacket(byte[] payload) {
		if (payload == null || payload.length == 0) {
			return;
		}
		int payloadLen = payload.length;

		int headLen = 0;
		headLen += 2;// short type
		headLen += 4;// int byte length
		int totalLen = headLen + payloadLen;
		byte[] data = new byte[totalLen];
		int byteIndex = 0;
		data[byteIndex] = (byte) 0;
		byteIndex++;
		data[byteIndex] = (byte) 0x80;
		byteIndex++;
		data[byteIndex] = (byte) (payloadLen >> 24);
		byteIndex++;
		data[byteIndex] = (byte) (payloadLen >> 16);
		byteIndex++;
		data[byteIndex] = (byte) (payloadLen >> 8);
		byteIndex++;
		data[byteIndex] = (byte) payloadLen;
		byteIndex++;

		System.arraycopy(payload, 0, data, byteIndex, payloadLen);
		int move = 0;
		move += byteIndex + payloadLen;
		enqueueSend(data);
	}

	protected void enqueueSend(byte[] data) {
		// Frames passed before attachSocket or after release are dropped, because no send handler
		// exists then.
		if (sendHandler != null) {
			Message message = sendHandler.obtainMessage();
			message.obj = data;
			message.sendToTarget();
		}
	}

	public void receiveCommand() throws IOException {
		if (CChelperToolUtil.mGraphicLog) {
			mLogger.d("Thread "
					+ Thread.currentThread().getName() + " receiveCommand!");
		}
		// The field is copied to a local so that a concurrent release setting it to null cannot
		// cause a null dereference between the check and the read.
		DataInputStream inputStream = this.inputStream;
		if (inputStream != null) {
			try {
				// decode incoming server message
				decodeServerMessage(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
				postEvent(MSG_DISCONNECTED);
				// Rethrown so that the receive thread leaves its loop.
				throw e;
			}
		}
	}

	/**
	 * Loops because read may return fewer bytes than requested, and each pass advances the write
	 * offset by the number of bytes that arrived. It either returns true or throws at end of
	 * stream.
	 */
	protected boolean readFully(InputStream inputStream, byte[] data,
			int readLen) throws IOException {
		synchronized (inputStream) {
			int totalReadLen = readLen;
			int curRead = 0;
			int count = 0;
			while (totalReadLen > 0) {
				curRead = inputStream.read(data, count, totalReadLen);
				if (CChelperToolUtil.mGraphicLog) {
					mLogger.d(Thread.currentThread().getName()
							+ ":read byte count->" + curRead);
				}
				if (curRead == -1) {
					throw new IOException(
							"Socket connection is disconnected, return -1.");
				}
				count += curRead;
				totalReadLen -= curRead;
			}
			return true;
		}
	}

	/**
	 * Discards the body of an unrecognised message by reading a four-byte length and then that
	 * many bytes, so the next read starts at a message boundary. For example, a length of 2500 is
	 * consumed as two 1024-byte reads plus a 452-byte remainder.
	 */
	protected void skipUnknownType(InputStream inputStream) throws IOException {
		mLogger.d(toString() + ": handle unknown type");
		if (inputStream == null) {
			return;
		}

		int bufferSize = 1024;
		byte[] contentSizeByte = new byte[4];
		if (!readFully(inputStream, contentSizeByte, contentSizeByte.length)) {
			return;
		}
		int byteIndex = 0;
		InfoUtil mInfoUtil = new InfoUtil();
		int byteCounts = mInfoUtil.bytesToInt(contentSizeByte, byteIndex);

		// A zero or negative length means there is no body to skip.
		if (byteCounts <= 0) {
			return;
		}
		int loopCount = byteCounts / bufferSize;
		int remain = byteCounts % bufferSize;

		byte[] securityData = null;
		for (int index = 0; index < loopCount; index++) {
			if (securityData == null) {
				securityData = new byte[bufferSize];
			}
			if (!readFully(inputStream, securityData, securityData.length)) {
				return;
			}
		}
		if (remain > 0) {
			byte[] remainData = new byte[remain];
			if (!readFully(inputStream, remainData, remainData.length)) {
				return;
			}
		}
	}

	// read message type and payload
	protected boolean decodeServerMessage(InputStream inputStream)
			throws IOException {
		synchronized (inputStream) {
			if (CChelperToolUtil.mGraphicLog) {
				mLogger.d("Thread " + Thread.currentThread().getName()
						+ " decodeServerMessage");
			}
			byte[] mClientToServerMsgTypeByte = new byte[2];// short type
			byte[] voiceByteLen = new byte[4];

			if (!readFully(inputStream, mClientToServerMsgTypeByte,
					mClientToServerMsgTypeByte.length)) {
				return false;
			}
			InfoUtil mInfoUtil = new InfoUtil();
			short type = mInfoUtil.bytesToShort(mClientToServerMsgTypeByte,
					0);
			mLogger.d("Local server connector Incoming ServerMessage Type is:" + type);
			switch (type) {
			case 128:
				mLogger.d("Local server get voice from server");
				if (!readFully(inputStream, voiceByteLen, voiceByteLen.length)) {
					return false;
				}

				int voiceLen = mInfoUtil.bytesToInt(voiceByteLen, 0);

				// The payload is collected in chunks and posted to the handler as a single array.
				byte[] voiceContent = readPayload(inputStream, voiceLen);
				postData(voiceContent);
				break;

			default:
				mLogger.e("Local server receive unknown type from server, type=" + type);
				skipUnknownType(inputStream);
				break;
			}
			return true;
		}
	}

	private byte[] readPayload(InputStream inputStream, int length)
			throws IOException {
		// A negative length throws IOException, which receiveCommand turns into a disconnect.
		if (length < 0) {
			throw new IOException("Invalid payload length: " + length);
		}
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream(
				Math.min(length, buffer.length));
		int remaining = length;
		while (remaining > 0) {
			int chunk = Math.min(remaining, buffer.length);
			readFully(inputStream, buffer, chunk);
			out.write(buffer, 0, chunk);
			remaining -= chunk;
		}
		return out.toByteArray();
	}

	/**
	 * These are the what codes handled by mHandler; every postEvent call in this class passes
	 * MSG_DISCONNECTED.
	 */
	private final int MSG_DISCONNECTED = 0;
	private final int MSG_DATA = 1;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISCONNECTED:
				if (listener != null) {
					listener.onDisconnected();
				}
				break;

			case MSG_DATA:
				if (listener != null) {
					listener.onData((byte[]) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};

	private void postData(byte[] data) {
		Message message = mHandler.obtainMessage(MSG_DATA);
		message.obj = data;
		message.sendToTarget();
	}

	protected void postEvent(int msg) {
		Message message = mHandler.obtainMessage(msg);
		message.sendToTarget();
	}

}
