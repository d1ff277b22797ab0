package com.zalnolio.cchelper.sdk.apkforward;

import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.download.PeriodicCallThread;

public class ApkForwardReceiveThread extends PeriodicCallThread {

	public ApkForwardReceiveThread(SocketClient client) {
		super(client);
		this.setName("ApkForwardReceiveThread");
	}
}
