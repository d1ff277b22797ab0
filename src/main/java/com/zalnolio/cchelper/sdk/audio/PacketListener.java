/*
 * Delivers one incoming audio packet as raw bytes per call.
 */
package com.zalnolio.cchelper.sdk.audio;

public interface PacketListener {
	
	public void onPacket(byte[] data);

}
