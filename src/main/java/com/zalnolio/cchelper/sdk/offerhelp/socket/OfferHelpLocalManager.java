package com.zalnolio.cchelper.sdk.offerhelp.socket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.TimerScheduler;
import com.zalnolio.cchelper.sdk.offerhelp.UpdateBitmap;
import com.zalnolio.cchelper.sdk.offerhelp.graphic.DesktopRenderer;
import com.zalnolio.cchelper.sdk.offerhelp.graphic.RemoteDesktopListener;
import com.zalnolio.cchelper.sdk.offerhelp.impl.OfferHelpImpl;
import com.zalnolio.cchelper.sdk.utils.AesCipher;
import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;
import com.zalnolio.cchelper.sdk.utils.RsaUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class OfferHelpLocalManager implements LocalGraphicListener {


    private Context mContext;
    private String ticket;
    private String clientId;
    int rotation;
    private int screenWidth;
    private int screenHeight;
    private RemoteDesktopListener callback;

    private AesCipher cipher = new AesCipher();
    int remoteWidth;
    int remoteHeight;
    private Logger mLogger = Logger.getInstance();
    private SocketClient graphicSession;
    private ReceiveThread receiveThread;
    private TimerScheduler timer;

    //this frame of data has been requested
    private boolean frameInFlight = false;
    private int maxScreenSize = 0;
    private long fpsWindowStart = 0;
    private int frameCount = 0;
    private final int msgDesktopInit = 1;
    private final int msgRefresh = 2;
    public boolean graphicLoggedIn = false;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgRefresh:
                    // request next desktop image update
                    if (graphicSession != null) {
                        graphicSession.sendRemoteDesktopRequestNext(msg.arg1);
                    }
                    break;

            }
        }
    };
    private static OfferHelpLocalManager instance;
    private ServerThread serverThread;
    private ServerCallback serverCallback;

    private OfferHelpLocalManager() {
    }

    public static OfferHelpLocalManager getInstance() {
        synchronized (OfferHelpLocalManager.class) {
            if (instance == null) {
                instance = new OfferHelpLocalManager();
            }
            return instance;
        }
    }

    public void init(Context context) {
        this.mContext = context;
        graphicSession = new SocketClient();
        graphicSession.setListener(this);
    }

    public void setCallback(RemoteDesktopListener callback) {
        if (this.callback != callback) {
            this.callback = callback;
        }
    }


    public void release() {
        if (graphicSession != null) {
            graphicSession.setListener(null);
        }
        stop();
        DesktopRenderer.getInstance().release();
        graphicSession = null;
        mContext = null;
        callback = null;
        graphicLoggedIn = false;
    }

    public void stop() {
        stopReceiveThread();
        stopHeartbeat();
        if (serverThread != null) {
            serverThread.close();
        }
        if (graphicSession != null) {
            graphicSession.release();
        }
        graphicLoggedIn = false;
        this.rotation = 0;
    }


    public void setDesktopSize(int width, int height) {
        mLogger.d("sendDesktopInitInfo " + width + "/" + height);
        this.screenWidth = width;
        this.screenHeight = height;
        this.maxScreenSize = Math.max(screenWidth, screenHeight);
        this.rotation = 0;

    }

    public void startListening(String ticket, String clientId, ServerCallback serverCallback) {
        this.ticket = ticket;
        this.serverCallback = serverCallback;
        this.clientId = clientId;
        startServer(8080);
    }

    public void startServer(int port) {
        if (serverThread != null && serverThread.isAlive()) {
            serverThread.close();
        }
        serverThread = new ServerThread(port);
        serverThread.start();
    }


    private class ServerThread extends Thread {
        ServerSocket serverSocket;
        int port;

        public ServerThread(int port) {
            this.port = port;

        }

        public void close() {
            if (this.serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            int retryTimes = 0;
            try {
                // try up to three consecutive ports
                while (retryTimes < 3) {
                    retryTimes++;
                    try {
                        serverSocket = new ServerSocket(port);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        port++;
                        if (retryTimes == 3) {
                            if (serverCallback != null) {
                                serverCallback.onServerReady(false, 0);
                                serverCallback = null;
                            }
                            return;
                        }
                    }
                }
                if (serverCallback != null) {
                    serverCallback.onServerReady(true, serverSocket.getLocalPort());
                    serverCallback = null;
                    mLogger.d("ServerListener complete true");
                }

                Socket socket = serverSocket.accept();
                // the client's login may arrive before onGraphicConnected reaches the main thread
                graphicSession.setZalnolioId(clientId);
                graphicSession.setSocket(socket);
                startReceiveThread();
                startHeartbeat();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void sendInitialFrame() {
        if (graphicSession != null) {
            graphicSession.sendRemoteDesktopInitialRespond();
        }
    }

    public void sendActionMessage(int event, String json) {
        if (graphicSession != null) {
            graphicSession.sendActionMessage(event, json);
        }
    }

    public void sendKeyCode(short keyCode) {
        if (graphicSession != null) {
            graphicSession.sendKeyEvent(keyCode);
        }
    }

    public void sendDsProviderInfo() {
        if (graphicSession != null) {
            graphicSession.sendDsProviderInfo();
        }
    }

    public void sendMoreClear() {
        if (graphicSession != null) {
            graphicSession.sendMoreClear();
        }
    }

    public void sendCompressQuality(int quality) {
        if (graphicSession != null) {
            graphicSession.sendCompressQuality(quality);
        }
    }

    public void sendGraffitiMode(boolean on) {
        if (graphicSession != null) {
            graphicSession.sendGraffitiMode(on);
        }
    }

    public void setColorMode(boolean blackWhite) {
        if (graphicSession != null) {
            if (blackWhite) {
                graphicSession.sendColorBlackWhite();
            } else {
                graphicSession.resumeColor();
            }
        }
    }

    public void sendGraphicMode(boolean on) {
        if (graphicSession != null) {
            graphicSession.sendGraphicMode(on);
        }
    }

    private void startReceiveThread() {
        stopReceiveThread();
        if (graphicSession != null) {
            receiveThread = new ReceiveThread(graphicSession);
            receiveThread.start();
        }
    }

    private void stopReceiveThread() {
        if (receiveThread != null && receiveThread.isAlive() && !receiveThread.isStopped()) {
            receiveThread.requestStop();
        }
        receiveThread = null;
    }

    private void startHeartbeat() {
        if (timer == null) {
            timer = new TimerScheduler(60000L, 60000L);
            timer.setListener(new TimerScheduler.Listener() {

                @Override
                public void onTick() {
                    if (graphicSession != null) {
                        graphicSession.sendHeartbeat();
                    }
                }
            });
        }
        if (timer != null) {
            timer.start();
        }
    }

    private void stopHeartbeat() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void postRefresh(int arg1) {
        Message msg = mHandler.obtainMessage(msgRefresh);
        msg.arg1 = arg1;
        msg.sendToTarget();
    }

    // /////////////////////// LocalGraphicListener
    // interface///////////////////////////////////////////////

    @Override
    public void onGraphicConnected() {
        mLogger.d("local onGraphicConnected" + " mClientZalnolioId= " + clientId);
        if (graphicSession != null && mContext != null) {
            graphicSession.setZalnolioId(clientId);
        } else {
            stop();
        }
    }

    @Override
    public void onGraphicConnectFailed() {
        mLogger.d("video local onGraphicConnectedFailed ");
        stop();
    }

    @Override
    public void onSocketException() {
        mLogger.d("video local socket exception ");
        stop();
        if (callback != null) {
            callback.onDisconnected();
        }
    }

    @Override
    public void onServerLeave() {
        mLogger.d("onServerLeave");
        if (callback != null) {
            callback.onClientLeave();
        }
    }

    @Override
    public void onClientLeave() {
        mLogger.d("onClientLeave");
        if (callback != null) {
            callback.onClientLeave();
        }
    }

    @Override
    public void onGraphicLoginResult(boolean result) {
        mLogger.d("local onGraphicLoginResult" + " result :" + result);
        this.graphicLoggedIn = result;
        if (!result) {
            stop();
        }
    }

    @Override
    public void onRemoteDesktopInitialRequest(int width, int height, int orientation) {
        this.mLogger.d("local:onRemoteDesktopInitialRequest width=" + width + ",height=" + height);
        remoteWidth = width;
        remoteHeight = height;
        int screenWidth = this.screenWidth;
        int screenHeight = this.screenHeight;
        this.mLogger.d("local:onRemoteDesktopInitialRequest screenWidth=" + screenWidth + ",screenHeight=" + screenHeight);
        if (screenWidth < screenHeight) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
        this.mLogger.d("local1:onRemoteDesktopInitialRequest screenWidth=" + screenHeight + ",screenHeight=" + screenWidth);
        if (callback != null) {
            callback.onInitialRequest();
        }

        DesktopRenderer.getInstance().requestInitial(width, height, 0);
        sendInitialFrame();
        if (graphicSession != null) {
            graphicSession.sendRemoteDesktopRequestNext(0);
        }
    }


    private byte[] jpegHead;

    public void handleFrame(int x, int y, int width, int height, boolean hasHeader, int imageType, int totalChunks, int index, int updateId, byte[] data) {
        if (hasHeader) {
            int headSize = CommonUtils.getJpegHeadLength(data);
            if (headSize > 0) {
                byte[] jpg_header = new byte[headSize];
                System.arraycopy(data, 0, jpg_header, 0, headSize);
                jpegHead = jpg_header;
            }
        }
        if (jpegHead == null) {
            mLogger.d("Jpeg Head is null");
            if (totalChunks - index <= 2) {
                postRefresh(updateId);
            }
            frameInFlight = false;
        } else {
            if (!hasHeader) {
                int sizeLocation = CommonUtils.getJpegHeadSizeIndex(jpegHead);
                InfoUtil infoUtil = new InfoUtil();
                byte[] widthArr = infoUtil.shortToBytes((short) width);
                byte[] heightArr = infoUtil.shortToBytes((short) height);
                jpegHead[sizeLocation + 5] = heightArr[0];
                jpegHead[sizeLocation + 6] = heightArr[1];
                jpegHead[sizeLocation + 7] = widthArr[0];
                jpegHead[sizeLocation + 8] = widthArr[1];
                byte[] trueData = new byte[jpegHead.length + data.length];
                System.arraycopy(jpegHead, 0, trueData, 0,
                        jpegHead.length);
                System.arraycopy(data, 0, trueData, jpegHead.length,
                        data.length);
                data = trueData;
            }
            // request the next update once the last chunks of this one arrive
            if ((totalChunks - index <= 2) && !frameInFlight) {
                frameInFlight = true;
                postRefresh(updateId);
            }
            if (totalChunks == index) {
                frameInFlight = false;
                updateFrameRate();
            }

            UpdateBitmap update = new UpdateBitmap();
            update.setX(x);
            update.setY(y);
            update.setData(data);
            if (callback != null) {
                callback.onUpdateBitmap(update);
            }
            DesktopRenderer.getInstance().addUpdateBitmap(update);
        }
    }


    @Override
    public void onEncryptedFrame(int x, int y, int width, int height,
                                 boolean xorEncrypted, boolean hasHeader, int imageType, int totalChunks, int index,
                                 int updateId, byte[] keyData, byte[] data, short encryptedType) {

        if (CChelperToolUtil.mGraphicLog) {
            mLogger.d("encryptedType =" + (int) encryptedType);
        }
        InfoUtil infoUtil = new InfoUtil();
        if (encryptedType == 2 && OfferHelpImpl.getInstance().privateKey != null) {
            if (keyData == null || keyData.length < 4 || data == null) {
                return;
            }
            int keyEncryByPublickLength = infoUtil.bytesToInt(keyData, 0);
            if (keyEncryByPublickLength < 0 || keyEncryByPublickLength > data.length) {
                return;
            }
            byte[] keyEncryByPublic = new byte[keyEncryByPublickLength];
            System.arraycopy(data, 0, keyEncryByPublic, 0, keyEncryByPublickLength);
            byte[] desKeyBytesy = RsaUtils.decryptWithPrivateKey(keyEncryByPublic, OfferHelpImpl.getInstance().privateKey);// 用RSA的私钥解密
            String encryptRandomKey = new String(desKeyBytesy);
            cipher.setKey(encryptRandomKey);// 设置AES加解密的key

            // 取出加密的数据后部分
            byte[] datatemp = new byte[data.length - keyEncryByPublickLength];
            System.arraycopy(data, keyEncryByPublickLength, datatemp, 0, data.length - keyEncryByPublickLength);// 提取加密数据部分

            byte[] abstractedByte = datatemp;
            if (CChelperToolUtil.mGraphicLog) {
                mLogger.d("datatemplenth = " + datatemp.length);
            }
            handleFrame(x, y, width, height, hasHeader, imageType, totalChunks, index, updateId, cipher.decrypt(abstractedByte));
        } else {
            if (xorEncrypted) {
                byte[] keyStream = new AesCipher().decrypt(keyData);
                int keyLen = keyStream.length;
                for (int i = 0; i < data.length; i++) {
                    data[i] ^= keyStream[i % keyLen];
                }
                handleFrame(x, y, width, height, hasHeader, imageType, totalChunks, index, updateId, data);
            } else {
                return;
            }
        }
    }

    private void updateFrameRate() {
        long now = System.currentTimeMillis();
        if (fpsWindowStart == 0) {
            fpsWindowStart = now;
            frameCount = 0;
        }
        frameCount++;
        if (now - fpsWindowStart >= 1000) {
            mLogger.d("framecount" + " frame count per second:" + frameCount);
            if (callback != null) {
                callback.onReceivedFrameCountFromControlled(frameCount);
            }
            frameCount = 0;
            fpsWindowStart = now;
        }
    }

    @Override
    public void onH264Data(byte[] data, int length) {
        mLogger.d("onRemoteDeskTopUpdateH264Data count =" + length);
        updateFrameRate();
        postRefresh(length);
        if (callback != null) {
            callback.onRemoteDesktopUpdateH264Data(data, length);
        }
    }

    public void rightRotate() {
        rotation += 90;
        if (Math.abs(rotation) == 360) {
            rotation = 0;
        }

        int transRotation = rotation;
        if (transRotation < 0) {
            transRotation += 360;
        }

        sendMoreClear();
    }

    public void leftRotate() {

        rotation -= 90;
        if (Math.abs(rotation) == 360) {
            rotation = 0;
        }

        int transRotation = rotation;
        if (transRotation < 0) {
            transRotation += 360;
        }

        sendMoreClear();
    }

    public interface ServerCallback {
        void onServerReady(boolean success, int port);
    }
}
