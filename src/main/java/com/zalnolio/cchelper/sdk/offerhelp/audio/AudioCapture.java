/*
 * Records 8 kHz 16-bit microphone audio through AudioRecord and turns it into encoded frames with
 * NativeAudioProxy. The AudioRecord is created lazily on startRecording and released by
 * stopRecording or releaseRecord, so the next start builds a fresh one. The send thread polls
 * readEncodedFrame, and each call returns the encoded result of one 2560-byte PCM read, or null
 * when no full read or encoding succeeded.
 */
package com.zalnolio.cchelper.sdk.offerhelp.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cloudcc.audio.NativeAudioProxy;

/**
 * 音频录制编码类
 */
@SuppressLint("NewApi")
@TargetApi(3)
public class AudioCapture {


	public AudioCapture() {
		init();
	}

	/**
	 * 录音缓冲区大小
	 */
	private int recordBufferSize;

	/**
	 * AudioRecord实体
	 */
	private AudioRecord audioRecord;

	private Logger mLogger = Logger.getInstance();
	/**
	 * PCM数据缓存
	 */
	private byte[] pcmBuffer;

	/**
	 * 编码后数据缓存
	 */
	private byte[] encodedBuffer;
	
	private int frameLength = 320;
	private int frameSize;
	private int encodedFrameSize = 32;

	/**
	 * audio 编码库代理类
	 */
	private NativeAudioProxy audioProxy;

	/**
	 * 初始化声音预留对象
	 */
	private void init() {
		recordBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
		mLogger.e("mRecordMinBufferSize is " + recordBufferSize);

		// The buffer is raised to at least one full 2560-byte read (320 times 8); a larger
		// platform minimum is kept and only logged.
		if (recordBufferSize < frameLength * 8) {
			recordBufferSize = frameLength * 8;
		}else{
			mLogger.e("mRecordMinBufferSize is error " + recordBufferSize);
		}
		
		// 2560 bytes of 16-bit mono at 8000 Hz is 1280 samples, 160 ms per read; the encoded
		// buffer has room for eight 32-byte frames.
		frameSize = frameLength * 8;
	
		pcmBuffer = new byte[frameSize];
		encodedBuffer = new byte[encodedFrameSize * 8];
		audioProxy = new NativeAudioProxy();
		
	}

	/**
	 * 判断是否初始化
	 * 
	 * @return
	 */
	private boolean isInitialized() {
		if (audioRecord == null) {
			// Built lazily, so starting after a release creates a new AudioRecord.
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_DEFAULT,
					AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
		}
		return AudioRecord.STATE_INITIALIZED == audioRecord.getState();
	}

	/**
	 * 判断是否正在录制中
	 * 
	 * @return
	 */
	public boolean isRecording() {
		// 3 is AudioRecord's recording state.
		return audioRecord != null && 
				(3 == audioRecord.getRecordingState());
	}

	/**
	 * 开启录制
	 */
	public void startRecording() {
		if (isInitialized() && !(isRecording())) {
			audioRecord.startRecording();
		}
	}

	/**
	 * 停止录制
	 */
	public void stopRecording() {
		if (isRecording()) {
			releaseRecord();
		}
	}

	/**
	 * 释放录制
	 */
	public void releaseRecord() {
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	/**
	 * 读取编码数据
	 * 
	 * @return
	 */
	public synchronized byte[] readEncodedFrame() {
		if (isRecording()) {
			int bytesReaded = -1;
			while (isRecording() && audioRecord != null) {
				// Each read refills pcmBuffer from offset 0, so a short read is discarded and
				// retried after 30 ms; a negative result is an AudioRecord error.
				bytesReaded = audioRecord.read(pcmBuffer, 0, frameSize);
				if (bytesReaded < 0) {
					return null;
				}

				if (bytesReaded == frameSize) {
						break;
				}
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}
			// Reached when recording stopped during the loop before a full read arrived.
			if (bytesReaded != frameSize) {
				return null;
			}

			int bytesEncoded = audioProxy.Audio_encode_NB(pcmBuffer,
					frameSize, encodedBuffer, encodedBuffer.length);
			if(bytesEncoded <1){
				return null;
			}
			// Copied to a new array of the encoded length because encodedBuffer is reused by the
			// next call.
			byte[] frame = new byte[bytesEncoded];
			System.arraycopy(encodedBuffer, 0, frame, 0, bytesEncoded);
			return frame;
		}
		return null;
	}

}
