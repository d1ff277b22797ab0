/*
 * Carries a screen-sharing video session in both directions over the socket connection inherited
 * from SocketClient. The outgoing methods build binary bodies with big-endian fields: login,
 * initial size, encrypted JPEG blocks, H264 frames and call size. Except for the login,
 * client-to-server and heartbeat sends, these go through sendPacket, which adds an outer type-50
 * length header unless local mode is on. handleCommand parses incoming messages by a two-byte type
 * and turns most of them into Handler messages, so the VideoListener runs on the Handler's thread.
 * Decoded video frames are the exception and reach the listener directly on the reading thread.
 * lastKeyMode links successive key requests, and in local mode every received message restarts a
 * 60-second timeout that release clears.
 */
package com.zalnolio.cchelper.sdk.graphic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.net.ConnectionController;
import com.zalnolio.cchelper.sdk.utils.AesCipher;
import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;
import com.zalnolio.cchelper.sdk.utils.RsaUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/***
 * 视频报文主体类
 */
public class VideoChannel extends SocketClient {

    /**
     * Key mode of the previous key request. -1 means there is none yet, so the next mode 1 is not
     * treated as a repeat. sendInitialRequest and release both reset it.
     */
    private int lastKeyMode = -1;
    private Context mContext;
    private VideoListener listener;
    /**
     * One cipher instance is shared by every sendUpdateBlock call, which sets a new key on it
     * before each encryption.
     */
    private AesCipher cipher = new AesCipher();
    private Object syncLock = new Object();
    private final int frameRateMsg = 11; // 接收发送数据帧率统计信息
    private final int serverLeaveMsg = 13;
    private final int providerLeaveMsg = 14;
    /**
     * Delay before heartbeatTimeoutMsg fires when no call to resetHeartbeatTimer has come in
     * between.
     */
    private final int heartbeatTimeoutMillis = 60000;
    private final int heartbeatTimeoutMsg = 15;
    private boolean isLocal = false; // 本地模式下直接发送，不加外层包头

    /**
     * Restarts the 60-second countdown by dropping any pending timeout message and queueing a new
     * one. onHeartbeatTimeout therefore fires only after a full minute without a call here.
     * handleCommand calls this for every received message, but only in local mode.
     */
    private void resetHeartbeatTimer() {
        if (mHandler.hasMessages(heartbeatTimeoutMsg)) {
            mHandler.removeMessages(heartbeatTimeoutMsg);
        }
        mHandler.sendEmptyMessageDelayed(heartbeatTimeoutMsg,
                heartbeatTimeoutMillis);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this channel, so
     * every listener callback below runs on that thread. Within this class, codes 0, 1 and 2 can
     * only be posted through onConnectionError, which uses its status as the what code.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (listener != null) {
                        listener.onStart();
                    }
                    break;

                case 1:
                    if (listener != null && !closed) {
                        // 因为在释放控制连接和视频连接的时候有可能会异步触发超时操作，所以，在这里要再做一次是否已做过释放操作的验证
                        listener.onHeartbeatTimeout();
                    }
                    break;

                case 2:
                    if (listener != null) {
                        listener.onClose();
                    }
                    break;

                case 3:
                    if (listener != null) {
                        int login = msg.arg1;
                        // Only a value of exactly 1 counts as success. Any other value, including
                        // negative ones from the sign-extended short, reports failure.
                        listener.onLoginResult(login == 1);
                    }
                    break;

                case 4:
                    if (listener != null) {
                        listener.onInitialResponse();
                    }
                    break;

                case 5:
                    if (listener != null) {
                        int counter = msg.arg1;
                        listener.onUpdateRequest(counter);
                    }
                    break;

                case 6:
                    if (listener != null) {
                        // Key events carry four values, so they travel in a Bundle instead of
                        // arg1. The stamp is the uptime taken when the request was parsed, not
                        // when it is delivered here.
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            int action = bundle
                                    .getInt("action");
                            int keyCode = bundle
                                    .getInt("key");
                            int delTime = bundle
                                    .getInt("delay");
                            long eventTime = bundle
                                    .getLong("stamp");
                            listener.onKeyRequest(action, keyCode, delTime,
                                    eventTime);
                        }
                    }
                    break;

                case 7:
                    if (listener != null) {
                        int key = msg.arg1;
                        listener.onSpecialKey(key);
                    }
                    break;

