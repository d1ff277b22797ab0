/*
 * Drives a singleton UdpClient through a connect handshake and reports the outcome to a
 * UdpServerListener. When the client reports its socket open, the manager starts a receive thread,
 * sends a hello up to three times one second apart, and arms a 15-second timeout. Success is
 * reported only when both the server's ready reply and a NAT address from setNatAddress arrive
 * while that timeout is still pending, in either order. Hellos, the timeout and listener
 * notifications all run through mHandler. Received payloads are passed to the PacketListener set
 * with setDataReceiver.
 */
package com.zalnolio.cchelper.sdk.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.audio.PacketListener;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;

/**
 * Udp Server Manager
 */
public class UdpServerManager implements UdpClient.Listener {

    /**
     * Created lazily by getInstance.
     */
    private static UdpServerManager instance = null;

    private Logger mLogger = Logger.getInstance();

    private Context mContext;

    private UdpClient udpClient;

    private PacketListener dataReceiver;

    private UdpServerListener serverListener;

    /**
     * Hellos sent since the last connect; sendHello stops rescheduling itself at 3.
     */
    private int helloCount = 0;

    /**
     * Set when a ready reply arrives while the timeout is pending, and reset on each connect.
     */
    private boolean ready = false;

    private UdpReceiveThread receiveThread;

    /**
     * Set when the NAT address arrives before the ready reply, so onReady can report success at
     * once.
     */
    private boolean pendingTimeout = false;

    /**
     * The what codes for mHandler; they only need to be distinct.
     */
    private final int msgSendHello = 0;

    private final int msgConnectTimeout = 1;

    private final int msgConnectFailed = 2;

    private final int msgSocketError = 4;

    private final int msgConnected = 3;

    /**
     * Bound to the looper of the thread that first calls getInstance, which must have one.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgSendHello:
                    sendHello();
                    break;
                // Fires 15 seconds after a connect unless success or stop removes it first.
                case msgConnectTimeout:
                    onHelloTimeout();
                    break;
                case msgConnectFailed:
                    if (serverListener != null) {
                        serverListener.onConnectFailed();
                    }
                    break;
                case msgSocketError:
                    if (serverListener != null) {
                        serverListener.onSocketError();
                    }
                    break;
                case msgConnected:
                    if (serverListener != null) {
                        serverListener.onSuccess();
                    }
                    break;
            }
        }
    };

    private UdpServerManager() {
    }

    private void sendHello() {
        mLogger.d("sendServerHello--->" + helloCount);
        // With helloCount at 0, 1 and 2, hellos go out at about 0, 1 and 2 seconds; the run at 3
        // seconds sends nothing and does not reschedule.
        if (helloCount < 3) {
            if (udpClient != null) {
                udpClient.sendServerHello();
            }
            helloCount++;
            mHandler.sendEmptyMessageDelayed(msgSendHello, 1000);
        }
    }

    private void onHelloTimeout() {
        if (serverListener != null) {
            serverListener.onTimeout();
        }
    }

    private void postMessage(int what) {
        // Removing first merges repeated notifications that are still queued into one.
        mHandler.removeMessages(what);
        mHandler.sendEmptyMessage(what);
    }

    private void notifyConnectFailed() {
        postMessage(msgConnectFailed);
    }

    private void notifySuccess() {
        postMessage(msgConnected);
    }

    private void notifySocketError() {
        postMessage(msgSocketError);
    }

    public static UdpServerManager getInstance() {
        synchronized (UdpServerManager.class) {
            if (instance == null) {
                instance = new UdpServerManager();
            }
            return instance;
        }
    }

    /**
     * 设置服务器连接等待器
     *
     * @param l
     */
    public void setServerListener(UdpServerListener l) {
        if (serverListener != l) {
            serverListener = l;
        }
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        mContext = context;
        // init must run before connectServer, sendData or setNatAddress do anything; each call
        // builds a new UdpClient.
        udpClient = new UdpClient();
        udpClient.setListener(this);
    }

    /**
     * 释放
     */
    public void release() {
        if (udpClient != null) {
            // Detached first, so events raised while stop closes the socket do not call back into
            // this manager.
            udpClient.setListener(null);
        }
        stop();
        mContext = null;
        udpClient = null;
    }

