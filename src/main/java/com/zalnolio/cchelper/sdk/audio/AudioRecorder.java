/*
 * Captures 8000 Hz 16-bit PCM from the microphone and returns it encoded through NativeAudioProxy,
 * one block per readEncodedFrame call. The AudioRecord is created lazily by startRecording and
 * released by stopRecording, so each start builds a fresh one. A construction that fails to
 * initialize is released at once, so the next start retries.
 */
package com.zalnolio.cchelper.sdk.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cloudcc.audio.NativeAudioProxy;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
@SuppressLint("NewApi")
public class AudioRecorder {
	
	private Logger mLogger = Logger.getInstance();
	
	private AudioRecord audioRecord;

    private NativeAudioProxy encoder;

    private int recordBufferSize;
    private int frameBufferSize;
    private byte[] pcmBuffer;
    private byte[] encodedBuffer;
    private int frameSamples = 320;
    private int encodedFrameSize = 32;

    public AudioRecorder() {
        init();
    }

    private void init() {
        recordBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
        
        mLogger.e("mRecordMinBufferSize is " + Integer.toString(recordBufferSize));
        // The capture buffer is raised to at least one full read block, frameSamples * 8 = 2560
        // bytes.
        if (recordBufferSize < frameSamples * 8) {
            recordBufferSize = frameSamples * 8;
        } else {
            mLogger.e("mRecordMinBufferSize is error " + Integer.toString(recordBufferSize));
        }

        // Each read block is 2560 bytes, or 1280 16-bit samples; the encoded output buffer holds
        // 32 * 8 = 256 bytes.
        frameBufferSize = frameSamples * 8;
        pcmBuffer = new byte[frameBufferSize];
        encodedBuffer = new byte[encodedFrameSize * 8];

        encoder = new NativeAudioProxy();
    }

    private boolean isInitialized() {
        if(audioRecord == null) {
            audioRecord = new AudioRecord(AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
        }

        if (AudioRecord.STATE_INITIALIZED != audioRecord.getState()) {
            releaseRecord();
            return false;
        }

        return true;
    }

    public boolean isRecording()
    {
        if (null == audioRecord) {
            return false;
        }

        if (AudioRecord.RECORDSTATE_RECORDING != audioRecord.getRecordingState()) {
            return false;
        }

        return true;
    }

    public void startRecording() {
        if (!isInitialized()) {
            return;
        }

        if (isRecording()) {
            return;
        }

        audioRecord.startRecording();
    }
    
    /**
     * Releases the AudioRecord rather than just stopping it, and does nothing unless recording is
     * active.
     */
    public void stopRecording() {
        if( !isRecording()){
        	return;
        }
        releaseRecord();
    }

    public void releaseRecord(){
        if(null != audioRecord){
            audioRecord.release();
            audioRecord = null;
        }
    }

    public synchronized byte[] readEncodedFrame(){
        if(!isRecording()){
            return null;
        }

        // Loops until a single read fills the whole block; a short read is discarded and retried
        // after 30 ms. E.g. a 1000-byte read of 2560 leads to another full read. A negative
        // result, or an interrupt during the sleep, returns null.
        while (isRecording() && audioRecord != null){
            int readSize = audioRecord.read(pcmBuffer, 0, frameBufferSize);
            if(readSize < 0){
                return null;
            }

            if( readSize == frameBufferSize){
                break;
            }

            try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
				
				return null;
			}
        }

        // The whole block is encoded, and only the encodedSize bytes produced are copied into a
        // right-sized array; a size below 1 yields null.
        int encodedSize = encoder.Audio_encode_NB(pcmBuffer, frameBufferSize, encodedBuffer, encodedBuffer.length);
        if(encodedSize < 1){
            return null;
        }

        byte[] encodedFrame = new byte[encodedSize];
        System.arraycopy(encodedBuffer, 0, encodedFrame, 0, encodedSize);
        
        return encodedFrame;
    }
}
