/*
 * Coordinates one broker exchange at a time as a singleton. init creates a BrokerConnection and
 * registers this object as its listener. startLogin or startRequest stores the credentials and
 * mode and then connects. onBrokerConnected sends the matching frame and starts the receive
 * thread, and for a login it also arms a 60-second timeout. Each outcome callback forwards to the
 * BrokerListener and then calls stop. stop clears the mode, the timeout and the listener, so
 * setListener has to be called again before every new session.
 */
package com.zalnolio.cchelper.sdk.connect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalnolio.cchelper.sdk.BaseComponent;

/****
 * broker管理类
 * 
 */
public class BrokerManager extends BaseComponent implements BrokerConnection.ConnectionListener {

    private static BrokerManager instance;

    private BrokerListener listener;

    private String clientId;

    private String providerId;

    private String password;

    /**
     * Cast to short when the frame is built, so only the low 16 bits reach the broker.
     */
    private int requestType;

    /**
     * Chooses which frame onBrokerConnected sends and which callback a drop or refusal becomes;
     * stop resets it to false.
     */
    private boolean isRequest = false;

    /**
     * Bound to the Looper of the thread that first calls getInstance. Its only code, 0, reports
     * onTimeout and then stops.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    if (listener != null) {
                        listener.onTimeout();
                    }
                    stop();
                    break;

            }
        }

    };

    private BrokerManager() {
    }

    public static BrokerManager getInstance() {
        synchronized (BrokerManager.class) {
            if (instance == null) {
                instance = new BrokerManager();
            }
            return instance;
        }
    }

    public void init(Context context) {
        // init must come before startLogin and startRequest; until it runs, connection is null and
        // those calls do nothing.
        mContext = context;
        connection = new BrokerConnection();
        ((BrokerConnection) connection).setListener(this);
    }

    @Override
    public void stop() {
        isRequest = false;
        cancelTimeout();
        listener = null;
        super.stop();
    }

    /**
     * The connection's listener is cleared first, so codes still queued on its handler find no
     * listener and are ignored.
     */
    public void release() {
        if (connection != null) {
            ((BrokerConnection) connection).setListener(null);
        }
        stop();
        mContext = null;
        connection = null;
    }

    public void startLogin(String ip, int port, String clientId, String password,
            int requestType) {
        this.clientId = clientId;
        this.password = password;
        this.requestType = requestType;
        // A providerId left from an earlier request stays stored, but the login path never sends
        // it.
        isRequest = false;
        if (connection != null) {
            ((BrokerConnection) connection).connectBroker(ip, port);
        }
    }

    public void startRequest(String brokerIp, int brokerPort, String clientId, String password,
            int requestType, String providerId) {
        mLogger.d("Broker Manager startRequest brokerIp=" + brokerIp + " brokerPort=" + brokerPort);
        mLogger.d("clientId=" + clientId + " providerId=" + providerId);
        this.clientId = clientId;
        this.providerId = providerId;
        this.password = password;
        this.requestType = requestType;
        isRequest = true;
        if (connection != null) {
            ((BrokerConnection) connection).connectBroker(brokerIp, brokerPort);
        }
    }

    public void cancelRequest() {
        if (isRequest) {
            stop();
        }
    }

    public void setListener(BrokerListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    private void startTimeout() {
        // Removing first leaves at most one pending timeout.
        mHandler.removeMessages(0);
        // 登录超时 60 秒
        mHandler.sendEmptyMessageDelayed(0, 60000L);
    }

    private void cancelTimeout() {
        if (mHandler.hasMessages(0)) {
            mHandler.removeMessages(0);
        }
    }

    protected void startReceiveThread() {
        // Any previous worker is stopped before a new receive thread is started on the same
        // connection.
        stopWorker();
        if (connection != null) {
            worker = new BrokerReceiveThread(connection);
            worker.start();
        }
    }

    /**
     * In request mode a drop becomes onRequestFailed; in login mode it becomes
     * onLoginDisconnected.
     */
    @Override
    public void onBrokerDisconnected() {
        cancelTimeout();
        if (listener != null) {
            if (isRequest) {
                listener.onRequestFailed();
            } else {
                listener.onLoginDisconnected();
            }
        }
        stop();
    }

    @Override
    public void onBrokerConnected() {
        // After release this does nothing, because mContext and connection are null by then.
        if (connection != null && mContext != null) {
            if (isRequest) {
                ((BrokerConnection) connection).sendRequestMessage(clientId, password,
                        (short) requestType, providerId, mContext);
            } else {
                ((BrokerConnection) connection).sendLoginMessage(clientId, password,
                        (short) requestType, mContext);
                // Only a login arms the timeout; a request waits for the broker's reply or a drop.
                startTimeout();
            }
            // The receive thread starts only after the frame has been sent.
            startReceiveThread();
        }

    }

    @Override
    public void onBrokerRefused() {
        cancelTimeout();
        if (listener != null) {
            if (isRequest) {
                listener.onRequestFailed();
            } else {
                listener.onLoginConnectFailed();
            }
        }
        stop();
    }

    @Override
    public void onNoProvider() {
        cancelTimeout();
        if (listener != null) {
            listener.onNoProvider();
        }
        stop();
    }

    @Override
    public void onProviderOffline() {
        cancelTimeout();
        if (listener != null) {
            listener.onProviderOffline();
        }
        stop();
    }

    @Override
    public void onBrokerBusy() {
        cancelTimeout();
        if (listener != null) {
            listener.onBrokerBusy();
        }
        stop();
    }

    @Override
    public void onBrokerAuthError() {
        cancelTimeout();
        if (listener != null) {
            listener.onBrokerAuthError();
        }
        stop();
    }

    @Override
    public void onLoginParamsEmpty() {
        cancelTimeout();
        if (listener != null) {
            listener.onLoginParamsEmpty();
        }
        stop();
    }

    @Override
    public void onLoginResult(short result) {
        mLogger.d("dxt onLoginResult result = " + result);
        cancelTimeout();
        if (listener != null) {
            listener.onLoginResult(result);
        }
        stop();
    }

    @Override
    public void onRequestResult(short result) {
        mLogger.d("dxt onRequestResult result = " + result);
        cancelTimeout();
        if (listener != null) {
            listener.onRequestResult(result);
        }
        stop();
    }

    @Override
    public void onLoginServerIp(String ip) {
        cancelTimeout();
        if (listener != null) {
            listener.onLoginServerIp(ip);
        }
        stop();
    }

    @Override
    public void onRequestServerIp(String ip) {
        if (listener != null) {
            listener.onRequestServerIp(ip);
        }
        stop();
    }

    @Override
    public void onRequestParamsEmpty() {
        // BrokerListener has no callback for empty request fields, so they are reported as a
        // failed request.
        if (listener != null) {
            listener.onRequestFailed();
        }
        stop();
    }

}
