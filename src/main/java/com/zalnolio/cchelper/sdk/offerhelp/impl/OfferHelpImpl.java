/*
 * Runs one provider-side session with a server over a ProviderConnection: it connects on port
 * 8080, logs in, optionally sends a request to a client id, and passes the connection's callbacks
 * on to one OfferHelpListener. Calls flow two ways: public methods (init, startLoginServer or
 * startRequestServer, the send* methods) push commands through socketClient, while the
 * ProviderListener callbacks update shared flags (requesting, requestAccepted, loggedIn,
 * reconnecting, clientReconnectSuccess) and notify the listener. A single Handler runs the delayed
 * login-timeout, wait-for-client and reconnect messages. Each connect starts a receive thread and
 * a heartbeat timer. init must run before any start call, and release detaches and clears
 * everything; reset(false) ends the session and sets the shared ConnectionStates to IDLE, while
 * reset(true) keeps the login state for a retry.
 */
package com.zalnolio.cchelper.sdk.offerhelp.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.ConnectionStates;
import com.zalnolio.cchelper.sdk.TimerScheduler;
import com.zalnolio.cchelper.sdk.offerhelp.BaseRemoteController;
import com.zalnolio.cchelper.sdk.offerhelp.impl.ProviderConnection.ProviderListener;
import com.zalnolio.cchelper.sdk.rtc.RtcSession;
import com.zalnolio.cchelper.sdk.utils.RequestParamParseUtil;
import com.zalnolio.cchelper.sdk.utils.RsaUtils;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

/**
 * 登录、请求业务实现，数据通道管理
 */
public class OfferHelpImpl extends BaseRemoteController implements ProviderListener {
    /**
     * Single shared object, created on the first getInstance call; release does not clear it, so a
     * later init reuses the same object.
     */
    private static OfferHelpImpl instance;
    /**
     * Receiver of every outward event; null is allowed, and each call site checks for it, so
     * events are dropped while no listener is set.
     */
    private OfferHelpListener offerHelpListener;

    /**
     * Kept by reset(false), so the reconnect message can dial serverIp again and onConnected can
     * resend the login values after a retry.
     */
    private String serverIp;
    private String providerId;
    private String password;
    private int serviceType;
    private int providerType;
    private String providerName;

    /**
     * clientAudioMode is the value given at login, and onConnected saves it as the provider audio
     * mode; the client's mode from a request reply goes to preferences instead.
     */
    private short clientAudioMode;
    private short serviceAudioMode;

    /**
     * requesting holds from startRequestServer until a final request reply (codes 1, 3, 4, 5),
     * cancelRequest, onServerPongCmd or reset(false); a success reply (code 2) keeps it true.
     * Either flag lets sendBytePair, onAudioDetect and onClientAddress through.
     */
    private boolean requesting = false;
    private boolean requestAccepted = false;
    /**
     * Target of a pending request; only the reconnect branch of startRequestServer stores it, and
     * onLoginSuccess and onIceServers read it.
     */
    private String clientId;

    /**
     * Made fresh by startLoginServer and by startRequestServer's reconnect branch, and cleared by
     * reset(false); only the public key is sent, as JSON, and both keys must be non-null for that
     * send.
     */
    public RSAPublicKey publicKey = null;
    public RSAPrivateKey privateKey = null;
    /**
     * The app's side of a WebRTC call the client starts: it answers with the client's ICE servers
     * reply and gets the client's signals; its own go out through sendRtcSignal.
     */
    public RtcSession rtcSession;
    /**
     * loggedIn turns true on login success. A drop while it is true sets reconnecting, which makes
     * the next onConnected send a reconnected login instead of a full one.
     */
    private boolean loggedIn = false;
    private boolean reconnecting = false;
    /**
     * Heartbeat timer; stop() cancels it and sets it to null, so each connect builds a new one.
     */
    private TimerScheduler countdownTimer;
    /**
     * Shared by onDisconnected and onServerConnectedFailed; set back to 0 on login success, on any
     * reconnect-login reply and by reset(false).
     */
    private int reconnectCount = 0; //重新连接服务器的次数

