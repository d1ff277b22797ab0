/*
 * Every call that touches the factory, the connection or the audio track is posted to one
 * LooperExecutor thread, so those fields change only there and the tasks run in the order they
 * were posted. The expected order is initialize, which starts the looper and makes the factory,
 * then setRoomParams, which makes the connection and audio track once, then offer or answer,
 * remote description and candidates. Tasks that arrive before the connection exists do nothing.
 * Stats use a separate daemon Timer whose ticks are handed back to the looper. close cancels the
 * timer, queues teardown and then asks the looper to quit, so teardown still runs before the
 * thread stops.
 */
package com.zalnolio.cchelper.sdk.rtc;

import android.content.Context;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.rtc.util.LooperExecutor;
import com.zalnolio.webrtc.AudioTrack;
import com.zalnolio.webrtc.IceCandidate;
import com.zalnolio.webrtc.PeerConnection;
import com.zalnolio.webrtc.PeerConnectionFactory;
import com.zalnolio.webrtc.SdpObserver;
import com.zalnolio.webrtc.SessionDescription;
import com.zalnolio.webrtc.StatsObserver;
import com.zalnolio.webrtc.StatsReport;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives one WebRTC peer connection on its own looper thread: factory and connection with the
 * room's ICE servers and a local audio track, offer/answer, remote SDP and candidates, periodic
 * stats. Every event goes back through PeerConnectionObserver.
 */
public class PeerConnectionClient {

    /**
     * Settings given to initialize; the final fields are fixed at construction, while
     * statsIntervalMs keeps 1000 unless a caller changes it.
     */
    public static class ConnectionConfig {
        public final int videoWidth;
        public final String videoCodec;
        public final boolean loopback;
        public final boolean useDtls;
        public final boolean useRelay;
        public int statsIntervalMs = 1000;

        public ConnectionConfig(int videoWidth, String videoCodec, boolean loopback, boolean useDtls,
                boolean useRelay) {
            this.videoWidth = videoWidth;
            this.videoCodec = videoCodec;
            this.loopback = loopback;
            this.useDtls = useDtls;
            this.useRelay = useRelay;
        }
    }

    /**
     * onPeerConnectionClosed is called from the looper thread at the end of close's teardown; the
     * other methods relay events from PcObserver, SdpCallbacks and the getStats observer.
     */
    public interface PeerConnectionObserver {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onStatsReport(StatsReport[] reports);

        void onPeerError(String description);
    }

    private final Logger mLogger = Logger.getInstance();
    /**
     * The single thread on which all connection work runs; it is started in initialize and stopped
     * in close, and after that execute drops new tasks.
     */
    private final LooperExecutor executor = new LooperExecutor();
    private final PcObserver pcObserver = new PcObserver();
    private final SdpCallbacks sdpObserver = new SdpCallbacks();
    /**
     * Set in initialize; every observer callback dereferences it, so initialize must come before
     * anything that can raise events.
     */
    private PeerConnectionObserver events;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioTrack localAudioTrack;
    /**
     * Only recorded by setVideoEnabled and reported in the close log line.
     */
    private boolean renderVideo = true;
    /**
     * Kept so that an audio track created later in setRoomParams starts with whatever mute state
     * was chosen before it existed.
     */
    private boolean audioMuted = false;
    /**
     * Replaced on each startStatsTimer call and cleared by cancelStatsTimer.
     */
    private Timer statsTimer;

    public static PeerConnectionClient create() {
        return new PeerConnectionClient();
    }

    private PeerConnectionClient() {
    }

