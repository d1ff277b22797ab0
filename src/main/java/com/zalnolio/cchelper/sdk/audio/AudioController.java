/*
 * Singleton for two-way voice. A send thread pulls encoded frames from the recorder and hands them
 * to dataListener, while incoming packets pass through a jitter buffer that a play thread drains
 * into the player. init must run before stop, getState or setState, because those use audioState,
 * which init creates. The audio mode decides which side is active: pausing a side also stops its
 * device, and resuming restarts the device before waking the thread.
 */
package com.zalnolio.cchelper.sdk.audio;

import com.zalnolio.cchelper.sdk.Logger;

public class AudioController implements PacketListener {
	
	private static AudioController instance = null;

	private Logger mLogger = Logger.getInstance();
	
	private AudioRecorder recorder;
	private AudioPlayer player;
	
	private SendThread sendThread;
	private PlayThread playThread;
	
	private JitterBuffer jitterBuffer;

	private AudioDataListener dataListener;

	private int audioMode = 0;
	private boolean voiceEnabled = true;
	private AudioState audioState;

	/**
	 * Shared by both threads; each method runs on the calling thread once per loop pass.
	 */
	private AudioThreadListener callback = new AudioThreadListener() {

		@Override
		public void onSendAudio() {
			AudioRecorder recorder = AudioController.this.recorder;
			// Returns at once while the recorder is stopped, e.g. while the send side is paused.
			if (null == recorder || !recorder.isRecording()) {
				return;
			}
			
			byte[] frame = recorder.readEncodedFrame();
			if(!(null == frame || frame.length == 0)){
				if(null != dataListener){
					dataListener.onEncodedAudio(frame);
				}
			}
		}

		@Override
		public void onPlayAudio() {
			if (null == jitterBuffer || jitterBuffer.isEmpty()) {
				return;
			}
			
			// The frame is popped before the player is checked, so while playback is stopped each
			// pass still discards one queued frame.
			byte[] frame = jitterBuffer.pop();
			AudioPlayer player = AudioController.this.player;
			if (null == player || !player.isPlaying()) {
				return;
			}
			
			player.writeFrame(frame);
		}

	};

	private AudioController() {

	}

	public void setDataListener(AudioDataListener dataListener) {
		if (this.dataListener == dataListener) {
			return;
		}

		this.dataListener = dataListener;
	}

	public static AudioController getInstance() {
		synchronized (AudioController.class) {
			if (null == instance) {
				instance = new AudioController();
			}

			return instance;
		}
	}

	/**
	 * Creates new devices and a new buffer; release sets these to null, so init must run again
	 * before audio can flow.
	 */
	public void init() {
		recorder = new AudioRecorder();
		player = new AudioPlayer();
		jitterBuffer = new JitterBuffer();
		audioState = new AudioState();
	}

	public void release() {
		stop();
		releaseAudio();

		if (jitterBuffer != null) {
			jitterBuffer.clear();
			jitterBuffer = null;
		}
	}

	/**
	 * Stops devices and threads and resets the mode to 0, but keeps the device objects, so
	 * startAudio can run again without init.
	 */
	public void stop() {
		audioState.setState(2);
		audioMode = 0;

		stopRecorder();
		stopPlayer();

		stopSendThread();
		stopPlayThread();
	}

	public int getState() {
		return audioState.getState();
	}

	public void setState(int state) {
		audioState.setState(state);
	}
	
	public void setAudioMode(int mode) {
		// Switching happens only on a change; setting the current mode again does nothing.
		if(audioMode != mode){
			audioMode = mode;
			switchAudioMode(mode);
		}
	}

	/**
	 * Threads start according to the current mode: in mode 1 the send thread starts paused, in
	 * mode 0 the play thread does.
	 */
	public void startAudio()
	{
		startSendThread();
		startPlayThread();
	}

	public void pushPlayData(byte[] data) {
		if (null != jitterBuffer) {
			jitterBuffer.push(data);
		}
	}

	/**
	 * The peer's voice from any path (server relay, direct link, UDP relay) is played.
	 */
	@Override
	public void onPacket(byte[] data) {
		pushPlayData(data);
	}

	private void releaseAudio() {
		releasePlayer();
		releaseRecorder();
	}

	/**
	 * Affects only the modes that send (0 and 2); in mode 1 the send side stays paused.
	 */
	public void toggleVoice(boolean voiceEnable)
	{
		this.voiceEnabled = voiceEnable;
		if(this.voiceEnabled)
		{
			if(audioMode == 0 || audioMode == 2)
			{
				resumeSendThread();
			}
		}
		else
		{
			if(audioMode == 0 || audioMode == 2)
			{
				pauseSendThread();
			}
		}
	}
	
