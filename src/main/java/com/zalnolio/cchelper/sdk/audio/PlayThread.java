/*
 * Play-side loop with the base pause handling, plus one wait of up to 500 ms before polling
 * frames.
 */
package com.zalnolio.cchelper.sdk.audio;

public class PlayThread extends PausableThread {

	private boolean waiting = false;

	public PlayThread() {
		setName("AudioPlayThread");
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!stopRequested){

			if(paused){
				synchronized(this){
					waiting = false;

					try {
						mLogger.d("Thread " + Thread.currentThread().getName() + " paused!");
						if(paused){
							wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// waiting is cleared on every pause, so after each resume the thread waits up to 500
			// ms while pushed frames accumulate.
			if(!waiting){
				waiting = true;
				
				synchronized(this){
					try {
						wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			processFrame();
		}

		mLogger.d("Thread " + Thread.currentThread().getName() + " stopped!");
	}

	@Override
	protected void processFrame(){
		if(listener!=null)
			listener.onPlayAudio();
	}
}
