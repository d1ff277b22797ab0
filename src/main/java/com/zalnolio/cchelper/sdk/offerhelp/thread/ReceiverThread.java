/*
 * Daemon polling thread that calls receiveCommand on the given SocketClient on each pass. Because
 * it is a daemon, it does not keep the process alive.
 */
package com.zalnolio.cchelper.sdk.offerhelp.thread;

import com.zalnolio.cchelper.sdk.SocketClient;

import java.io.IOException;

/**
 * Offer help Socket receiver thread.
 */
public class ReceiverThread extends PollingThread {

	private SocketClient receiver;

	public ReceiverThread(SocketClient receiver) {
		this.receiver = receiver;
		setDaemon(true);
	}

	@Override
	public void loopOnce() throws IOException {
		synchronized (this) {
			if (receiver != null) {
				receiver.receiveCommand();
			}
		}
	}
}
