/*
 * Base loop for the audio threads: run calls processFrame repeatedly until requestStop, and blocks
 * in wait while paused until resumeWork notifies.
 */
package com.zalnolio.cchelper.sdk.audio;

import com.zalnolio.cchelper.sdk.Logger;

public abstract class PausableThread extends Thread {

	protected Logger mLogger = Logger.getInstance();
	
	protected volatile boolean stopRequested = false;
	protected volatile boolean paused = false;
	
	protected AudioThreadListener listener;
	
	public void setListener(AudioThreadListener l) {
		listener = l;
	}

	public synchronized void requestStop() {
		stopRequested = true;
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resumeWork() {
		mLogger.d("resumeWork time->" + System.currentTimeMillis());
		paused = false;
		notifyAll();
	}
	
	public synchronized boolean isPaused() {
		return paused;
	}

	@Override
	public void run() {
		while (!stopRequested){
			if (paused){
				synchronized (this){
					try {
						mLogger.d("Thread " + Thread.currentThread().getName() + " paused!");
						// paused is checked again under the monitor, so a resumeWork just before
						// this block cannot leave the thread waiting. An interrupt also ends the
						// wait, and processFrame then runs once.
						if (paused){
							wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			processFrame();
		}

		mLogger.d("Thread " + Thread.currentThread().getName() + " stopped!");
	}
	
	protected abstract void processFrame();

}