	// Mode 0 sends only, mode 1 plays only, mode 2 resumes whichever side is paused.
	private void switchAudioMode(int mode) {
		mLogger.d("switchAudioMode:" + mode);
		
    	switch(mode) {
			case 0:
				if(voiceEnabled)
				{
					resumeSendThread();
				}
				pausePlayThread();
	    		break;
	    		
	    	case 1:
	    		if(voiceEnabled)
				{
	    			pauseSendThread();
				}
	    		resumePlayThread();
	    		break;
	    		
	    	case 2:
	    		if(null != sendThread && sendThread.isPaused() && voiceEnabled) {
					resumeSendThread();
				}
	    		
	    		if(null != playThread && playThread.isPaused()) {
	    			resumePlayThread();
				}
	    		
	    		break;
    	}
    }
    
	private void startRecorder() {
		if (null != recorder) {
			recorder.startRecording();
		}
	}

	private void stopRecorder() {
		if (null != recorder) {
			recorder.stopRecording();
		}
	}

	private void releaseRecorder() {
		if (null != recorder) {
			recorder.releaseRecord();
			recorder = null;
		}
	}

	private void startSendThread() {
		stopSendThread();

		sendThread = new SendThread();
		
		// In mode 1 the recorder stays off and the new thread starts paused.
		if(1 != audioMode) {
			startRecorder();
		}
		else
		{
			sendThread.pause();
		}
		
		sendThread.setListener(callback);
		sendThread.start();
	}

	/**
	 * The listener is detached first, and interrupt wakes a paused or sleeping thread so it sees
	 * the stop request; the field is cleared only when the thread is alive.
	 */
	private void stopSendThread() {
		if (null != sendThread) {
			
			if (sendThread.isAlive()) {
				sendThread.setListener(null);
				sendThread.requestStop();
				sendThread.interrupt();
				sendThread = null;
			}
		}
	}
	
	/**
	 * The recorder is stopped first, so onSendAudio returns without reading; interrupt wakes the
	 * thread from a sleep inside readEncodedFrame.
	 */
	private void pauseSendThread() {
        if (null != sendThread)
        {
            if (sendThread.isAlive())
            {
            	mLogger.d("pauseAudioSendThread start->" + System.currentTimeMillis());
            	stopRecorder();
            	mLogger.d("pauseAudioSendThread start1->" + System.currentTimeMillis());
            	sendThread.pause();
            	mLogger.d("pauseAudioSendThread start2->" + System.currentTimeMillis());
    			sendThread.interrupt();
    			mLogger.d("pauseAudioSendThread end->" + System.currentTimeMillis());
            }
        }
    }
	
	private void resumeSendThread()
	{
		if(null != sendThread)
		{
			if(sendThread.isAlive())
			{
				startRecorder();
        		sendThread.resumeWork();
			}
		}
	}

	private void startPlayer() {
		// Queued frames are discarded on each start, so playback resumes with newly received audio
		// rather than frames from before the pause.
		if (null != jitterBuffer) {
			jitterBuffer.clear();
		}

		if (null != player) {
			player.play();
		}
	}

	private void stopPlayer() {
		if (null != player) {
			player.stop();
		}
	}

	private void releasePlayer() {
		if (null != player) {
			player.release();
			player = null;
		}
	}

	private void startPlayThread() {
		stopPlayThread();

		playThread = new PlayThread();
		
		if(0 != audioMode) {
			startPlayer();
		}
		else
		{
			playThread.pause();
		}
		
		playThread.setListener(callback);
		playThread.start();
	}

	private void stopPlayThread() {
		if (null != playThread) {
			
			if (playThread.isAlive()) {
				playThread.setListener(null);
				playThread.requestStop();
				playThread.interrupt();
				playThread = null;
			}
		}
	}
	
	private void pausePlayThread() {
        if (null != playThread)
        {
            if (playThread.isAlive())
            {
            	stopPlayer();
                playThread.pause();
                playThread.interrupt();
            }
        }
    }
	
	private void resumePlayThread() {
		if (null != playThread) {
			if (playThread.isAlive()) {
				mLogger.d("resumeAudioPlayThread:" + System.currentTimeMillis());
				startPlayer();
				playThread.resumeWork();
			}
		}
	}

	public interface AudioDataListener {
		void onEncodedAudio(byte[] frame);
	}

}
