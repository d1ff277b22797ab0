/*
 * Send-side loop that raises its priority to urgent audio, then runs the base loop calling
 * onSendAudio.
 */
package com.zalnolio.cchelper.sdk.audio;

public class SendThread extends PausableThread {
	
	public SendThread() {
		setDaemon(true);
		setName("AudioSendThread");
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		super.run();
	}

	@Override
	protected void processFrame() {
		if(null != listener) {
			listener.onSendAudio();
		}
	}
}