    /**
     * Must be called first: startLooper blocks until the looper thread has its Handler, and the
     * queued factory creation is what every later task needs.
     */
    public void initialize(Context context, ConnectionConfig config, PeerConnectionObserver events) {
        this.events = events;
        mLogger.d("PeerConnectionClient initialize, video " + config.videoWidth + " " + config.videoCodec);
        executor.startLooper();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                factory = new PeerConnectionFactory();
            }
        });
    }

    public void setRoomParams(final RoomResponse.RoomParams params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // With no factory (initialize not called, or close already run) nothing can be
                // created, and a second call keeps the existing connection rather than replacing
                // it.
                if (factory == null || peerConnection != null) {
                    return;
                }
                peerConnection = factory.createPeerConnection(params.iceServers, pcObserver);
                localAudioTrack = factory.createAudioTrack("ARDAMSa0");
                // Applies the mute state that setAudioMuted may have recorded before the track
                // existed.
                localAudioTrack.setEnabled(!audioMuted);
            }
        });
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Does nothing until setRoomParams has made the connection; the resulting SDP
                // arrives in SdpCallbacks.onCreateSuccess, which sends it and sets it locally.
                if (peerConnection != null) {
                    peerConnection.createOffer(sdpObserver);
                }
            }
        });
    }

    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    peerConnection.createAnswer(sdpObserver);
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    peerConnection.setRemoteDescription(sdpObserver, sdp);
                }
            }
        });
    }

    public void addRemoteCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A false return from addIceCandidate is only logged and is not reported to the
                // observer.
                if (peerConnection != null && !peerConnection.addIceCandidate(candidate)) {
                    mLogger.e("addIceCandidate failed: " + candidate.sdp);
                }
            }
        });
    }

    public void setVideoEnabled(boolean enable) {
        // No local or remote video track is made, so this only records the choice.
        renderVideo = enable;
    }

    /**
     * Runs on the looper so that the flag and the track change in order with setRoomParams; muting
     * disables the track, and unmuting enables it.
     */
    public void setAudioMuted(final boolean muted) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                audioMuted = muted;
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(!muted);
                }
            }
        });
    }

    /**
     * Reports stats every periodMs, the first after delayMs.
     */
    public void startStatsTimer(int periodMs, int delayMs) {
        // A zero or negative period turns stats off; a repeat call replaces the running timer
        // instead of adding a second one.
        if (periodMs <= 0) {
            return;
        }
        cancelStatsTimer();
        // Daemon thread, so a timer that is left running does not keep the process alive.
        statsTimer = new Timer("PeerConnectionStats", true);
        statsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread only schedules; getStats runs on the looper like every other
                // connection call and is skipped once the connection is gone.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (peerConnection != null && !peerConnection.getStats(new StatsObserver() {
                            @Override
                            public void onComplete(StatsReport[] reports) {
                                events.onStatsReport(reports);
                            }
                        })) {
                            mLogger.e("getStats() returns false!");
                        }
                    }
                });
            }
        }, delayMs, periodMs);
    }

    /**
     * Safe to call repeatedly: a second call finds null and does nothing.
     */
    private synchronized void cancelStatsTimer() {
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    public void close() {
        // The timer is stopped before teardown so no new stats ticks are scheduled.
        cancelStatsTimer();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The connection is closed and nulled before the factory is disposed, and the
                // nulls make any task queued after the teardown skip its work.
                if (peerConnection != null) {
                    peerConnection.close();
                    peerConnection = null;
                }
                localAudioTrack = null;
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }
                mLogger.d("Closing peer connection done, video was " + (renderVideo ? "on" : "off"));
                events.onPeerConnectionClosed();
            }
        });
        // The quit is posted after the teardown task, so the looper runs the teardown before it
        // exits; tasks submitted after this call are dropped by execute.
        executor.requestStop();
    }

    private class PcObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Local candidates go straight to the observer to be signaled to the peer.
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            mLogger.d("IceConnectionState: " + newState);
            // Only CONNECTED, DISCONNECTED and FAILED are reported; every other state is just
            // logged.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                events.onIceDisconnected();
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                events.onPeerError("ICE connection failed.");
            }
        }
    }

    private class SdpCallbacks implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Sent before it is set, so that the peer gets it before this side's candidates.
            events.onLocalDescription(sdp);
            // Passes this same observer, so a failure to set the local description is reported
            // through onSetFailure.
            peerConnection.setLocalDescription(this, sdp);
        }

        /**
         * A successful set of either description needs no further action.
         */
        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            events.onPeerError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            events.onPeerError("setSDP error: " + error);
        }
    }
}
