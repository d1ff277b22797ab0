/*
 * Receive thread for the broker socket, started by BrokerManager.startReceiveThread; it keeps
 * ReceiverThread's behavior and only sets a fixed thread name.
 */
package com.zalnolio.cchelper.sdk.offerhelp.broker;

import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.offerhelp.thread.ReceiverThread;

/**
 * 信令服务器接收处理
 */
public class BrokerReceiveThread extends ReceiverThread {

    public BrokerReceiveThread(SocketClient socket) {
        super(socket);
        setName("OfferHelpBrokerReceiveThread");
    }

}
