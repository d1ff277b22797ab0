package com.zalnolio.cchelper.sdk.net;

import android.content.Context;
import android.graphics.Point;

import com.zalnolio.cchelper.sdk.BaseComponent;
import com.zalnolio.cchelper.sdk.apkforward.ApkForwardManager;
import com.zalnolio.cchelper.sdk.apkforward.ApkInstaller;
import com.zalnolio.cchelper.sdk.apkforward.ApkReceiver;
import com.zalnolio.cchelper.sdk.audio.AudioChannel;
import com.zalnolio.cchelper.sdk.audio.AudioController;
import com.zalnolio.cchelper.sdk.download.PeriodicCallThread;
import com.zalnolio.cchelper.sdk.event.ConnectionInfo;
import com.zalnolio.cchelper.sdk.event.ServerPacket;
import com.zalnolio.cchelper.sdk.graphic.MediaManager;
import com.zalnolio.cchelper.sdk.rtc.RtcSession;
import com.zalnolio.cchelper.sdk.utils.DeviceInfo;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Owns the main-server connection of the controlled side and turns its callbacks into the
 * ConnectionInfo events that CCHelperManager maps to ControlledCallbacks.
 */
public class ConnectionController extends BaseComponent implements ServerMessageClient.ServerListener {

    private static ConnectionController instance;

    /**
     * The master's public key, sent as text after pairing. VideoChannel encrypts with it.
     */
    public RsaPublicKey rsaPublicKey;

    public boolean rsaKeyReceived = false;

    /**
     * The app's WebRTC call with the helper (RtcSession.connectCaller): the helper's signals go to it.
     */
    public RtcSession rtcSession;

    private String zalnolioId;

    private String phone;

    private String password;

    private int passwordType;

    private String serverIp;

    /**
     * The helper's phone, from the pairing: its video server takes it as the login.
     */
    private String providerPhone;

    /**
     * The helper's address from the pairing, for the direct voice link.
     */
    private String providerIp;

    public static class RsaPublicKey {
        private String modulus;
        private String exponent;

        public RsaPublicKey(String modulus, String exponent) {
            this.modulus = modulus;
            this.exponent = exponent;
        }

        public String getModulus() {
            return modulus;
        }

        public String getExponent() {
            return exponent;
        }
    }

    private ConnectionController() {
    }

    public static ConnectionController getInstance() {
        synchronized (ConnectionController.class) {
            if (instance == null) {
                instance = new ConnectionController();
            }
            return instance;
        }
    }

    /**
     * Must run on a Looper thread: the client's callbacks are delivered there.
     */
    public void init(Context context) {
        mContext = context;
        connection = new ServerMessageClient();
        ((ServerMessageClient) connection).setListener(this);
    }

    public void release() {
        if (connection != null) {
            ((ServerMessageClient) connection).setListener(null);
        }
        stop();
        mContext = null;
        connection = null;
    }

    @Override
    public void stop() {
        AudioChannel.getInstance().stop();
        rsaKeyReceived = false;
        rsaPublicKey = null;
        super.stop();
    }

    /**
     * Connects to the server the broker named; the login goes out once the socket is connected.
     */
    public void startLogin(String serverIp, String zalnolioId, String phone, String password,
            int passwordType) {
        this.zalnolioId = zalnolioId;
        this.phone = phone;
        this.password = password;
        this.passwordType = passwordType;
        this.serverIp = serverIp;
        if (connection != null) {
            ((ServerMessageClient) connection).connectTo(serverIp, 8080);
        }
    }

    private void post(int type) {
        EventBus.getDefault().post(new ConnectionInfo(type));
    }

    private void post(int type, String id, String phone) {
        ConnectionInfo info = new ConnectionInfo(type);
        info.setId(id);
        info.setPhone(phone);
        EventBus.getDefault().post(info);
    }

