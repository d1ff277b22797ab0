/*
 * Bounded FIFO of 32-byte audio units between packet arrival and the play thread; push splits
 * packets into units, and pop takes the oldest.
 */
package com.zalnolio.cchelper.sdk.audio;

import com.zalnolio.cchelper.sdk.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class JitterBuffer {
	
	private Logger mLogger = Logger.getInstance();

	private List<byte[]> frames = Collections.synchronizedList(new LinkedList<byte[]>());
	
	public void push(byte[] frame) {
		if (null == frame || frame.length == 0) {
			return;
		}
		
		// A trailing remainder shorter than 32 bytes is dropped, so a 70-byte packet gives two
		// units. At 16 units the oldest is removed before each add, so the list never grows past
		// 16.
		int count = frame.length / 32;
		for (int i = 0; i < count; ++ i) {
			byte[] pData =new byte[32];
			System.arraycopy(frame, i * 32, pData, 0, 32);
			
			if (frames.size() >= 16) {
				mLogger.d("skip received it!!!!");
				
				try {
	                frames.remove(0);
                } catch (Exception e) {
	                e.printStackTrace();
	                mLogger.e("mTrackQueue removeFirst Error");
                }
			}
			
			frames.add(pData);
		}
	}
	
	public byte[] pop() {
		return frames.isEmpty() ? null : frames.remove(0);
	}

	public boolean isEmpty() {
		return frames.isEmpty();
	}

	public void clear() {
		frames.clear();
	}

}
