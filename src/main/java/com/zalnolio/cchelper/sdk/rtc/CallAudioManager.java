/*
 * Saves the current audio mode and speakerphone state, switches to communication mode with the
 * speaker on, and starts the proximity sensor. Each sensor change turns the speaker off when near
 * and on when far, then runs the supplied callback. close restores the saved state. The
 * initialized flag makes repeated init or close calls no-ops until the other one runs.
 */
package com.zalnolio.cchelper.sdk.rtc;

import android.content.Context;
import android.media.AudioManager;

import com.zalnolio.cchelper.sdk.Logger;

/**
 * 通话期间的音频设置：init 时保存原状态、申请音频焦点并切到通话模式，
 * 用距离传感器在听筒（靠近）和扬声器（远离）之间切换；close 时恢复。
 * 每次切换后运行 onStateChanged。
 */
public class CallAudioManager {
    private final Logger mLogger = Logger.getInstance();
    private final Runnable onStateChanged;
    private final AudioManager audioManager;
    private final ProximitySensor proximitySensor;
    private boolean initialized = false;
    /**
     * Filled by init and restored by close; MODE_INVALID until init runs.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerphoneOn = false;

    public static CallAudioManager create(Context context, Runnable onStateChanged) {
        return new CallAudioManager(context, onStateChanged);
    }

    private CallAudioManager(Context context, Runnable onStateChanged) {
        this.onStateChanged = onStateChanged;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The sensor callback is bound at construction, so each proximity change reaches
        // onProximitySensorChanged.
        proximitySensor = ProximitySensor.create(context, new Runnable() {
            @Override
            public void run() {
                onProximitySensorChanged();
            }
        });
    }

    public void init() {
        if (initialized) {
            return;
        }
        // Read before any change, so close can put back the device's own settings.
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        // No focus-change listener is given, so a loss of focus is not handled here.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        proximitySensor.start();
        initialized = true;
        mLogger.d("CallAudioManager init, saved mode " + savedAudioMode);
    }

    public void close() {
        if (!initialized) {
            return;
        }
        // The sensor is stopped first, so a late reading cannot flip the speaker after it is
        // restored.
        proximitySensor.stop();
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
        initialized = false;
    }

    public int getAudioMode() {
        return audioManager.getMode();
    }

    private void onProximitySensorChanged() {
        // Near gives speaker off (earpiece) and far gives speaker on.
        audioManager.setSpeakerphoneOn(!proximitySensor.isNear());
        // The callback may be null, in which case only the speaker is switched.
        if (onStateChanged != null) {
            onStateChanged.run();
        }
    }
}