    /**
     * With 10, failures seen at counts 0 through 9 each queue a retry 3000 ms later; the failure
     * seen at count 10 gives up, so one chain of failures gets at most ten retries.
     */
    private final int maxReconnectCount = 10; // 重新连接服务器的最大次数
    private final int reconnectDelay = 3000; // 重新连接服务器延时3s
    /**
     * Started only by onClientReconnectedSuccess and cancelled in onConnected, so it bounds the
     * wait for the new connection, not for the login reply.
     */
    private final int loginTimeout = 10000;// 客户端重连，登录超时
    /**
     * Started when the client drops unexpectedly; cancelled by a client reconnect success, a
     * reconnect timeout or a reconnect-login reply.
     */
    private final int providerReconnectTimeout = 30 * 1000; //本机，等待远程首次登陆超时时间

    /**
     * what values for mHandler. Each is removed before it is posted again (the two timers by their
     * start methods, msgReconnection by stop()), so at most one of each waits in the queue.
     */
    private final int msgLoginTimeout = 1;// 客户端重连，登录超时
    private final int msgProviderReconnectTimeout = 2;  //本机，等待远程首次登陆超时
    private final int msgReconnection = 3; // 异常状况下，连接断开一段事件后，从新连接服务器

    private boolean clientExceptionLeave = false;
    /**
     * Set when the server reports the client back; the next onConnected then cancels the login
     * timer and sends a reconnected login with false. Any reconnect-login reply clears it.
     */
    private boolean clientReconnectSuccess = false;

    private OfferHelpImpl() {
    }

    /**
     * Removing first restarts the full 30 s wait, so an older message cannot fire early.
     */
    private void startProviderReconnectTimer() {
        cancelProviderReconnectTimer();
        mHandler.sendEmptyMessageDelayed(msgProviderReconnectTimeout, providerReconnectTimeout);
    }

    private void cancelProviderReconnectTimer() {
        if (mHandler.hasMessages(msgProviderReconnectTimeout)) {
            mHandler.removeMessages(msgProviderReconnectTimeout);
        }
    }

    /**
     * Removing first restarts the full 10 s, so an older message cannot fire early.
     */
    private void startLoginTimer() {
        cancelLoginTimer();
        mHandler.sendEmptyMessageDelayed(msgLoginTimeout, loginTimeout);
    }

    private void cancelLoginTimer() {
        if (mHandler.hasMessages(msgLoginTimeout)) {
            mHandler.removeMessages(msgLoginTimeout);
        }
    }

    /**
     * Creation and return happen under the class lock, so two threads making the first call still
     * get one object.
     */
    public static OfferHelpImpl getInstance() {
        synchronized (OfferHelpImpl.class) {
            if (instance == null) {
                instance = new OfferHelpImpl();
            }
            return instance;
        }
    }

    /**
     * Must run before startLoginServer or startRequestServer, because they skip connectTo when
     * socketClient is null. Each call makes a new ProviderConnection and registers this object as
     * its listener.
     */
    public void init(Context context) {
        mContext = context;
        socketClient = new ProviderConnection();
        ((ProviderConnection) socketClient).setListener(this);
    }

    /**
     * Unregisters this object from the connection before reset(false) and the field clears; init
     * must run again before this object is used once more.
     */
    public void release() {
        if ((socketClient != null)) {
            ((ProviderConnection) socketClient).setListener(null);
        }
        reset(false);
        clientExceptionLeave = false;
        mContext = null;
        socketClient = null;
        offerHelpListener = null;
        clientReconnectSuccess = false;
        loggedIn = false;
    }

    /**
     * false ends the session: login, request, retry and key state are cleared and the shared
     * ConnectionStates becomes IDLE, while the server, id, password and clientId stay. true keeps
     * all of that and only tells the listener a reconnect is under way. Both then call stop().
     */
    public void reset(boolean reconnect) {
        if (!reconnect) {
            loggedIn = false;
            reconnectCount = 0;
            reconnecting = false;
            publicKey = null;
            privateKey = null;
            requesting = false;
            requestAccepted = false;
            clientReconnectSuccess = false;
            ConnectionStates.currentState = ConnectionStates.State.IDLE;
        } else {
            if (offerHelpListener != null)
                offerHelpListener.onReconnecting();
        }
        stop();
    }

