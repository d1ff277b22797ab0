/*
 * Decodes 32-byte encoded frames with NativeAudioProxy and streams the PCM to an 8000 Hz mono
 * 16-bit AudioTrack. The track is created lazily by play and dropped by release. writeFrame does
 * nothing unless the track is playing, so play must come first.
 */
package com.zalnolio.cchelper.sdk.audio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cloudcc.audio.NativeAudioProxy;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
@SuppressLint("NewApi")
public class AudioPlayer {

	private Logger mLogger = Logger.getInstance();
	
	private AudioTrack audioTrack;

    private NativeAudioProxy decoder;

    private int bufferSize;
    private byte[] decodedBuffer;
    /**
     * Used as the decoded buffer length in bytes: 320 bytes of 16-bit mono PCM is 160 samples, 20
     * ms at 8000 Hz.
     */
    private int frameSamples = 320;

    public AudioPlayer() {
        init();
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void init() {
        bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        decodedBuffer = new byte[frameSamples];

        decoder = new NativeAudioProxy();
    }

    /**
     * Builds the track on first use with the minimum buffer size from init, and returns false if
     * construction left it uninitialized.
     */
    private boolean isInitialized() {
        if (audioTrack == null) {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        }

        if (AudioTrack.STATE_INITIALIZED != audioTrack.getState()) {
            return false;
        }

        return true;
    }

    public boolean isPlaying()
    {
        if (null == audioTrack) {
            return false;
        }

        if (AudioTrack.PLAYSTATE_PLAYING != audioTrack.getPlayState()) {
            return false;
        }

        return true;
    }

    public void play() {
        if (!isInitialized()) {
            return;
        }

        if (isPlaying()) {
            return;
        }

        audioTrack.play();
    }
    
    public void stop() {
    	if (null != audioTrack){
            audioTrack.stop();
        }
    }

    public synchronized void release(){
        if (null != audioTrack){
            audioTrack.release();
            audioTrack = null;
        }
    }

    private byte[] decodeFrame(byte[] frame) {
        if (null == frame || frame.length == 0) {
            return null;
        }
        
        decoder.Audio_decode_NB(frame, 32, decodedBuffer, frameSamples);
        // A copy is returned because decodedBuffer is reused on every call.
        return decodedBuffer.clone();
    }

    /**
     * Synchronized with release, so the track cannot be released between the playing check and the
     * write.
     */
    public synchronized void writeFrame(byte[] frame) {
        if(!isPlaying()){
            return;
        }

        byte[] decodedFrame = decodeFrame(frame);
        
        if(null == decodedFrame || decodedFrame.length == 0 || audioTrack == null){
            return;
        }

        audioTrack.write(decodedFrame, 0, decodedFrame.length);
        audioTrack.flush();

    }
}
