/*
 * Bounded, synchronized queue of 32-byte encoded frames passed from the receiving side to the play
 * thread.
 */
package com.zalnolio.cchelper.sdk.offerhelp.audio;

import com.zalnolio.cchelper.sdk.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 线程间共享队列
 */
public class AudioQueue {
	/**
	 * 队列对象
	 */
	private List<byte[]> queue = Collections.synchronizedList(new LinkedList<byte[]>());
	
	private Logger mLogger = Logger.getInstance();
	
	/**
	 * 推入队列数据
	 * @param encodedData
	 */
	public void push(byte[] encodedData) {
		if (encodedData == null || encodedData.length == 0) {
			return;
		}

		// Only whole 32-byte frames are queued: 100 bytes gives 3 frames and the last 4 bytes are
		// dropped.
		int size = encodedData.length/32;
		// 添加数据到队列中
		for(int i = 0;i<size;i++){
			byte[] encodedFrame = new byte[32];
			System.arraycopy(encodedData, i*32, encodedFrame, 0, 32);
			// At 16 frames the oldest is removed first, so the queue never holds more than 16.
			if (queue.size() >= 16 ) {
				mLogger.d("skip received it!!!!");
				try {
					queue.remove(0);
				} catch (Exception e) {
					e.printStackTrace();
					mLogger.e("mTrackQueue removeFirst Error");
				}
			}
			queue.add(encodedFrame);
		}
	}

	public byte[] poll() {
		// Returns null when empty.
		return (!queue.isEmpty()) ? queue.remove(0) : null;
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}
	
	/**
	 * 清空队列
	 */
	public void clear() {
		queue.clear();
	}
}
