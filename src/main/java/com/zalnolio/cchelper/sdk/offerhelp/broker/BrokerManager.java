/*
 * Runs one broker exchange at a time through a single shared instance. startLogin or startRequest
 * stores the credentials and connects; onConnected then sends the matching frame through
 * BrokerConnection and starts a BrokerReceiveThread, and only a login arms a 60-second timer. Each
 * BrokerListener outcome forwards to the BrokerCallback and then calls stop, which cancels the
 * timer, clears isRequest and drops the callback, so setCallback must be called again before the
 * next exchange. init must run first, since both start methods do nothing while socketClient is
 * null.
 */
package com.zalnolio.cchelper.sdk.offerhelp.broker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalnolio.cchelper.sdk.offerhelp.BaseRemoteController;

public class BrokerManager extends BaseRemoteController implements
        BrokerConnection.BrokerListener {

    private static BrokerManager instance = null;
    private BrokerCallback callback;
    /**
     * Chooses which frame onConnected sends and whether a disconnect or failed login is reported
     * as onRequestFailed or as a login failure.
     */
    private boolean isRequest = false;// 是否请求被控
    // 被控用户登录消息
    private String providerId;
    private String password;
    private String clientId;
    private int protocolType;
    // 被控定时器
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 连接被控信令服务器超时
                    if (callback != null) {
                        callback.onTimeout();
                    }

                    break;
                default:
                    break;
            }
        }

    };

    private BrokerManager() {
        if (this.isRequest) {
            stop();
        }
    }

    /**
     * The class lock makes concurrent first calls create a single instance.
     */
    public static BrokerManager getInstance() {
        synchronized (BrokerManager.class) {
            if (instance == null) {
                instance = new BrokerManager();
            }
            return instance;
        }
    }

    public void init(Context context) {
        mContext = context;
        // Each init replaces any earlier connection with a new one that reports to this manager.
        socketClient = new BrokerConnection();
        ((BrokerConnection) socketClient).setListener(this);

    }

    @Override
    public void stop() {
        // Because stop cancels the timer, every outcome that ends in stop also clears it.
        this.isRequest = false;
        // 取消超时机制
        cancelTimeout();
        // After this, outcomes still in the handler queue reach no callback.
        callback = null;
        super.stop();

    }

    /**
     * Detaching the listener first keeps queued BrokerConnection messages from reaching this
     * manager after release.
     */
    public void release() {
        if (socketClient != null)
            ((BrokerConnection) socketClient).setListener(null);
        stop();
        mContext = null;
        socketClient = null;
    }

    /**
     * 发送登录信令
     *
     * @param providerId
     * @param password
     */
    public void startLogin(String brokerIp, int brokerPort, String providerId,
                           String password, int protocolType) {
        mLogger.d("Offer Help Broker Manager startLogin brokerIp=" + brokerIp
                + " brokerPort=" + brokerPort);
        mLogger.d("providerId=" + providerId);
        this.providerId = providerId;
        this.password = password;
        this.protocolType = protocolType;
        // A login clears isRequest, so onConnected sends the login frame.
        this.isRequest = false;
        if (socketClient != null) {
            ((BrokerConnection) socketClient).connectToBroker(brokerIp,
                    brokerPort);

        }

    }

    /**
     * 发送请求信令
     *
     * @param providerId
     * @param password
     * @param clientId
     */
    public void startRequest(String brokerIp, int brokerPort,
                             String providerId, String password, int protocolType, String clientId) {
        mLogger.d("Offer Help Broker Manager startRequest brokerIp="
                + brokerIp + " brokerPort=" + brokerPort);
        mLogger.d("providerId=" + providerId + " clientId=" + clientId);
        this.providerId = providerId;
        this.password = password;
        this.protocolType = protocolType;
        this.clientId = clientId;
        this.isRequest = true;
        if (socketClient != null) {
            ((BrokerConnection) socketClient).connectToBroker(brokerIp,
                    brokerPort);

        }

    }

    public void onReset() {
    }

    public void setCallback(BrokerCallback callback) {
        if (this.callback != callback)
            this.callback = callback;
    }

    /**
     * Removing any pending message first keeps a single timer; it fires after 60000 ms, that is 60
     * seconds.
     */
    private void startTimeout() {
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, 60000L);
    }

    private void cancelTimeout() {
        if (mHandler.hasMessages(0)) {
            mHandler.removeMessages(0);
        }
    }

    protected void startReceiveThread() {
        // Any earlier worker is stopped before a new one is started on the same socket.
        stopWorker();
        if (socketClient != null) {
            worker = new BrokerReceiveThread(socketClient);
            worker.start();
        }
    }

    @Override
    public void onDisconnected() {
        cancelTimeout();
        // The same disconnect is reported as onRequestFailed or onLoginDisconnected depending on
        // isRequest, then the session ends.
        if (isRequest) {
            if (callback != null)
                callback.onRequestFailed();
        } else {
            if (callback != null)
                callback.onLoginDisconnected();
        }
        stop();
    }

    @Override
    public void onConnected() {
        // 发送登录信息
        if (socketClient == null || mContext == null)
            return;

        // Only the login path arms the timer; a request has none. The receive thread starts after
        // the frame is sent in either case.
        if (isRequest) {
            // 发送请求被控信息
            ((BrokerConnection) socketClient).sendRequest(providerId, password,
                    (short) protocolType, clientId, mContext);
        } else {
            // 发送登录被控信息
            ((BrokerConnection) socketClient).sendLogin(providerId, password,
                    (short) protocolType, mContext);

            // 等待登录消息返回, 防止Broker无反应, 需要设置定时器
            startTimeout();
        }
        // 启动接收线程
        startReceiveThread();

    }

    @Override
    public void onLoginFailed() {
        cancelTimeout();
        if (isRequest) {
            if (callback != null)
                callback.onRequestFailed();
        } else {
            if (callback != null)
                callback.onLoginConnectFailed();
        }
        stop();
    }

    @Override
    public void onConnectTimeout() {
        cancelTimeout();
        if (callback != null)
            callback.onConnectTimeout();
        stop();
    }

    @Override
    public void onServerBusy() {
        cancelTimeout();
        if (callback != null)
            callback.onServerBusy();
        stop();
    }

    @Override
    public void onLoginServerIp(String serverIp) {
        cancelTimeout();
        if (callback != null)
            callback.onLoginServerIp(serverIp);
        stop();
    }

    @Override
    public void onParamError() {
        cancelTimeout();
        if (callback != null)
            callback.onParamError();
        stop();
    }

    @Override
    public void onLoginResult(short result) {
        cancelTimeout();
        if (callback != null)
            callback.onLoginResult(result);
        stop();
    }

    @Override
    public void onRequestResult(short result) {

        mLogger.d("dbg onRequestResult result = " + result);
        cancelTimeout();
        if (callback != null)
            callback.onRequestResult(result);
        stop();
    }

    /**
     * This and the handlers below do not call cancelTimeout themselves; stop clears the timer for
     * them.
     */
    @Override
    public void onRequestFailed() {
        if (callback != null)
            callback.onRequestFailed();
        stop();
    }

    @Override
    public void onRequestServerIp(String serverIp) {
        if (callback != null)
            callback.onRequestServerIp(serverIp);
        stop();
    }

    @Override
    public void onVersionMismatch() {
        if (null != callback) {
            callback.onVersionMismatch();
        }
        stop();
    }

    @Override
    public void onAccountLocked() {

        if (null != callback) {
            callback.onAccountLocked();
        }
        stop();
    }

    @Override
    public void onInvalidCredentials() {
        if (null != callback) {
            callback.onInvalidCredentials();
        }
        stop();
    }

    @Override
    public void onServiceUnavailable() {
        if (null != callback) {
            callback.onServiceUnavailable();
        }
        stop();
    }

}