    /**
     * Drops a queued reconnect and the heartbeat timer before the base class stop; the login and
     * wait-for-client messages stay queued.
     */
    @Override
    public void stop() {
        if (mHandler.hasMessages(msgReconnection)) {
            mHandler.removeMessages(msgReconnection);
        }
        cancelCountdown();
        super.stop();
    }

    /** Makes a fresh 2048-bit key pair; both keys are null when that fails. */
    private void newKeyPair() {
        try {
            HashMap<String, Object> result = RsaUtils.generateRsaKeyPair(2048);
            publicKey = (RSAPublicKey) result.get("public");
            privateKey = (RSAPrivateKey) result.get("private");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            publicKey = null;
            privateKey = null;
        }
    }

    /**
     * The login itself is sent from onConnected once connectTo succeeds, and its reply comes back
     * through onLoginResult. The key pair is made before the checks, and a failed check reports
     * onLoginRejected and runs reset(false), which clears the keys again.
     */
    public void startLoginServer(String serverIp, String providerId, String password, int serviceType, int providerType,
                                 String providerName, Short clientAudioMode, short serviceAudioMode) {
        mLogger.dd("OfferHelpImpl", "startLoginServer serverIp=" + serverIp + " providerId:" + providerId + "/" + providerType + "/" + providerName + "/" + clientAudioMode + "/" + serviceAudioMode);
        newKeyPair();
        if (TextUtils.isEmpty(serverIp)) {
            mLogger.dd("OfferHelpImpl", "server ip is empty");
            notifyLoginFailed();
            return;
        }

        if (TextUtils.isEmpty(providerId)) {
            mLogger.dd("OfferHelpImpl", "providerId is empty");
            notifyLoginFailed();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            mLogger.dd("OfferHelpImpl", "password is empty");
            notifyLoginFailed();
            return;
        }

        // Stored before connecting because onConnected and the reconnect message read these
        // fields, not the arguments.
        this.serverIp = serverIp;
        this.providerId = providerId;
        this.password = password;
        this.serviceType = serviceType;
        this.providerType = providerType;
        this.providerName = providerName;
        this.clientAudioMode = clientAudioMode;
        this.serviceAudioMode = serviceAudioMode;
        requesting = false;
        clientExceptionLeave = false;
        clientReconnectSuccess = false;
        loggedIn = false;
        reconnecting = false;
        // The port is 8080 here, in startRequestServer and in the reconnect message alike.
        if (socketClient != null)
            ((ProviderConnection) socketClient).connectTo(this.serverIp, 8080);
    }

    /**
     * Empty arguments report onLoginRejected through notifyStartFailed. Otherwise the request
     * either goes out on the current connection or waits for a new login, after which
     * onLoginSuccess sends it for the stored clientId instead of reporting login success.
     */
    public void startRequestServer(String serverIp, String providerId, String password, int serviceType, String providerClientId) {
        mLogger.dd("OfferHelpImpl", "startLoginServer serverIp=" + serverIp + "/" + providerId + "/" + providerClientId);
        if (TextUtils.isEmpty(serverIp)) {
            mLogger.dd("OfferHelpImpl", "server ip is empty");
            notifyStartFailed();
            return;
        }

        if (TextUtils.isEmpty(providerId)) {
            mLogger.dd("OfferHelpImpl", "providerId is empty");
            notifyStartFailed();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            mLogger.dd("OfferHelpImpl", "password is empty");
            notifyStartFailed();
            return;
        }

        if (TextUtils.isEmpty(providerClientId)) {
            mLogger.dd("OfferHelpImpl", "clientId is empty");
            notifyStartFailed();
            return;
        }

        // Example: a second request to the same serverIp while the socket is open only sets
        // requesting and sends; a different serverIp, or a closed socket, takes the reset(false)
        // path and a new connection.
        if (serverIp.equals(this.serverIp) && socketClient != null && !socketClient.isClosed()) {
            if (socketClient != null) {
                requesting = true;
                ((ProviderConnection) socketClient).sendRequest(providerClientId);
            }
        } else {
            // reset(false) clears requesting, the flags and the keys, so the new values must be
            // assigned after it, not before.
            reset(false);
            newKeyPair();
            this.serverIp = serverIp;
            this.providerId = providerId;
            this.password = password;
            this.serviceType = serviceType;
            this.clientId = providerClientId;
            requesting = true;
            clientExceptionLeave = false;
            clientReconnectSuccess = false;
            loggedIn = false;
            reconnecting = false;
            if (socketClient != null)
                ((ProviderConnection) socketClient).connectTo(this.serverIp, 8080);
        }
    }

