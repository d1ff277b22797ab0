/*
 * Callbacks the send and play threads invoke on each loop pass.
 */
package com.zalnolio.cchelper.sdk.audio;

public interface AudioThreadListener {

	public void onSendAudio();
	
	public void onPlayAudio();
}
