/*
 * A ReceiverThread on the given SocketClient with a fixed name; OfferHelpImpl.startWorker starts a
 * new one on each connect.
 */
package com.zalnolio.cchelper.sdk.offerhelp.impl;

import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.offerhelp.thread.ReceiverThread;

/**
 * 提供服务con模块接收线程
 */
public class ServerReceiveThread extends ReceiverThread {

    public ServerReceiveThread(SocketClient connector) {
        super(connector);
        this.setName("OfferHelpServerReceiveThread");
    }

}
