// Stand-in for the WebRTC media engine's PeerConnection (com.zalnolio.webrtc, a renamed org.webrtc, a native
// library). It carries no media. It writes a plain SDP for offers and answers, and once both descriptions are
// set it offers one host candidate on 127.0.0.1; when it also has a candidate of the peer it reports
// CONNECTED, as ICE would. Observers are called on the caller's thread.
package com.zalnolio.webrtc;

import java.util.List;
import java.util.UUID;

public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);
    }

    /**
     * Only counted in getStats; WebRTC gathers reflexive and relay candidates through these
     * servers, while this stub never contacts them and offers just its one host candidate.
     */
    private final List<IceServer> iceServers;
    private final Observer observer;
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceCandidate localCandidate;
    private IceCandidate remoteCandidate;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
    }

    private String sdp() {
        return "v=0\r\no=- " + Math.abs(ufrag.hashCode()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:" + ufrag + "\r\n"
                + "a=mid:audio\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n";
    }

    public void createOffer(SdpObserver sdpObserver) {
        if (state == IceConnectionState.CLOSED) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
    }

    public void createAnswer(SdpObserver sdpObserver) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
    }

    /**
     * Stores any description unchecked and always reports success, unlike WebRTC, which reports an
     * invalid local description through onSetFailure.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        update();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("Invalid remote SDP");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        update();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || candidate == null || !candidate.sdp.startsWith("candidate:")) {
            return false;
        }
        // Keeps only the latest remote candidate and drops earlier ones, whereas WebRTC keeps them
        // all for its connectivity checks.
        remoteCandidate = candidate;
        update();
        return true;
    }

    private void update() {
        if (state == IceConnectionState.CLOSED || localDescription == null || remoteDescription == null) {
            return;
        }
        if (localCandidate == null) {
            localCandidate = new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 "
                    + (50000 + (ufrag.hashCode() & 0x3ff)) + " typ host ufrag " + ufrag);
            setState(IceConnectionState.CHECKING);
            observer.onIceCandidate(localCandidate);
        }
        // The state stops at CONNECTED; unlike real ICE, it never moves on to COMPLETED,
        // DISCONNECTED or FAILED.
        if (remoteCandidate != null && state == IceConnectionState.CHECKING) {
            setState(IceConnectionState.CONNECTED);
        }
    }

    private void setState(IceConnectionState newState) {
        state = newState;
        observer.onIceConnectionChange(newState);
    }

    public boolean getStats(StatsObserver statsObserver) {
        if (state == IceConnectionState.CLOSED) {
            return false;
        }
        boolean active = state == IceConnectionState.CONNECTED;
        StatsReport.Value[] values = {
                new StatsReport.Value("googActiveConnection", String.valueOf(active)),
                new StatsReport.Value("googLocalAddress", localCandidate == null ? "" : localCandidate.sdp),
                new StatsReport.Value("googRemoteAddress", remoteCandidate == null ? "" : remoteCandidate.sdp),
                new StatsReport.Value("googIceServers", String.valueOf(iceServers == null ? 0 : iceServers.size())) };
        statsObserver.onComplete(new StatsReport[] {
                new StatsReport("Conn-audio-1-0", "googCandidatePair", System.currentTimeMillis(), values) });
        return true;
    }

    public void close() {
        if (state != IceConnectionState.CLOSED) {
            setState(IceConnectionState.CLOSED);
        }
    }
}
