// Stand-in for the WebRTC media engine's SdpObserver (com.zalnolio.webrtc, a renamed org.webrtc).
package com.zalnolio.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
