/*
 * Base loop for the audio threads: until terminate is called it repeatedly calls doWork, and while
 * paused it blocks on its own monitor until resumeWork's notifyAll or an interrupt wakes it.
 */
package com.zalnolio.cchelper.sdk.offerhelp.audio;

import com.zalnolio.cchelper.sdk.Logger;

/**
 * 音频编码/解码线程基类
 */
public abstract class AudioWorkerThread extends Thread {
	
	protected Logger mLogger = Logger.getInstance();
	/**
	 * Volatile so flags set from the controller's thread are seen by the loop without locking.
	 */
	protected volatile boolean stopped = false;
	protected volatile boolean paused = false;
	protected AudioCallback callback;
	
	/**
	 * 初始化线程回调
	 * @param callback
	 */
	public void setCallback(AudioCallback callback) {
		this.callback = callback;
	}

	/**
	 * 停止执行线程
	 */
	public synchronized void terminate() {
		stopped = true;
	}

	/**
	 * 暂停线程
	 */
	public synchronized void pauseWork() {
		paused = true;
	}

	/**
	 * 恢复线程执行
	 */
	public synchronized void resumeWork() {
		mLogger.d("resumeWork time->"+System.currentTimeMillis());
		paused = false;
		notifyAll();
	}

	/**
	 * 是否暂停线程
	 * @return
	 */
	public synchronized boolean isPaused() {
		return paused;
	}

	@Override
	public void run() {
		while (!stopped) {
			if(paused) {
				synchronized (this) {
					try {
						mLogger.d("Thread " + Thread.currentThread().getName() + " paused!");
						// Rechecked under the lock so a resumeWork between the outer check and
						// wait does not leave the thread waiting.
						if (paused) {
							wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			doWork();
		}
		mLogger.d("Thread " + Thread.currentThread().getName() + " stopped!");
	}

	/**
	 * 线程执行内容
	 */
	protected abstract void doWork();

}
