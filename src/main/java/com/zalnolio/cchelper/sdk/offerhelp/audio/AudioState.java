/*
 * Holds one int state, starting at 2, with a synchronized setter.
 */
package com.zalnolio.cchelper.sdk.offerhelp.audio;

/**
 * AudioEngine状态
 */
public class AudioState {

	private int state = 2;
	
	public int getState() {
		return state;
	}
	
	public synchronized void setState (int state) {
		this.state = state;
	}
}