                case 8:
                    if (listener != null) {
                        // arg1 holds the command read as a short and widened to int, so casting
                        // back restores the original value.
                        listener.onVideoCmd((short) msg.arg1);
                    }
                    break;

                case 9:
                    if (listener != null) {
                        int quailty = msg.arg1;
                        listener.onVideoQuality(quailty);
                    }
                    break;

                case 10:
                    if (listener != null) {
                        listener.onHeartbeat();
                    }
                    break;

                // Posted by postFrameCount from the sending side, not by received data.
                case frameRateMsg:
                    if (listener != null) {
                        int num = msg.arg1;
                        listener.onSendFrameCountPerSecond(num);
                    }
                    break;

                case 12:
                    if (listener != null) {
                        // C2C key requests carry a JSON string, so they need a Bundle rather than
                        // the integer arguments.
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            int action = bundle
                                    .getInt("action");
                            String keyJson = bundle
                                    .getString("json");
                            listener.onC2cKeyRequest(action, keyJson);
                        }
                    }
                    break;

                case serverLeaveMsg:
                    if (listener != null) {
                        listener.onServerLeave();
                    }
                    break;

                case providerLeaveMsg:
                    if (listener != null) {
                        listener.onProviderLeave();
                    }
                    break;

                // Queued by resetHeartbeatTimer and fires after 60 seconds without incoming data
                // in local mode.
                case heartbeatTimeoutMsg:
                    if (listener != null && !closed) {
                        // 因为在释放控制连接和视频连接的时候有可能会异步触发超时操作，所以，在这里要再做一次是否已做过释放操作的验证
                        listener.onHeartbeatTimeout();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public VideoChannel(Context context) {
        super();
        mContext = context;
    }

    /**
     * Setting the same listener again does nothing. Null is accepted, and every Handler case then
     * drops its event.
     */
    public void setListener(VideoListener listener) {
        if (this.listener == listener)
            return;
        this.listener = listener;
    }

    public void setLocal(boolean local) {
        mLogger.d("----setLocal " + local);
        isLocal = local;
    }

    /**
     * Delivers a frames-per-second count to onSendFrameCountPerSecond on the Handler's thread.
     */
    public void postFrameCount(int count) {
        Message msg = Message.obtain(mHandler);
        msg.what = frameRateMsg;
        msg.arg1 = count;
        msg.sendToTarget();
    }

    @Override
    public void release() {
        // Removing the queued timeout before the base release keeps onHeartbeatTimeout from firing
        // for a released channel. Clearing lastKeyMode means the next session starts without
        // repeat detection.
        if (mHandler.hasMessages(heartbeatTimeoutMsg)) {
            mHandler.removeMessages(heartbeatTimeoutMsg);
        }
        lastKeyMode = -1;
        super.release();
    }

    public void sendLogin(String info) {
        // super version + type + info
        byte[] sendData = new byte[1 + 1 + 32];
        // Builds a fixed 34-byte login: byte 0 is zero, byte 1 is type 49 (the same type
        // handleCommand reads back as the login result), and bytes 2 to 33 hold info converted by
        // InfoUtil to exactly 32 bytes. It goes straight to sendBytes, so it never gets the outer
        // length header, even outside local mode.
        sendData[0] = 0;
        sendData[1] = 49;
        byte[] temp = new InfoUtil().stringToBytes(info, 32);
        System.arraycopy(temp, 0, sendData, 2, 32);
        sendBytes(sendData);
    }

    public void sendInitialRequest(int serverWidth, int serverHeight,
                                   int deviceOrientation) {
        mLogger.d("sendInitialRequest<" + serverWidth + " " + serverHeight
                + " " + deviceOrientation + ">");
        // super version + type + infoLength + serverWidth + serverHeight +
        // deviceOrientation
        byte[] sr = new byte[1 + 1 + 4 + 6];
        // The 12-byte body is zero, then type 0xA0, then a four-byte length of 6, then width,
        // height and orientation as big-endian 16-bit values.
        sr[0] = 0;
        sr[1] = (byte) 0xA0;
        sr[2] = 0;
        sr[3] = 0;
        sr[4] = 0;
        sr[5] = 6;
        // The cast to short keeps only the low 16 bits before shifting. For example, a width of
        // 1080 (0x0438) gives bytes 0x04 and 0x38.
        sr[6] = (byte) ((short) serverWidth >> 8);
        sr[7] = (byte) serverWidth;
        sr[8] = (byte) ((short) serverHeight >> 8);
        sr[9] = (byte) serverHeight;
        sr[10] = (byte) ((short) deviceOrientation >> 8);
        sr[11] = (byte) deviceOrientation;
        // Resetting here means the first key request after a new initial request is never taken as
        // a repeat.
        lastKeyMode = -1;
        sendPacket(sr, sr.length);
    }

    /**
     * 发送jpeg
     *
     * @param jpegDataBytes
     * @param jpegLevel
     * @param width
     * @param height
     * @param varWidth
     * @param varHeight
     * @param screenDir
     * @param screenOrientation
     * @param isLandscape
     * @param rotationAngle
     */
    public void sendUpdateBlock(byte[] jpegDataBytes, int startIndex, short width,
                                short height, short varWidth, short varHeight, int jpegLevel,
                                int screenDir, int screenOrientation, boolean isLandscape,
                                int rotationAngle) {
        // Every block gets a fresh 16-character AES key cut from InfoUtil's UUID-based name. The
        // key is set on the shared cipher and also encrypted with the RSA public key held by
        // ConnectionController, and that RSA-encrypted key is sent ahead of the image data.
        // rsaPublicKey must be non-null here, which sendUpdateBlockIfReady checks first.
        String aesKey = InfoUtil.getUUIDFileName().substring(0, 16);
        cipher.setKey(aesKey);
        byte[] encryptByte = RsaUtils.encryptWithPublicKey(ConnectionController.getInstance().rsaPublicKey.getModulus(), ConnectionController.getInstance().rsaPublicKey.getExponent(), aesKey);
        byte[] encrypt = null;
        // Landscape frames are encrypted whole, and startIndex is ignored. Otherwise only the
        // bytes from startIndex to the end are encrypted, so startIndex must lie within the array
        // or copyOfRange throws.
        if (isLandscape) {
            encrypt = cipher.encrypt(jpegDataBytes);
        } else {
            byte[] subBytes = Arrays.copyOfRange(jpegDataBytes, startIndex, jpegDataBytes.length);
            encrypt = cipher.encrypt(subBytes);
        }
        short version = 0xA3;
        // super version + type + headerLen + width + height + varWidth +
        // varHeight + (jpegLevel,screenDir,isLand,screenOrientation) + rotationAngle +
        // rsaKeyLen(16) + dataLen + rsaKey + encrypted data
        int bytesLen = 42 + encrypt.length + encryptByte.length;
        // The fixed header is 42 bytes: 2 for zero and type, 4 for the header-length value 32, 8
        // for the four dimensions, 4 for flags, 4 for rotation, a 16-byte key-length block and 4
        // for the payload length. The RSA-encrypted key and then the AES-encrypted image follow
        // it.
        byte[] serverResponse = new byte[bytesLen];
        serverResponse[0] = 0;
        serverResponse[1] = (byte) version;
        serverResponse[2] = 0;
        serverResponse[3] = 0;
        serverResponse[4] = 0;
        serverResponse[5] = 32;
        serverResponse[6] = (byte) (width >> 8);
        serverResponse[7] = (byte) width;
        serverResponse[8] = (byte) (height >> 8);
        serverResponse[9] = (byte) height;
        serverResponse[10] = (byte) (varWidth >> 8);
        serverResponse[11] = (byte) varWidth;
        serverResponse[12] = (byte) (varHeight >> 8);
        serverResponse[13] = (byte) varHeight;

        // The flags hold jpegLevel in bits 0 to 3, screenDir from bit 4, screenOrientation from
        // bit 8, landscape at bit 15 and the always-set rotate marker at bit 17, so a jpegLevel
        // above 15 spills into the screenDir bits. Example: screenDir 1 and jpegLevel 5 give 0x15,
        // landscape makes it 0x8015, orientation 1 makes it 0x8115 and the marker gives 0x28115.
        // That is written as bytes 00 02 81 15.
        int flag = (screenDir << 4) | jpegLevel;
        if (isLandscape) {
            // landscape flag;
            flag |= 0x8000;
        }
        flag |= (screenOrientation << 8);
        flag |= 0x20000; // has rotate flag

        serverResponse[14] = (byte) (flag >> 24);
        serverResponse[15] = (byte) (flag >> 16);
        serverResponse[16] = (byte) (flag >> 8);
        serverResponse[17] = (byte) flag;
        serverResponse[18] = (byte) (rotationAngle >> 24);
        serverResponse[19] = (byte) (rotationAngle >> 16);
        serverResponse[20] = (byte) (rotationAngle >> 8);
        serverResponse[21] = (byte) rotationAngle;
        // Only the first four bytes of this 16-byte block are used; they hold the length of the
        // RSA-encrypted key, big-endian. The other twelve bytes stay zero.
        byte[] aes = new byte[16];
        aes[0] = (byte) (encryptByte.length >> 24);
        aes[1] = (byte) (encryptByte.length >> 16);
        aes[2] = (byte) (encryptByte.length >> 8);
        aes[3] = (byte) encryptByte.length;
        System.arraycopy(aes, 0, serverResponse, 22, aes.length);
        // The payload length counts both the encrypted key and the encrypted image, matching the
        // bytes copied from offset 42 onward.
        serverResponse[38] = (byte) ((encryptByte.length + encrypt.length) >> 24);
        serverResponse[39] = (byte) ((encryptByte.length + encrypt.length) >> 16);
        serverResponse[40] = (byte) ((encryptByte.length + encrypt.length) >> 8);
        serverResponse[41] = (byte) (encryptByte.length + encrypt.length);
        mLogger.d("sendUpdateBlock  data size " + (encryptByte.length + encrypt.length));
        System.arraycopy(encryptByte, 0, serverResponse, 42, encryptByte.length);
        System.arraycopy(encrypt, 0, serverResponse, 42 + encryptByte.length, encrypt.length);
        sendPacket(serverResponse, serverResponse.length);
    }

    public void sendUpdateBlockIfReady(byte[] jpegDataBytes, int startIndex, short width,
                                       short height, short varWidth, short varHeight, int jpegLevel,
                                       int screenDir, int screenOrientation, boolean isLandscape,
                                       int rotationAngle) {
        // Null or empty frames are dropped with a log. Frames are also skipped silently until
        // ConnectionController reports that the RSA key has arrived and is set, so callers may
        // call this before the key exchange finishes.
        if (jpegDataBytes == null || jpegDataBytes.length == 0) {
            mLogger.e("jpeg data is null");
            return;
        }
        if (ConnectionController.getInstance().rsaKeyReceived && ConnectionController.getInstance().rsaPublicKey != null) {
            sendUpdateBlock(jpegDataBytes, startIndex, width, height, varWidth, varHeight, jpegLevel, screenDir, screenOrientation, isLandscape, rotationAngle);
        }
    }

    /**
     * 发送H264数据
     *
     * @param h264DataBytes
     */
    public void sendH264Frame(byte[] h264DataBytes, int frameLength) {
        if (h264DataBytes == null || h264DataBytes.length == 0) {
            mLogger.e("h264 data is null");
            return;
        }
        // The ten-byte header holds zero, type 0xAA, the array length and the caller's
        // frameLength, each length 32-bit big-endian. The whole array is copied, and frameLength
        // is written exactly as given. Example: a 5000-byte array makes a 5010-byte body, which
        // sendPacket grows to 5016 bytes outside local mode.
        int length = h264DataBytes.length;
        int bytesLen = 1 + 1 + 4 + 4 + length;
        byte[] serverResponse = new byte[bytesLen];
        serverResponse[0] = 0;
        serverResponse[1] = (byte) 0xAA;
        // data length
        serverResponse[2] = (byte) (length >> 24);
        serverResponse[3] = (byte) (length >> 16);
        serverResponse[4] = (byte) (length >> 8);
        serverResponse[5] = (byte) (length);
        serverResponse[6] = (byte) (frameLength >> 24);
        serverResponse[7] = (byte) (frameLength >> 16);
        serverResponse[8] = (byte) (frameLength >> 8);
        serverResponse[9] = (byte) (frameLength);
        // data
        System.arraycopy(h264DataBytes, 0, serverResponse, 10, length);
        sendPacket(serverResponse, serverResponse.length);
    }

    /**
     * 发送客户端到服务器的消息
     */
    public void sendClientToServer() {
        mLogger.d("ds send client to server");
        byte[] sendData;
        if (isLocal) {
            sendData = new byte[] {};
        } else {
            sendData = new byte[] {};
        }
        sendBytes(sendData);
    }

    /**
     * 发送心跳消息到服务器
     */
    public void sendHeartbeat() {
        mLogger.d("send heartbeat to server");
        byte[] bytes = new byte[] {};
        sendBytes(bytes);
    }

    /**
     * 发送分辨率
     *
     * @param width
     * @param height
     * @param rotateAngle
     */
    public void sendVideoCallSize(short width, short height, short rotateAngle) {
        mLogger.d("sendVideoCallSize width:" + width + " height:" + height
                + " rotate:" + rotateAngle);
        // Uses the same 12-byte layout as sendInitialRequest, but with type 0xC0 and the rotation
        // angle in the third field.
        byte[] sendData = new byte[1 + 1 + 4 + 6];
        short version = 0xC0;
        sendData[0] = 0;
        sendData[1] = (byte) version;
        sendData[2] = 0;
        sendData[3] = 0;
        sendData[4] = 0;
        sendData[5] = 6;
        sendData[6] = (byte) (width >> 8);
        sendData[7] = (byte) width;
        sendData[8] = (byte) (height >> 8);
        sendData[9] = (byte) height;
        sendData[10] = (byte) (rotateAngle >> 8);
        sendData[11] = (byte) rotateAngle;
        sendPacket(sendData, sendData.length);
    }

    public void sendVideoCallAck(int latency) {
        // The latency is only logged. The body is empty, so outside local mode sendPacket emits
        // just its six-byte header with a zero length.
        mLogger.d("sendVideoCallAck:" + latency);
        byte[] sendData = new byte[0];
        sendPacket(sendData, sendData.length);
    }

    public void cancelPendingMessages() {
        // Clears every queued callback and message on the inherited sendHandler. Holding its
        // monitor keeps this from interleaving with other code synchronized on that handler.
        if (sendHandler != null) {
            synchronized (sendHandler) {
                sendHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    private void sendPacket(byte[] sdata, int sdataLen) {
        // In local mode the body is sent as is. Otherwise it is wrapped as zero, type 50, a
        // four-byte big-endian body length, then the body. sdataLen must not exceed sdata.length
        // or arraycopy throws. Example: a 12-byte initial request becomes 18 bytes starting 00 32
        // 00 00 00 0C.
        if (isLocal) {
            sendBytes(sdata);
        } else {
            int pkgLen = 1 + 1 + 4 + sdataLen;
            byte[] sendData = new byte[pkgLen];
            sendData[0] = 0;
            sendData[1] = 50;
            // body len
            sendData[2] = (byte) (sdataLen >> 24);
            sendData[3] = (byte) (sdataLen >> 16);
            sendData[4] = (byte) (sdataLen >> 8);
            sendData[5] = (byte) (sdataLen);
            // body
            System.arraycopy(sdata, 0, sendData, 6, sdataLen);
            sendBytes(sendData);
        }
    }

    @Override
    protected boolean handleCommand(InputStream stream) throws IOException {
        // Stays false, and is returned at once, when any read comes up short. It becomes true only
        // after one whole message has been handled. Locking the stream stops two threads from
        // interleaving the reads that make up one message.
        boolean isReadSuccess = false;
        synchronized (stream) {
            if (CChelperToolUtil.mGraphicLog) {
                mLogger.d("Thread " + Thread.currentThread().getName()
                        + " decodeServerMessage");
            }

            byte[] messageType = new byte[2];
            byte[] messageContentLen = new byte[4];
            byte[] data = new byte[2];
            if (!readFully(stream, messageType, messageType.length)) {
                return isReadSuccess;
            }
            InfoUtil infoUtil = new InfoUtil();
            // The first two bytes pick the message type. Each case then reads exactly the fields
            // that type carries; reading too few or too many would misalign every later message.
            short type = infoUtil.bytesToShort(messageType, 0);

            if (isLocal) {
                // 本地模式下，收到对端数据时重置心跳超时
                resetHeartbeatTimer();
            }

            mLogger.d("VideoMessage Type is:" + type);
            switch (type) {
                case 49: // TYPE_CLIENT_LOGIN_VIDEO
                    mLogger.d("TYPE_CLIENT_LOGIN_VIDEO");
                    // The login reply is a single two-byte result code.
                    if (!readFully(stream, data, data.length)) {
                        return isReadSuccess;
                    }
                    short loginResult = infoUtil.bytesToShort(data, 0);
                    mLogger.d("client video login result:" + loginResult);
                    postLoginResult(loginResult);
                    break;

                case 54: // TYPE_DS_RECEIVED_PROVIDER_LEAVE
                    mLogger.d("TYPE_DS_RECEIVED_PROVIDER_LEAVE");
                    if (!readFully(stream, messageContentLen,
                            messageContentLen.length)) {
                        return isReadSuccess;

                    }
                    // The four length bytes are read and discarded. The event is posted through
                    // onConnectionError, whose status doubles as the Handler code 14.
                    onConnectionError(providerLeaveMsg);
                    break;

                case 80: // TYPE_CLIENT_VIDEO_QUALITY
                    mLogger.d("TYPE_CLIENT_VIDEO_QUALITY");
                    if (!readFully(stream, data, data.length)) {
                        return isReadSuccess;
                    }
                    int jpegLevel = infoUtil.bytesToShort(data, 0);
                    postVideoQuality(jpegLevel);
                    break;

                case 161: // TYPE_CLIENT_VIDEO_INITIAL_RESPONSE
                    mLogger.d("TYPE_CLIENT_VIDEO_INITIAL_RESPONSE");
                    // This type has no body. Posting code 4 reaches onInitialResponse.
                    onConnectionError(4);
                    break;

                case 162: // TYPE_CLIENT_VIDEO_UPDATE_REQUEST
                    if (!readFully(stream, messageContentLen,
                            messageContentLen.length)) {
                        return isReadSuccess;
                    }
                    // These four bytes hold a request counter, not a length, and it is passed on
                    // unchanged.
                    int counter = infoUtil.bytesToInt(messageContentLen, 0);
                    if (CChelperToolUtil.mGraphicLog) {
                        mLogger.d("TYPE_CLIENT_VIDEO_UPDATE_REQUEST counter = "
                                + counter);
                    }
                    postUpdateRequest(counter);
                    break;

                case 164: // TYPE_CLIENT_VIDEO_KEY_REQUEST
                    mLogger.d("TYPE_CLIENT_VIDEO_KEY_REQUEST");
                    if (!readFully(stream, data, data.length)) {
                        return isReadSuccess;
                    }
                    // Three two-byte fields follow in order: mode, key code and delay.
                    int keyMode = infoUtil.bytesToShort(data, 0);
                    if (!readFully(stream, data, data.length)) {
                        return isReadSuccess;
                    }
                    int key = infoUtil.bytesToShort(data, 0);
                    if (!readFully(stream, data, data.length)) {
                        return isReadSuccess;
                    }
                    int deltaTime = infoUtil.bytesToShort(data, 0);
                    int keyAction;
                    // Maps the mode to an action: mode 0 gives 1, a first mode 1 gives 0, a mode 1
                    // right after another mode 1 gives 2, and any other mode gives 3. The repeat
                    // test has to come before the plain mode-1 test. Example: modes 1, 1, 1, 0
                    // produce actions 0, 2, 2, 1.
                    if (keyMode == lastKeyMode && keyMode == 1) {
                        keyAction = 2;
                    } else if (keyMode == 0) {
                        keyAction = 1;
                    } else if (keyMode == 1) {
                        keyAction = 0;
                    } else {
                        keyAction = 3;
                    }
                    // This is updated after every request, including mode 0, so a mode 1 after a
                    // mode 0 yields 0 again.
                    lastKeyMode = keyMode;
                    postKeyRequest(keyAction, key, deltaTime);
                    break;

                case 165: // TYPE_CLIENT_VIDEO_SPECIAL_KEY_REQUEST
                    mLogger.d("TYPE_CLIENT_VIDEO_SPECIAL_KEY_REQUEST");
                    if (!readFully(stream, data, data.length)) {
                        return isReadSuccess;
                    }
                    int special = infoUtil.bytesToShort(data, 0);
                    postSpecialKey(special);
                    break;

                case 166: // TYPE_CLIENT_VIDEO_CMD
                    mLogger.d("TYPE_CLIENT_VIDEO_CMD");
                    if (!readFully(stream, data, data.length)) {
                        return isReadSuccess;
                    }
                    short cmd = infoUtil.bytesToShort(data, 0);
                    postVideoCmd(cmd);
                    break;

                case 167: // TYPE_CLIENT_VIDEO_HEARTBEAT
                    // This type carries no body and posts nothing, unlike type 198.
                    mLogger.d("TYPE_CLIENT_VIDEO_HEARTBEAT");
                    break;

                case 169: // TYPE_CLIENT_VIDEO_C2C_KEY_REQUEST
                    mLogger.d("TYPE_CLIENT_VIDEO_C2C_KEY_REQUEST");
                    if (!readFully(stream, data, data.length)) {
                        return isReadSuccess;
                    }
                    short action = infoUtil.bytesToShort(data, 0);
                    if (!readFully(stream, messageContentLen,
                            messageContentLen.length)) {
                        return isReadSuccess;
                    }
                    // The body length comes from the stream. readBody returns null for a negative
                    // length, which ends the read as a failure. The bytes are decoded with the
                    // platform default charset.
                    int ctntLen = infoUtil.bytesToInt(messageContentLen, 0);
                    byte[] content = readBody(stream, ctntLen);
                    if (content == null) {
                        return isReadSuccess;
                    }
                    String json = new String(content);
                    postC2cKeyRequest(action, json);
                    break;

                case 174: // TYPE_RECEIVED_SERVER_LEAVE
                    mLogger.d("TYPE_RECEIVED_SERVER_LEAVE");
                    if (!readFully(stream, messageContentLen,
                            messageContentLen.length)) {
                        return isReadSuccess;

                    }
                    onConnectionError(serverLeaveMsg);
                    break;

                case 195: // 视频帧
                    if (!readFully(stream, messageContentLen,
                            messageContentLen.length)) {
                        return isReadSuccess;
                    }

                    // A frame holds a four-byte body length, four two-byte dimensions, four flag
                    // bytes, a four-byte rotation, a 16-byte key block and a length-prefixed
                    // image. The image size comes from its own length field.
                    int bodyLen = infoUtil.bytesToInt(messageContentLen, 0);
                    int remaining = bodyLen;
                    byte[] temp = new byte[2];
                    if (!readFully(stream, temp, temp.length)) {
                        return isReadSuccess;
                    }
                    remaining -= temp.length;

                    short width = infoUtil.bytesToShort(temp, 0);

                    if (!readFully(stream, temp, temp.length)) {
                        return isReadSuccess;
                    }
                    remaining -= temp.length;
                    short height = infoUtil.bytesToShort(temp, 0);

                    if (!readFully(stream, temp, temp.length)) {
                        return isReadSuccess;
                    }
                    remaining -= temp.length;
                    short varWidth = infoUtil.bytesToShort(temp, 0);
                    if (!readFully(stream, temp, temp.length)) {
                        return isReadSuccess;
                    }

                    remaining -= temp.length;
                    short varHeight = infoUtil.bytesToShort(temp, 0);

                    int flag = 0;
                    byte[] flags = new byte[4];
                    if (!readFully(stream, flags, flags.length)) {
                        return isReadSuccess;
                    }
                    remaining -= flags.length;
                    // Only the third flag byte is used: its top bit marks landscape and its low
                    // seven bits give the quality. Example: 0x85 gives landscape true and quality
                    // 5. The byte is sign-extended, but the masks keep the quality between 0 and
                    // 127 and leave the 0x80 test unaffected.
                    flag = flags[2];
                    boolean isLand = ((flag & 0X80) == 0X80);
                    int jpegQuality = flag & 0X7F;

                    if (!readFully(stream, messageContentLen,
                            messageContentLen.length)) {
                        return isReadSuccess;
                    }
                    int rotation = infoUtil.bytesToInt(messageContentLen, 0);
                    remaining -= messageContentLen.length;

                    // The 16-byte key block is passed to the listener as read, without decryption
                    // here.
                    byte[] keyInfo = new byte[16];
                    if (!readFully(stream, keyInfo, keyInfo.length)) {
                        return isReadSuccess;
                    }
                    remaining -= keyInfo.length;

                    if (!readFully(stream, messageContentLen,
                            messageContentLen.length)) {
                        return isReadSuccess;
                    }
                    int jpgLen = infoUtil.bytesToInt(messageContentLen, 0);
                    byte[] jpeg = readBody(stream, jpgLen);
                    if (jpeg == null) {
                        return isReadSuccess;
                    }

                    // Unlike the other messages, the frame reaches the listener directly on this
                    // reading thread, not through mHandler, so onVideoFrame runs off the Handler's
                    // thread.
                    if (listener != null) {
                        listener.onVideoFrame(width, height, varWidth, varHeight, rotation, isLand, jpegQuality, keyInfo, jpeg);
                    }

                    break;

                case 198:
                    // Posts code 10 (onHeartbeat) before reading the four trailing bytes, so the
                    // callback is queued even if that read then fails.
                    mHandler.sendEmptyMessage(10);
                    if (!readFully(stream, messageContentLen,
                            messageContentLen.length)) {
                        return isReadSuccess;
                    }
                    break;

                default:
                    mLogger.e("Receive Message Type Error......");
                    // Unknown types go to the inherited handleUnknownType, and the call still
                    // returns true afterwards.
                    handleUnknownType(stream);
                    break;
            }

            isReadSuccess = true;
        }

        return isReadSuccess;
    }

    private byte[] readBody(InputStream stream, int length) throws IOException {
        if (length < 0) {
            return null;
        }
        // Reads exactly length bytes in chunks of at most 8192, so the whole body is not allocated
        // from the length before the data arrives. It returns null on a negative length or a short
        // read, and an empty array for zero. Example: 20000 bytes are read as 8192, 8192 and 3616.
        int chunk = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, buf.length);
            if (!readFully(stream, buf, n)) {
                return null;
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * 发送视频质量到界面
     *
     * @param quality
     */
    private void postVideoQuality(int quality) {
        // Code 9 reaches onVideoQuality with the quality in arg1.
        Message msg = mHandler.obtainMessage(9);
        msg.arg1 = quality;
        msg.sendToTarget();
    }

    /**
     * 发送视频控制命令到界面
     *
     * @param cmd
     */
    private void postVideoCmd(int cmd) {
        Message msg = mHandler.obtainMessage(8);
        msg.arg1 = cmd;
        msg.sendToTarget();

    }

    /**
     * 发送特殊功能按键事件
     *
     * @param key
     */
    private void postSpecialKey(int key) {
        // Any special-key message still queued is discarded first, so only the latest special key
        // waits for delivery.
        mHandler.removeMessages(7);
        Message msg = mHandler
                .obtainMessage(7);
        msg.arg1 = key;
        msg.sendToTarget();
    }

    /**
     * 发送按键命令到界面，附带当前的uptime时间
     *
     * @param action 按键动作
     * @param key    键值
     * @param delay  时间差值
     */
    private void postKeyRequest(int action, int key, int delay) {
        Message msg = mHandler.obtainMessage(6);
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        bundle.putInt("key", key);
        bundle.putInt("delay", delay);
        // Uptime is taken at parse time, so the listener gets both this stamp and the peer's delay
        // value.
        bundle.putLong("stamp",
                SystemClock.uptimeMillis());
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * 发送C2C按键命令到界面
     *
     * @param action 命令号
     * @param json   命令内容
     */
    private void postC2cKeyRequest(int action, String json) {
        // Code 12 reaches onC2cKeyRequest through the Bundle keys read in the Handler.
        Message msg = mHandler.obtainMessage(12);
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        bundle.putString("json", json);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * 动态更新块请求消息到界面
     *
     * @param counter 请求计数
     */
    private void postUpdateRequest(int counter) {
        // Code 5 reaches onUpdateRequest with the counter in arg1.
        Message msg = mHandler.obtainMessage(5);
        msg.arg1 = counter;
        msg.sendToTarget();
    }

    /**
     * 发送登录结果到界面
     *
     * @param result
     */
    private void postLoginResult(short result) {
        Message msg = mHandler.obtainMessage(3);
        // The short is widened into arg1, and the Handler compares it against 1.
        msg.arg1 = result;
        msg.sendToTarget();
    }

    @Override
    protected void onConnectionError(int status) {
        // The status is used directly as the Handler's what code, so the codes 4, 13 and 14 passed
        // by handleCommand reach onInitialResponse, onServerLeave and onProviderLeave. Codes with
        // no case fall into the empty default branch.
        Message msg = mHandler.obtainMessage(status);
        msg.sendToTarget();
    }

    /**
     * Session callbacks. Every method except onVideoFrame is called from mHandler; onVideoFrame is
     * called from the thread reading the stream.
     */
    public interface VideoListener {
        public void onStart();
        public void onClose();

        public void onLoginResult(boolean result);
        public void onInitialResponse();
        public void onKeyRequest(int action, int keyCode, int delay, long eventTime);
        public void onSpecialKey(int key);
        public void onVideoCmd(short cmd);

        public void onVideoFrame(short width, short height, short varWidth, short varHeight, int rotation,
                                 boolean isLandscape, int jpegQuality, byte[] keyInfo, byte[] jpeg);
        public void onVideoQuality(int quality);

        public void onHeartbeat();
        public void onHeartbeatTimeout();
        public void onSendFrameCountPerSecond(int count);
        public void onServerLeave();
        public void onProviderLeave();
        public void onUpdateRequest(int counter);

        public void onC2cKeyRequest(int action, String json);
    }
}
