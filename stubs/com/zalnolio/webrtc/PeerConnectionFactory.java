// Stand-in for the WebRTC media engine's PeerConnectionFactory (com.zalnolio.webrtc, a renamed org.webrtc, a
// native library): it makes the stand-in PeerConnection and AudioTrack of this folder.
package com.zalnolio.webrtc;

import java.util.List;

public class PeerConnectionFactory {

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            PeerConnection.Observer observer) {
        return new PeerConnection(iceServers, observer);
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    public void dispose() {
    }
}
