package com.zalnolio.cchelper.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.audio.AudioController;
import com.zalnolio.cchelper.sdk.connect.BrokerListener;
import com.zalnolio.cchelper.sdk.connect.BrokerManager;
import com.zalnolio.cchelper.sdk.event.ServerPacket;
import com.zalnolio.cchelper.sdk.graphic.MediaManager;
import com.zalnolio.cchelper.sdk.net.ConnectionController;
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

    private int passwordType;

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
            BrokerManager.getInstance().setListener(this);
            BrokerManager.getInstance().startLogin(intent.getStringExtra("broker_ip"),
                    intent.getIntExtra("broker_port", 0), zalnolioId, password, passwordType);
        } else if ("com.zalnolio.cloudcc.action_stop_connect".equals(action)) {
            BrokerManager.getInstance().stop();
            ConnectionController.getInstance().stop();
            MediaManager.getInstance().stop();
        } else if ("com.zalnolio.cloudcc.action_respond_remote_desktop_request".equals(action)) {
            ConnectionController.getInstance().respondRemoteDesktop(intent.getBooleanExtra("accepted", false));
        } else if ("com.zalnolio.cloudcc.action_toggle_voice".equals(action)) {
            AudioController.getInstance().toggleVoice(intent.getBooleanExtra("voice_on", true));
        } else if ("com.zalnolio.cloudcc.action_toggle_desktop".equals(action)) {
            MediaManager.getInstance().setDesktopPaused(intent.getBooleanExtra("desktop_paused", false));
        } else if ("com.zalnolio.cloudcc.action_send_color".equals(action)) {
            MediaManager.getInstance().setGrayscale(!intent.getBooleanExtra("color", true));
        } else if ("com.zalnolio.cloudcc.action_send_h264".equals(action)) {
            MediaManager.getInstance().setH264Mode(intent.getBooleanExtra("mode", false));
        }
        return START_NOT_STICKY;
    }

    private void post(int type) {
        EventBus.getDefault().post(new ServerPacket(type));
    }

    // broker socket code 2: connecting failed
    @Override
    public void onLoginRefused() {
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
    public void onRequestDisconnected() {
        post(1);
    }

    @Override
    public void onNoProvider() {
    }

    @Override
    public void onProviderOffline() {
    }

    @Override
    public void onBrokerBusy() {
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
    public void onBrokerVersionError() {
        post(0);
    }

    @Override
    public void onBrokerRetry() {
    }

    @Override
    public void onRequestResult(short result) {
    }

    @Override
    public void onLoginServerIp(String ip) {
        if (TextUtils.isEmpty(ip) || !new InfoUtil().isAvailableIp(ip)) {
            post(6);
            return;
        }
        ConnectionController.getInstance().startLogin(ip, zalnolioId, phone, password,
                passwordType);
    }

    @Override
    public void onRequestServerIp(String ip) {
    }
}
