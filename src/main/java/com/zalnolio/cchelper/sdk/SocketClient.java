/*
 * Keeps one TCP connection to a given address and port, opened on a background thread, with
 * outgoing bytes queued to a HandlerThread and incoming data parsed by subclasses through
 * handleCommand. connect checks the address and starts ConnectTask, which first calls release,
 * then opens the socket, wraps its streams, creates the send thread and reports the outcome
 * through onConnectionError. SendHandler writes under the SocketClient lock, the same lock release
 * takes, so a write cannot run in the middle of teardown. receiveCommand is called repeatedly by a
 * reading thread, and readFully and handleUnknownType let subclasses consume exact byte counts.
 */
package com.zalnolio.cchelper.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class SocketClient {
	protected Socket socket;
	protected DataOutputStream outputStream;
	protected DataInputStream inputStream;
	/**
	 * Set true by release and false once a connection is made; receiveCommand uses it to tell a
	 * deliberate shutdown from a lost connection.
	 */
	protected boolean closed = false;
	protected HandlerThread sendThread;
	protected SendHandler sendHandler;

	protected Logger mLogger = Logger.getInstance();

	/**
	 * Returns before connecting, and without any callback, when the address is empty or fails
	 * isAvailableIp; otherwise the outcome arrives later through onConnectionError.
	 */
	public void connect(String ip, int port) {
		InfoUtil infoUtil = new InfoUtil();
		if (TextUtils.isEmpty(ip) || !infoUtil.isAvailableIp(ip)) {
			mLogger.e("Ip address is invalid! " + ip);
			return;
		}
		mLogger.d("start connect task");
		closed = false;
		ConnectTask connectTask = new ConnectTask(ip, port);
		new Thread(connectTask).start();
	}

	/**
	 * Quitting the send thread drops queued sends, and nulling sendHandler makes later sendBytes
	 * calls do nothing. Closing the socket also makes a read blocked on another thread fail, which
	 * receiveCommand then rethrows without reporting because closed is already true.
	 */
	public void release() {
		synchronized (this) {
			closed = true;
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

	public boolean isClosed() {
		return closed;
	}

	/**
	 * receiveCommand ignores the boolean this returns.
	 */
	protected abstract boolean handleCommand(InputStream inputStream)
			throws IOException;

	/**
	 * Reports the connection state: 0 when connected, 1 when the connection
	 * was lost, 2 when connecting failed.
	 */
	protected abstract void onConnectionError(int errorCode);

	protected void sendBytes(byte[] data) {
		// Reads the field once into a local, so a release on another thread between the check and
		// the use cannot cause a null dereference.
		SendHandler handler = sendHandler;
		if (handler != null) {
			synchronized (handler) {
				Message sendMessage = handler.obtainMessage();
				sendMessage.obj = data;
				sendMessage.sendToTarget();
			}
		}
	}

	public void receiveCommand() throws IOException {
		if (CChelperToolUtil.mGraphicLog)
			mLogger.d("Thread "
					+ Thread.currentThread().getName() + " receiveCommand!");
		if (inputStream != null) {
			// Keeps the stream in use so that, after a failure, it can be compared with the
			// current field.
			DataInputStream inputStr = inputStream;
			try {
				handleCommand(inputStr);
			} catch (IOException e) {
				e.printStackTrace();
				if (isClosed()) {
					throw e;
				}
				// When a reconnect or release has replaced or cleared the stream, the failure
				// belongs to the old connection and no error is reported; the exception is
				// rethrown in every case.
				if (inputStr == inputStream && inputStream != null) {
					onConnectionError(1);
				}
				throw e;
			}

		}
	}

	private class ConnectTask implements Runnable {
		private String ip;
		private int port;

		public ConnectTask(String ip, int port) {
			this.ip = ip;
			this.port = port;
		}

		@Override
		public void run() {
			// Tears down any earlier socket and send thread first, which sets closed to true; it
			// stays true if this attempt fails.
			release();
			try {
				socket = new Socket();
				InetSocketAddress socketAddress = new InetSocketAddress(ip, port);
				try {
					// Disables Nagle's algorithm so small commands go out at once; a failure here
					// is only logged and the connect goes on.
					socket.setTcpNoDelay(true);
				} catch (Exception e) {
					e.printStackTrace();
					mLogger.e("" + e.getMessage());
				}
				// Waits at most 5000 ms; a timeout or refusal lands in the catch below and reports
				// code 2.
				socket.connect(socketAddress, 5000);
				outputStream = new DataOutputStream(socket.getOutputStream());
				inputStream = new DataInputStream(socket.getInputStream());
				closed = false;
				// release at the start left this null, so each successful connection gets a new
				// send thread and handler.
				if (sendThread == null) {
					sendThread = new HandlerThread("udp_send_thread");
					sendThread.start();
					sendHandler = new SendHandler(sendThread.getLooper());
				}
			} catch (Exception e) {
				e.printStackTrace();
				onConnectionError(2);
				return;
			}
			onConnectionError(0);
			mLogger.d(SocketClient.this.toString() + ":connect Success!");
		}
	}

	protected class SendHandler extends Handler {

		public SendHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (SocketClient.this) {
				byte[] data = (byte[]) msg.obj;
				// Null or empty arrays are skipped; a write failure reports code 1 but does not
				// close the socket.
				if (outputStream != null && data != null && data.length != 0)
					try {
						if (CChelperToolUtil.mGraphicLog)
							mLogger.d(getClass().getName()
									+ ":sendMessageBySocket");
						if (outputStream != null) {
							outputStream.write(data);
							outputStream.flush();
						}
					} catch (IOException e) {
						e.printStackTrace();
						mLogger.e("send message exception.");
						onConnectionError(1);
					}
			}
		}
	}

	/**
	 * Loops because one read may return fewer bytes than asked, for example 10 requested, 4 then 6
	 * returned. It either returns true or throws on end of stream, and locks the stream so two
	 * readers cannot interleave parts of one block.
	 */
	protected boolean readFully(InputStream input, byte[] b, int len)
			throws IOException {
		int off = 0;
		synchronized (input) {
			while (len > 0) {
				int count = input.read(b, off, len);
				if (CChelperToolUtil.mGraphicLog)
					mLogger.d(Thread.currentThread().getName()
							+ ":read byte count->" + count);
				if (count == -1)
					throw new IOException(
							"Socket connection is disconnected, return -1.");
				len -= count;
				off += count;
			}
			return true;
		}
	}

	/**
	 * Skips a length-prefixed payload whose type is not recognised.
	 */
	protected void handleUnknownType(InputStream inputStream) throws IOException {
		mLogger.d(toString() + ": handle unknown type");
		if (inputStream != null) {
			byte[] b = new byte[4];
			if (!readFully(inputStream, b, b.length)) {
				return;
			}
			InfoUtil infoUtil = new InfoUtil();
			// The 4 bytes are decoded by InfoUtil.bytesToInt; a length of zero or below skips
			// nothing further.
			int length = infoUtil.bytesToInt(b, 0);
			if (length > 0) {
				// Discards in 1024-byte blocks, so a length of 2500 reads 1024, 1024, then a
				// remainder of 452.
				int blockCount = length / 1024;
				int remainder = length % 1024;
				byte[] buffer = null;

				for (int i = 0; i < blockCount; i++) {
					if (buffer == null) {
						buffer = new byte[1024];
					}
					if (!readFully(inputStream, buffer, 1024)) {
						return;
					}
				}

				if (remainder > 0) {
					buffer = new byte[remainder];
					if (!readFully(inputStream, buffer, buffer.length)) {
						return;
					}
				}
			}
		}
	}
}
