/*
 * Decodes 32-byte encoded frames with NativeAudioProxy into 320-byte PCM frames and streams them
 * to an 8 kHz 16-bit mono AudioTrack. The track is created lazily by play, kept across stop, and
 * discarded by release so the next play builds a new one. writeFrame does nothing unless the track
 * is playing.
 */
package com.zalnolio.cchelper.sdk.offerhelp.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cloudcc.audio.NativeAudioProxy;

/**
 * 音频解码播放类
 */
@SuppressLint("NewApi")
@TargetApi(3)
public class AudioPlayback {

	public AudioPlayback() {
		init();
	}

	/**
	 * 播放缓冲区大小
	 */
	private int trackBufferSize;

	/**
	 * AudioTrack实体
	 */
	private AudioTrack audioTrack;
	
	private Logger mLogger = Logger.getInstance();

	/**
	 * 解码后数据缓存
	 */
	private byte[] decodedBuffer;
	
	/**
	 * 解码后单帧字节数
	 */
	private int frameLength = 320;
	
	private NativeAudioProxy audioProxy;

	@TargetApi(3)
	private void init() {
		// The platform minimum for 8000 Hz mono 16-bit output sizes the stream buffer.
		trackBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		decodedBuffer = new byte[frameLength];
		audioProxy = new NativeAudioProxy();
	}

	private boolean isInitialized() {
		if (audioTrack == null) {
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, trackBufferSize, AudioTrack.MODE_STREAM);
		}
		return AudioTrack.STATE_INITIALIZED == audioTrack.getState();
	}

	/**
	 * 判断是否在播放中
	 * @return
	 */
	public boolean isPlaying() {
		// 3 is AudioTrack's playing state.
		return audioTrack != null && 
				(3 == audioTrack.getPlayState());
	}

	/**
	 * 播放
	 */
	public void play() {
		if (isInitialized() && !(isPlaying())) {
			audioTrack.play();
		}
	}

	/**
	 * 停止播放
	 */
	public void stop() {
		if (audioTrack != null) {
			audioTrack.stop();
		}
	}

	/**
	 * 释放播放
	 */
	public void release() {
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	private byte[] decodeFrame(byte[] encodedFrame) {
		if (encodedFrame == null || encodedFrame.length == 0) {
			return null;
		}
		// The input length passed is 32, the size of every frame AudioQueue produces.
		audioProxy.Audio_decode_NB(encodedFrame, 32, decodedBuffer,
				frameLength);
		// A copy is returned because decodedBuffer is overwritten by the next decode.
		return decodedBuffer.clone();
	}

	/**
	 * 写解码后数据
	 * @param encodedFrame
	 */
	public synchronized void writeFrame(byte[] encodedFrame) {
		// Synchronized so concurrent writers do not share decodedBuffer in the middle of a decode.
		if (isPlaying()) {
			byte[] decodedFrame = decodeFrame(encodedFrame);
			if (decodedFrame == null || decodedFrame.length == 0) {
				return;
			}
			if (audioTrack != null) {
				audioTrack.write(decodedFrame, 0, decodedFrame.length);
				audioTrack.flush();
			}
		}
	}

}
