/*
 * Runs doWork in a loop until requestStop is called or doWork throws IOException, logging the
 * thread name at start and at stop; subclasses supply doWork.
 */
package com.zalnolio.cchelper.sdk.download;

import com.zalnolio.cchelper.sdk.Logger;

import java.io.IOException;

/**
 * @ClassName: LoopThread
 * @Description: 线程生命周期管理抽象类，模板模式
 *
 */
public abstract class LoopThread extends Thread {
    protected volatile boolean stopRequested = false;
    protected Logger mLogger = Logger.getInstance();

    public void requestStop() {
        stopRequested = true;
    }

    public boolean isStopped() {
        return stopRequested;
    }

    @Override
    public void run() {
        mLogger.d(Thread.currentThread()
                .getName() + " start");
        // The volatile flag makes a requestStop from another thread visible here. It is checked
        // only between doWork calls.
        while (!stopRequested) {
            try {
                doWork();
            } catch (IOException e) {
                e.printStackTrace();
                requestStop();
            }
        }

        mLogger.d(Thread.currentThread()
                .getName() + " stop");
    }

    abstract public void doWork() throws IOException;
}
