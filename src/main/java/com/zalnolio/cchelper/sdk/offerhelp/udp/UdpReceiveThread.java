/*
 * Daemon polling thread that calls UdpClient.receiveCommand on each pass. That method catches its
 * own IOException, so only requestStop ends this loop.
 */
package com.zalnolio.cchelper.sdk.offerhelp.udp;

import com.zalnolio.cchelper.sdk.offerhelp.thread.PollingThread;

public class UdpReceiveThread extends PollingThread {

	private UdpClient udpClient;

	public UdpReceiveThread(UdpClient client) {
		udpClient = client;
		setDaemon(true);
		setName("OfferServerServerUdpReceiveThread");
	}

	@Override
	public void loopOnce() {
		synchronized (this) {
			if (udpClient != null) {
				udpClient.receiveCommand();
			}
		}
	}
}