    /**
     * isClose forces the cancel to be sent even when no request is pending; either way requesting
     * ends false.
     */
    public void cancelRequest(boolean isClose) {
        mLogger.dd("OfferHelpImpl", "cancelRequest mRequesting=" + requesting);
        if (requesting || isClose) {
            requesting = false;
            if (socketClient != null)
                ((ProviderConnection) socketClient).sendProviderCancel();
        }
    }

    /**
     * isClose forces the cancel to be sent even when nothing was accepted; either way
     * requestAccepted ends false.
     */
    public void cancelRequestAccepted(boolean isClose) {
        mLogger.dd("OfferHelpImpl", "cancelRequestAccepted mRequestAccepted=" + requestAccepted);
        if (requestAccepted || isClose) {
            requestAccepted = false;
            if (socketClient != null)
                ((ProviderConnection) socketClient).sendCancelAccepted();
        }
    }

    public void setListener(OfferHelpListener listener) {
        if (offerHelpListener != listener)
            offerHelpListener = listener;
    }

    /**
     * Both timeouts end the session with reset(false). The reconnect message only dials the stored
     * serverIp again and leaves every flag as it is, so onConnected chooses the login kind from
     * them.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgLoginTimeout:// 登录超时
                    mLogger.dd("OfferHelpImpl", "MSG_LOGIN_TIMEOUT");
                    if (offerHelpListener != null)
                        offerHelpListener.onLoginTimeout();
                    reset(false);
                    break;
                case msgProviderReconnectTimeout: //本机，等待远程首次登陆超时
                    mLogger.dd("OfferHelpImpl", "MSG_PROVIDER_RECONNECT_TIMEOUT");
                    if (offerHelpListener != null)
                        offerHelpListener.onClientLeave();
                    reset(false);
                    break;
                case msgReconnection: // 异常情况下，延时断开后从新连接
                    mLogger.dd("OfferHelpImpl", "MSG_RECONNECTION ip="
                            + serverIp + " clientId:" + clientId + "/" + clientReconnectSuccess);
                    if (socketClient != null)
                        ((ProviderConnection) socketClient)
                                .connectTo(serverIp, 8080);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 1 is success and 0 a rejection; any other value, e.g. 3, goes to onLoginError(3). Both
     * failure paths end with reset(false).
     */
    private void handleLoginRespond(short result) {
        switch (result) {
            case 0:
                notifyLoginFailed();
                break;
            case 1:
                onLoginSuccess();
                break;
            default:
                mLogger.dd("OfferHelpImpl", "handleLoginRespond result = " + result);
                notifyLoginError(result);
                break;
        }
    }

    /**
     * Codes 1, 3, 4 and 5 end the request with their own callback. Code 2 sends the public key as
     * JSON before onRequestSuccess; the send is skipped when a key is missing or the JSON is
     * empty, but the listener is still told. Other codes go to onRequestStatus.
     */
    private void handleRequestRespond(short result, String serviceSessionId, String callerInfo) {
        switch (result) {
            case 1:
                requesting = false;
                if (offerHelpListener != null) {
                    offerHelpListener.onRequestRejected();
                }
                break;
            case 2:
                if ((socketClient != null) && (publicKey != null)
                        && (privateKey != null)) {
                    String jsonStr = RequestParamParseUtil.paramsRSAJson(publicKey);
                    if (!TextUtils.isEmpty(jsonStr)) {
                        ((ProviderConnection) socketClient).sendText(jsonStr);
                    }
                }
                if (offerHelpListener != null) {
                    offerHelpListener.onRequestSuccess(serviceSessionId, callerInfo);
                }
                break;
            case 3:
                requesting = false;
                if (offerHelpListener != null) {
                    offerHelpListener.onRequestBusy();
                }
                break;

            case 4:
                requesting = false;
                if (offerHelpListener != null) {
                    offerHelpListener.onRequestTimeout();
                }
                break;

            case 5:
                requesting = false;
                if (offerHelpListener != null) {
                    offerHelpListener.onRequestCancelled();
                }
                break;
            default:
                if (offerHelpListener != null) {
                    requesting = false;
                    offerHelpListener.onRequestStatus(result);
                }
                break;
        }
    }

