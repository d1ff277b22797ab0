/*
 * Base for threads that call loopOnce over and over until a stop flag is set, either by
 * requestStop from another thread or by an IOException thrown from a pass.
 */
package com.zalnolio.cchelper.sdk.offerhelp.thread;

import com.zalnolio.cchelper.sdk.Logger;

import java.io.IOException;

/**
 * @ClassName: PollingThread
 * @Description: 死循环的线程
 */
public abstract class PollingThread extends Thread {

    /**
     * Volatile so that a requestStop made on another thread is seen at the next loop check.
     */
    protected volatile boolean stopRequested = false;
    protected Logger mLogger = Logger.getInstance();

    public void requestStop() {
        stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    @Override
    public void run() {
        mLogger.d(Thread.currentThread().getName() + " start");
        // The flag is checked only between passes, so a pass blocked in I/O holds off the stop
        // until that pass returns.
        while (!stopRequested) {
            try {
                loopOnce();
            } catch (IOException e) {
                e.printStackTrace();
                requestStop();
            }
        }
        mLogger.d(Thread.currentThread().getName() + " stop");
    }

    /**
     * @Title: loopOnce
     * @Description: 在run()的loop循环中运行的代码，可以在run()循环中等待套接字数据等等
     */
    public abstract void loopOnce() throws IOException;
}
