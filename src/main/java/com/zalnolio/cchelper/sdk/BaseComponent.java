package com.zalnolio.cchelper.sdk;

import android.content.Context;

import com.zalnolio.cchelper.sdk.audio.PacketListener;
import com.zalnolio.cchelper.sdk.download.PeriodicCallThread;

/**
 * The controlled side's BaseRemoteController: one socket connection read by one worker thread.
 */
public abstract class BaseComponent {
	protected Logger mLogger = Logger.getInstance();
	protected PeriodicCallThread worker;
	protected Context mContext;
	protected PacketListener callback;
	protected SocketClient connection;

	/**
	 * Clears the data callback before stopping the worker and releasing the socket.
	 */
	public void stop() {
		callback = null;
		stopWorker();
		if (connection != null)
			connection.release();
	}

	/**
	 * Only requests a stop and does not wait for it, so the thread may still run after worker is
	 * nulled.
	 */
	protected void stopWorker() {
		if (worker != null && worker.isAlive()) {
			if (!worker.isStopped()) {
				worker.requestStop();
			}
		}
		worker = null;
	}
}