    /**
     * 停止
     */
    public void stop() {
        // mHandler checks serverListener when each message runs, so clearing it also silences
        // notifications already queued.
        serverListener = null;
        dataReceiver = null;
        // Cancels pending hellos and the timeout, so no onTimeout fires after stop.
        mHandler.removeMessages(msgSendHello);
        mHandler.removeMessages(msgConnectTimeout);
        stopReceiver();
        if (udpClient != null) {
            udpClient.release();
        }
    }

    /**
     * 连接服务器
     *
     * @param serverIp 服务器ip
     */
    public void connectServer(String serverIp) {
        mLogger.d("connectServer serverIp =" + serverIp);
        // Only an empty ip is reported as a failure here; other invalid input is rejected inside
        // UdpClient with no callback at all.
        if (TextUtils.isEmpty(serverIp)) {
            mLogger.e("Udp connectServer serverIp is empty");
            notifyConnectFailed();
        } else if (udpClient != null && mContext != null) {
            // Nothing happens unless init has run; the stored id is Base64-decoded and trimmed
            // before use.
            String id = SharedPreferencesUtils.getZalnolioId(mContext);
            id = CommonUtils.Base64DecodeToString(id);
            id = id.trim();
            // The result comes back through onConnected or onConnectFailed.
            udpClient.connectServer(serverIp, id);
        }
    }

    public void sendData(byte[] data) {
        if (udpClient != null) {
            udpClient.sendData(data);
        }
    }

    public void setDataReceiver(PacketListener r) {
        dataReceiver = r;
    }

    /**
     * port is narrowed to a short, so a value above 32767, such as 40000, becomes -25536 while its
     * two low bytes stay the same.
     */
    public void setNatAddress(String address, int port) {
        mLogger.d("setProviderNatAddress--->" + address + " -->" + port);
        if (udpClient != null) {
            udpClient.setNatAddress(address, (short) port);
        }
        //ready 为true表示已经收到了服务器的确认
        if (ready && mHandler.hasMessages(msgConnectTimeout)) {
            mHandler.removeMessages(msgConnectTimeout);
            notifySuccess();
        } else if (mHandler.hasMessages(msgConnectTimeout)) {
            pendingTimeout = true;
        }
    }

    private void startReceiver() {
        mLogger.d("stat udp receive thread");
        // Stops any earlier thread first, so only one thread reads from the socket.
        stopReceiver();
        if (udpClient != null) {
            receiveThread = new UdpReceiveThread(udpClient);
            receiveThread.start();
        }
    }

    private void stopReceiver() {
        mLogger.d("stop udp receive thread");
        // Only a live, not-yet-stopped thread is asked to stop; the reference is dropped in every
        // case.
        if (receiveThread != null && receiveThread.isAlive() && !receiveThread.isStopped()) {
            receiveThread.requestStop();
        }
        receiveThread = null;
    }

    @Override
    public void onConnected() {
        mLogger.d("Udp server connected");
        // Resets the handshake state for the new socket before any hello goes out.
        helloCount = 0;
        ready = false;
        pendingTimeout = false;
        startReceiver();
        mHandler.removeMessages(msgSendHello);
        mHandler.removeMessages(msgConnectTimeout);
        //此处会重复发送
        mHandler.sendEmptyMessage(msgSendHello);
        // The 15-second window in which both the ready reply and the NAT address must arrive.
        mHandler.sendEmptyMessageDelayed(msgConnectTimeout, 15 * 1000);
    }

    @Override
    public void onConnectFailed() {
        mLogger.d("Udp server connect failed");
        // Posted rather than called directly; repeated failures still queued collapse into one.
        notifyConnectFailed();
    }

    @Override
    public void onSocketError() {
        mLogger.d("Udp socket exception");
        notifySocketError();
    }

    @Override
    public void onData(byte[] data) {
        // Payloads that arrive while no receiver is set are dropped.
        if (dataReceiver != null) {
            dataReceiver.onPacket(data);
        }
    }

    @Override
    public void onReady() {
        // Repeated ready replies are ignored, and so is any reply after the timeout has fired or
        // been cancelled.
        if (!ready) {
            if (mHandler.hasMessages(msgConnectTimeout)) {
                // Stops further hellos; success still waits for setNatAddress unless the address
                // came first.
                mHandler.removeMessages(msgSendHello);
                ready = true;
                if (pendingTimeout) {
                    mHandler.removeMessages(msgConnectTimeout);
                    notifySuccess();
                }
            }
        }
    }

}
