// Stand-in for the WebRTC media engine's StatsObserver (com.zalnolio.webrtc, a renamed org.webrtc).
package com.zalnolio.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