    /**
     * Clearing reconnectCount gives a later drop the full ten retries again. With a pending
     * request, login success is not reported; the request for clientId goes out, and its reply
     * arrives through onRequestRespond.
     */
    private void onLoginSuccess() {
        mLogger.dd("OfferHelpImpl", "loginSuccess mRequesting = " + requesting + ", mConnector = " + socketClient);
        loggedIn = true;
        reconnectCount = 0;
        if (requesting) {
            ((ProviderConnection) socketClient).sendRequest(clientId);
        } else {
            if (offerHelpListener != null)
                offerHelpListener.onLoginSuccess();
        }
    }

    private void notifyLoginFailed() {
        if (offerHelpListener != null)
            offerHelpListener.onLoginRejected();
        reset(false);
    }

    private void notifyLoginError(short errorCode) {
        if (offerHelpListener != null)
            offerHelpListener.onLoginError(errorCode);
        reset(false);
    }

    /**
     * Reports through the same onLoginRejected callback as notifyLoginFailed, then ends the
     * session.
     */
    private void notifyStartFailed() {
        if (offerHelpListener != null)
            offerHelpListener.onLoginRejected();
        reset(false);
    }

    /**
     * The timeout message is sent before notifyLoginError runs reset(false), and the listener gets
     * error code 160.
     */
    public void onDetectTimeout() {
        mLogger.dd("OfferHelpImpl", "onDetectTimeout");
        if (socketClient != null)
            ((ProviderConnection) socketClient).sendAudioTimeout();
        notifyLoginError((short) 160);
    }

    public void onConnectorDetect() {
        if (socketClient != null)
            ((ProviderConnection) socketClient).sendStartAudioDetect();
    }

    /**
     * Built once per connect, since cancelCountdown sets it to null, with 60 000 ms for both
     * arguments; each onTick sends a heartbeat while a connection exists.
     */
    private void startCountdown() {
        if (countdownTimer == null) {
            countdownTimer = new TimerScheduler(60 * 1000, 60 * 1000);
            countdownTimer.setListener(new TimerScheduler.Listener() {
                @Override
                public void onTick() {
                    if (socketClient != null)
                        ((ProviderConnection) socketClient).sendHeartbeat();
                }
            });
        }
        if (countdownTimer != null)
            countdownTimer.start();
    }

    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    public void onConnectorEvent() {
        if (socketClient != null)
            ((ProviderConnection) socketClient).sendProviderInfo();
    }

    public void sendSpeakCmd() {
        if (socketClient != null)
            ((ProviderConnection) socketClient).sendSpeakCmd();
    }

    public void sendListenCmd() {
        if (socketClient != null)
            ((ProviderConnection) socketClient).sendListenCmd();
    }

    /**
     * Dropped unless a request is pending or accepted, unlike sendBytes, which sends whenever a
     * connection exists.
     */
    public void sendBytePair(byte b1, byte b2) {
        if ((requesting || requestAccepted) && (socketClient != null))
            ((ProviderConnection) socketClient).sendAudioDetectResult(b1, b2);
    }

    public void sendBytes(byte[] buffer) {
        if (socketClient != null)
            ((ProviderConnection) socketClient).sendRawData(buffer);
    }

    /**
     * The flag is stored before replying, because onClientReconnect, onAudioDetect and
     * cancelRequestAccepted read it.
     */
    public void setRequestAccepted(boolean accepted) {
        requestAccepted = accepted;

        if (socketClient != null)
            ((ProviderConnection) socketClient).sendRequestConnectRespond(accepted);
    }

    public void sendRespondTimeoutConfirm() {
        if (socketClient != null)
            ((ProviderConnection) socketClient).sendRespondTimeoutConfirm();
    }

