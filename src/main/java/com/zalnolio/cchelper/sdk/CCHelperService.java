/*
 * Turns each start intent into a call on the broker, the logged-in server connection, or the audio
 * and media controllers, selected by the intent's action. The connect and request actions keep
 * their credentials and helper id in fields. The broker answers later through the BrokerListener
 * callbacks here, and onLoginServerIp and onRequestServerIp then use those fields for the server
 * stage. Each broker outcome is reduced to a numeric code posted on the default EventBus.
 */
package com.zalnolio.cchelper.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.audio.AudioChannel;
import com.zalnolio.cchelper.sdk.audio.AudioController;
import com.zalnolio.cchelper.sdk.connect.BrokerListener;
import com.zalnolio.cchelper.sdk.connect.BrokerManager;
import com.zalnolio.cchelper.sdk.event.ConnectionInfo;
import com.zalnolio.cchelper.sdk.event.ServerPacket;
import com.zalnolio.cchelper.sdk.graphic.MediaManager;
import com.zalnolio.cchelper.sdk.net.ConnectionController;
import com.zalnolio.cchelper.sdk.net.ServerMessageClient;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import de.greenrobot.event.EventBus;

/**
 * Runs the actions CCHelperManager sends: the broker stage through BrokerManager, the server
 * stage through ConnectionController. Broker outcomes are posted as ServerPacket events.
 */
public class CCHelperService extends Service implements BrokerListener {

    private Logger mLogger = Logger.getInstance();

    private String zalnolioId;

    private String phone;

    private String password;

    /**
     * Read at connect, with a default of 0, and reused for the server login once the broker
     * returns the server address.
     */
    private int passwordType;

    /**
     * Set by the request action and sent to the server in onRequestServerIp.
     */
    private String providerId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        mLogger.d("CCHelperService action " + action);
        if ("com.zalnolio.cloudcc.action_start_connect".equals(action)) {
            zalnolioId = intent.getStringExtra("zalnolio_id");
            phone = intent.getStringExtra("phone");
            password = intent.getStringExtra("password");
            passwordType = intent.getIntExtra("password_type", 0);
            // The service sets itself as the broker's listener before each start, so the answer
            // comes back to this instance.
            BrokerManager.getInstance().setListener(this);
            BrokerManager.getInstance().startLogin(intent.getStringExtra("broker_ip"),
                    intent.getIntExtra("broker_port", 0), zalnolioId, password, passwordType);
        } else if ("com.zalnolio.cloudcc.action_start_request".equals(action)) {
            providerId = intent.getStringExtra("provider_id");
            BrokerManager.getInstance().setListener(this);
            BrokerManager.getInstance().startRequest(intent.getStringExtra("broker_ip"),
                    intent.getIntExtra("broker_port", 0), intent.getStringExtra("client_id"),
                    intent.getStringExtra("password"), intent.getIntExtra("password_type", 0), providerId);
        } else if ("com.zalnolio.cloudcc.action_control_request_respond".equals(action)) {
            // A missing "accepted" extra counts as a refusal.
            server().sendControlRespond(intent.getBooleanExtra("accepted", false));
        } else if ("com.zalnolio.cloudcc.action_cancel_request".equals(action)) {
            // The request is dropped both at the broker and on the server connection.
            BrokerManager.getInstance().cancelRequest();
            server().sendCancelRequest();
        } else if ("com.zalnolio.cloudcc.action_cancel_request_accepted".equals(action)) {
            // Audio stops before the server is told that the cancel was accepted.
            AudioChannel.getInstance().stop();
            server().sendCancelRequestAccepted();
        } else if ("com.zalnolio.cloudcc.action_client_comeback".equals(action)) {
            server().sendComebackMessage();
        } else if ("com.zalnolio.cloudcc.action_send_string".equals(action)) {
            server().sendStringToMaster(intent.getStringExtra("string"));
        } else if ("com.zalnolio.cloudcc.action_stop_connect".equals(action)) {
            // Broker, server connection and media are all stopped before the end is announced.
            BrokerManager.getInstance().stop();
            ConnectionController.getInstance().stop();
            MediaManager.getInstance().stop();
            // the session is over: the floating control bar and its notification go
            EventBus.getDefault().post(new ConnectionInfo(16));
        } else if ("com.zalnolio.cloudcc.action_respond_remote_desktop_request".equals(action)) {
            ConnectionController.getInstance().respondRemoteDesktop(intent.getBooleanExtra("accepted", false));
        } else if ("com.zalnolio.cloudcc.action_toggle_voice".equals(action)) {
            // Without the extra, voice is switched on.
            AudioController.getInstance().toggleVoice(intent.getBooleanExtra("voice_on", true));
        } else if ("com.zalnolio.cloudcc.action_toggle_desktop".equals(action)) {
            MediaManager.getInstance().setDesktopPaused(intent.getBooleanExtra("desktop_paused", false));
        } else if ("com.zalnolio.cloudcc.action_send_color".equals(action)) {
            // The extra means colour, so grayscale is its inverse; a missing extra means colour.
            MediaManager.getInstance().setGrayscale(!intent.getBooleanExtra("color", true));
        } else if ("com.zalnolio.cloudcc.action_send_h264".equals(action)) {
            MediaManager.getInstance().setH264Mode(intent.getBooleanExtra("mode", false));
        }
        // The system does not restart the service with these intents after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Wraps a broker outcome code in a ServerPacket on the default EventBus; every callback below
     * that reports an outcome goes through here.
     */
    private void post(int type) {
        EventBus.getDefault().post(new ServerPacket(type));
    }

