/*
 * Singleton that wires the audio pipeline: the send thread repeatedly calls onSend, which reads an
 * encoded frame from AudioCapture and hands it to the EncodedDataListener, while data given to
 * onAudioData is split into AudioQueue and drained by the play thread's onPlay into AudioPlayback.
 * init must run before stop, getState or setState, since it creates the capture, playback, queue
 * and state objects. startAudio starts both threads, each paused or running according to the
 * current mode, and setAudioMode later pauses or resumes them. stop ends both threads and halts
 * the devices, while release also drops the capture, playback and queue, so init is needed again
 * afterwards.
 */
package com.zalnolio.cchelper.sdk.offerhelp.audio;

import com.zalnolio.cchelper.sdk.Logger;

/**
 * 音频编码/解码控制器，管理音频编码和解码线程
 */
public class AudioController implements AudioDataCallback {
	
	private Logger mLogger = Logger.getInstance();
	/**
	 * 音频录制编码对象
	 */
	private AudioCapture capture;
	
	/**
	 * 音频解码播放对象
	 */
	private AudioPlayback playback;
	
	/**
	 * 音频录制编码线程
	 */
	private AudioSendThread sendThread;
	
	/**
	 * 音频解码播放线程
	 */
	private AudioPlayThread playThread;
	
	/**
	 * 音频数据线程通信用队列
	 */
	private AudioQueue audioQueue;
	
	private AudioState audioState;
	
	private AudioController() {}
	
	private EncodedDataListener listener;
	
	
	public void setListener(EncodedDataListener listener) {
		if(this.listener != listener) {
			this.listener = listener;
		}
	}

	/**
	 * 单例模式
	 */
	private static AudioController instance = null;
	
	public static AudioController getInstance() {
		synchronized(AudioController.class) {
			if(instance == null) {
				instance = new AudioController();
			}
			return instance;
		}
	}
	
	/**
	 * 默认音频模式
	 */
	private int audioMode = 1;
	
	/**
	 * 切换模式时是否同时暂停/恢复录音编码线程
	 */
	private boolean pauseOnSwitch = true;
	
	
	/**
	 * audio数据线程通信回调
	 */
	private AudioCallback callback = new AudioCallback() {
		
		@Override
		public void onSend() {
			AudioCapture capture = AudioController.this.capture;
			// The field is read into a local so a concurrent releaseCapture setting it to null
			// cannot break this call midway.
			if(capture == null || !capture.isRecording()) {
				return;
			}
			
			byte[] encodedFrame = capture.readEncodedFrame();
			if(encodedFrame == null || encodedFrame.length == 0) {
				return;
			}
			if(listener != null) {
				listener.onEncoded(encodedFrame);
			}
		}
		
		@Override
		public void onPlay() {
			if(audioQueue == null || audioQueue.isEmpty()) {
				return;
			}
			
			// The frame leaves the queue even when playback is not running, so frames arriving
			// while it is stopped are dropped.
			byte[] encodedFrame = audioQueue.poll();
			
			if(playback == null || playback.isPlaying() == false) {
				return;
			}
			
			playback.writeFrame(encodedFrame);
			
		}
	};
	
	/**
	 * 初始化
	 */
	public void init() {
		capture = new AudioCapture();
		playback = new AudioPlayback();
		audioQueue = new AudioQueue();
		audioState = new AudioState();
	}
	
	/**
	 * 停止所有线程，清理所有资源
	 */
	public void release() {
		stop();
		releaseResources();
		
		if(audioQueue != null) {
			audioQueue.clear();
			audioQueue = null;
		}
	}
	
	/**
	 * 停止命令触发线程执行代码
	 */
	public void stop() {
		// State goes back to 2, the value a new AudioState starts with, and the mode back to 1, so
		// a later startAudio begins with sending paused and playback running.
		audioState.setState(2);
		audioMode = 1;
		
		stopCapture();
		stopPlayback();
		stopSendThread();
		stopPlayThread();
	}
	
	/**
	 * 获取AudioController状态
	 * @return
	 */
	public int getState() {
		return audioState.getState();
	}
	
	/**
	 * 设置AudioController状态
	 * @param state
	 */
	public void setState(int state) {
		audioState.setState(state);
	}
	
	/**
	 * 设置音频播放、录音模式
	 * @param audioMode
	 */
	public void setAudioMode(int audioMode) {
		// Repeating the current mode does nothing; after stop the mode is 1, so setAudioMode(1) is
		// then ignored.
		if(this.audioMode == audioMode) {
			return;
		}
		this.audioMode = audioMode;
		switchAudioMode(audioMode);
	}
	
	/**
	 * 启动线程
	 */
	public void startAudio() {
		startSendThread();
		startPlayThread();
	}

	/**
	 * 向播放队列添加数据
	 * @param encodedFrame
	 */
	public void queueAudio(byte[] encodedFrame) {
		if(audioQueue != null) {
			audioQueue.push(encodedFrame);
		}
	}

	/**
	 * 对端语音(服务器转发、直连或UDP中转)进入播放队列
	 */
	@Override
	public void onAudioData(byte[] data) {
		queueAudio(data);
	}

	/**
	 * 释放资源
	 */
	private void releaseResources() {
		releasePlayback();
		releaseCapture();
	}
	
