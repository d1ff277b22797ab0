/*
 * Worker thread that runs the base pause-aware loop at urgent-audio priority, calling onSend on
 * each pass.
 */
package com.zalnolio.cchelper.sdk.offerhelp.audio;

/**
 * 音频录制编码线程
 */
public class AudioSendThread extends AudioWorkerThread {

	public AudioSendThread() {
		super();
		setDaemon(true);
		setName("AudioSendThread");
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		super.run();
	}
	

	@Override
	protected void doWork() {
		if (callback != null) {
			callback.onSend();
		}
	}
	
	
	
}