    /**
     * Adds the providerType stored at login to the caller's values.
     */
    public void sendRequestParams(short inputMethod, short scaled, int maxSize, short frameRate, int localPort) {
        if (socketClient != null)
            ((ProviderConnection) socketClient)
                    .sendRemoteDesktopRequest(inputMethod, scaled, maxSize, frameRate, localPort, providerType);
    }

    public void sendStringToControlled(String value) {
        if (socketClient != null)
            ((ProviderConnection) socketClient).sendStringToControlled(value);

    }

    public void sendRtcSignal(String value) {
        if (socketClient != null)
            ((ProviderConnection) socketClient).sendRtcSignal(value);
    }

    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    /**
     * Called on each connect; stopWorker runs before worker is replaced by a ServerReceiveThread
     * on the current socketClient.
     */
    protected void startWorker() {
        stopWorker();
        if (socketClient != null) {
            worker = new ServerReceiveThread(socketClient);
            worker.start();
        }
    }

    // 连接服务器成功后登录
    @Override
    public void onConnected() {
        // After release, mContext is null and nothing is sent.
        mLogger.dd("OfferHelpImpl", "onServerConnected isClientReconnectSuccess ="
                + clientReconnectSuccess + "/mReconnecting =" + reconnecting);
        if ((socketClient != null) && (mContext != null)) {
            //记录服务器页面音频模式，用于重连使用
            SharedPreferencesUtils.setProviderAudioMode(mContext, clientAudioMode);
            // clientReconnectSuccess is tested before reconnecting, so it wins when both are set;
            // a plain connect with neither flag sends a full login with the stored values.
            if (clientReconnectSuccess)// 客户端重连成功，首次登陆完成
            {
                cancelLoginTimer();
                ((ProviderConnection) socketClient)
                        .sendReconnectedLogin(providerId, mContext, false);
            } else if (reconnecting)// 客户端重连
            {
                ((ProviderConnection) socketClient)
                        .sendReconnectedLogin(providerId, mContext, true);
            } else {
                ((ProviderConnection) socketClient).sendLogin(providerId, password, (short) serviceType, providerType, providerName, clientAudioMode, serviceAudioMode, mContext);
            }
            // Started after any of the three login kinds.
            startWorker();
            startCountdown();
        }
    }

    // 网络断开，重连机制实现
    @Override
    public void onDisconnected() {
        mLogger.dd("OfferHelpImpl", "onServerSocketException "
                + loggedIn + "/" + reconnectCount);

        // Only a drop after login marks reconnecting; a drop before login retries with a full
        // login.
        if (loggedIn)
            reconnecting = true;
        // reset(true) runs before posting because its stop() removes any queued msgReconnection;
        // in the other order the new message would be removed too. Example: at count 9 a retry is
        // queued and the count becomes 10, and the next drop reports onLoginTimeout and ends the
        // session.
        if (reconnectCount < maxReconnectCount) {
            reset(true);
            mHandler.sendEmptyMessageDelayed(msgReconnection, reconnectDelay);
            reconnectCount++;
        } else {
            if (offerHelpListener != null)
                offerHelpListener.onLoginTimeout();
            reset(false);
        }
    }

    @Override
    public void onLoginResult(short result) {
        handleLoginRespond(result);
    }

    /**
     * Any reply ends the reconnect phase. Result 1 with errorCode 0, 1 or 8 is passed on; result 1
     * with another code, e.g. 5, ends as a client leave; result 0 ends as a login timeout; other
     * results only clear the flags.
     */
    @Override
    public void onReconnectLoginRespond(int result, int errorCode) {
        cancelProviderReconnectTimer();
        mLogger.dd("OfferHelpImpl", "onReconnectLoginRespond "
                + result + "/" + errorCode);
        clientReconnectSuccess = false;
        reconnecting = false;
        reconnectCount = 0;
        switch (result) {
            case 1:
                if ((errorCode == 1) || (errorCode == 0)
                        || (errorCode == 8)) {
                    if (offerHelpListener != null)
                        offerHelpListener.onReconnectLoginResult(errorCode);
                } else {
                    onClientLeave();
                }
                break;

            case 0:
                if (offerHelpListener != null)
                    offerHelpListener.onLoginTimeout();
                reset(false);
                break;
        }
    }

