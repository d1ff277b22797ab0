/*
 * Daemon thread that calls the connector's receiveCommand in a loop until requestStop sets the
 * volatile flag or a read throws IOException. Each call blocks until one whole message has
 * arrived, so a stop request takes effect only once the current read returns.
 */
package com.zalnolio.cchelper.sdk.offerhelp.localserver;

import com.zalnolio.cchelper.sdk.Logger;

import java.io.IOException;

public class ReceiveThread extends Thread {
	protected volatile boolean stopRequested = false;
	protected Logger mLogger;
	private SocketConnector connector;

	public ReceiveThread(SocketConnector connector) {
		mLogger = Logger.getInstance();
		this.connector = connector;
		setDaemon(true);
		setName("OfferHelpLocalServerReceiveThread");
	}

	public void requestStop() {
		this.stopRequested = true;
	}

	public boolean isStopRequested() {
		return stopRequested;
	}


	@Override
	public void run() {
		mLogger.d(Thread.currentThread().getName() + " start");
		while (!stopRequested) {
			try {
				receiveOnce();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed read ends the loop; receiveCommand has already posted the disconnect.
				requestStop();
			}
		}
		mLogger.d(Thread.currentThread().getName() + " stop");
	}

	public void receiveOnce() throws IOException {
		synchronized (this) {
			if (connector != null) {
				connector.receiveCommand();
			}
		}
	}

}
