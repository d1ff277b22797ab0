// Stand-in for the WebRTC media engine's local AudioTrack (com.zalnolio.webrtc, a renamed org.webrtc):
// it carries no sound, only its enabled (unmuted) state.
package com.zalnolio.webrtc;

public class AudioTrack {
    private final String id;
    private boolean enabled = true;

    AudioTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        boolean changed = enabled != enable;
        enabled = enable;
        return changed;
    }
}
