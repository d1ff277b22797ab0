/*
 * Wraps one DatagramSocket that exchanges framed packets with a relay server. connectServer
 * resolves the address, opens the socket, starts a send HandlerThread and builds the connect
 * header, then reports onConnected. Outgoing hello and audio packets are queued to that send
 * thread. receiveCommand, driven by an outside loop, blocks for and parses incoming frames. Every
 * listener event is posted through mHandler, so listener methods run on the thread that created
 * the client.
 */
package com.zalnolio.cchelper.sdk.offerhelp.udp;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * @ClassName: UdpClient
 * @Description: 1.建立UDP套接字 2.发送hello消息到服务器 3.发送音频数据
 */
public class UdpClient {
	private DatagramSocket socket;
	private Logger mLogger = Logger.getInstance();
	private InetAddress serverAddress;
	private SendHandler sendHandler;
	private Listener listener;
	private byte[] connectData;
	private byte[] helloData;
	private String clientId;
	private HandlerThread handlerThread;
	/**
	 * Set by release and when the first socket error is reported. While it is true, further socket
	 * errors are not passed on, so each connect yields at most one onSocketError.
	 */
	private boolean disconnected = false;
	public UdpClient() {
	}

	public void setListener(Listener listener) {
		if (this.listener != listener) {
			this.listener = listener;
		}
	}

	/**
	 * Turns the tags sent by sendEvent and dispatchData into listener calls on the constructing
	 * thread's looper. When the listener is null, the event is dropped.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (listener != null)
					listener.onConnected();
				break;
			case 1:
				if (listener != null)
					listener.onConnectFailed();
				break;
			case 2:
				if (listener != null) {
					if(!disconnected){
						disconnected = true;
						listener.onSocketError();
					}
				}
				break;
			case 3:
				if (listener != null)
					listener.onDataReceived((byte[]) msg.obj);
				break;
			case 4:
				if (listener != null)
					listener.onHelloRespond();
				break;
			}
		}
	};

	/**
	 * connectServer:connect to remote udp server
	 * 
	 * @param serverIp
	 *            udpServer ip addr
	 * @param host
	 *            connect host
	 * @param port
	 *            connect port
	 * @param id
	 *            zalnolio id
	 */
	public void connectServer(String serverIp, String host, int port, String id) {
		// Holds the client lock so release and sends cannot interleave with socket setup. Any
		// previous connection is torn down before anything else.
		synchronized (this) {
			mLogger.d("udp connectServer: serverIp=" + serverIp
					+ " id=" + id);
			disconnected = false;
			release();
			InfoUtil util = new InfoUtil();
			// Failed checks return without any listener event, leaving the client in its released
			// state.
			if (TextUtils.isEmpty(serverIp) || !util.isAvailableIp(serverIp)) {
				mLogger.e("Ip address is invalid!");
				return;
			}
			if (TextUtils.isEmpty(host)) {
				return;
			}
			if (TextUtils.isEmpty(id)) {
				mLogger.e("id is empty!");
				return;
			}
			// release set the flag, so it is cleared here to let the new socket's first error
			// reach the listener.
			disconnected = false;
			clientId = id;
			try {
				serverAddress = InetAddress.getByName(serverIp);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				mLogger.d("" + e.getMessage());
				sendEvent(1);
				return;
			}

			try {
				socket = new DatagramSocket();
			} catch (SocketException e) {
				e.printStackTrace();
				mLogger.d("" + e.getMessage());
				sendEvent(1);
				return;
			}
			// The send thread and its handler are created once and reused until release quits
			// them.
			if (handlerThread == null) {
				handlerThread = new HandlerThread("udp_send_thread");
				handlerThread.start();
				sendHandler = new SendHandler(handlerThread.getLooper());
			}
			// The cast to short keeps only the low 16 bits of the port.
			writeConnectData(host, (short) port);
			// This is posted through mHandler, so onConnected runs only after this method has
			// returned and released the lock.
			sendEvent(0);
		}
	}

	/**
	 * Quitting the send thread drops any packets still queued. Nulling connectData makes sendData
	 * a no-op, and nulling helloData forces the hello to be rebuilt.
	 */
	public void release() {
		synchronized (this) {
			helloData = null;
			connectData = null;
			disconnected = true;
			if (handlerThread != null) {
				handlerThread.quit();
				handlerThread = null;
			}
			sendHandler = null;
			if (socket != null) {
				// closed first: a receive() blocked on the socket would hold up disconnect()
				socket.close();
				socket.disconnect();
				socket = null;
			}
		}
	}

