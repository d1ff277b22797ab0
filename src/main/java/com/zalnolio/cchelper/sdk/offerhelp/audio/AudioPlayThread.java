/*
 * Worker thread that drives onPlay in a loop, blocking on wait() while paused and, unlike the base
 * loop, waiting up to 500 ms before its first work after a start or a resume.
 */
package com.zalnolio.cchelper.sdk.offerhelp.audio;

/**
 * 音频解码播放线程
 */
public class AudioPlayThread extends AudioWorkerThread {

    /**
     * False after a start or a pause; the next pass waits 500 ms and sets it true, and later
     * passes then call doWork without delay.
     */
    private boolean waiting = false;

    public AudioPlayThread() {
        super();
        setName("AudioPlayThread");
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!stopped) {
            if (paused) {
                synchronized (this) {
                    waiting = false;
                    try {
                        mLogger.d("Thread "
                                + Thread.currentThread().getName()
                                + " paused!");
                        // resumeWork's notifyAll or an interrupt ends this wait.
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!waiting) {
                waiting = true;
                synchronized (this) {
                    try {
                        wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            doWork();
        }
        mLogger.d("Thread " + Thread.currentThread().getName()
                + " stopped!");

    }

    @Override
    protected void doWork() {
        if (callback != null) {
            callback.onPlay();
        }

    }
}
