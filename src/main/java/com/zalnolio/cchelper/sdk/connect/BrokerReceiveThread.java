/*
 * Wraps a SocketClient in a PeriodicCallThread under a fixed name, so the broker receive worker
 * can be recognised among threads.
 */
package com.zalnolio.cchelper.sdk.connect;

import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.download.PeriodicCallThread;

public class BrokerReceiveThread extends PeriodicCallThread {

    public BrokerReceiveThread(SocketClient connection) {
        super(connection);
        setName("CCHelperBrokerReceiveThread");
    }

}
