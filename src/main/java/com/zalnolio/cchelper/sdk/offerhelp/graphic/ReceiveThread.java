package com.zalnolio.cchelper.sdk.offerhelp.graphic;

import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.offerhelp.thread.ReceiverThread;

public class ReceiveThread extends ReceiverThread {

	public ReceiveThread(SocketClient currentClient) {
		super(currentClient);
		setName("OfferHelpGraphicReceiveThread");
	}
	
}
