/*
 * Runs submitted tasks one at a time, in the order they are posted, on its own Android Looper
 * thread. startLooper starts the thread and blocks until run() has created the Handler and
 * published it under the looperStarted lock. execute, startLooper and requestStop share this
 * object's own lock, so they see the running flag consistently.
 */
package com.zalnolio.cchelper.sdk.rtc.util;

import android.os.Handler;
import android.os.Looper;

import com.zalnolio.cchelper.sdk.Logger;

import java.util.concurrent.Executor;

/**
 * 在自有 Looper 线程上依次执行任务的 Executor：startLooper 启动线程，requestStop 退出 Looper，
 * 停止后提交的任务被丢弃。
 */
public class LooperExecutor extends Thread implements Executor {
    private final Object looperStarted = new Object();
    private Handler handler = null;
    private boolean running = false;

    @Override
    public void run() {
        Looper.prepare();
        synchronized (looperStarted) {
            handler = new Handler();
            // Wakes startLooper, which waits on this lock until handler is non-null.
            looperStarted.notifyAll();
        }
        Looper.loop();
    }

    public synchronized void startLooper() {
        if (running) {
            return;
        }
        running = true;
        // Thread.start may be called only once per object, so this executor cannot be started
        // again after requestStop.
        start();
        synchronized (looperStarted) {
            while (handler == null) {
                try {
                    looperStarted.wait();
                } catch (InterruptedException e) {
                    running = false;
                    return;
                }
            }
        }
    }

    public synchronized void requestStop() {
        if (!running) {
            return;
        }
        running = false;
        // Quitting through a posted task lets every task already queued run first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        });
    }

    @Override
    public synchronized void execute(Runnable runnable) {
        if (!running) {
            Logger.getInstance().e("Running looper executor without calling startLooper()");
            return;
        }
        // A task submitted from the looper thread itself runs inline at once rather than being
        // queued behind pending ones.
        if (Thread.currentThread() == this) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