	/**
	 * 根据audio_mode切换线程执行状态
	 * @param audioMode
	 */
	private void switchAudioMode(int audioMode) {
		mLogger.d("switchAudioMode:" + audioMode);
		switch (audioMode) {
		// Mode 0 resumes sending and pauses playing, mode 1 does the reverse, and mode 2 resumes
		// whichever thread is paused; other values only change the stored mode.
		case 0:
			if(pauseOnSwitch) {
				resumeSendThread();
			}
			pausePlayThread();
			break;
		case 1:
			if(pauseOnSwitch) {
				pauseSendThread();
			}
			resumePlayThread();
			break;
		case 2:
			if(sendThread != null && sendThread.isPaused() && pauseOnSwitch) {
				resumeSendThread();
			}
			if(playThread != null && playThread.isPaused()) {
				resumePlayThread();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 启动录音编码
	 */
	private void startCapture() {
		if(capture != null) {
			capture.startRecording();
		}
	}
	
	/**
	 * 停止录音编码
	 */
	private void stopCapture() {
		if(capture != null) {
			capture.stopRecording();
		}
	}
	
	/**
	 * 释放录制资源
	 */
	private void releaseCapture() {
		if(capture != null) {
			capture.releaseRecord();
			capture = null;
		}
	}
	
	/**
	 * 开启音频录制编码线程
	 */
	private void startSendThread() {
		// 防止上次的线程未正常释放
		stopSendThread();
		sendThread = new AudioSendThread();
		// In mode 1 the thread starts paused and recording is not started until resumeSendThread
		// runs.
		if(1 != audioMode) {
			startCapture();
		} else {
			sendThread.pauseWork();
		}
		// The callback is set before start so the first doWork already uses it.
		sendThread.setCallback(callback);
		sendThread.start();
	}
	
	/**
	 * 停止音频录制编码线程
	 */
	private void stopSendThread() {
		if(sendThread != null && sendThread.isAlive()) {
			// Clearing the callback first makes later loop passes do nothing; interrupt wakes the
			// thread from wait or the 30 ms sleep so it can see stopped.
			sendThread.setCallback(null);
			sendThread.terminate();
			sendThread.interrupt();
			sendThread = null;
		}
	}
	
	/**
	 * 暂停音频录制编码线程
	 */
	private void pauseSendThread() {
		if(sendThread != null && sendThread.isAlive()) {
			mLogger.d("pauseAudioSendThread start->" + System.currentTimeMillis());
			// Capture is stopped first, which releases the AudioRecord so a readEncodedFrame loop
			// in progress ends and returns null.
			stopCapture();
			mLogger.d("pauseAudioSendThread start1->" + System.currentTimeMillis());
			sendThread.pauseWork();
			mLogger.d("pauseAudioSendThread start2->" + System.currentTimeMillis());
			// Interrupt cuts short a sleep in readEncodedFrame so the thread reaches its pause
			// check sooner.
			sendThread.interrupt();
			mLogger.d("pauseAudioSendThread end->" + System.currentTimeMillis());
		}
	}
	
	/**
	 * 恢复音频录制编码线程
	 */
	private void resumeSendThread() {
		if(sendThread != null && sendThread.isAlive()) {
			// Recording starts before the thread wakes so its first onSend finds the AudioRecord
			// running.
			startCapture();
			sendThread.resumeWork();
		}
	}
	
	/**
	 * 启动音频解码播放
	 */
	private void startPlayback() {
		if(audioQueue != null) {
			// Clearing the queue first keeps frames received while paused from playing late.
			audioQueue.clear();
		}
		if(playback != null) {
			playback.play();
		}
	}
	
	/**
	 * 停止音频解码播放
	 */
	private void stopPlayback() {
		if(playback != null) {
			playback.stop();
		}
	}
	
	/**
	 * 释放音频解码播放资源
	 */
	private void releasePlayback() {
		if(playback != null) {
			playback.release();
			playback = null;
		}
	}
	
	/**
	 * 开启音频解码播放线程
	 */
	private void startPlayThread() {
		// 防止上次的线程未正常释放
		stopPlayThread();
		playThread = new AudioPlayThread();
		if(audioMode != 0) {
			startPlayback();
		} else {
			playThread.pauseWork();
		}
		playThread.setCallback(callback);
		playThread.start();
	}
	
	/**
	 * 停止音频解码播放线程
	 */
	private void stopPlayThread() {
		if(playThread != null && playThread.isAlive()) {
			playThread.setCallback(null);
			playThread.terminate();
			playThread.interrupt();
			playThread = null;
		}
	}
	
	/**
	 * 暂停音频解码播放线程
	 */
	private void pausePlayThread() {
		if(playThread != null && playThread.isAlive()) {
			// Stopping the track first makes writeFrame a no-op until startPlayback runs again.
			stopPlayback();
			playThread.pauseWork();
			playThread.interrupt();
		} 
	}
	
	/**
	 * 恢复音频解码播放线程
	 */
	private void resumePlayThread() {
		if(playThread != null && playThread.isAlive()) {
			mLogger.d("resumeAudioPlayThread:" + System.currentTimeMillis());
			startPlayback();
			playThread.resumeWork();
		}
	}
	
	public interface EncodedDataListener {
		void onEncoded(byte[] encodedFrame);
	}
}
