package com.zalnolio.cchelper.sdk.provider;

import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.download.PeriodicCallThread;

/**
 * Wraps a socket client in a PeriodicCallThread with a fixed thread name; ProviderManager starts
 * one on each connect.
 */
public class ProviderReceiveThread extends PeriodicCallThread {

	public ProviderReceiveThread(SocketClient connect) {
		super(connect);
		setName("CCHelperProviderReceiveThread");
	}

}
