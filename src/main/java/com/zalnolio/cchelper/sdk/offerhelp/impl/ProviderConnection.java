/*
 * Implements the provider side of a binary socket protocol on top of SocketClient. The send
 * methods build frames that start with a 2-byte big-endian type and usually a 4-byte big-endian
 * length, and handleCommand decodes one incoming frame per call by its type. Decoded events are
 * not delivered from the reading thread; they are posted as Messages to mHandler, which unpacks
 * the Bundle, obj or arg fields and calls the matching ProviderListener method on the handler's
 * thread. onConnectionError is the shared entry for events without payload, so the codes 0 to 2
 * and the MSG_ constants share one space of Message.what values. Set a listener before connecting,
 * because events handled while it is null are dropped.
 */
package com.zalnolio.cchelper.sdk.offerhelp.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.ConnectionStates;
import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.offerhelp.graphic.GraphicManager;
import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.DeviceInfo;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ProviderConnection extends SocketClient {
    /**
     * Bundle key written by postLoginResult and read by handleLoginResult; postRequestResult and
     * handleRequestResult spell the same text as a literal, so renaming one side alone makes the
     * reader fall back to the Bundle default of 0.
     */
    private final String RESULT_KEY = "result";
    /**
     * These are Message.what values for mHandler and start at 3 because handleMessage treats 0, 1
     * and 2 as connected, disconnected and connection failed. They are constant expressions used
     * as case labels, so a new constant that repeats any value, including 0 to 2, is rejected by
     * the compiler.
     */
    private final int MSG_LOGIN_RESULT = 3;
    private final int MSG_VOICE_DATA = 4;
    private final int MSG_LOGOUT_ACK = 21;
    private final int MSG_CLIENT_INFO = 22;
    /**
     * Posted for incoming type 31 and dispatched to onServerPing.
     */
    private final int MSG_DISCONNECT_NOTICE = 23;
    private final int MSG_CLIENT_RECONNECT = 24;
    private final int MSG_AUDIO_DETECT = 25;
    private final int MSG_CLIENT_ADDRESS = 26;
    private final int MSG_REMOTE_DESKTOP_RESPOND = 27;
    private final int MSG_SERVER_PING = 28;
    private final int MSG_SERVER_PONG = 29;
    private final int MSG_REQUEST_PARAMS_EMPTY = 30;
    private final int MSG_REQUEST_RESULT = 31;
    private final int MSG_CANCEL = 32;
    private final int MSG_CANCEL_ACCEPTED = 33;
    private final int MSG_CONTROL_STRING = 34;
    private final int MSG_ICE_SERVERS = 35;
    private final int MSG_RTC_SIGNAL = 36;
    private final int MSG_AUDIO_TIMEOUT = 37;
    private final int MSG_CLIENT_LEAVE = 38;
    private final int MSG_CLIENT_EXCEPTION_LEAVE = 39;
    private final int MSG_RECONNECT_TIMEOUT = 40;
    private final int MSG_RECONNECT_SUCCESS = 41;
    private final int MSG_RECONNECT_RESULT = 42;
    private final int MSG_PROVIDER_RECONNECT = 43;
    private final int MSG_PROVIDER_RECONNECT_ACK = 44;
    private final int MSG_RECEIVED_SERVER_LEAVE = 45;
    private final int MSG_RESPOND_TIMEOUT_CONFIRM = 46;

    // notify events to upper-layer
    public interface ProviderListener {
        /**
         * Every callback is invoked from mHandler.handleMessage, so it runs on the thread whose
         * Looper the handler is bound to, never on the thread that reads the socket.
         */
        void onConnected();
        void onDisconnected();
        void onLoginResult(short result); // login result is received
        void onServerLogoutAck();
        /**
         * extra is the second short of a type 4132 frame whose result is 1, the value 3 for any
         * other 4132 result, and the constant 8 for every type 4146 frame.
         */
        void onReconnectLoginRespond(int result, int extra);
        void onVoiceData(byte[] buf);

        void onAudioDetect(int path, int mode);
        void onClientAddress(String ip, int port);
        void onRemoteDesktopRespond(boolean accept);
        void onReceivedStringFromControlled(String str);

        void onServerPingCmd();
        void onServerPongCmd();
        /**
         * Only result 2 fills clientId, phoneNumber, audioModel, service_id and start_time from
         * the frame; every other result delivers null, null, -1, 0 and 0.
         */
        void onRequestRespond(short result, String clientId, String phoneNumber, short audioModel, long service_id, long start_time);
        void onRequestParamsEmpty();
        void onRespondTimeoutConfirm(int result);
        void onServerPing();
        void onCancel();
        void onCancelAccepted();
        /**
         * Filled from type 18 frames; the strings are trimmed, which also strips the NUL padding
         * of the fixed 32-byte fields because trim removes every character up to U+0020.
         */
        void onClientInfo(String clientId, String clientPhoneNumber, String clientModel, short audioModel, short osType);
        void onServerConnectedFailed();
        void onClientReconnect();
        void onIceServers(String servers);
        void onRtcSignal(String signals);
        void onClientExceptionLeave();
        void onClientAudioModeDetectTimeout();
        void onClientLeave();
        void onClientReconnectedTimeout();
        void onClientReconnectedSuccess();
        void onProviderReconnectAck();
        void onProviderReconnect();
        void onServerLeave();
    }

    /**
     * Checked for null at every dispatch, so an event posted while no listener is set is
     * discarded, not kept for a later listener.
     */
    private ProviderListener listener;

    public ProviderConnection() {
        super();
    }

    /**
     * The inequality test only skips rewriting the same reference; passing null detaches the
     * listener and later events are dropped.
     */
    public void setListener(ProviderListener l) {
        if (this.listener != l) {
            this.listener = l;
        }
    }

    /**
     * new Handler() without a Looper binds to the Looper of the thread that constructs this
     * object, since field initializers run in the constructor; constructing on a thread without a
     * prepared Looper throws there. All posts from handleCommand hop to that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;

            // Each case unpacks only the fields its post method stored; the payload keys and arg
            // slots must stay in step with the matching post method below.
            switch (msg.what) {
                case 0:
                    if (listener != null) {
                        listener.onConnected();
                    }
                    break;
                case 1:
                    // reported only once
                    if (listener != null && !closed) {
                        // closed is set before the callback, so a second code 1 message, even one
                        // already queued, finds it true and is ignored; onDisconnected fires at
                        // most once while closed stays true.
                        closed = true;
                        listener.onDisconnected();
                    }
                    break;
                // sendLogin and sendReconnectedLogin also post code 2 when a required argument is
                // empty, so onServerConnectedFailed covers that input check as well.
                case 2:
                    if (listener != null) {
                        listener.onServerConnectedFailed();
                    }
                    break;
                case MSG_LOGIN_RESULT:
                    handleLoginResult(msg);
                    break;
                case MSG_VOICE_DATA:
                    if (listener != null) {
                        // The array is the one readBody built for this frame; a new array is
                        // allocated per frame, so the listener may keep it.
                        listener.onVoiceData((byte[]) msg.obj);
                    }
                    break;
                case MSG_LOGOUT_ACK:
                    if (listener != null) {
                        listener.onServerLogoutAck();
                    }
                    break;
                case MSG_CLIENT_INFO:
                    if (listener != null) {
                        // Keys must match postClientInfo, which writes audio_model; the
                        // request-result Bundle uses audio_mode instead.
                        bundle = msg.getData();
                        String clientid = bundle.getString("zalnolio_id");
                        String cellphone = bundle.getString("phone");
                        String model = bundle.getString("model");
                        short audioModel = bundle.getShort("audio_model");
                        short ostype = bundle.getShort("os_type");
                        listener.onClientInfo(clientid, cellphone, model, audioModel, ostype);
                    }
                    break;
                case MSG_DISCONNECT_NOTICE:
                    if (listener != null) {
                        listener.onServerPing();
                    }
                    break;
                case MSG_CLIENT_RECONNECT:
                    if (listener != null) {
                        listener.onClientReconnect();
                    }
                    break;
                case MSG_AUDIO_DETECT:
                    if (listener != null) {
                        listener.onAudioDetect(msg.arg1, msg.arg2);
                    }
                    break;
                case MSG_CLIENT_ADDRESS:
                    if (listener != null) {
                        // postClientAddress puts the text address in obj and the port in arg1.
                        listener.onClientAddress((String) msg.obj, msg.arg1);
                    }
                    break;
                case MSG_REMOTE_DESKTOP_RESPOND:
                    if (listener != null) {
                        // arg1 is the single byte read for types 78 and 94; only 1 counts as
                        // accepted, and every other value, including negative bytes, is a refusal.
                        listener.onRemoteDesktopRespond(msg.arg1 == 1);
                    }
                    break;
                case MSG_SERVER_PING:
                    if (listener != null) {
                        listener.onServerPingCmd();
                    }
                    break;
                case MSG_SERVER_PONG:
                    if (listener != null) {
                        listener.onServerPongCmd();
                    }
                    break;
                case MSG_REQUEST_PARAMS_EMPTY:
                    if (listener != null) {
                        listener.onRequestParamsEmpty();
                    }
                    break;
                case MSG_REQUEST_RESULT:
                    handleRequestResult(msg);
                    break;
                case MSG_CANCEL:
                    if (listener != null) {
                        listener.onCancel();
                    }
                    break;
                case MSG_CANCEL_ACCEPTED:
                    if (listener != null) {
                        listener.onCancelAccepted();
                    }
                    break;
                case MSG_CONTROL_STRING:
                    if (listener != null) {
                        Bundle mB = msg.getData();
                        if (mB != null) {
                            String content = mB.getString("string");
                            listener.onReceivedStringFromControlled(content);
                        }
                    }
                    break;
                case MSG_ICE_SERVERS:
                    if (listener != null) {
                        listener.onIceServers((String) msg.obj);
                    }
                    break;
                case MSG_RTC_SIGNAL:
                    if (listener != null) {
                        listener.onRtcSignal((String) msg.obj);
                    }
                    break;
                case MSG_AUDIO_TIMEOUT:
                    if (listener != null) {
                        listener.onClientAudioModeDetectTimeout();
                    }
                    break;
                case MSG_CLIENT_LEAVE:
                    if (listener != null) {
                        // GraphicManager is stopped only inside the null check, so a client leave
                        // with no listener set leaves it running.
                        GraphicManager.getInstance().stop();
                        listener.onClientLeave();
                    }
                    break;
                case MSG_CLIENT_EXCEPTION_LEAVE:
                    if (listener != null) {
                        listener.onClientExceptionLeave();
                    }
                    break;
                case MSG_RECONNECT_TIMEOUT:
                    if (listener != null) {
                        listener.onClientReconnectedTimeout();
                    }
                    break;
                case MSG_RECONNECT_SUCCESS:
                    if (listener != null) {
                        listener.onClientReconnectedSuccess();
                    }
                    break;
                case MSG_RECONNECT_RESULT:
                    if (listener != null) {
                        listener.onReconnectLoginRespond(msg.arg1, msg.arg2);
                    }
                    break;
                case MSG_PROVIDER_RECONNECT:
                    if (listener != null) {
                        listener.onProviderReconnect();
                    }
                    break;
                case MSG_PROVIDER_RECONNECT_ACK:
                    if (listener != null) {
                        listener.onProviderReconnectAck();
                    }
                    break;
                case MSG_RECEIVED_SERVER_LEAVE:
                    if (listener != null) {
                        listener.onServerLeave();
                    }
                    break;
                case MSG_RESPOND_TIMEOUT_CONFIRM:
                    if (listener != null) {
                        listener.onRespondTimeoutConfirm(msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads the short stored under RESULT_KEY; a missing key would read as 0 by Bundle default.
     */
    private void handleLoginResult(Message msg) {
        if (msg != null) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                short result = bundle.getShort(RESULT_KEY);
                if (listener != null) {
                    listener.onLoginResult(result);
                }
            }
        }
    }

    /**
     * Unpacks the Bundle from postRequestResult; since that method always writes service_id, the
     * -1 default only applies to a Bundle without the key, and results other than 2 arrive with 0.
     */
    private void handleRequestResult(Message msg) {
        if (msg != null) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                short result = bundle.getShort("result");
                long service_id = -1;
                if (bundle.containsKey("service_id")) {
                    service_id = bundle.getLong("service_id");
                }
                String clientId = bundle.getString("zalnolio_id");
                String phoneNumber = bundle.getString("phone");
                short audioModel = bundle.getShort("audio_mode");
                long start_time = bundle.getLong("start_time");

                if (listener != null) {
                    listener.onRequestRespond(result, clientId, phoneNumber, audioModel, service_id, start_time);
                }
            }
        }
    }

    /**
     * Passes both arguments unchanged to the base class connect.
     */
    public void connectTo(String remote, int local) {
        connect(remote, local);
    }

    /**
     * send reconnect message, optionally with the current connection state
     */
    public void sendReconnectedLogin(String id, Context context,
                                     boolean withStatus) {
        mLogger.d("sendReconnectedLoginMessage:" + id);
        // An empty or null id posts code 2, which reaches onServerConnectedFailed, and nothing is
        // sent.
        if (TextUtils.isEmpty(id)) {
            mLogger.e("providerAcmeId is empty!");
            onConnectionError(2);
            return;
        }

        InfoUtil clientInfo = new InfoUtil();
        byte[] pid = clientInfo.stringToBytes(id, 32);
        byte[] AppUUID = clientInfo.stringToBytes(clientInfo.getAppUUID(context), 32);

        // With status the type is 0x1023 and two state bytes follow at 70 and 71; without it the
        // type is 0x1031 and the frame ends after the UUID. Both put the 32-byte id at 6 and the
        // 32-byte UUID at 38.
        byte[] buf = null;
        if (withStatus) {
            buf = new byte[72];
            buf[0] = 0x10;
            buf[1] = 0x23;
        } else {
            buf = new byte[70];
            buf[0] = 0x10;
            buf[1] = 0x31;
        }

        // The length excludes the 2-byte type and the 4-byte length itself: 72 bytes give 66 (00
        // 00 00 42), 70 bytes give 64 (00 00 00 40).
        int len = buf.length - 2 - 4;
        buf[2] = (byte) (len >> 24);
        buf[3] = (byte) (len >> 16);
        buf[4] = (byte) (len >> 8);
        buf[5] = (byte) len;
        // Exactly 32 bytes are copied from each array, so arraycopy throws if stringToBytes
        // returns fewer than 32.
        System.arraycopy(pid, 0, buf, 6, 32);
        System.arraycopy(AppUUID, 0, buf, 38, 32);

        if (withStatus) {
            int state = ConnectionStates.currentState.value();
            mLogger.d("sendReconnectedLoginMessage: status " + state);
            // Only the low 16 bits of the state value are sent, high byte first.
            buf[70] = (byte) (state >> 8);
            buf[71] = (byte) state;
        }

        sendBytes(buf);
    }

    public void sendLogin(String id, String psw, short type,
                          int isRoot, String localIp, short audioMode,
                          short osType, Context context) {
        mLogger.d("sendLoginMessage:" + id + "/" + isRoot + "/"
                + localIp + "/" + audioMode + "/" + osType);
        // Each of these three checks posts code 2 and returns before any bytes are built; type,
        // isRoot, audioMode and osType are not checked.
        if (TextUtils.isEmpty(id)) {
            mLogger.e("providerId is empty!");
            onConnectionError(2);
            return;
        }
        if (TextUtils.isEmpty(psw)) {
            mLogger.e("password is empty!");
            onConnectionError(2);
            return;
        }
        if (TextUtils.isEmpty(localIp)) {
            mLogger.e("localIp is empty!");
            onConnectionError(2);
            return;
        }

        InfoUtil clientInfo = new InfoUtil();
        DeviceInfo deviceInfo = new DeviceInfo();
        byte[] pid = clientInfo.stringToBytes(id, 32);
        byte[] pass = clientInfo.stringToBytes(psw, 32);
        // The '%' marks the end of the address inside the fixed 49-byte field; type 514 frames
        // carry the same kind of field and are parsed by splitting on '%'.
        byte[] lIp = clientInfo.stringToBytes(localIp.trim() + "%", 49);
        byte[] AppKey = clientInfo.stringToBytes(
                clientInfo.getAppKey(context), 32);
        byte[] AppUUID = clientInfo.stringToBytes(
                clientInfo.getAppUUID(context), 32);
        String packageName = clientInfo.getAppPackageName(context);
        byte[] appPackageName = clientInfo.stringToBytes(packageName,
                packageName.length());
        // Both lengths are String.length(), a count of UTF-16 chars; the length prefix and the
        // arraycopy count both use it, so the arrays from stringToBytes must hold at least that
        // many bytes.
        int appPackageNameLen = packageName.length();
        String deviceModel = deviceInfo.getModel();
        byte[] model = clientInfo.stringToBytes(deviceModel,
                deviceModel.length());
        int deviceModelLen = deviceModel.length();

        // Fixed parts total 198 bytes, plus the package name P and model M. Example: P = 20 and M
        // = 8 give len 226 and bodylen 220, written as 00 00 00 DC.
        int len = 6 + 32 + 2 + 32 + 1 + 49 + 2 + 2 + 32 + 32 + 4 + appPackageNameLen + 4 + deviceModelLen;
        byte[] buf = new byte[len];
        buf[0] = 0x10;
        buf[1] = 0x10;
        int bodylen = len - 2 - 4;
        buf[2] = (byte) (bodylen >> 24);
        buf[3] = (byte) (bodylen >> 16);
        buf[4] = (byte) (bodylen >> 8);
        buf[5] = (byte) bodylen;
        // Offsets: id 6 to 37, type 38 to 39, password 40 to 71, root flag 72, address 73 to 121,
        // audio mode 122 to 123, os type 124 to 125, key 126 to 157, UUID 158 to 189, package
        // length 190 to 193, package name from 194.
        System.arraycopy(pid, 0, buf, 6, 32);
        buf[38] = (byte) (type >> 8);
        buf[39] = (byte) type;
        System.arraycopy(pass, 0, buf, 40, 32);
        // Any nonzero isRoot is sent as 1.
        if (isRoot == 0) {
            buf[72] = (byte) 0x00;
        } else {
            buf[72] = (byte) 0x01;
        }
        System.arraycopy(lIp, 0, buf, 73, 49);
        buf[122] = (byte) (audioMode >> 8);
        buf[123] = (byte) audioMode;
        buf[124] = (byte) (osType >> 8);
        buf[125] = (byte) osType;
        System.arraycopy(AppKey, 0, buf, 126, 32);
        System.arraycopy(AppUUID, 0, buf, 158, 32);
        buf[190] = (byte) (appPackageNameLen >> 24);
        buf[191] = (byte) (appPackageNameLen >> 16);
        buf[192] = (byte) (appPackageNameLen >> 8);
        buf[193] = (byte) appPackageNameLen;
        System.arraycopy(appPackageName, 0, buf, 194, appPackageNameLen);
        // From here offsets depend on the package name length; after the model copy i equals 194 +
        // P + 4 + M, which is len, so the fields fill the buffer exactly.
        int i = 194 + appPackageNameLen;
        buf[i++] = (byte) (deviceModelLen >> 24);
        buf[i++] = (byte) (deviceModelLen >> 16);
        buf[i++] = (byte) (deviceModelLen >> 8);
        buf[i++] = (byte) deviceModelLen;
        System.arraycopy(model, 0, buf, i, deviceModelLen);
        i = i + deviceModelLen;

        sendBytes(buf);
    }

    /**
     * send request message to the server
     */
    public void sendRequest(String providerId) {
        mLogger.d("sendRequestMessage:" + providerId);
        // Unlike the login methods, an empty id posts MSG_REQUEST_PARAMS_EMPTY, which reaches
        // onRequestParamsEmpty, and nothing is sent.
        if (TextUtils.isEmpty(providerId)) {
            mLogger.e("providerId is empty!");
            onConnectionError(MSG_REQUEST_PARAMS_EMPTY);
            return;
        }

        InfoUtil clientInfo = new InfoUtil();
        byte[] providerid = clientInfo.stringToBytes(providerId, 32);

        // 38 bytes: type 0x1012, length 32, then the 32-byte id.
        byte[] buf = new byte[38];
        buf[0] = 0x10;
        buf[1] = 0x12;
        int len = buf.length - 2 - 4;
        buf[2] = (byte) (len >> 24);
        buf[3] = (byte) (len >> 16);
        buf[4] = (byte) (len >> 8);
        buf[5] = (byte) len;
        System.arraycopy(providerid, 0, buf, 6, 32);

        sendBytes(buf);
    }

    public void sendProviderCancel() {
        mLogger.d("provider send cancel request to server");
        // bare 0x100B (4107, as a cancel reaches this side); the server reads it and tells the peer
        sendBytes(new byte[]{0x10, 0x0B});
    }

    public void sendCancelAccepted() {
        mLogger.d("provider send cancel request accepted to server");
        // bare 0x100D (4109, as a cancel-accepted reaches this side); the server tells the peer
        sendBytes(new byte[]{0x10, 0x0D});
    }

    /**
     * wraps raw voice data into a packet and sends it
     */
    public void sendRawData(byte[] buf) {
        // Null or empty input sends nothing and posts no event.
        if (buf == null || buf.length == 0) return;
        int length = buf.length;
        // Two nested headers: outer type 0x0020 with length 6 + n, inner type 0x0080 with length
        // n. For n = 320 the frame is 332 bytes, outer length 326, inner 320. 0x0080 is 128, the
        // type handleCommand reads as incoming voice.
        byte b[] = new byte[2 + 4 + 6 + length];
        b[0] = 0x00;
        b[1] = 0x20;
        int l = 6 + length;
        b[2] = (byte) (l >> 24);
        b[3] = (byte) (l >> 16);
        b[4] = (byte) (l >> 8);
        b[5] = (byte) l;
        b[6] = 0x00;
        b[7] = (byte) 0x80;
        b[8] = (byte) (buf.length >> 24);
        b[9] = (byte) (buf.length >> 16);
        b[10] = (byte) (buf.length >> 8);
        b[11] = (byte) buf.length;
        System.arraycopy(buf, 0, b, 12, buf.length);
        sendBytes(b);
    }

    public void sendSpeakCmd() {
        mLogger.d("sendSpeakCmd");
        sendBytes(new byte[]{});
    }

    public void sendListenCmd() {
        mLogger.d("sendListenCmd");
        sendBytes(new byte[]{});
    }

    public void sendProviderInfo() {
        mLogger.d("send provider to server");
        byte[] b = new byte[]{};
        sendBytes(b);
    }

    public void sendHeartbeat() {
        mLogger.d("send heartbeat to server");
        // 0x00A7, the heartbeat type of the video channel, with an empty body; only the server reads it
        sendBytes(new byte[]{0x00, (byte) 0xA7, 0x00, 0x00, 0x00, 0x00});
    }

    public void sendAudioDetectResult(byte path, byte mode) {
        mLogger.d("sendAudioDetectResult path:" + path + " mode:" + mode);
        // Six bytes with no length field: type 0x000C, path, mode and two zero bytes.
        byte b[] = {0x00, 0x0c, path, mode, 0x00, 0x00};
        sendBytes(b);
    }

    public void sendServerPing() {
        mLogger.d("sendServerPingRespond");
        // the server's ping (31, 0x001F) is answered with its own type and an empty body
        sendBytes(new byte[]{0x00, 0x1F, 0x00, 0x00, 0x00, 0x00});
    }

    /**
     * A bare 2-byte type with no length or body: 0x0013 when agreeing, 0x0023 when refusing.
     */
    public void sendRequestConnectRespond(boolean agree) {
        mLogger.d("sendRequestConnectRespond:" + agree);
        byte[] content = new byte[2];
        int x = 0x0013;
        if (!agree) x = 0x0023;
        content[0] = (byte) (x >> 8);
        content[1] = (byte) x;
        sendBytes(content);
    }

    public void sendRespondTimeoutConfirm() {
        mLogger.d("sendRespondTimeoutConfirm");
        // 0x001E with an empty body; the server confirms with type 30 (0x001E) and result 1
        sendBytes(new byte[]{0x00, 0x1E, 0x00, 0x00, 0x00, 0x00});
    }

    /**
     * Through sendPacket an empty array becomes the six bytes 00 20 00 00 00 00;
     * sendStartAudioDetect below sends the same bytes.
     */
    public void sendAudioTimeout() {
        mLogger.d("sendAudioTimeoutMessage");
        byte[] buf = new byte[]{};
        sendPacket(buf, buf.length);
    }

    public void sendStartAudioDetect() {
        mLogger.d("sendStartAudioDetect");
        byte[] buf = new byte[]{};
        sendPacket(buf, buf.length);
    }

    /**
     * Builds an inner frame of type 0x0400 with the byte length of the platform-charset text, then
     * sendPacket wraps it in a 0x0020 header. For "ab" the result is 14 bytes: outer length 8,
     * inner length 2.
     */
    public void sendText(String str) {
        byte[] strBuf = str.getBytes();
        int length = strBuf.length;
        byte[] buf = new byte[2 + 4 + length];
        buf[0] = 0x04;
        buf[1] = 0x00;
        buf[2] = (byte) (length >> 24);
        buf[3] = (byte) (length >> 16);
        buf[4] = (byte) (length >> 8);
        buf[5] = (byte) length;
        System.arraycopy(strBuf, 0, buf, 6, length);

        sendPacket(buf, buf.length);
    }

    /**
     * Same nesting as sendText but with inner type 0x00A8, which is 168; handleCommand reads 168
     * as a bare frame without the 0x0020 wrapper.
     */
    public void sendStringToControlled(String str) {
        mLogger.d("sendStringToControlled: string = " + str);
        byte[] strBuf = str.getBytes();
        int length = strBuf.length;
        byte[] buf = new byte[2 + 4 + length];
        buf[0] = 0x00;
        buf[1] = (byte) 0xA8;
        buf[2] = (byte) (length >> 24);
        buf[3] = (byte) (length >> 16);
        buf[4] = (byte) (length >> 8);
        buf[5] = (byte) length;
        System.arraycopy(strBuf, 0, buf, 6, length);
        sendPacket(buf, buf.length);
    }

    /**
     * length is both the value written into the header and the count copied from data; every
     * caller passes the full array length, and the header length excludes these six bytes.
     */
    private void sendPacket(byte[] data, int length) {
        byte[] pkg = new byte[2 + 4 + length];
        pkg[0] = 0x00;
        pkg[1] = 0x20;
        pkg[2] = (byte) (length >> 24);
        pkg[3] = (byte) (length >> 16);
        pkg[4] = (byte) (length >> 8);
        pkg[5] = (byte) length;
        System.arraycopy(data, 0, pkg, 6, length);
        sendBytes(pkg);
    }


     /**
      * Sends 76 bytes: outer type 0x0020 with length 70, inner type 0x005D with length 64, then
      * input method 12 to 13, scale 14 to 15, quality 16 to 19, frame rate 20 to 21, local port 22
      * to 25, local flag 26 and the 49-byte address 27 to 75.
      */
     public void sendRemoteDesktopRequest(short inputMethod, short isScale, int quality, short frameRate, int localport, int islocal) {
     InfoUtil clientInfo = new InfoUtil();
     String natIp = CommonUtils.getLocalIpAddress();
     mLogger.d("sendRemoteDesktopRequestDirectly remoteinputmethod=" + inputMethod + " scaled=" + isScale + " maxSize="
     + quality + "localPort=" + localport + "" + natIp);
     // The inner body adds up to 2 + 2 + 4 + 2 + 4 + 1 + 49 = 64, which matches the 0x40 written
     // at byte 11.
     byte[] buf = new byte[2 + 4 + 70];  //70
     buf[0] = (byte) 0x00;
     buf[1] = (byte) 0x20;
     buf[2] = (byte) 0x00;
     buf[3] = (byte) 0x00;
     buf[4] = (byte) 0x00;
     buf[5] = (byte) 70;
     buf[6] = (byte) 0x00;
     buf[7] = (byte) 0x5D;
     buf[8] = (byte) 0x00;
     buf[9] = (byte) 0x00;
     buf[10] = (byte) 0x00;
     buf[11] = (byte) 0x40;
     buf[12] = (byte) (inputMethod >> 8);
     buf[13] = (byte) inputMethod;
     buf[14] = (byte) (isScale >> 8);
     buf[15] = (byte) isScale;
     buf[16] = (byte) (quality >> 24);
     buf[17] = (byte) (quality >> 16);
     buf[18] = (byte) (quality >> 8);
     buf[19] = (byte) quality;
     buf[20] = (byte) (frameRate >> 8);
     buf[21] = (byte) frameRate;
     buf[22] = (byte) (localport >> 24);
     buf[23] = (byte) (localport >> 16);
     buf[24] = (byte) (localport >> 8);
     buf[25] = (byte) localport;
     // Any nonzero islocal is sent as 1.
     if (islocal == 0) {
     buf[26] = (byte) 0x00;
     } else {
     buf[26] = (byte) 0x01;
     }
     // Same '%'-terminated 49-byte address field as in sendLogin, filled from
     // CommonUtils.getLocalIpAddress.
     byte[] localIp = clientInfo.stringToBytes(natIp.trim() + "%", 49);
     System.arraycopy(localIp, 0, buf, 27, 49);
     sendBytes(buf);
     }

    /**
     * send rtc signal
     */
    public void sendRtcSignal(String content) {
        mLogger.d("send rtc signals : " + content);
        // An empty signal only logs and returns; unlike sendRequest it posts no event.
        if (TextUtils.isEmpty(content)) {
            mLogger.e("signal is empty.");
            return;
        }

        byte[] buf = null;
        try {
            // UTF-8 matches the decoding of incoming type 769; Java platforms must support UTF-8,
            // so the fallback to the default charset is not expected to run.
            buf = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            buf = content.getBytes();
        }
        // Inner type 0x0201 with the byte length n, wrapped by sendPacket: outer length n + 6,
        // total n + 12 bytes.
        byte[] packt = new byte[2 + 4 + buf.length];
        packt[0] = 0x02;
        packt[1] = 0x01;
        packt[2] = (byte) (buf.length >> 24);
        packt[3] = (byte) (buf.length >> 16);
        packt[4] = (byte) (buf.length >> 8);
        packt[5] = (byte) buf.length;
        System.arraycopy(buf, 0, packt, 6, buf.length);
        sendPacket(packt, packt.length);
    }

    /**
     * Reads one frame per call and returns false as soon as a read fails, which ends processing of
     * this frame.
     */
    @Override
    protected boolean handleCommand(InputStream stream) throws IOException {
        // Holding the stream's monitor keeps two callers on the same stream from interleaving the
        // reads of one frame.
        synchronized (stream) {
            if (CChelperToolUtil.mGraphicLog) {
                mLogger.d("Thread " + Thread.currentThread().getName() + " decodeServerMessage");
            }

            // tempBuf is reused for every 4-byte length and headerBuf for every 2-byte result,
            // including the second short of type 4132.
            byte[] readBuf = new byte[2];
            byte[] tempBuf = new byte[4];
            byte[] headerBuf = new byte[2];
            // res holds how many bytes of the declared body are still unread; whatever is left
            // positive after the switch is skipped, so a case only has to read the fields it uses.
            int res = 0;

            if (!readFully(stream, readBuf, 2)) {
                return false;
            }

            InfoUtil util = new InfoUtil();
            short type = util.bytesToShort(readBuf, 0);
            mLogger.d("Incoming ServerMessage Type is:" + type);
            short result = -1;

            switch (type) {
                // Types 20, 31, 82, 144, 145, 4107 and 4109 have no length field here; only the
                // 2-byte type is consumed before the event is posted.
                case 20:
                    onConnectionError(MSG_LOGOUT_ACK);
                    break;
                case 4113:
                    mLogger.d("TYPE_PROVIDER_LOGIN_SERVER_RESPOND");

                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    // The declared length includes the 2-byte result, hence res -= 2 after reading
                    // it.
                    res = util.bytesToInt(tempBuf, 0);// body length

                    if (!readFully(stream, headerBuf, 2)) {
                        return false;
                    }
                    result = util.bytesToShort(headerBuf, 0);
                    res -= 2;
                    mLogger.d("Provider Incoming ServerMessage result is:" + result);
                    // The rest of the login body is read and discarded here; res is reset
                    // afterwards so the trailing skip does not consume it a second time.
                    if (res > 0) {
                        if (readBody(stream, res) == null) {
                            return false;
                        }
                    }
                    res = 0;

                    postLoginResult(result);
                    break;
                case 4115:
                    mLogger.d("TYPE_PROVIDER_REQUEST_SERVER_RETURN");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);// body length

                    if (!readFully(stream, headerBuf, 2)) {
                        return false;
                    }
                    result = util.bytesToShort(headerBuf, 0);
                    res -= 2;

                    mLogger.d("Incoming request result is:" + result);
                    long serviceID = 0;
                    long startTime = 0;
                    String clientId = null;
                    String cellphone = null;
                    short audioModel = -1;
                    // Only result 2 carries fields, 82 bytes in all: 32 id, 32 phone, 2 audio
                    // mode, 8 service id, 8 start time. A declared length of 84 drops to 82 after
                    // the result and to 0 after these fields.
                    switch (result) {
                        case 2:
                            byte[] clientIdBuf = new byte[32];
                            if (!readFully(stream, clientIdBuf, 32)) {
                                return false;
                            }
                            // trim strips the NUL padding of the 32-byte field as well as spaces.
                            clientId = new String(clientIdBuf, "UTF-8").trim();
                            res -= 32;

                            byte[] phoneNumberBuf = new byte[32];
                            if (!readFully(stream, phoneNumberBuf, 32)) {
                                return false;
                            }
                            cellphone = new String(phoneNumberBuf, "UTF-8").trim();
                            res -= 32;

                            byte[] audioModelBuf = new byte[2];
                            if (!readFully(stream, audioModelBuf, 2)) {
                                return false;
                            }
                            audioModel = util.bytesToShort(audioModelBuf, 0);
                            mLogger.d("Client AudioMode is " + audioModel);
                            res -= 2;

                            byte[] serviceIDBuf = new byte[8];
                            if (!readFully(stream, serviceIDBuf, 8)) {
                                return false;
                            }
                            serviceID = util.bytesToLong(serviceIDBuf);
                            mLogger.d("ServiceID is " + serviceID);
                            res -= 8;

                            byte[] startTimeBuf = new byte[8];
                            if (!readFully(stream, startTimeBuf, 8)) {
                                return false;
                            }
                            startTime = util.bytesToLong(startTimeBuf);
                            mLogger.d("startTime is " + startTime);
                            res -= 8;
                            break;
                        default:
                            break;
                    }

                    postRequestResult(result, clientId, cellphone, audioModel,
                            serviceID, startTime);
                    break;
                // Layout: length, 32-byte id, 32-byte phone, 4-byte model length, model, 2-byte
                // audio mode, 2-byte os type. With length 80 and model length 6, bodyLen ends at
                // 80 - 32 - 32 - 4 - 6 - 2 = 4.
                case 18:
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    int bodyLen = util.bytesToInt(tempBuf, 0);// body length

                    byte[] infoIdBuf = new byte[32];
                    if (!readFully(stream, infoIdBuf, 32)) {
                        return false;
                    }
                    // These strings use the platform charset, unlike the UTF-8 decoding of type
                    // 4115.
                    String infoClientId = new String(infoIdBuf).trim();
                    bodyLen -= 32;

                    byte[] infoPhoneBuf = new byte[32];
                    if (!readFully(stream, infoPhoneBuf, 32)) {
                        return false;
                    }
                    String infoPhone = new String(infoPhoneBuf).trim();
                    bodyLen -= 32;

                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    int modelLen = util.bytesToInt(tempBuf, 0);
                    bodyLen -= 4;
                    // A negative model length makes readBody return null, so the frame ends with
                    // false.
                    byte[] modelBuf = readBody(stream, modelLen);
                    if (modelBuf == null) {
                        return false;
                    }
                    String infoModel = new String(modelBuf).trim();
                    bodyLen -= modelLen;

                    byte[] infoAudioBuf = new byte[2];
                    if (!readFully(stream, infoAudioBuf, 2)) {
                        return false;
                    }
                    short infoAudioModel = util.bytesToShort(infoAudioBuf, 0);
                    bodyLen -= 2;

                    byte[] osTypeBuf = new byte[2];
                    if (!readFully(stream, osTypeBuf, 2)) {
                        return false;
                    }
                    postClientInfo(infoClientId, infoModel, infoPhone, infoAudioModel, util.bytesToShort(osTypeBuf, 0));
                    // The os type's 2 bytes were not subtracted above; with bodyLen 4 this leaves
                    // 2 bytes for the trailing skip.
                    res = bodyLen - 2;
                    break;
                case 144:
                    onConnectionError(MSG_SERVER_PING);
                    break;
                case 145:
                    onConnectionError(MSG_SERVER_PONG);
                    break;
                case 128:
                    mLogger.d("TYPE_SERVER_RETURN_CLIENT_VOICE");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    int voiceLength = util.bytesToInt(tempBuf, 0);// body length

                    // readBody returns null for a negative length or a short read, and the frame
                    // then ends with false.
                    byte[] voiceBuf = readBody(stream, voiceLength);
                    if (voiceBuf == null) {
                        return false;
                    }
                    postVoiceData(voiceBuf);
                    break;
                case 514:
                    // No length field: a fixed 52 bytes follow, one byte read into reType, 49
                    // bytes of address text and a 2-byte port.
                    byte[] ipBuf = new byte[50];
                    if (!readFully(stream, ipBuf, 50)) {
                        return false;
                    }
                    byte reType = ipBuf[0];
                    // trim removes the trailing NULs, then the text before the first '%' is kept;
                    // without a '%' the whole trimmed text is used.
                    String ip = new String(ipBuf, 1, 49).trim().split("%")[0];
                    mLogger.d("Incoming ServerMessage clientIp is:" + ip);

                    byte[] portBuf = new byte[2];
                    if (!readFully(stream, portBuf, 2)) {
                        return false;
                    }
                    short shortPort = util.bytesToShort(portBuf, 0);
                    // The port is passed through getUnsignedShort before being posted as an int in
                    // arg1.
                    int port = util.getUnsignedShort(shortPort);
                    mLogger.d("server return clientIp:" + ip + " port:" + port);
                    postClientAddress(ip, port);
                    break;
                case 9:
                    // No length field: two single bytes, path then mode, posted as ints, so a byte
                    // above 0x7F arrives negative.
                    byte[] bufLength = new byte[1];
                    if (!readFully(stream, bufLength, 1)) {
                        return false;
                    }
                    byte path = bufLength[0];
                    mLogger.d("Local server incoming ServerMessage path is:" + path);

                    byte[] statusBuf = new byte[1];
                    if (!readFully(stream, statusBuf, 1)) {
                        return false;
                    }
                    byte mode = statusBuf[0];
                    mLogger.d("Local server incoming ServerMessage mode is:" + mode);
                    postAudioDetect(path, mode);
                    break;
                case 78:
                    mLogger.d("");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);// body length

                    // Types 78 and 94 are read the same way: length, a one-byte accept flag, and
                    // the rest of the body skipped through res.
                    byte[] accetpBuf = new byte[1];
                    if (!readFully(stream, accetpBuf, 1)) {
                        return false;
                    }
                    res--;
                    postRemoteDesktopRespond(accetpBuf[0]);
                    break;
                case 94:
                    mLogger.d("TYPE_CLIENT_PROVIDER_REMOTE_DESKTOP_RESPOND_DIRECTLY");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);// body length

                    byte[] accetpBuf2 = new byte[1];
                    if (!readFully(stream, accetpBuf2, 1)) {
                        return false;
                    }
                    res--;
                    postRemoteDesktopRespond(accetpBuf2[0]);
                    break;
                case 84:
                    mLogger.d("TYPE_CLIENT_RECONNECTED_TIMEOUT");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    // Types 84, 112, 113, 119, 45, 174 and 2574 read only the length; the whole
                    // body is left in res and skipped after the switch.
                    res = util.bytesToInt(tempBuf, 0);// body length
                    onConnectionError(MSG_RECONNECT_TIMEOUT);
                    break;
                case 105:
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);// body length

                    // The 32-byte id is read, but the posted event carries no payload, so
                    // onClientReconnect receives no id.
                    byte[] clientId3 = new byte[32];
                    if (!readFully(stream, clientId3, 32)) {
                        return false;
                    }

                    String zalnolioId = new String(clientId3).trim();
                    res -= 32;
                    onConnectionError(MSG_CLIENT_RECONNECT);
                    break;
                case 4107:
                    // These two bare types carry the same values sendProviderCancel and
                    // sendCancelAccepted write.
                    onConnectionError(MSG_CANCEL);
                    break;
                case 4109:
                    onConnectionError(MSG_CANCEL_ACCEPTED);
                    break;
                case 2574:
                    mLogger.d("TYPE_CLIENT_AUDIO_DETECT_TIMEOUT 0xa0f");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);// body length
                    onConnectionError(MSG_AUDIO_TIMEOUT);
                    break;
                case 112:
                    mLogger.d("TYPE_CLIENT_EXCEPTION_LEAVE");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);// body length
                    onConnectionError(MSG_CLIENT_EXCEPTION_LEAVE);
                    break;
                case 168:
                    // receive string from the controlled side
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    // Length-prefixed text decoded with the platform charset; a negative length
                    // makes readBody return null.
                    int strLength = util.bytesToInt(tempBuf, 0);
                    byte[] strBuf = readBody(stream, strLength);
                    if (strBuf == null) {
                        return false;
                    }
                    String string = new String(strBuf);
                    mLogger.d(" TYPE_SEND_STRING_REQUEST  string = " + string);
                    postControlString(string);
                    break;
                case 174:
                    mLogger.d("TYPE_RECEIVED_SERVER_LEAVE");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);// body length
                    onConnectionError(MSG_RECEIVED_SERVER_LEAVE);
                    break;
                case 82:
                    mLogger.d("TYPE_CLIENT_LEAVE");
                    onConnectionError(MSG_CLIENT_LEAVE);
                    break;
                case 113:
                    mLogger.d("TYPE_CLIENT_RECONNECTED_SUCCESS");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);// body length
                    onConnectionError(MSG_RECONNECT_SUCCESS);
                    break;
                case 119:
                    mLogger.d("TYPE_REQUEST_PROVIDER_RECONNECT");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);// body length
                    onConnectionError(MSG_PROVIDER_RECONNECT);
                    break;
                case 45:
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);// body length
                    onConnectionError(MSG_PROVIDER_RECONNECT_ACK);
                    break;
                case 30:
                    mLogger.d("TYPE_PROVIDER_RESPOND_TIMEOUT_CONFIRM");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    // The declared length includes the 2-byte result, so res excludes it before
                    // the result is read.
                    res = util.bytesToInt(tempBuf, 0) - 2;// body length after the result

                    if (!readFully(stream, headerBuf, 2)) {
                        return false;
                    }

                    Message timeoutMsg = mHandler.obtainMessage(MSG_RESPOND_TIMEOUT_CONFIRM);
                    // The result short is widened to int in arg1 and reaches
                    // onRespondTimeoutConfirm.
                    timeoutMsg.arg1 = util.bytesToShort(headerBuf, 0);
                    timeoutMsg.sendToTarget();
                    break;
                case 4146:
                    mLogger.d("TYPE_PROVIDER_RECONNECT_LOGIN_SERVER_respond");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);// body length

                    if (!readFully(stream, headerBuf, 2)) {
                        return false;
                    }
                    result = util.bytesToShort(headerBuf, 0);
                    res -= 2;
                    // arg2 is always 8 for this type; the result goes into arg1.
                    postEventWithArgs(MSG_RECONNECT_RESULT, result, 8);
                    break;
                case 4132:
                    mLogger.d("TYPE_PROVIDER_RECONNECT_LOGIN_SERVER_RESPOND_LOCAL");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);// body length

                    if (!readFully(stream, headerBuf, 2)) {
                        return false;
                    }
                    result = util.bytesToShort(headerBuf, 0);
                    int reinfo = 0;
                    res -= 2;
                    // Only result 1 carries a second short. Example: length 4 with result 1 leaves
                    // res at 0; length 2 with result 0 sets reinfo to 3 and leaves res at 0.
                    if (result == 1) {
                        if (!readFully(stream, headerBuf, 2)) {
                            return false;
                        }
                        reinfo = util.bytesToShort(headerBuf, 0);
                        mLogger.d("Incoming ServerMessage result is:" + result + "/" + reinfo);
                        res -= 2;
                    } else {
                        reinfo = 3;
                    }
                    postEventWithArgs(MSG_RECONNECT_RESULT, (int) result, (int) reinfo);
                    break;
                case 31:
                    onConnectionError(MSG_DISCONNECT_NOTICE);
                    break;
                case 768:
                    mLogger.d("Received ice servers");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);
                    // The whole body is read at once and res zeroed so the trailing skip does not
                    // read past this frame.
                    byte[] servers = readBody(stream, res);
                    if (servers == null) {
                        return false;
                    }
                    res = 0;
                    postIceServers(new String(servers, "UTF-8"));
                    break;
                case 769:
                    mLogger.d("Received signal from caller");
                    if (!readFully(stream, tempBuf, 4)) {
                        return false;
                    }
                    res = util.bytesToInt(tempBuf, 0);
                    byte[] content = readBody(stream, res);
                    if (content == null) {
                        return false;
                    }
                    res = 0;
                    postRtcSignal(new String(content, "UTF-8"));
                    break;
                default:
                    // unknown message, just skip the remaining part
                    mLogger.e("Receive unknown type from server, type=" + type);
                    handleUnknownType(stream);
                    break;
            }
            // skip whatever is left of the body
            if (res > 0) {
                // Any bytes of a known type's body that its case did not read are consumed here,
                // keeping the stream aligned on the next frame's type.
                if (readBody(stream, res) == null) {
                    return false;
                }
            }

        }
        // true means one frame was consumed; false is returned only from a failed read above.
        return true;
    }

    /**
     * Returns null for a negative length or when readFully fails; a length of 0 returns an empty
     * array.
     */
    private byte[] readBody(InputStream stream, int length) throws IOException {
        if (length < 0) {
            return null;
        }
        // Reads in pieces of at most 8192 bytes, so the buffers grow as data arrives instead of
        // being sized from the declared length. Example: 20000 bytes are read as 8192, 8192 and
        // 3616.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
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

    private void postControlString(String string) {
        // The text travels in the Bundle under "string", the key the MSG_CONTROL_STRING case
        // reads.
        Message msg = mHandler.obtainMessage(MSG_CONTROL_STRING);
        Bundle bundle = new Bundle();
        bundle.putString("string", string);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    private void postIceServers(String ss) {
        Message msg = mHandler.obtainMessage(MSG_ICE_SERVERS);
        msg.obj = ss;
        msg.sendToTarget();
    }

    private void postRtcSignal(String content) {
        Message msg = mHandler.obtainMessage(MSG_RTC_SIGNAL);
        msg.obj = content;
        msg.sendToTarget();
    }

    /**
     * Posts any code as Message.what with no payload; handleCommand uses it for all payload-free
     * events as well as for codes 0 to 2.
     */
    @Override
    protected void onConnectionError(int errorCode) {
        Message msg = mHandler.obtainMessage(errorCode);
        msg.sendToTarget();
    }

    /**
     * Used for reconnect results, where arg1 is the result and arg2 the extra value.
     */
    private void postEventWithArgs(int event, int arg1, int arg2) {
        Message msg = mHandler.obtainMessage(event);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.sendToTarget();
    }

    /**
     * The array goes in obj; the handler casts it back to byte[].
     */
    private void postVoiceData(byte[] buf) {
        Message msg = mHandler.obtainMessage(MSG_VOICE_DATA);
        msg.obj = buf;
        msg.sendToTarget();
    }

    /**
     * Wraps the result short in a Bundle under RESULT_KEY, the key handleLoginResult reads.
     */
    private void postLoginResult(short result) {
        Message msg = mHandler.obtainMessage(MSG_LOGIN_RESULT);
        Bundle bundle = new Bundle();
        bundle.putShort(RESULT_KEY, result);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * All keys are written even when result is not 2, so the handler receives null strings, -1
     * audio mode and 0 for both longs.
     */
    private void postRequestResult(short result, String clientid,
                                   String cellphone, short audioModel, long serviceID, long startTime) {
        Message msg = mHandler.obtainMessage(MSG_REQUEST_RESULT);
        Bundle bundle = new Bundle();
        bundle.putShort("result", result);
        bundle.putString("zalnolio_id", clientid);
        bundle.putString("phone", cellphone);
        bundle.putShort("audio_mode", audioModel);
        bundle.putLong("service_id", serviceID);
        bundle.putLong("start_time", startTime);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * The parameter order is id, model, phone, unlike the listener's onClientInfo order of id,
     * phone, model; the Bundle keys keep them apart.
     */
    private void postClientInfo(String clientid, String model,
                                String cellphone, short audioModel, short ostype) {
        Message msg = mHandler.obtainMessage(MSG_CLIENT_INFO);
        Bundle bundle = new Bundle();
        bundle.putString("zalnolio_id", clientid);
        bundle.putString("phone", cellphone);
        bundle.putString("model", model);
        bundle.putShort("audio_model", audioModel);
        bundle.putShort("os_type", ostype);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * The byte values arrive widened to int, so path and mode keep their sign.
     */
    private void postAudioDetect(int path, int mode) {
        Message msg = mHandler.obtainMessage(MSG_AUDIO_DETECT);
        msg.arg1 = path;
        msg.arg2 = mode;
        msg.sendToTarget();

    }

    private void postClientAddress(String ip, int port) {
        Message msg = mHandler.obtainMessage(MSG_CLIENT_ADDRESS);
        msg.obj = ip;
        msg.arg1 = port;
        msg.sendToTarget();
    }

    /**
     * The accept byte is widened to int; the handler turns only the value 1 into true.
     */
    private void postRemoteDesktopRespond(int accept) {
        Message msg = mHandler.obtainMessage(MSG_REMOTE_DESKTOP_RESPOND);
        msg.arg1 = accept;
        msg.sendToTarget();
    }
}
