/*
 * Daemon LoopThread that has the given SocketClient receive one command on each iteration; an
 * IOException from it ends the loop.
 */
package com.zalnolio.cchelper.sdk.download;

import com.zalnolio.cchelper.sdk.SocketClient;

import java.io.IOException;

/**
 * @ClassName: PeriodicCallThread
 * @Description: 循环接收Socket命令的守护线程
 *
 */
public class PeriodicCallThread extends LoopThread {
    private SocketClient client;

    public PeriodicCallThread(SocketClient client) {
        this.client = client;
        // Must be set before start(). A daemon thread does not keep the process alive.
        this.setDaemon(true);
    }

    @Override
    public void doWork() throws IOException {
        synchronized (this) {
            if (client != null) {
                client.receiveCommand();
            }
        }
    }
}