    @Override
    public void onProviderReconnect() {
        mLogger.dd("OfferHelpImpl", "onProviderReconnect ");
        if (offerHelpListener != null)
            offerHelpListener.onProviderReconnect();
    }

    @Override
    public void onRespondTimeoutConfirm(int result) {
        mLogger.dd("OfferHelpImpl", "onRespondTimeoutConfirm " + result);
        // 0: this side's answer to a request timed out; 1 confirms the come back
        if ((result == 0) && (offerHelpListener != null))
            offerHelpListener.onRespondOtherRequestTimeout();
    }

    @Override
    public void onClientAudioModeDetectTimeout() {
        mLogger.dd("OfferHelpImpl", "onClientAudioModeDetectTimeout");
        notifyLoginError((short) 162);
    }

    @Override
    public void onClientLeave() {
        mLogger.dd("OfferHelpImpl", "onClientLeave");
        if (offerHelpListener != null)
            offerHelpListener.onClientLeave();
        reset(false);
    }

    /**
     * A server leave reaches the listener as onClientLeave.
     */
    @Override
    public void onServerLeave() {
        mLogger.dd("OfferHelpImpl", "onServerLeave");
        if (offerHelpListener != null)
            offerHelpListener.onClientLeave();
        reset(false);
    }

    /**
     * Keeps the session and starts the 30 s wait; if no reconnect success, reconnect timeout or
     * reconnect-login reply comes first, the timer reports onClientLeave and resets.
     */
    @Override
    public void onClientExceptionLeave() {
        mLogger.dd("OfferHelpImpl", "onClientExceptionLeave");
        clientExceptionLeave = true;
        startProviderReconnectTimer();
        if (offerHelpListener != null)
            offerHelpListener.onAudioTimeout();
    }

    @Override
    public void onClientReconnectedTimeout() {
        mLogger.dd("OfferHelpImpl", "onClientReconnectedTimeout");
        cancelProviderReconnectTimer();
        if (offerHelpListener != null)
            offerHelpListener.onClientLeave();
        reset(false);
    }

    /**
     * reset(true) must come before the posts, since its stop() would remove a queued
     * msgReconnection; it leaves the login timer alone, which then limits the wait for onConnected
     * to 10 s. The retry follows after 1000 ms, not 3000.
     */
    @Override
    public void onClientReconnectedSuccess() {
        mLogger.dd("OfferHelpImpl", "onClientReconnectedSuccess");
        clientReconnectSuccess = true;
        cancelProviderReconnectTimer();
        reset(true);
        startLoginTimer();
        mHandler.sendEmptyMessageDelayed(msgReconnection, 1000);
    }

    /**
     * Same retry rule and shared counter as onDisconnected, but giving up reports
     * onConnectFailedTooMany, and reconnecting is left as it was.
     */
    @Override
    public void onServerConnectedFailed() {
        mLogger.dd("OfferHelpImpl", "onServerConnectedFailed " + reconnectCount);
        //未超过最大次数时，进入重连机制
        if (reconnectCount < maxReconnectCount) {
            reset(true);
            mHandler.sendEmptyMessageDelayed(msgReconnection, reconnectDelay);// 延时3s重连服务器
            reconnectCount++;
        } else {
            if (offerHelpListener != null)
                offerHelpListener.onConnectFailedTooMany();
            reset(false);
        }
    }

    /**
     * Goes to the inherited listener field, not to offerHelpListener.
     */
    @Override
    public void onVoiceData(byte[] data) {
        if (listener != null)
            listener.onAudioData(data);
    }

    /**
     * Answered at once with sendServerPing; the listener is not told.
     */
    @Override
    public void onServerPing() {
        mLogger.dd("OfferHelpImpl", "onServerPing ");
        if (socketClient != null)
            ((ProviderConnection) socketClient).sendServerPing();
    }

    @Override
    public void onClientInfo(String clientId, String phone, String model, short audioMode, short osType) {
        if (offerHelpListener != null)
            offerHelpListener.onClientInfo(clientId, phone, model, audioMode, osType);
    }


    @Override
    public void onServerLogoutAck() {
        if (offerHelpListener != null)
            offerHelpListener.onLogoutAck();
    }