	/**
	 * Blocks in receive until a datagram arrives. A null or closed socket returns at once. An I/O
	 * error, including the one raised when release closes the socket, becomes event 2.
	 */
	public void receiveCommand() {
		mLogger.d("receiveCommand");
		if (socket == null || socket.isClosed()) {
			mLogger.d("Socket is null or closed");
			return;
		}
		// 65507 bytes is the largest UDP payload over IPv4, so no datagram is cut short.
		byte[] buf = new byte[65507];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			socket.receive(packet);
			handlePacket(packet);
			packet.setLength(65507);
		} catch (IOException e) {
			mLogger.e("" + e.getMessage());
			sendEvent(2);
		}
	}

	private void handlePacket(DatagramPacket packet) {
		int length = packet.getLength();
		// Datagrams shorter than 2 bytes, and those with an unknown type, are dropped.
		if (length > 1) {
			byte[] buffer = packet.getData();
			byte[] temp = new byte[2];
			System.arraycopy(buffer, 0, temp, 0, temp.length);
			InfoUtil util = new InfoUtil();
			short type = util.bytesToShort(temp, 0);
			switch (type) {
			case 128:
				// 2-byte type, 4-byte length, then the payload
				byte[] lenBuf = new byte[4];
				if (6 <= length) {
					System.arraycopy(buffer, 2, lenBuf, 0, lenBuf.length);
					int dataLength = util.bytesToInt(lenBuf, 0);
					// The declared length must fit after the 6-byte header. For example, a 10-byte
					// datagram accepts a dataLength of 0 to 4, and anything negative or larger is
					// dropped.
					if (dataLength >= 0 && dataLength <= length - 6) {
						byte[] data = new byte[dataLength];
						System.arraycopy(buffer, 6, data, 0, data.length);
						dispatchData(data);
					}
				}
				break;
			// Hello reply. OfferHelper treats the first one as a successful connect.
			case 517:
				mLogger.d("TYPE_SERVER_PROVIDER_UDP_HELLO_RESPOND");
				sendEvent(4);
				break;
			}
		}
	}

	/**
	 * writeConnectData:server connect need data
	 * 
	 * @param host
	 *            connect host
	 * @param port
	 *            connect port
	 */
	private void writeConnectData(String host, short port) {
		// Layout: type 176 in bytes 0–1, a zero byte at 2, the trimmed host plus "%" in the 49
		// bytes from 3, then the port in bytes 52–53.
		int length = 20 + 30 + 2 + 2; // 54
		if (connectData == null) {
			connectData = new byte[length];
		}
		InfoUtil util = new InfoUtil();
		System.arraycopy(util.shortToBytes((short) 176), 0, connectData, 0, 2);
		connectData[2] = 0x00;
		System.arraycopy(util.stringToBytes(host.trim() + "%", 49), 0,
				connectData, 3, 49);
		System.arraycopy(util.shortToBytes(port), 0, connectData, 52,
				2);
	}

	/**
	 * sendData:userd send audio data to toher
	 * 
	 * @param input
	 *            audio data
	 */
	public void sendData(byte[] input) {
		// Each datagram is the connect header, then type 128, a 4-byte length and the audio,
		// packed into a 1024-byte buffer. The 54 + 2 + 4 header bytes leave room for at most 964
		// input bytes; a longer input makes arraycopy throw IndexOutOfBoundsException.
		synchronized (this) {
			if (null == input || input.length == 0) {
				return;
			}
			if (connectData == null) {
				return;
			}
			int offset = 0;
			byte[] temp = new byte[1024];
			int len = input.length;
			System.arraycopy(connectData, 0, temp, offset, connectData.length);
			offset += connectData.length;
			InfoUtil util = new InfoUtil();
			System.arraycopy(util.shortToBytes((short) 128), 0, temp, offset, 2);
			offset += 2;
			System.arraycopy(util.intToBytes(len), 0, temp, offset, 4);
			offset += 4;
			System.arraycopy(input, 0, temp, offset, len);
			offset += len;
			DatagramPacket packet = new DatagramPacket(temp, offset,
					serverAddress, 21228);
			sendPacket(packet);
		}
	}

	/**
	 * The hello is 34 bytes: type 515, then clientId in 32 bytes. It is built once and reused
	 * until release clears it, so a prior connectServer must have set clientId and serverAddress.
	 */
	public void sendServerHello() {
		mLogger.d("sendServerHello");
		if (helloData == null) {
			helloData = new byte[34];
			InfoUtil util = new InfoUtil();
			System.arraycopy(util.shortToBytes((short) 515), 0,
					helloData, 0, 2);
			System.arraycopy(util.stringToBytes(clientId, 32), 0,
					helloData, 2, 32);
		}
		DatagramPacket packet = new DatagramPacket(helloData, helloData.length,
				serverAddress, 21228);
		sendPacket(packet);
	}

	/**
	 * Queues the packet for the send thread. When there is no send handler, as after release, the
	 * packet is dropped.
	 */
	private void sendPacket(DatagramPacket packet) {
		if (sendHandler != null) {
			Message msg = sendHandler.obtainMessage();
			msg.obj = packet;
			msg.sendToTarget();
		}
	}

	private void dispatchData(byte[] data) {
		Message msg = mHandler.obtainMessage(3);
		msg.obj = data;
		msg.sendToTarget();
	}

	/**
	 * Tags: 0 connected, 1 connect failed, 2 socket error, 3 data, 4 hello reply.
	 */
	private void sendEvent(int tag) {
		mHandler.obtainMessage(tag).sendToTarget();
	}

	private class SendHandler extends Handler {
		public SendHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Takes the client lock so a send cannot run while release is closing and nulling the
			// socket.
			synchronized (UdpClient.this) {
				DatagramPacket packet = (DatagramPacket) msg.obj;
				if (packet == null) {
					mLogger.e("output is null");
				} else if (socket == null) {
					mLogger.e("mSocket is null");
				} else {
					try {
						socket.send(packet);
					} catch (IOException e) {
						e.printStackTrace();
						mLogger.e("" + e.getMessage());
						// A send failure is reported as a socket error, subject to the
						// disconnected check in mHandler.
						sendEvent(2);
					}
				}
			}
		}
	};

	public interface Listener {
		public void onConnected();

		public void onConnectFailed();

		public void onSocketError();

		public void onHelloRespond();

		public void onDataReceived(byte[] data);
	}
}
