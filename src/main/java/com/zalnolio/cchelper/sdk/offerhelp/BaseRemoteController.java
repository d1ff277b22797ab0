/*
 * Shared teardown for controllers that own a receiver thread, a socket client and an audio
 * callback.
 */
package com.zalnolio.cchelper.sdk.offerhelp;

import android.content.Context;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.offerhelp.audio.AudioDataCallback;
import com.zalnolio.cchelper.sdk.offerhelp.thread.ReceiverThread;

public abstract class BaseRemoteController {
	protected Logger mLogger = Logger.getInstance();
	protected ReceiverThread worker;
	protected Context mContext;
	protected AudioDataCallback listener;
	protected SocketClient socketClient;

	/**
	 * Drops the listener, then the worker, then the socket connection; a null socketClient is
	 * skipped.
	 */
	public void stop() {
		listener = null;
		stopWorker();
		if (socketClient != null)
			socketClient.release();
	}

	/**
	 * A stop is requested only from a live worker that has not already been asked, and the
	 * reference is dropped in every case.
	 */
	protected void stopWorker() {
		if (worker != null && worker.isAlive()) {
			if (!worker.isStopRequested()) {
				worker.requestStop();
			}
		}
		worker = null;
	}

	public void setListener(AudioDataCallback listener) {
		this.listener = listener;
	}
}
