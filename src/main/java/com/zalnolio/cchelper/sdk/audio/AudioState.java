/*
 * Holds one integer state; it starts at 2, which stop also sets.
 */
package com.zalnolio.cchelper.sdk.audio;

public class AudioState {
	
	private int state = 2;
	
	public int getState() {
		return state;
	}
	
	public synchronized void setState(int state) {
		this.state = state;
	}

}
