package com.zalnolio.cchelper.sdk.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.ConnectionStates;
import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.graphic.MediaManager;
import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;
import com.zalnolio.cchelper.sdk.utils.DeviceInfo;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ServerMessageClient extends SocketClient {

    private ServerListener listener;

    public void setListener(ServerListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    private final String resultKey = "result";
    private final String zalnolioIdKey = "zalnolio_id";
    private final String serviceIdKey = "service_id";
    private final String providerIpKey = "provider_ip";
    private final String schemeKey = "scheme";
    private final String phoneKey = "phone";
    private final String audioModeKey = "audio_mode";
    private final String osTypeKey = "os_type";
    private final String remoteInputMethodKey = "remote_inputmethod";
    private final String graphicScaleKey = "graphic_scale";
    private final String graphicModeKey = "graphic_mode";
    private final String remoteMaxSizeKey = "remote_max_size";

    private final int msgLoginResult = 3;
    private final int msgVoiceData = 4;
    private final int msgReconnecting = 5;
    private final int msgReconnectedNotify = 6;
    private final int msgRemoteSettings = 7;
    private final int msgReconnectTimeout = 8;
    private final int msgAudioChannelReady = 9;
    private final int msgInputMethodString = 11;
    private final int msgServerAddress = 12;
    private final int msgControlResult = 13;
    private final int msgGraphicStop = 14;
    private final int msgFileTransferServer = 15;
    private final int msgApkRequest = 16;
    private final int msgTransferReady = 17;
    private final int msgTimeoutEvent = 19;
    private final int msgProviderPaused = 20;
    private final int msgRemoteDesktop = 21;
    private final int msgInvalidParams = 22;
    private final int msgInvalidProvider = 24;
    private final int msgClientLogin = 25;
    private final int msgProviderLeft = 26;
    private final int msgVideoStarted = 27;
    private final int msgSharedScreenStop = 28;
    private final int msgSignal = 29;
    private final int msgStringFromMaster = 34;
    private final int msgAudioDetectStarted = 35;
    private final int msgAudioDetectTimeout = 36;
    private final int msgTextReceived = 37;
    private final int msgServerLeave = 38;
    private final int msgReconnectedLogin = 39;
    private final int msgProviderException = 40;
    private final int msgProviderExit = 41;
    private final int msgProviderReconnected = 42;
    private final int msgComeBack = 43;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgVoiceData:
                    if (listener != null) {
                        listener.onVoiceData((byte[]) msg.obj);
                    }
                    break;
                case 0:
                    if (listener != null) {
                        listener.onConnected();
                    }
                    break;
                case 2:
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                    break;
                case 1:
                    if (listener != null && !closed) {
                        closed = true;
                        listener.onLoginStarted();
                    }
                    break;
                case msgLoginResult:
                    handleLoginRespond(msg);
                    break;
                case msgReconnecting:
                    if (listener != null) {
                        listener.onProviderReconnecting();
                    }
                    break;
                case msgReconnectedNotify:
                    if (listener != null) {
                        listener.onReconnectSuccess();
                    }
                    break;
                case msgRemoteSettings:
                    handleRemoteSettings(msg);
                    break;
                case msgRemoteDesktop:
                    handleRemoteDesktopSettings(msg);
                    break;
                case msgReconnectTimeout:
                    if (listener != null) {
                        listener.onReconnectTimeout();
                    }
                    break;
                case msgAudioChannelReady:
                    if (listener != null) {
                        listener.onAudioChannelReady();
                    }
                    break;
                case msgInputMethodString:
                    if (listener != null) {
                        listener.onInputMethodString((String) msg.obj);
                    }
                    break;
                case msgServerAddress:
                    if (listener != null) {
                        listener.onServerAddress((String) msg.obj, msg.arg1);
                    }
                    break;
                case msgControlResult:
                    if (listener != null) {
                        listener.onControlRespond(msg.arg1 == 1);
                    }
                    break;
                case msgGraphicStop:
                    if (listener != null) {
                        MediaManager.getInstance().stop();
                        listener.onGraphicStopped();
                    }
                    break;
                case msgFileTransferServer:
                    if (listener != null) {
                        Bundle bundle = msg.getData();
                        String pUuid = bundle.getString("p-uuid");
                        String fileServerIp = bundle.getString("");
                        int fileServerPort = bundle.getInt("port");
                        String requestUuid = bundle.getString("uuid");
                        listener.onFileTransferServer(pUuid, fileServerIp,
                                fileServerPort, requestUuid);
                    }
                    break;
                case msgApkRequest:
                    if (listener != null) {
                        Bundle bundle = msg.getData();
                        String apkName = bundle.getString("apk_name");
                        String sessionUuid = bundle.getString("session_uuid");
                        listener.onApkRequest(apkName, sessionUuid);
                    }
                    break;
                case msgTransferReady:
                    if (listener != null) {
                        Bundle bundle = msg.getData();
                        String ip = bundle.getString("provider_ip");
                        int port = bundle.getInt("provider_port");
                        String sessionUuid = bundle.getString("session_uuid");
                        listener.onTransferReady(ip, port, sessionUuid);
                    }
                    break;
                case msgTimeoutEvent:
                    if (listener != null) {
                        listener.onTimeoutEvent();
                    }
                    break;
                case msgProviderPaused:
                    if (listener != null) {
                        listener.onProviderPaused();
                    }
                    break;
                case msgInvalidParams:
                    if (listener != null) {
                        listener.onInvalidParameter();
                    }
                    break;
                case msgInvalidProvider:
                    if (listener != null) {
                        listener.onInvalidProvider();
                    }
                    break;
                case msgClientLogin:
                    handleClientLoginRespond(msg);
                    break;
                case msgProviderLeft:
                    if (listener != null) {
                        listener.onProviderLeft();
                    }
                    break;
                case msgVideoStarted:
                    if (listener != null) {
                        listener.onVideoStarted();
                    }
                    break;
                case msgSharedScreenStop:
                    if (listener != null) {
                        listener.onSharedScreenStop();
                    }
                    break;
                case msgSignal:
                    if (listener != null) {
                        String content = (String) msg.obj;
                        listener.onSignalReceived(content);
                    }
                    break;
                case msgStringFromMaster:
                    if (listener != null) {
                        String content = (String) msg.obj;
                        listener.onReceivedStringFromMaster(content);
                    }
                    break;
                case msgAudioDetectStarted:
                    if (listener != null) {
                        listener.onAudioDetectStarted();
                    }
                    break;
                case msgAudioDetectTimeout:
                    if (listener != null) {
                        listener.onAudioDetectTimeout();
                    }
                    break;
                case msgTextReceived:
                    String content = (String) msg.obj;
                    if (listener != null) {
                        listener.onTextReceived(content);
                    }
                    break;
                case msgServerLeave:
                    if (listener != null) {
                        MediaManager.getInstance().stop();
                        listener.onServerLeave();
                    }
                    break;
                case msgReconnectedLogin:
                    int result = msg.arg1;
                    int resultCode = msg.arg2;
                    mLogger.d("MSG_RECONNECTED_LOGIN_RESPOND " + result + "/" + resultCode);
                    if (listener != null) {
                        listener.onReconnectedLogin(result, resultCode);
                    }
                    break;
                case msgProviderException:
                    if (listener != null) {
                        listener.onProviderException();
                    }
                    break;
                case msgProviderExit:
                    if (listener != null) {
                        listener.onProviderExit();
                    }
                    break;
                case msgProviderReconnected:
                    if (listener != null) {
                        listener.onProviderReconnected();
                    }
                    break;
                case msgComeBack:
                    if (listener != null) {
                        listener.onComeBack(msg.arg1);
                    }
                    break;
            }
        }

    };

    private void handleLoginRespond(Message msg) {
        mLogger.d("handleLoginRespondMsg ");
        if (msg != null) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                short result = bundle.getShort(resultKey);
                if (listener != null) {
                    mLogger.d("handleLoginRespondMsg result = " + result);
                    listener.onLoginRespond(result);
                }
            }
        }
    }

    private void handleClientLoginRespond(Message msg) {
        if (msg != null) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                short result = bundle.getShort(resultKey);
                String providerIp = null;
                short scheme = -1;
                short osType = -1;
                long serviceId = -1;
                if (bundle.containsKey(providerIpKey)) {
                    providerIp = bundle.getString(providerIpKey);
                }
                if (bundle.containsKey(schemeKey)) {
                    scheme = bundle.getShort(schemeKey);
                }
                if (bundle.containsKey(osTypeKey)) {
                    osType = bundle.getShort(osTypeKey);
                }
                if (bundle.containsKey(serviceIdKey)) {
                    serviceId = bundle.getLong(serviceIdKey);
                }
                String zalnolioId = bundle.getString(zalnolioIdKey);
                String phone = bundle.getString(phoneKey);
                short audioMode = bundle.getShort(audioModeKey);
                if (listener != null) {
                    listener.onLoginResult(result, zalnolioId, phone,
                            providerIp, scheme, audioMode, osType, serviceId);
                }
            }
        }
    }

    private void handleRemoteSettings(Message msg) {
        Bundle bundle = msg.getData();
        if (bundle != null) {
            int remoteInputMethod = bundle.getInt(remoteInputMethodKey);
            int graphicScale = bundle.getInt(graphicScaleKey);
            int remoteMaxSize = bundle.getInt(remoteMaxSizeKey);
            if (listener != null) {
                listener.onRemoteSettings(remoteInputMethod, graphicScale,
                        remoteMaxSize);
            }
        }
    }

    private void handleRemoteDesktopSettings(Message msg) {
        Bundle bundle = msg.getData();
        if (bundle != null) {
            int remoteInputMethod = bundle.getInt(remoteInputMethodKey);
            int graphicScale = bundle.getInt(graphicScaleKey);
            int remoteMaxSize = bundle.getInt(remoteMaxSizeKey);
            short graphicMode = bundle.getShort(graphicModeKey);
            int localPort = bundle.getInt("localPort");
            String providerIp = bundle.getString("provider_ip");
            if (listener != null) {
                listener.onRemoteDesktopRequest(remoteInputMethod, graphicScale,
                        remoteMaxSize, graphicMode, localPort, providerIp);
            }
        }
    }

    private void postApkRequest(String apkName, String sessionUuid) {
        Message msg = Message.obtain(mHandler, msgApkRequest);
        Bundle bundle = new Bundle();
        bundle.putString("apk_name", apkName);
        bundle.putString("session_uuid", sessionUuid);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private void postTransferReady(String ip, int port, String sessionUuid) {
        Message msg = Message.obtain(mHandler, msgTransferReady);
        Bundle bundle = new Bundle();
        bundle.putString("provider_ip", ip);
        bundle.putInt("provider_port", port);
        bundle.putString("session_uuid", sessionUuid);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private void postFileTransferServer(String pUuid, String tcpServerIP,
            int tcpServerPort, String uuid) {
        Message msg = Message.obtain(mHandler, msgFileTransferServer);
        Bundle bundle = new Bundle();
        bundle.putString("p-uuid", pUuid);
        bundle.putString("", tcpServerIP);
        bundle.putInt("port", tcpServerPort);
        bundle.putString("uuid", uuid);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    public interface ServerListener {

        void onDisconnected();

        void onConnected();

        void onLoginStarted();

        /**
         * Provider reconnected.
         */
        void onProviderReconnected();

        /**
         * Provider left.
         */
        void onProviderLeft();

        /**
         * Audio channel is ready.
         */
        void onAudioChannelReady();

        /**
         * Video started.
         */
        void onVideoStarted();

        /**
         * Shared mode finished.
         */
        void onSharedScreenStop();

        /**
         * Provider exit
         */
        void onProviderExit();

        /**
         * Login respond.
         */
        void onLoginRespond(short result);

        /**
         * Result of a request sent to the server.
         */
        void onLoginResult(short result, String zalnolioId, String phone,
                String providerIp, short scheme, short audioMode,
                short osType, long serviceId);

        void onProviderReconnecting();

        void onReconnectSuccess();

        void onReconnectedLogin(int result, int resultCode);

        /**
         * Receive remote settings.
         */
        void onRemoteSettings(int remoteInputMethod,
                int graphicScale, int remoteMaxSize);

        void onProviderPaused();

        void onProviderException();

        void onProviderExceptionLeave();

        void onInputMethodString(String text);

        void onTextReceived(String text);

        void onServerAddress(String ip, int port);

        void onControlRespond(boolean agreed);

        /**
         * Receive voice data.
         */
        void onVoiceData(byte[] voice);

        /**
         * Graphic stopped.
         */
        void onGraphicStopped();

        void onFileTransferServer(String pUuid, String fileServerIp,
                int fileServerPort, String uuid);

        void onApkRequest(String apkName, String sessionUuid);

        void onTransferReady(String ip, int port, String sessionUuid);

        /**
         * Timeout.
         */
        void onTimeoutEvent();

        void onInvalidParameter();

        void onInvalidProvider();

        /**
         * Reconnect timeout.
         */
        void onReconnectTimeout();

        void onServerLeave();

        void onSignalReceived(String content);

        void onReceivedStringFromMaster(String content);

        void onRemoteDesktopRequest(int remoteInputMethod,
                int graphicScale, int remoteMaxSize, short graphicMode, int port, String ip);

        void onComeBack(int result);

        void onAudioDetectStarted();

        void onAudioDetectTimeout();
        
        void onScreenShotCapture(String zalnolioId, String phone,
                String providerIp, short scheme, long serviceId);
        
        void onProviderAudioInfo(String zalnolioId, String phone, short audioMode, short osType);
    }

    public ServerMessageClient() {
        super();
    }

    public void connectTo(String host, int port) {
        connect(host, port);
    }

    /**
     * Sends the reconnected login message to the server.
     * 
     * @param clientZalnolioId The zalnolio id.
     * @param context The context.
     * @param reconnect True to send the short form without the connection state.
     */
    public void sendReconnectedLogin(String clientZalnolioId, Context context,
            boolean reconnect) {
        mLogger.d("sendReconnectedLoginMessage:" + clientZalnolioId);
        if (TextUtils.isEmpty(clientZalnolioId)) {
            mLogger.e("clientZalnolioId is empty!");
            onConnectionError(msgInvalidParams);
            return;
        }

        InfoUtil infoUtil = new InfoUtil();
        byte[] clientIDBuf = infoUtil.stringToBytes(clientZalnolioId, 32);
        byte[] clientUuidBuf = infoUtil.stringToBytes(infoUtil.getAppUUID(context), 32);

        // (2+4) + 32 + 32
        byte[] buffer = null;
        if (reconnect) {
            buffer = new byte[70];
        } else {
            // (2+4) + 32 + 32 + 2
            buffer = new byte[72];
        }
        if (reconnect) {
            buffer[0] = 16;
            buffer[1] = 51;
        } else {
            buffer[0] = 16;
            buffer[1] = 33;
        }

        int len = (buffer.length - 2) - 4;
        buffer[2] = (byte) (len >> 24);
        buffer[3] = (byte) (len >> 16);
        buffer[4] = (byte) (len >> 8);
        buffer[5] = (byte) len;

        System.arraycopy(clientIDBuf, 0, buffer, 6, 32);
        System.arraycopy(clientUuidBuf, 0, buffer, 38, 32);
        if (!reconnect) {
            int lastState = ConnectionStates.lastState.value();
            mLogger.d("sendReconnectedLoginMessage: status " + lastState);
            buffer[70] = (byte) (lastState >> 8);
            buffer[71] = (byte) (lastState);
        }
        sendBytes(buffer);
    }

    /**
     * Sends the login message to the server.
     */
    public void sendLogin(String uuid, String password, short scheme,
            String zalnolioId, String phone, String packageName, String model,
            short screenWidth, short screenHeight, Context context) {
        mLogger.d("sendLoginMessage:" + uuid + "/" + model + "/" + screenWidth + "/" + screenHeight);
        if (TextUtils.isEmpty(uuid)) {
            mLogger.e("clientZalnolioId is empty!");
            onConnectionError(msgInvalidParams);
            return;
        } else if (TextUtils.isEmpty(password)) {
            mLogger.e("password is empty!");
            onConnectionError(msgInvalidParams);
            return;
        } else if (TextUtils.isEmpty(packageName)) {
            mLogger.e("PackageName is empty!");
            onConnectionError(msgInvalidParams);
        } else if (TextUtils.isEmpty(model)) {
            mLogger.e("model is empty!");
            onConnectionError(msgInvalidParams);
        } else {
            InfoUtil infoUtil = new InfoUtil();
            DeviceInfo deviceInfo = new DeviceInfo();
            byte[] zalnolioIDbuf = infoUtil.stringToBytes(uuid, 32);
            byte[] callZalnolioIDbuf = infoUtil.stringToBytes(zalnolioId, 32);
            byte[] passwordbuf = infoUtil.stringToBytes(password, 32);
            byte[] macbuf = infoUtil.stringToBytes(deviceInfo.getBTMac(context),
                    18);

            byte[] packageNameBuf = packageName.getBytes();
            byte[] modelBuf;
            try {
                modelBuf = model.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                modelBuf = model.getBytes();
            }

            byte[] appKeyBuf = infoUtil.stringToBytes(infoUtil.getAppKey(context),
                    32);
            byte[] uuidBuf = infoUtil.stringToBytes(infoUtil.getAppUUID(context),
                    32);

            // (2+4) + 32 + 2 + 32 + 32 + 18 + 4 + PackageLen + 4 + modelLen +
            // 2 + 2 + 32 + 32 = 198

            int length = 198;
            if (packageNameBuf != null) {
                length += packageNameBuf.length;
            }
            if (modelBuf != null) {
                length += modelBuf.length;
            }
            byte[] buffer = new byte[length];
            buffer[0] = 16;
            buffer[1] = 1;

            int len = buffer.length - 2 - 4;

            buffer[2] = (byte) (len >> 24);
            buffer[3] = (byte) (len >> 16);
            buffer[4] = (byte) (len >> 8);
            buffer[5] = (byte) len;

            int pos = 6;
            System.arraycopy(zalnolioIDbuf, 0, buffer, pos, 32);
            pos += 32;

            buffer[pos++] = (byte) (scheme >> 8);
            buffer[pos++] = (byte) (scheme);

            System.arraycopy(passwordbuf, 0, buffer, pos, 32);
            pos += 32;

            System.arraycopy(callZalnolioIDbuf, 0, buffer, pos, 32);
            pos += 32;

            System.arraycopy(macbuf, 0, buffer, pos, 18);
            pos += 18;

            int packageLen = 0;
            if (packageNameBuf != null) {
                packageLen = packageNameBuf.length;
            }
            buffer[pos++] = (byte) (packageLen >> 24);
            buffer[pos++] = (byte) (packageLen >> 16);
            buffer[pos++] = (byte) (packageLen >> 8);
            buffer[pos++] = (byte) (packageLen);

            if (packageLen > 0) {
                System.arraycopy(packageNameBuf, 0, buffer, pos, packageLen);
                pos += packageLen;
            }

            int modelLen = 0;
            if (modelBuf != null) {
                modelLen = modelBuf.length;
            }

            buffer[pos++] = (byte) (modelLen >> 24);
            buffer[pos++] = (byte) (modelLen >> 16);
            buffer[pos++] = (byte) (modelLen >> 8);
            buffer[pos++] = (byte) (modelLen);

            if (modelLen > 0) {
                System.arraycopy(modelBuf, 0, buffer, pos, modelLen);
                pos += modelLen;
            }

            buffer[pos++] = (byte) (screenWidth >> 8);
            buffer[pos++] = (byte) (screenWidth);

            buffer[pos++] = (byte) (screenHeight >> 8);
            buffer[pos++] = (byte) (screenHeight);

            System.arraycopy(appKeyBuf, 0, buffer, pos, 32);
            pos += 32;
            System.arraycopy(uuidBuf, 0, buffer, pos, 32);
            pos += 32;
            sendBytes(buffer);
        }
    }

    public void sendAudioTimeout() {
        mLogger.d("sendAudioTimeoutMessage");
        byte[] buffer = new byte[] {};
        sendAudioFrame(buffer, buffer.length);
    }

    private void sendAudioFrame(byte[] bytes, int length) {
        byte[] buffer = new byte[length + 2 + 4];
        buffer[0] = 0;
        buffer[1] = 48;
        buffer[2] = (byte) (length >> 24);
        buffer[3] = (byte) (length >> 16);
        buffer[4] = (byte) (length >> 8);
        buffer[5] = (byte) length;
        System.arraycopy(bytes, 0, buffer, 6, length);
        sendBytes(buffer);
    }

    /**
     * Send request to server.
     * 
     * @param clientZalnolioId
     */
    public void sendRequest(String clientZalnolioId) {
        mLogger.d("sendRequestMessage:" + clientZalnolioId);
        if (TextUtils.isEmpty(clientZalnolioId)) {
            mLogger.e("providerId is empty!");
            onConnectionError(msgInvalidProvider);
            return;
        }

        InfoUtil infoUtil = new InfoUtil();
        byte[] clientIDBuf = infoUtil.stringToBytes(clientZalnolioId, 32);

        // (2+4) + 32
        byte[] buffer = new byte[38];
        buffer[0] = 16;
        buffer[1] = 3;

        int len = (buffer.length - 2) - 4;
        buffer[2] = (byte) (len >> 24);
        buffer[3] = (byte) (len >> 16);
        buffer[4] = (byte) (len >> 8);
        buffer[5] = (byte) len;

        System.arraycopy(clientIDBuf, 0, buffer, 6, 32);
        sendBytes(buffer);
    }

    public void sendCancelRequest() {
        mLogger.d("send cancel request to server");
        // bare 0x100B (4107, as the helper decodes a cancel); the server tells the helper
        sendBytes(new byte[] {0x10, 0x0B});
    }

    public void sendCancelRequestAccepted() {
        mLogger.d("send cancel request accepted to server");
        // bare 0x100D (4109, as the helper decodes a cancel after acceptance); the server tells the helper
        sendBytes(new byte[] {0x10, 0x0D});
    }

    @Override
    protected boolean handleCommand(InputStream stream) throws IOException {
        synchronized (stream) {
            if (CChelperToolUtil.mGraphicLog) {
                mLogger.d("Thread " + Thread.currentThread().getName()
                        + " decodeServerMessage");
            }

            // Bytes left in the current message, skipped after the switch.
            int len = 0;
            byte[] typeBuffer = new byte[2];
            byte[] lenBuffer = new byte[4];
            byte[] resultBuffer = new byte[2];
            byte[] ipBuffer = new byte[50];
            byte[] pathBuffer = new byte[1];
            byte[] modeBuffer = new byte[1];

            // Read server type.
            if (readFully(stream, typeBuffer, 2)) {
                InfoUtil infoUtil = new InfoUtil();
                short serverType = infoUtil.bytesToShort(typeBuffer, 0);
                mLogger.d("Incoming ServerMessage Type is:" + serverType);
                switch (serverType) {
                    case 0x1002: {
                        mLogger.d("TYPE_SERVER_RETURN_CLIENT_LOGIN");
                        // Read content length.
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        int contentLen = infoUtil.bytesToInt(lenBuffer, 0);

                        // Read result.
                        if (!readFully(stream, resultBuffer, 2)) {
                            return false;
                        }

                        short result = infoUtil.bytesToShort(resultBuffer, 0);

                        contentLen = contentLen - 2;

                        mLogger.d("Incoming ServerMessage result is:" + result);
                        if (contentLen > 0) {
                            if (readPayload(stream, contentLen) == null) {
                                return false;
                            }
                        }

                        postLoginResult(result);

                        break;
                    }
                    case 0x1034: {
                        mLogger.d("TYPE_SERVER_RETURN_RECONNECTED_CLIENT_LOGIN_LOCAL");
                        // Read content length.
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        len = infoUtil.bytesToInt(lenBuffer, 0);

                        // Read result.
                        if (!readFully(stream, resultBuffer, 2)) {
                            return false;
                        }

                        short result = infoUtil.bytesToShort(resultBuffer, 0);

                        len = len - 2;

                        postReconnectedLogin(result, 1);
                        break;
                    }
                    case 0x1022: {
                        mLogger.d("TYPE_SERVER_RETURN_RECONNECTED_CLIENT_LOGIN");
                        // Read content length.
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        len = infoUtil.bytesToInt(lenBuffer, 0);

                        // Read result.
                        if (!readFully(stream, resultBuffer, 2)) {
                            return false;
                        }

                        short result = infoUtil.bytesToShort(resultBuffer, 0);

                        len = len - 2;
                        short resultCode;

                        if (result == 1) {
                            if (!readFully(stream, resultBuffer, 2)) {
                                return false;
                            }

                            resultCode = infoUtil.bytesToShort(resultBuffer, 0);
                            mLogger.d("Incoming ServerMessage result is:"
                                    + result + "/" + resultCode);
                            len = len - 2;
                        } else {
                            resultCode = 3;
                        }
                        postReconnectedLogin(result, resultCode);
                        break;
                    }
                    case 0x1004: {
                        mLogger.d("TYPE_SERVER_REQUEST_RETURN");
                        // Read content length.
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        len = infoUtil.bytesToInt(lenBuffer, 0);

                        // Read result.
                        if (!readFully(stream, resultBuffer, 2)) {
                            return false;
                        }

                        short result = infoUtil.bytesToShort(resultBuffer, 0);

                        len = len - 2;

                        mLogger.d("Incoming request result is:" + result);
                        String zalnolioId = null;
                        String phone = null;
                        String providerIp = null;
                        short scheme = -1;
                        short audioMode = -1;
                        short osType = -1;
                        long serviceId = 0;
                        switch (result) {
                            case 2:
                                byte[] bytes = new byte[32];
                                if (!readFully(stream, bytes, 32)) {
                                    return false;
                                }

                                zalnolioId = new String(bytes, "UTF-8")
                                        .trim();

                                len = len - 32;

                                bytes = new byte[32];
                                if (!readFully(stream, bytes, 32)) {
                                    return false;
                                }
                                phone = new String(bytes, "UTF-8").trim();

                                len = len - 32;

                                bytes = new byte[50];
                                if (!readFully(stream, bytes, 50)) {
                                    mLogger.d("read provider ip error return.");
                                    return false;
                                }

                                len = len - 50;
                                byte ipLen = bytes[0];
                                providerIp = new String(bytes, 1, 49).trim()
                                        .split("%")[0];
                                mLogger.d("Incoming ServerMessage provider ip" + providerIp);
                                bytes = new byte[2];

                                // capture scheme
                                if (!readFully(stream, bytes, 2)) {
                                    return false;
                                }
                                scheme = infoUtil.bytesToShort(bytes, 0);
                                mLogger.d("ScreenShot Capture Scheme is "
                                        + scheme);

                                len = len - 2;

                                // audio mode
                                if (!readFully(stream, bytes, 2)) {
                                    return false;
                                }
                                audioMode = infoUtil.bytesToShort(bytes, 0);
                                mLogger.d("Provider AudioMode is " + audioMode);

                                len = len - 2;

                                // OS Type
                                if (!readFully(stream, bytes, 2)) {
                                    return false;
                                }

                                osType = infoUtil.bytesToShort(bytes, 0);
                                mLogger.d("Provider OS Type is " + osType);

                                len = len - 2;

                                bytes = new byte[8];
                                if (!readFully(stream, bytes, 8)) {
                                    return false;
                                }
                                serviceId = infoUtil.bytesToLong(bytes);
                                mLogger.d("ServiceID is " + serviceId);

                                len = len - 8;

                                break;
                            default:
                                break;
                        }
                        postClientLogin(result, zalnolioId, phone, providerIp,
                                scheme, audioMode, osType, serviceId);
                        break;
                    }
                    case 0x204: {
                        byte[] bytes = new byte[50];
                        if (!readFully(stream, bytes, 50)) {
                            return false;
                        }

                        byte ipLen = bytes[0];
                        String providerIp = new String(bytes, 1, 49).trim().split("%")[0];
                        mLogger.d("Incoming ServerMessage providerIp is:" + providerIp);

                        bytes = new byte[2];
                        if (!readFully(stream, bytes, 2)) {
                            mLogger.d("read provider ip error return.");
                            return false;
                        }

                        int providerPort = infoUtil.getUnsignedShort(infoUtil.bytesToShort(bytes, 0));
                        mLogger.d("server return providerip:" + providerIp + " port:"
                                + providerPort);

                        postServerAddress(providerIp, providerPort);
                        break;
                    }
                    case 0x2D0:
                        onConnectionError(msgInvalidProvider);
                        break;
                    case 0x80: {
                        mLogger.d("TYPE_SERVER_RETURN_CLIENT_VOICE");

                        // Read content length.
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        int contentLen = infoUtil.bytesToInt(lenBuffer, 0);

                        byte[] snd = readPayload(stream, contentLen);

                        if (snd == null) {
                            return false;
                        }

                        postVoiceData(snd);
                        break;
                    }
                    case 0x4B:
                        onConnectionError(msgAudioChannelReady);
                        break;
                    case 0x4D: {
                        byte[] sizeBuffer = new byte[2];

                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        int contentLen = infoUtil.bytesToInt(lenBuffer, 0);

                        if (!readFully(stream, sizeBuffer, 2)) {
                            return false;
                        }
                        int mInputMethod = infoUtil.bytesToShort(sizeBuffer, 0);
                        contentLen -= 2;
                        mLogger.d("support remote inputmethod : " + mInputMethod);

                        if (!readFully(stream, sizeBuffer, 2)) {
                            return false;
                        }
                        int mScale = infoUtil.bytesToShort(sizeBuffer, 0);
                        contentLen -= 2;
                        mLogger.d("support graphic scaled");

                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }
                        int mMaxSize = infoUtil.bytesToInt(lenBuffer, 0);
                        contentLen -= 4;

                        if (contentLen > 0) {
                            if (readPayload(stream, contentLen) == null) {
                                return false;
                            }
                        }
                        postRemoteSettings(mInputMethod, mScale, mMaxSize);
                        break;
                    }
                    case 0x5D: {
                        mLogger.d("TYPE_PROVIDER_CLIENT_REMOTE_DESKTOP_REQUEST_DIRECTLY");
                        byte[] sizeBuffer = new byte[2];
                        byte[] modeBuffer2 = new byte[2];
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        int contentLen = infoUtil.bytesToInt(lenBuffer, 0);
                        if (!readFully(stream, sizeBuffer, 2)) {
                            return false;
                        }

                        contentLen -= 2;
                        int mInputMethod = infoUtil.bytesToShort(sizeBuffer, 0);
                        mLogger.d("support remote inputmethod : "
                                + mInputMethod);

                        if (!readFully(stream, sizeBuffer, 2)) {
                            return false;
                        }

                        contentLen -= 2;
                        int mScale = infoUtil.bytesToShort(sizeBuffer, 0);
                        mLogger.d("support graphic scaled");

                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        int mMaxSize = infoUtil.bytesToInt(lenBuffer, 0);
                        contentLen -= 4;
                        if (!readFully(stream, modeBuffer2, 2)) {
                            return false;
                        }

                        contentLen -= 2;

                        short graphicMode = infoUtil
                                .bytesToShort(modeBuffer2, 0);
                        mLogger.d("graphicMode " + graphicMode);

                        int port = 0;
                        String content = null;
                        if (contentLen >= 4) {
                            if (!readFully(stream, lenBuffer, 4)) {
                                return false;
                            }

                            port = infoUtil.bytesToInt(lenBuffer, 0);
                            contentLen -= 4;
                            if (!readFully(stream, ipBuffer, 50)) {
                                mLogger.d("read provider ip error return.");
                                return false;
                            }
                            contentLen -= 50;
                            byte ipLen = ipBuffer[0];
                            content = new String(ipBuffer, 1, 49).trim().split("%")[0];
                        }

                        mLogger.d("Incoming ServerMessage provider ip" + content);

                        if (contentLen > 0) {
                            if (readPayload(stream, contentLen) == null) {
                                return false;
                            }
                        }

                        postRemoteDesktop(mInputMethod, mScale, mMaxSize,
                                graphicMode, port, content);
                        break;
                    }
                    case 0x72:
                        mLogger.d("TYPE_PROVIDER_EXCEPTION_LEAVE");
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }
                        len = infoUtil.bytesToInt(lenBuffer, 0);

                        onConnectionError(msgProviderException);
                        break;
                    case 0x55:
                        mLogger.d("TYPE_PROVIDER_RECONNECTED_TIMEOUT");
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }
                        len = infoUtil.bytesToInt(lenBuffer, 0);
                        onConnectionError(msgProviderExit);
                        break;
                    case 0x73:
                        mLogger.d("TYPE_PROVIDER_RECONNECTED_SUCCESS");
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }
                        len = infoUtil.bytesToInt(lenBuffer, 0);
                        onConnectionError(msgProviderReconnected);
                        break;
                    case 0x9C: {
                        mLogger.d("TYPE_FILE_TRANSFER_REQUIRE_CLIENT_CONNECT");
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }
                        len = infoUtil.bytesToInt(lenBuffer, 0);

                        byte[] bytes = new byte[32];
                        if (!readFully(stream, bytes, 32)) {
                            return false;
                        }
                        String uuid = new String(bytes).trim();
                        len -= 32;

                        bytes = new byte[32];
                        if (!readFully(stream, bytes, 32)) {
                            return false;
                        }
                        String pUuid = new String(bytes).trim();
                        len -= 32;

                        bytes = new byte[50];
                        if (!readFully(stream, bytes, 50)) {
                            return false;
                        }

                        byte ipLen = bytes[0];
                        String fileServerIp = new String(bytes, 1, 49).trim()
                                .split("%")[0];
                        mLogger.d("FileTransfer server ip is:" + fileServerIp);
                        len -= 50;

                        int fileServerPort = 0;
                        byte[] portBuf = new byte[4];
                        if (!readFully(stream, portBuf, 4)) {
                            mLogger.d("read filetransfer server port error return.");
                            return false;
                        }
                        fileServerPort = infoUtil.bytesToInt(portBuf, 0);
                        len -= 4;
                        mLogger.d("FileTransfer server ip:" + fileServerIp
                                + " port:" + fileServerPort + " P-UUID:" + pUuid);
                        postFileTransferServer(pUuid, fileServerIp,
                                fileServerPort, uuid);
                        break;
                    }
                    case 0xE3: {
                        mLogger.d("TYPE_APK_TCP_TRANSFER_TRY 0xE3");
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        len = infoUtil.bytesToInt(lenBuffer, 0);

                        byte[] bytes = new byte[32];
                        if (!readFully(stream, bytes, 32)) {
                            return false;
                        }
                        String mSessionUuid = new String(bytes).trim();
                        len -= 32;

                        bytes = new byte[50];
                        if (!readFully(stream, bytes, 50)) {
                            mLogger.d("read provider ip error return.");
                            return false;
                        }

                        byte ipLen = bytes[0];
                        String ip = new String(bytes, 1, 49).trim().split("%")[0];
                        len -= 50;

                        bytes = new byte[2];
                        if (!readFully(stream, bytes, 2)) {
                            mLogger.d("read provider port error return.");
                            return false;
                        }
                        len -= 2;

                        int providerPort = infoUtil.getUnsignedShort(infoUtil.bytesToShort(bytes, 0));
                        mLogger.d("server return providerip:" + ip + " port:"
                                + providerPort);
                        postTransferReady(ip, providerPort, mSessionUuid);
                        break;
                    }
                    case 0x400: {
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        int strLength = infoUtil.bytesToInt(lenBuffer, 0);

                        byte[] strBuffer = readPayload(stream, strLength);
                        if (strBuffer == null) {
                            return false;
                        }

                        postStringMessage(new String(strBuffer), msgTextReceived);
                        break;
                    }
                    case 0x7A:
                        mHandler.sendEmptyMessage(msgTimeoutEvent);
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        len = infoUtil.bytesToInt(lenBuffer, 0);
                        break;
                    case 0xE8:
                        mHandler.sendEmptyMessage(msgProviderPaused);
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        len = infoUtil.bytesToInt(lenBuffer, 0);
                        break;
                    case 0x50:
                        mLogger.d("TYPE_PROVIDER_LEAVE");
                        onConnectionError(msgGraphicStop);
                        break;
                    case 0xA0F:
                        mLogger.d("TYPE_PROVIDER_AUDIO_DETECT_TIMEOUT 0xa0f");
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }
                        len = infoUtil.bytesToInt(lenBuffer, 0);

                        onConnectionError(msgAudioDetectTimeout);
                        break;
                    case 0xA70:
                        mLogger.d("TYPE_SERVER_RETURN_START_AUDIO_DETECT 0xa70 ");
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }
                        len = infoUtil.bytesToInt(lenBuffer, 0);
                        onConnectionError(msgAudioDetectStarted);
                        break;
                    case 0x110B:
                        onConnectionError(msgVideoStarted);
                        break;
                    case 0x110D:
                        onConnectionError(msgSharedScreenStop);
                        break;
                    case 0x201: {
                        mLogger.d("Received signal from callee");
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        int contentLen = infoUtil.bytesToInt(lenBuffer, 0);

                        byte[] bytes = readPayload(stream, contentLen);
                        if (bytes == null) {
                            return false;
                        }
                        postSignalReceived(new String(bytes, "UTF-8"));
                        break;
                    }
                    case 0xAE:
                        mLogger.d("TYPE_RECEIVED_SERVER_LEAVE");
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }
                        len = infoUtil.bytesToInt(lenBuffer, 0);
                        onConnectionError(msgServerLeave);
                        break;
                    case 0xA8: {
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        int contentLen = infoUtil.bytesToInt(lenBuffer, 0);

                        byte[] bytes = readPayload(stream, contentLen);
                        if (bytes == null) {
                            return false;
                        }
                        String text = new String(bytes);
                        mLogger.d("TYPE_SEND_STRING_REQUEST  string = " + text);
                        postStringMessage(text, msgStringFromMaster);
                        break;
                    }
                    case 0x1E0: {
                        mLogger.d("TYPE_CLIENT_COME_BACK");

                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        if (!readFully(stream, resultBuffer, 2)) {
                            return false;
                        }

                        short resultCode = infoUtil.bytesToShort(resultBuffer, 0);
                        len = infoUtil.bytesToInt(lenBuffer, 0) - 2;

                        Message msg = mHandler.obtainMessage(msgComeBack);
                        msg.arg1 = resultCode;
                        msg.sendToTarget();
                        break;
                    }
                    case 0x690: {
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }
                        len = infoUtil.bytesToInt(lenBuffer, 0);
                        byte[] bytes = new byte[32];
                        if (!readFully(stream, bytes, 32)) {
                            return false;
                        }
                        String zalnolioId = new String(bytes).trim();
                        len -= 32;

                        bytes = new byte[32];
                        if (!readFully(stream, bytes, 32)) {
                            return false;
                        }
                        String phone = new String(bytes).trim();
                        len -= 32;
                        if (!readFully(stream, ipBuffer, 50)) {
                            mLogger.d("read provider ip error return.");
                            return false;
                        }
                        len -= 50;
                        byte ipLen = ipBuffer[0];
                        String providerIp = new String(ipBuffer, 1, 49).trim().split("%")[0];
                        mLogger.d("Incoming ServerMessage provider ip" + providerIp);
                        bytes = new byte[2];

                        // capture scheme
                        if (!readFully(stream, bytes, 2)) {
                            return false;
                        }
                        short scheme = infoUtil.bytesToShort(bytes, 0);
                        mLogger.d("ScreenShot Capture Scheme is " + scheme);
                        len -= 2;
                        
                        byte[] bytesForLong = new byte[8];
                        if (!readFully(stream, bytesForLong, 8)) {
                            return false;
                        }
                        long serviceId = infoUtil.bytesToLong(bytesForLong);
                        mLogger.d("ServiceID is " + serviceId);
                        len -= 8;
                        
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onScreenShotCapture(zalnolioId, phone,
                                            providerIp, scheme, serviceId);
                                }
                            }
                        });
                        break;
                    }
                    case 0x132: {
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }
                        len = infoUtil.bytesToInt(lenBuffer, 0);
                        byte[] bytes = new byte[32];
                        if (!readFully(stream, bytes, 32)) {
                            return false;
                        }
                        String zalnolioId = new String(bytes).trim();
                        len -= 32;

                        bytes = new byte[32];
                        if (!readFully(stream, bytes, 32)) {
                            return false;
                        }
                        String phone = new String(bytes).trim();
                        len -= 32;

                        bytes = new byte[2];
                        if (!readFully(stream, bytes, 2)) {
                            return false;
                        }
                        short audioMode = infoUtil.bytesToShort(bytes, 0);
                        mLogger.d("Provider AudioMode is " + audioMode);
                        len -= 2;

                        bytes = new byte[2];
                        if (!readFully(stream, bytes, 2)) {
                            return false;
                        }
                        short osType = infoUtil.bytesToShort(bytes, 0);
                        mLogger.d("Provider OS Type is " + osType);
                        len -= 2;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onProviderAudioInfo(zalnolioId, phone, audioMode, osType);
                                }
                            }
                        });
                        break;
                    }
                    case 0x0C: {
                        if (!readFully(stream, pathBuffer, 1)) {
                            return false;
                        }
                        byte path = pathBuffer[0];
                        mLogger.d("Incoming ServerMessage path is:" + path);
                        if (!readFully(stream, modeBuffer, 1)) {
                            mLogger.d("read provider ip error return.");
                            return false;
                        }
                        byte mode = modeBuffer[0];
                        mLogger.d("Incoming ServerMessage mode is:" + mode);
                        if (path == 1) {
                            postControlRespond(mode != 0);
                        }
                        break;
                    }
                    case 0x45:
                        mLogger.d("get 0x45 -> " + System.currentTimeMillis());
                        onConnectionError(msgReconnectedNotify);
                        break;
                    case 0x46:
                        onConnectionError(msgReconnecting);
                        break;
                    case 0x4F: {
                        mLogger.d("TYPE_INPUT_METHOD_STRING");
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        int contentLen = infoUtil.bytesToInt(lenBuffer, 0);

                        byte[] bytes = readPayload(stream, contentLen);
                        if (bytes == null) {
                            return false;
                        }
                        postInputMethodString(new String(bytes));
                        break;
                    }
                    case 0xA1:
                        onConnectionError(msgReconnectTimeout);
                        break;
                    case 0xE0: {
                        if (!readFully(stream, lenBuffer, 4)) {
                            return false;
                        }

                        int contentLen = infoUtil.bytesToInt(lenBuffer, 0);

                        byte[] bytes = new byte[32];
                        if (!readFully(stream, bytes, 32)) {
                            return false;
                        }
                        String sessionUuid = new String(bytes).trim();
                        contentLen -= 32;

                        bytes = readPayload(stream, contentLen);
                        if (bytes == null) {
                            return false;
                        }
                        postApkRequest(new String(bytes, "UTF-8").trim(), sessionUuid);
                        break;
                    }
                    case 0x140:
                        onConnectionError(msgProviderLeft);
                        break;
                    case 0x1F0:
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onProviderExceptionLeave();
                                }
                            }
                        });
                        break;
                    default:
                        mLogger.e("Receive unknown type from server, type="
                                + serverType);
                        handleUnknownType(stream);
                        break;
                }

                if ((len > 0) && (readPayload(stream, len) == null)) {
                    return false;
                }

                return true;
            }
            
            return false;
        }
    }

    private byte[] readPayload(InputStream stream, int length) throws IOException {
        if (length < 0) {
            return null;
        }
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            if (!readFully(stream, chunk, n)) {
                return null;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private void postStringMessage(String content, int what) {
        Message msg = mHandler.obtainMessage(what);
        msg.obj = content;
        msg.sendToTarget();
    }

    private void postSignalReceived(String content) {
        Message msg = mHandler.obtainMessage(msgSignal);
        msg.obj = content;
        msg.sendToTarget();
    }

    @Override
    protected void onConnectionError(int status) {
        mHandler.obtainMessage(status).sendToTarget();
    }

    private void postVoiceData(byte[] voice) {
        Message msg = mHandler.obtainMessage(msgVoiceData);
        msg.obj = voice;
        msg.sendToTarget();
    }

    private void postLoginResult(short result) {
        Message msg = mHandler.obtainMessage(msgLoginResult);
        Bundle bundle = new Bundle();
        bundle.putShort(resultKey, result);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private void postReconnectedLogin(short result, int errorCode) {
        Message msg = mHandler.obtainMessage(msgReconnectedLogin);
        msg.arg1 = result;
        msg.arg2 = errorCode;
        msg.sendToTarget();
    }

    private void postClientLogin(short result, String zalnolioId,
            String phone, String providerIp, short scheme,
            short audioMode, short osType, long serviceId) {
        Message msg = mHandler.obtainMessage(msgClientLogin);
        Bundle bundle = new Bundle();
        bundle.putShort(resultKey, result);
        if (providerIp != null) {
            bundle.putString(providerIpKey, providerIp);
        }
        if (scheme != -1) {
            bundle.putShort(schemeKey, scheme);
        }
        if (osType != -1) {
            bundle.putShort(osTypeKey, osType);
        }
        if (serviceId != -1) {
            bundle.putLong(serviceIdKey, serviceId);
        }
        bundle.putShort(audioModeKey, audioMode);
        bundle.putString(zalnolioIdKey, zalnolioId);
        bundle.putString(phoneKey, phone);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private void postRemoteSettings(int remoteInputMethod,
            int graphicScale, int remoteMaxSize) {
        Message msg = mHandler.obtainMessage(msgRemoteSettings);
        Bundle bundle = new Bundle();
        bundle.putInt(remoteInputMethodKey, remoteInputMethod);
        bundle.putInt(graphicScaleKey, graphicScale);
        bundle.putInt(remoteMaxSizeKey, remoteMaxSize);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private void postRemoteDesktop(int remoteInputMethod, int graphicScale,
            int remoteMaxSize, short graphicMode, int localPort, String providerIp) {
        Message msg = mHandler.obtainMessage(msgRemoteDesktop);
        Bundle bundle = new Bundle();
        bundle.putInt(remoteInputMethodKey, remoteInputMethod);
        bundle.putInt(graphicScaleKey, graphicScale);
        bundle.putInt(remoteMaxSizeKey, remoteMaxSize);
        bundle.putShort(graphicModeKey, graphicMode);
        bundle.putInt("localPort", localPort);
        bundle.putString(providerIpKey, providerIp);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private void postInputMethodString(String method) {
        Message msg = mHandler.obtainMessage(msgInputMethodString);
        msg.obj = method;
        msg.sendToTarget();
    }

    private void postServerAddress(String ip, int port) {
        Message msg = mHandler.obtainMessage(msgServerAddress);
        msg.obj = ip;
        msg.arg1 = port;
        msg.sendToTarget();
    }

    private void postControlRespond(boolean agreed) {
        Message msg = mHandler.obtainMessage(msgControlResult);
        msg.arg1 = agreed ? 1 : 0;
        msg.sendToTarget();
    }

    public void setAudioEnabled(boolean enabled) {
    }

    /**
     * Sends a payload wrapped in a 0x0030 frame.
     * 
     * @param payLoad
     */
    public void sendPayload(byte[] payLoad) {
        if (payLoad == null || payLoad.length == 0) {
            return;
        }
        byte[] buffer = new byte[payLoad.length + 6];
        buffer[0] = 0;
        buffer[1] = 48;

        int bodyLen = payLoad.length;
        buffer[2] = (byte) (bodyLen >> 24);
        buffer[3] = (byte) (bodyLen >> 16);
        buffer[4] = (byte) (bodyLen >> 8);
        buffer[5] = (byte) bodyLen;
        System.arraycopy(payLoad, 0, buffer, 6, bodyLen);
        sendBytes(buffer);
    }

    /**
     * Sends data as a 0x0080 message inside a 0x0030 frame.
     * 
     * @param bytes The data.
     */
    public void sendDataFrame(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        int length = bytes.length;
        byte[] tmp = new byte[length + 12];
        tmp[0] = 0;
        tmp[1] = 48;
        int pos = 2;
        int size = length + 6;
        tmp[pos++] = (byte) (size >> 24);
        tmp[pos++] = (byte) (size >> 16);
        tmp[pos++] = (byte) (size >> 8);
        tmp[pos++] = (byte) size;

        tmp[pos++] = 0;
        tmp[pos++] = -128;

        tmp[pos++] = (byte) (length >> 24);
        tmp[pos++] = (byte) (length >> 16);
        tmp[pos++] = (byte) (length >> 8);
        tmp[pos++] = (byte) length;

        System.arraycopy(bytes, 0, tmp, pos, length);
        pos += length;
        sendBytes(tmp);
    }

    public void sendClientRegister() {
        mLogger.d("send client to server");
        sendBytes(new byte[] {});
    }

    public void sendHeartbeat() {
        mLogger.d("send heartbeat to server");
        sendBytes(new byte[] {});
    }

    public void sendPingRespond() {
        mLogger.d("send ping respond to server");
        sendBytes(new byte[] {});
    }

    /**
     * Sends whether remote control is agreed (0x0130) or refused (0x0230).
     * 
     * @param agree
     */
    public void sendControlRespond(boolean agree) {
        mLogger.d("send control respond to server :" + agree);
        int length = 2;
        byte[] buffer = new byte[length];
        int type;
        if (agree) {
            type = 0x0130;
        } else {
            type = 0x0230;
        }
        buffer[0] = (byte) (type >> 8);
        buffer[1] = (byte) type;
        sendBytes(buffer);
    }

    /**
     * Send come back request.
     */
    public void sendComebackMessage() {
        mLogger.d("send comeback message to server");
        // 0x01E0 with an empty body; the server confirms with 0x01E0 [result u16]
        sendBytes(new byte[] {0x01, (byte) 0xE0, 0x00, 0x00, 0x00, 0x00});
    }

    /**
     * Send audio detect result.
     * 
     * @param path The audio path.
     * @param mode The audio detect mode.
     */
    public void sendAudioDetectResult(byte path, byte mode) {
        mLogger.d("sendAudioDetectResult path:" + path + " mode:" + mode);
        int length = 6;
        byte[] buffer = new byte[length];
        buffer[0] = 0x00;
        buffer[1] = 0x09;
        buffer[2] = path;
        buffer[3] = mode;
        buffer[4] = 0x00;
        buffer[5] = 0x00;
        sendBytes(buffer);
    }

    public void sendSignal(String signal) {
        mLogger.d("send signal : " + signal);
        if (TextUtils.isEmpty(signal)) {
            mLogger.e("signal is empty.");
            return;
        }
        byte[] signalBytes;
        try {
            signalBytes = signal.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            signalBytes = signal.getBytes();
        }
        byte[] buffer = new byte[6 + signalBytes.length];
        buffer[0] = 3;
        buffer[1] = 1;

        int bodyLen = signalBytes.length;
        buffer[2] = (byte) (bodyLen >> 24);
        buffer[3] = (byte) (bodyLen >> 16);
        buffer[4] = (byte) (bodyLen >> 8);
        buffer[5] = (byte) bodyLen;
        System.arraycopy(signalBytes, 0, buffer, 6, bodyLen);
        sendFrame(buffer, buffer.length);
    }

    public void sendStringToMaster(String string) {
        mLogger.d("sendStringToMaster: string = " + string);
        byte[] bytes = string.getBytes();
        byte[] buffer = new byte[6 + bytes.length];
        buffer[0] = 0;
        buffer[1] = (byte) 0xA8;

        int bodyLen = bytes.length;
        buffer[2] = (byte) (bodyLen >> 24);
        buffer[3] = (byte) (bodyLen >> 16);
        buffer[4] = (byte) (bodyLen >> 8);
        buffer[5] = (byte) bodyLen;
        System.arraycopy(bytes, 0, buffer, 6, bodyLen);
        sendFrame(buffer, buffer.length);
    }

    public void sendGraphicReconnect() {
        mLogger.d("sendGrapicReconnectMessage");
        byte[] buffer = new byte[] {};
        sendFrame(buffer, buffer.length);
    }

    public void sendIceServers(String iceServers) {
        mLogger.d("send ice servers : " + iceServers);
        if (TextUtils.isEmpty(iceServers)) {
            mLogger.e("iceServers is empty.");
            return;
        }
        byte[] bytes;
        try {
            bytes = iceServers.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            bytes = iceServers.getBytes();
        }
        byte[] buffer = new byte[6 + bytes.length];
        buffer[0] = 3;
        buffer[1] = 0;

        int bodyLen = bytes.length;
        buffer[2] = (byte) (bodyLen >> 24);
        buffer[3] = (byte) (bodyLen >> 16);
        buffer[4] = (byte) (bodyLen >> 8);
        buffer[5] = (byte) bodyLen;
        System.arraycopy(bytes, 0, buffer, 6, bodyLen);
        sendFrame(buffer, buffer.length);
    }

    private void sendFrame(byte[] bytes, int length) {
        byte[] buffer = new byte[length + 2 + 4];
        buffer[0] = 0;
        buffer[1] = 48;
        buffer[2] = (byte) (length >> 24);
        buffer[3] = (byte) (length >> 16);
        buffer[4] = (byte) (length >> 8);
        buffer[5] = (byte) length;
        System.arraycopy(bytes, 0, buffer, 6, length);
        sendBytes(buffer);
    }

    public void sendScreenShareReturn(boolean isSupport) {
        mLogger.d("send return message for sharedscreen :" + isSupport);
        // (2+4) + 2 + 4 + 1
        byte[] buffer = new byte[13];
        buffer[0] = 0;
        buffer[1] = 48;

        int len = 7;
        buffer[2] = (byte) (len >> 24);
        buffer[3] = (byte) (len >> 16);
        buffer[4] = (byte) (len >> 8);
        buffer[5] = (byte) len;

        int type = 78;
        buffer[6] = (byte) ((type >> 8) & 0xFF);
        buffer[7] = (byte) (type & 0xFF);

        int result = 1;
        buffer[8] = (byte) ((result >> 24) & 0xFF);
        buffer[9] = (byte) ((result >> 16) & 0xFF);
        buffer[10] = (byte) ((result >> 8) & 0xFF);
        buffer[11] = (byte) (result & 0xFF);

        buffer[12] = (byte) (isSupport ? 0x01 : 0x00);

        sendBytes(buffer);
    }

    public void sendScreenShareDirectReturn(boolean isSupport) {
        mLogger.d("send return message for sharedscreen directly:" + isSupport);
        // (2+4) + 2 + 4 + 1
        byte[] buffer = new byte[13];
        buffer[0] = 0;
        buffer[1] = 48;

        int len = 7;
        buffer[2] = (byte) (len >> 24);
        buffer[3] = (byte) (len >> 16);
        buffer[4] = (byte) (len >> 8);
        buffer[5] = (byte) len;

        int type = 94;
        buffer[6] = (byte) ((type >> 8) & 0xFF);
        buffer[7] = (byte) (type & 0xFF);

        int result = 1;
        buffer[8] = (byte) ((result >> 24) & 0xFF);
        buffer[9] = (byte) ((result >> 16) & 0xFF);
        buffer[10] = (byte) ((result >> 8) & 0xFF);
        buffer[11] = (byte) (result & 0xFF);

        buffer[12] = (byte) (isSupport ? 0x01 : 0x00);
        sendBytes(buffer);
    }

    public void sendInstallApkResponse(boolean isSuccess, String mSessionUuid) {
        mLogger.d("sendInstallApkResponse:" + isSuccess);
        // (2+4) + 2 + 4 + 32 + 2
        byte[] buffer = new byte[46];
        buffer[0] = 0;
        buffer[1] = 48;

        int len = 40;
        buffer[2] = (byte) (len >> 24);
        buffer[3] = (byte) (len >> 16);
        buffer[4] = (byte) (len >> 8);
        buffer[5] = (byte) len;

        int type = 0xE1;
        buffer[6] = (byte) ((type >> 8) & 0xFF);
        buffer[7] = (byte) (type & 0xFF);

        int result = 0x22;
        buffer[8] = (byte) ((result >> 24) & 0xFF);
        buffer[9] = (byte) ((result >> 16) & 0xFF);
        buffer[10] = (byte) ((result >> 8) & 0xFF);
        buffer[11] = (byte) (result & 0xFF);

        InfoUtil infoUtil = new InfoUtil();
        byte[] uuidBuf = infoUtil.stringToBytes(mSessionUuid, 32);

        System.arraycopy(uuidBuf, 0, buffer, 12, 32);

        int ret = isSuccess ? 1 : 0;
        buffer[44] = (byte) (ret >> 8);
        buffer[45] = (byte) ret;
        sendBytes(buffer);
    }

    public void sendApkTransferAck(String mSessionUuid) {
        // (2+4) + 2 + 4 + 32 + 2
        byte[] buffer = new byte[46];
        buffer[0] = 0;
        buffer[1] = 48;

        int len = 40;
        buffer[2] = (byte) (len >> 24);
        buffer[3] = (byte) (len >> 16);
        buffer[4] = (byte) (len >> 8);
        buffer[5] = (byte) len;

        int type = 0xE4;
        buffer[6] = (byte) ((type >> 8) & 0xFF);
        buffer[7] = (byte) (type & 0xFF);

        int result = 0x22;
        buffer[8] = (byte) ((result >> 24) & 0xFF);
        buffer[9] = (byte) ((result >> 16) & 0xFF);
        buffer[10] = (byte) ((result >> 8) & 0xFF);
        buffer[11] = (byte) (result & 0xFF);

        InfoUtil infoUtil = new InfoUtil();
        byte[] uuidBuf = infoUtil.stringToBytes(mSessionUuid, 32);

        System.arraycopy(uuidBuf, 0, buffer, 12, 32);
        buffer[44] = (byte) 0x00;
        buffer[45] = (byte) 0x00;
        sendBytes(buffer);
    }

    public void sendVideoCallResponse(boolean isSuccess) {
        mLogger.d("sendVideoCallResponse:" + isSuccess);
        // (2+4) + 2 + 4 + 4
        byte[] buffer = new byte[16];
        buffer[0] = 0;
        buffer[1] = 48;

        int len = 10;
        buffer[2] = (byte) (len >> 24);
        buffer[3] = (byte) (len >> 16);
        buffer[4] = (byte) (len >> 8);
        buffer[5] = (byte) len;

        int type = 123;
        buffer[6] = (byte) ((type >> 8) & 0xFF);
        buffer[7] = (byte) (type & 0xFF);

        int result = 0x04;
        buffer[8] = (byte) ((result >> 24) & 0xFF);
        buffer[9] = (byte) ((result >> 16) & 0xFF);
        buffer[10] = (byte) ((result >> 8) & 0xFF);
        buffer[11] = (byte) (result & 0xFF);

        int res = isSuccess ? 0x01 : 0x00;
        buffer[12] = (byte) (res >> 24);
        buffer[13] = (byte) (res >> 16);
        buffer[14] = (byte) (res >> 8);
        buffer[15] = (byte) res;
        sendBytes(buffer);
    }

    public void sendToggleVideo(boolean isOpen) {
        mLogger.d("sendToggleVideoMsg :" + isOpen);
        int flag = (isOpen ? 144 : 145);

        sendBytes(new byte[] {});
    }
}
