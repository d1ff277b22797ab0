// Stand-in for the WebRTC voice engine's audio error hook (com.zalnolio.webrtc.voiceengine): the engine reports
// recording/playout failures here. The stand-in engine has no audio device, so it never reports one itself.
package com.zalnolio.webrtc.voiceengine;

public class WebRtcAudioErrorCallBack {

    public interface OnAudioErrorListener {
        void onError(int audioErrorValue, String errorMsg);

        void onAudioTrackError(int audioErrorValue);
    }

    private static final String[] ERROR_NAMES = { "AUDIO_RECORD_INIT_ERROR", "AUDIO_RECORD_START_ERROR",
            "AUDIO_RECORD_ERROR", "AUDIO_TRACK_INIT_ERROR", "AUDIO_TRACK_START_ERROR", "AUDIO_TRACK_ERROR" };
    private static final WebRtcAudioErrorCallBack instance = new WebRtcAudioErrorCallBack();
    private OnAudioErrorListener listener;

    public static WebRtcAudioErrorCallBack getInstance() {
        return instance;
    }

    public void setAudioErrorListener(OnAudioErrorListener listener) {
        this.listener = listener;
    }

    public static String getErrorName(int audioErrorValue) {
        return audioErrorValue >= 0 && audioErrorValue < ERROR_NAMES.length ? ERROR_NAMES[audioErrorValue]
                : "AUDIO_ERROR_" + audioErrorValue;
    }
}
