package com.zalnolio.cchelper.sdk.rtc;

import com.zalnolio.webrtc.PeerConnection;

import java.util.List;

public interface RoomResponse{
    // Struct holding the signaling parameters of a room.
    class RoomParams {
        public final List<PeerConnection.IceServer> iceServers;
        public final String response;
        /**
         * RoomConnector always passes true for isCaller. response holds the whole decoded room
         * reply, not just the ICE part.
         */
        public final boolean isCaller;

        public RoomParams(List<PeerConnection.IceServer> iceServers, String response, boolean isCaller) {
            this.iceServers = iceServers;
            this.response = response;
            this.isCaller = isCaller;
        }
    }
}
