/*
 * Runs a TCP server that takes one client per session. startServer starts a thread that binds the
 * port, accepts a single socket and hands it to the shared SocketConnector. That thread then
 * queues the connected response and starts a ReceiveThread to read incoming messages. Payloads
 * decoded by the connector come back through onData and go to the AudioDataCallback, and outgoing
 * bytes pass through sendPacket to the connector. init must run before startServer, because the
 * accept thread uses the connector without a null check. A disconnect reported by the connector
 * runs stop and then notifies the ServerStopListener.
 */
package com.zalnolio.cchelper.sdk.offerhelp.localserver;

import android.content.Context;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.offerhelp.audio.AudioDataCallback;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Local socket server that relays received voice data to the data listener.
 */
public class LocalServerManager implements SocketConnector.ConnectorListener {
	/**
	 * Process-wide singleton, created lazily under the class lock in getInstance.
	 */
	private static LocalServerManager instance;
	private SocketConnector connector;
	private AcceptThread acceptThread;
	private ReceiveThread receiveThread;

	protected Context mContext;
	protected Logger mLogger;

	protected AudioDataCallback dataListener;
	private ServerStopListener stopListener;

	protected LocalServerManager() {
		mLogger = Logger.getInstance();
	}

	public static LocalServerManager getInstance() {
		synchronized (LocalServerManager.class) {
			if (instance == null) {
				instance = new LocalServerManager();
			}
			return instance;
		}
	}

	public void setStopListener(ServerStopListener stopListener) {
		if (this.stopListener != stopListener) {
			this.stopListener = stopListener;
		}
	}


	/**
	 * Each call builds a new connector with this manager as its listener.
	 */
	public void init(Context context) {
		mContext = context;
		connector = new SocketConnector();
		connector.setListener(this);
	}

	/**
	 * The listener is detached first, so a disconnect posted while the socket closes is dropped
	 * instead of running stop a second time.
	 */
	public void release() {
		if (connector != null) {
			connector.setListener(null);
		}
		stop();
		mContext = null;
		connector = null;
		stopListener = null;
	}

	/**
	 * Clearing dataListener first discards audio still queued on the connector's handler. The
	 * receive thread is only flagged, and it may stay blocked in a read until connector.release
	 * closes the socket and that read fails.
	 */
	public void stop() {
		dataListener = null;
		stopReceiveThread();
		if (acceptThread != null && acceptThread.isAlive()) {
			acceptThread.close();
		}
		if (connector != null) {
			connector.release();
		}
	}

	/**
	 * start server
	 */
	public void startServer(int listenPort) {
		// Closing the previous server socket makes its blocked accept throw, which ends that
		// thread before a new one binds.
		if (acceptThread != null && acceptThread.isAlive()) {
			acceptThread.close();
		}
		acceptThread = new AcceptThread(listenPort);
		acceptThread.start();
	}

	protected void startReceiveThread() {
		stopReceiveThread();
		if (connector != null) {
			receiveThread = new ReceiveThread(connector);
			receiveThread.start();
		}
	}

	protected void stopReceiveThread() {
		// The thread is flagged but not joined, and the field is cleared either way, so
		// startReceiveThread always creates a new thread.
		if (receiveThread != null && receiveThread.isAlive()
				&& !receiveThread.isStopRequested()) {
			receiveThread.requestStop();
		}
		receiveThread = null;
	}

	public void sendPacket(byte[] data) {
		if (connector != null) {
			connector.sendPacket(data);
		}
	}

	private class AcceptThread extends Thread {
		ServerSocket serverSocket;
		int port;

		public AcceptThread(int port) {
			this.port = port;
		}

		public void close() {
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {

			try {
				serverSocket = new ServerSocket(port);
				// Blocks until a client connects; if another thread closes the server socket,
				// accept throws and the catch below ends the thread.
				Socket socket = serverSocket.accept();
				// one client: the port is free again for the next session's startServer
				close();

				connector.attachSocket(socket);
				connector.sendConnectedResponse();
				startReceiveThread();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void setDataListener(AudioDataCallback dataListener) {
		this.dataListener = dataListener;
	}

	@Override
	public void onDisconnected() {
		stop();
		if (stopListener != null) {
			stopListener.onServerStopped();
		}
	}

	@Override
	public void onData(byte[] data) {
		if (dataListener != null) {
			dataListener.onAudioData(data);
		}
	}
}
