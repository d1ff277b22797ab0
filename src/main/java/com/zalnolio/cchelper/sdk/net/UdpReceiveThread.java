/*
 * Calls UdpClient.receive from doWork on a named daemon thread, which keeps the blocking socket
 * read off the caller's thread.
 */
package com.zalnolio.cchelper.sdk.net;

import com.zalnolio.cchelper.sdk.download.LoopThread;

/**
 * Udp服务器数据接收线程。
 */
public class UdpReceiveThread extends LoopThread {
    private UdpClient client;

    public UdpReceiveThread(UdpClient client) {
        this.client = client;
        // As a daemon thread, it does not keep the process alive.
        setDaemon(true);
        setName("CCHelperServerUdpReceiveThread");
    }

    @Override
    public void doWork() {
        synchronized (this) {
            if (client != null) {
                client.receive();
            }
        }
    }
}