    /**
     * Acts only after a request was accepted: it resends the same public-key JSON as a code 2
     * request reply, then notifies.
     */
    @Override
    public void onClientReconnect() {
        mLogger.dd("OfferHelpImpl", "onClientReconnect " + requestAccepted);
        if (requestAccepted) {
            if ((socketClient != null) && (publicKey != null)
                    && (privateKey != null)) {
                String jsonStr = RequestParamParseUtil.paramsRSAJson(publicKey);
                if (!TextUtils.isEmpty(jsonStr)) {
                    ((ProviderConnection) socketClient).sendText(jsonStr);
                }
            }
            if (offerHelpListener != null)
                offerHelpListener.onClientReconnect();
        }
    }

    /**
     * cancelRequestAccepted(false) sends a cancel only when a request was accepted, then clears
     * that flag.
     */
    @Override
    public void onProviderReconnectAck() {
        mLogger.dd("OfferHelpImpl", "onProviderReconnectAck");
        if (offerHelpListener != null)
            offerHelpListener.onProviderReconnectAck();
        cancelRequestAccepted(false);
    }

    @Override
    public void onAudioDetect(int result, int errorCode) {
        if ((requesting || requestAccepted) && (offerHelpListener != null))
            offerHelpListener.onAudioDetect(result, errorCode);
    }

    @Override
    public void onClientAddress(String address, int port) {
        if ((requesting || requestAccepted) && (offerHelpListener != null))
            offerHelpListener.onClientAddress(address, port);
    }

    @Override
    public void onRemoteDesktopRespond(boolean result) {
        if (offerHelpListener != null)
            offerHelpListener.onRemoteDesktopRespond(result);
    }

    @Override
    public void onCancel() {
        if (offerHelpListener != null)
            offerHelpListener.onCancel();
    }

    @Override
    public void onCancelAccepted() {
        if (offerHelpListener != null)
            offerHelpListener.onCancelAccepted();
    }

    @Override
    public void onRequestParamsEmpty() {
        notifyStartFailed();
    }

    /**
     * Replies that arrive with no pending request are ignored, preferences included. -1 marks an
     * absent audio mode or service id, which is then not stored, while startTime is always stored;
     * the clientAudioMode parameter hides the field of that name.
     */
    @Override
    public void onRequestRespond(short result, String serviceSessionId, String callerInfo, short clientAudioMode, long serviceId, long startTime) {
        mLogger.dd("OfferHelpImpl", "onRequestRespond " + requesting);
        if (requesting) {
            if (mContext != null) {
                if (clientAudioMode != -1)
                    SharedPreferencesUtils.setClientAudioMode(mContext, clientAudioMode);
                if (serviceId != -1)
                    SharedPreferencesUtils.setServiceId(mContext, serviceId);
                SharedPreferencesUtils.setStartTime(mContext, startTime);
            }
            handleRequestRespond(result, serviceSessionId, callerInfo);
        }
    }

    /**
     * Sets the shared state to IDLE and ends an accepted request; onServerPongCmd does the same
     * for a pending one.
     */
    @Override
    public void onServerPingCmd() {
        ConnectionStates.currentState = ConnectionStates.State.IDLE;
        requestAccepted = false;
        if (offerHelpListener != null)
            offerHelpListener.onServerPing();
    }

    @Override
    public void onServerPongCmd() {
        ConnectionStates.currentState = ConnectionStates.State.IDLE;
        requesting = false;
        if (offerHelpListener != null)
            offerHelpListener.onServerPong();
    }

    @Override
    public void onReceivedStringFromControlled(String value) {
        if (offerHelpListener != null)
            offerHelpListener.onReceivedStringFromControlled(value);
    }

    /**
     * clientId is the id stored by startRequestServer's reconnect branch; the session gets the
     * string first, then the listener gets the same string.
     */
    @Override
    public void onIceServers(String value) {
        if (rtcSession != null)
            rtcSession.connectCallee(providerId, clientId, false, 0, null, true, false, value);
        if (offerHelpListener != null)
            offerHelpListener.onIceServers(value);
    }

    @Override
    public void onRtcSignal(String value) {
        if (rtcSession != null)
            rtcSession.handleSocketMessage(value);
        if (offerHelpListener != null)
            offerHelpListener.onRtcSignal(value);
    }


}