    /**
     * The server answers the login with the broker's result codes: 1 is success, the others are
     * turned into the ConnectionInfo type that CCHelperManager maps to that error.
     */
    private int loginResultType(short result) {
        switch (result) {
            case 1:
                return 5;
            case 11:
                return 26;
            case 13:
                return 24;
            case 14:
                return 25;
            case 17:
                return 23;
            case 18:
                return 27;
            case 19:
                return 28;
            case 20:
                return 29;
            case 31:
                return 34;
            case 41:
                return 37;
            case 42:
                return 38;
            default:
                return 6;
        }
    }

    // socket code 2: connecting failed
    @Override
    public void onDisconnected() {
        post(0);
    }

    // socket code 0: connected
    @Override
    public void onConnected() {
        if (connection == null || mContext == null) {
            return;
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        Point size = deviceInfo.getDisplaySize(mContext);
        ((ServerMessageClient) connection).sendLogin(zalnolioId, password, (short) passwordType,
                zalnolioId, phone, new InfoUtil().getAppPackageName(mContext), deviceInfo.getModel(),
                (short) size.x, (short) size.y, mContext);
        stopWorker();
        worker = new PeriodicCallThread(connection);
        worker.start();
    }

    // socket code 1: connection lost
    @Override
    public void onLoginStarted() {
        post(1);
    }

    @Override
    public void onProviderReconnected() {
    }

    // 0x0140: the helper withdrew its request
    @Override
    public void onProviderLeft() {
        post(19);
    }

    @Override
    public void onAudioChannelReady() {
    }

    @Override
    public void onVideoStarted() {
    }

    @Override
    public void onSharedScreenStop() {
    }

    // the helper did not come back: it has left
    @Override
    public void onProviderExit() {
        post(3);
    }

    @Override
    public void onLoginRespond(short result) {
        mLogger.d("ConnectionController onLoginRespond " + result);
        post(loginResultType(result));
    }

    /**
     * The answer to this side's request: 2 accepted (with the helper's ID and phone), 1 rejected,
     * 3 busy, 4 no answer in time, any other the helper is not available.
     */
    @Override
    public void onLoginResult(short result, String zalnolioId, String phone, String providerIp,
            short scheme, short audioMode, short osType, long serviceId) {
        providerPhone = phone;
        this.providerIp = providerIp;
        if (result == 2) {
            post(21, zalnolioId, phone);
        } else if (result == 4) {
            EventBus.getDefault().post(new ServerPacket(5));
        } else {
            post(result == 1 ? 4 : result == 3 ? 2 : 8);
        }
    }

    @Override
    public void onProviderReconnecting() {
    }

    @Override
    public void onReconnectSuccess() {
    }

    @Override
    public void onReconnectedLogin(int result, int resultCode) {
    }

    @Override
    public void onRemoteSettings(int remoteInputMethod, int graphicScale, int remoteMaxSize) {
        MediaManager.getInstance().requestRemoteDesktop(serverIp, 8080, false, remoteMaxSize);
    }

    @Override
    public void onProviderPaused() {
    }

    @Override
    public void onProviderException() {
    }

    // 0x01F0: the helper withdrew after the request was accepted
    @Override
    public void onProviderExceptionLeave() {
        AudioChannel.getInstance().stop();
        post(20);
    }

    @Override
    public void onInputMethodString(String text) {
    }

    /**
     * The master's public key arrives as {"modulus":…,"public_exponent":…}.
     */
    @Override
    public void onTextReceived(String text) {
        try {
            JSONObject json = new JSONObject(text);
            rsaPublicKey = new RsaPublicKey(json.getString("modulus"),
                    json.getString("public_exponent"));
            rsaKeyReceived = true;
        } catch (Exception e) {
            e.printStackTrace();
            mLogger.e("onTextReceived is not a public key: " + text);
        }
    }

    @Override
    public void onServerAddress(String ip, int port) {
        UdpServerManager.getInstance().setNatAddress(ip, port);
    }

    @Override
    public void onControlRespond(boolean agreed) {
        AudioChannel.getInstance().onConfirmed(agreed);
    }

    @Override
    public void onVoiceData(byte[] voice) {
        if (callback != null) {
            callback.onPacket(voice);
        }
    }

    @Override
    public void onGraphicStopped() {
    }

    @Override
    public void onFileTransferServer(String pUuid, String fileServerIp, int fileServerPort,
            String uuid) {
        ApkForwardManager.getInstance().setListener(
                new ApkInstaller(mContext, (ServerMessageClient) connection, uuid));
        ApkForwardManager.getInstance().connect(pUuid, fileServerIp, fileServerPort, uuid);
    }

    // the server asks whether the helper's file may be installed: yes, it is sent next
    @Override
    public void onApkRequest(String apkName, String sessionUuid) {
        ((ServerMessageClient) connection).sendInstallApkResponse(true, sessionUuid);
    }

    @Override
    public void onTransferReady(String ip, int port, String sessionUuid) {
        ApkReceiver.getInstance().setListener(
                new ApkInstaller(mContext, (ServerMessageClient) connection, sessionUuid));
        ApkReceiver.getInstance().connect(ip, port, sessionUuid);
    }

    // the helper's request was not answered in time
    @Override
    public void onTimeoutEvent() {
        post(11);
    }

    // sendLogin found an empty parameter
    @Override
    public void onInvalidParameter() {
        post(6);
    }

    @Override
    public void onInvalidProvider() {
        post(9);
    }

    @Override
    public void onReconnectTimeout() {
    }

    // the helper has left the session
    @Override
    public void onServerLeave() {
        post(3);
    }

    @Override
    public void onSignalReceived(String content) {
        if (rtcSession != null) {
            rtcSession.handleSocketMessage(content);
        }
    }

    /**
     * For the caller's CallEventListener: its ICE servers reply (onLocalSdp) and its signals go to
     * the helper through the server.
     */
    public void sendRtcIceServers(String iceServers) {
        if (connection != null) {
            ((ServerMessageClient) connection).sendIceServers(iceServers);
        }
    }

    public void sendRtcSignal(String signal) {
        if (connection != null) {
            ((ServerMessageClient) connection).sendSignal(signal);
        }
    }

    @Override
    public void onReceivedStringFromMaster(String content) {
        ConnectionInfo info = new ConnectionInfo(22);
        info.setString(content);
        EventBus.getDefault().post(info);
    }

    @Override
    public void onRemoteDesktopRequest(int remoteInputMethod, int graphicScale, int remoteMaxSize,
            short graphicMode, int port, String ip) {
        MediaManager.getInstance().requestRemoteDesktop(ip, port, true, remoteMaxSize);
    }

    /**
     * The user's answer to the helper's desktop request, 0x005E to a direct request and 0x004E
     * through the server; yes starts the sharing.
     */
    public void respondRemoteDesktop(boolean accepted) {
        ServerMessageClient client = (ServerMessageClient) connection;
        if (client != null) {
            if (MediaManager.getInstance().isLocalRequest()) {
                client.sendScreenShareDirectReturn(accepted);
            } else {
                client.sendScreenShareReturn(accepted);
            }
        }
        MediaManager.getInstance().respondRemoteDesktop(providerPhone, accepted);
    }

    @Override
    public void onComeBack(int result) {
    }

    @Override
    public void onAudioDetectStarted() {
        callback = AudioController.getInstance();
        AudioChannel.getInstance().start(providerIp, serverIp, (ServerMessageClient) connection);
    }

    @Override
    public void onAudioDetectTimeout() {
        post(33);
    }

    @Override
    public void onScreenShotCapture(String zalnolioId, String phone, String providerIp,
            short scheme, long serviceId) {
        providerPhone = phone;
        this.providerIp = providerIp;
    }

    // 0x0132: a helper asks to help this side
    @Override
    public void onProviderAudioInfo(String zalnolioId, String phone, short audioMode,
            short osType) {
        post(10, zalnolioId, phone);
    }
}
