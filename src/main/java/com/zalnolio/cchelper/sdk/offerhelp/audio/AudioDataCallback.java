/*
 * Callback that delivers a byte array of received audio data.
 */
package com.zalnolio.cchelper.sdk.offerhelp.audio;

public interface AudioDataCallback {

	public void onAudioData(byte[] data);
}
