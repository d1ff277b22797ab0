/*
 * Fetches a room's signaling parameters. connect() POSTs the stored message to the room URL,
 * decrypts the reply with RSAUtils_php, checks its result field and turns its pc_config into a
 * list of ICE servers. The caller learns the outcome only through RoomCallback, as onRoomReady or
 * onError. localUsername and localPassword carry data between the two parsing steps, so they are
 * filled before the ICE list is built.
 */
package com.zalnolio.cchelper.sdk.rtc;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.rtc.util.AsyncHttpURLConnection;
import com.zalnolio.cchelper.sdk.utils.RSAUtils_php;
import com.zalnolio.webrtc.PeerConnection;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomConnector {
    private final Logger mLogger = Logger.getInstance();
    private final String url;
    private final String message;
    private final RoomCallback events;
    /**
     * Replaced with a new connection on each connect() call.
     */
    private AsyncHttpURLConnection httpConnection;
    private int ttl;
    private String localUsername = "";
    private String localPassword = "";

    /**
     * Asynchronously connect to an URL, and return response(or error message)
     * to the given RoomCallback.
     */
    public interface RoomCallback {
        void onRoomReady(RoomResponse.RoomParams params);

        void onError(String description);
    }

    public RoomConnector(String address, String spec, String roomUrl,
                           String roomMessage, RoomCallback events) {
        this.url = roomUrl;
        this.message = roomMessage;
        this.events = events;
    }

    /**
     * connect with the server.
     */
    public void connect() {
        mLogger.d("Connecting to : " + url);
        httpConnection = new AsyncHttpURLConnection("POST", url, message,
                new AsyncHttpURLConnection.AsyncHttpEvents() {
                    @Override
                    public void onHttpError(String errorMessage) {
                        mLogger.e("Connection error: " + errorMessage);
                        // Transport failures reach the caller with the raw error text; no
                        // decryption or parsing is tried.
                        events.onError(errorMessage);
                    }

                    @Override
                    public void onHttpComplete(String response) {
                        // The decrypted text, not the raw body, is what gets parsed and later
                        // stored in RoomParams.response.
                        String msg = RSAUtils_php.decryptDataUsePublicKey(response);
                        parseRoomResponse(msg);
                    }
                });
        httpConnection.send();
    }

    // --------------------------------------------------------------------
    // Room response parsing.

    private void parseRoomResponse(String response) {
        // The response carries credentials, so its content is not logged.
        mLogger.d("jdoe roomHttpResponseParse  response received");
        try {
            JSONObject roomJson = new JSONObject(response);
            String result = roomJson.getString("result");
            // Any value except exactly SUCCESS (the comparison is case-sensitive) is reported as
            // an error. A missing result key throws and lands in the catch below.
            if (!result.equals("SUCCESS")) {
                events.onError("Request response error: " + result);
            } else {
                // Missing keys give empty strings and a ttl of 0; the credentials are set here
                // because parseIceServers reads them.
                localUsername = roomJson.optString("localusername");
                localPassword = roomJson.optString("localpassword");
                ttl = roomJson.optInt("ttl");
                LinkedList<PeerConnection.IceServer> iceServers =
                        parseIceServers(roomJson.getString("pc_config"));
                RoomResponse.RoomParams params =
                        new RoomResponse.RoomParams(iceServers, response, true /* isCaller */);
                events.onRoomReady(params);
            }
        } catch (Exception e) {
            events.onError("Respond JSON parsing error: " + e.toString());
        }
    }

    private LinkedList<PeerConnection.IceServer> parseIceServers(String iceServersString) throws JSONException {
        // pc_config arrives as a string and is parsed again as its own JSON object holding the
        // iceServers array.
        JSONArray iceServers = new JSONObject(iceServersString).getJSONArray("iceServers");
        LinkedList<PeerConnection.IceServer> iceServerList = new LinkedList<PeerConnection.IceServer>();

        for (int i = 0; i < iceServers.length(); ++i) {
            JSONObject server = iceServers.getJSONObject(i);
            String url = server.getString("urls");
            String username = localUsername;
            // Example: an entry {urls: turn:a, credential: c} yields server turn:a with
            // localUsername and password c; without credential it falls back to localPassword.
            String password = server.has("credential") ? server.getString("credential")
                    : localPassword;
            iceServerList.add(new PeerConnection.IceServer(url, username, password));
        }
        return iceServerList;
    }

}