    /**
     * The logged-in server connection, which ConnectionController owns.
     */
    private ServerMessageClient server() {
        // Casts whatever connection ConnectionController holds at that moment, so each caller acts
        // on that current connection.
        return (ServerMessageClient) ConnectionController.getInstance().connection;
    }

    // broker socket code 2: connecting failed
    @Override
    public void onLoginConnectFailed() {
        post(4);
    }

    /**
     * Any result but 1 (which brings the server IP) is posted as it is; CCHelperManager maps it.
     */
    @Override
    public void onLoginResult(short result) {
        post(result);
    }

    // broker socket code 1: connection lost
    @Override
    public void onLoginDisconnected() {
        post(1);
    }

    // request results 18, 6 and 19: unknown ID, not logged in, busy
    @Override
    public void onNoProvider() {
        post(8);
    }

    @Override
    public void onProviderOffline() {
        post(7);
    }

    @Override
    public void onBrokerBusy() {
        post(9);
    }

    @Override
    public void onTimeout() {
        post(2);
    }

    @Override
    public void onBrokerAuthError() {
    }

    // the login could not be sent: empty id or password
    @Override
    public void onLoginParamsEmpty() {
        post(0);
    }

    // the request could not be sent, or its connection failed or was lost
    @Override
    public void onRequestFailed() {
        post(5);
    }

    @Override
    public void onRequestResult(short result) {
        // Posted unchanged, as login results are in onLoginResult.
        post(result);
    }

    @Override
    public void onLoginServerIp(String ip) {
        // An empty address, or one that InfoUtil rejects, is posted as 6 and no server login
        // starts.
        if (TextUtils.isEmpty(ip) || !new InfoUtil().isAvailableIp(ip)) {
            post(6);
            return;
        }
        // Otherwise the server login runs with the credentials kept from the connect action.
        ConnectionController.getInstance().startLogin(ip, zalnolioId, phone, password,
                passwordType);
    }

    /**
     * The broker found the helper: the request goes to the server on the logged-in connection.
     */
    @Override
    public void onRequestServerIp(String ip) {
        if (TextUtils.isEmpty(ip) || !new InfoUtil().isAvailableIp(ip)) {
            // A bad address on the request path posts 30 instead.
            post(30);
            return;
        }
        // providerId is the one kept from the latest request action.
        server().sendRequest(providerId);
    }
}
