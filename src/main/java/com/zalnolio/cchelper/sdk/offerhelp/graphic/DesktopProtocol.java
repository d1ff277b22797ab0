/*
 * Speaks a binary socket protocol for a remote desktop session. The send methods build big-endian
 * command bytes and pass them to the inherited sendBytes, most of them first wrapped by sendPacket
 * in a 0x22 header with a 4-byte length. handleCommand reads one incoming message per call and
 * dispatches on its 2-byte type. Login results, screen-size requests and leave notices are posted
 * to mHandler so the listener hears them on the handler's thread, while frame and H.264 data reach
 * the listener directly on the reading thread. The listener may be null, and each call site checks
 * it first.
 */
package com.zalnolio.cchelper.sdk.offerhelp.graphic;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.offerhelp.socket.LocalGraphicListener;
import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import java.io.IOException;
import java.io.InputStream;

public class DesktopProtocol extends SocketClient {

    private LocalGraphicListener listener;

    /**
     * These codes share the handler's what values with the literal codes 0 to 3 and 11 in the
     * switch, so they must stay distinct from those.
     */
    private final int serverLeaveMessage = 13;
    private final int clientLeaveMessage = 14;
    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that constructs
     * this object, so that thread needs a Looper and every case below runs there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // Exception reports are dropped once closed is set, so errors arriving after
                    // close never reach the listener.
                    if (listener != null && !closed) {
                        listener.onSocketException();
                    }
                    break;
                case 0:
                    if (listener != null) {
                        listener.onGraphicConnected();
                    }
                    break;
                case 2:
                    if (listener != null) {
                        listener.onGraphicConnectFailed();
                    }
                    break;
                case 3:
                    if (listener != null) {
                        int num = msg.arg1;
                        // arg1 holds the short login result from postLoginResult; only exactly 1
                        // counts as success, so 0 or 2 both report false.
                        listener.onGraphicLoginResult(num == 1);
                    }
                    break;
                case serverLeaveMessage:
                    if (listener != null) {
                        listener.onServerLeave();
                    }

                    break;
                case clientLeaveMessage:
                    if (listener != null) {
                        listener.onClientLeave();
                    }
                    break;

                case 11:
                    if (listener != null) {

                        // The keys must match the ones written in postVideoSize, or getInt returns
                        // 0 for the missing key.
                        Bundle bundle = msg.getData();
                        int width = bundle.getInt("width");
                        int height = bundle.getInt("height");
                        int rotate = bundle.getInt("rotate");
                        listener.onRemoteDesktopInitialRequest(width, height, rotate);
                    }
                    break;
                default:
                    break;
            }
        }

    };

    public void setListener(LocalGraphicListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    @Override
    public void release() {
        super.release();
    }

    public void sendDeviceName(String name) {
        // Two type bytes plus a 32-byte name field, sent through sendBytes without the sendPacket
        // length header; the arraycopy of 32 bytes needs stringToBytes to return at least 32 bytes
        // or it throws.
        byte[] buffer = new byte[34];
        buffer[0] = 0x00;
        buffer[1] = 0x21;
        InfoUtil infoUtil = new InfoUtil();
        byte[] nameByte = infoUtil.stringToBytes(name, 32);
        System.arraycopy(nameByte, 0, buffer, 2, 32);
        sendBytes(buffer);
    }

    public void sendRemoteDesktopInitialRespond() {
        mLogger.d("sendRemoteDesktopInitialRespond");
        // sendPacket turns this 2-byte payload into the 8-byte frame 00 22 00 00 00 02 00 A1.
        byte[] msg_buffer = {0x00, (byte) 0xA1};
        sendPacket(msg_buffer, msg_buffer.length);
    }

    public void sendRemoteDesktopRequestNext(int frame) {
        mLogger.d("sendRemoteDesktopRequestNext:" + frame);
        byte[] buffer = new byte[6];
        buffer[0] = 0x00;
        buffer[1] = (byte) 0xA2;
        // Big-endian; each cast keeps the low 8 bits, so frame 258 becomes 00 00 01 02.
        buffer[2] = (byte) (frame >> 24);
        buffer[3] = (byte) (frame >> 16);
        buffer[4] = (byte) (frame >> 8);
        buffer[5] = (byte) frame;
        sendPacket(buffer, buffer.length);
    }

    public void sendActionMessage(int msgType, String msg) {
        mLogger.d("sendActionMassageToClient json = " + msg);
        // getBytes uses the platform default charset, and length counts bytes rather than chars;
        // for "{}" length is 2 and the buffer is 10 bytes.
        byte msgTypeByte[] = msg.getBytes();
        int length = msgTypeByte.length;
        byte[] buffer = new byte[2 + 2 + 4 + length];
        buffer[0] = 0x00;
        buffer[1] = (byte) 0xA9;

        // Only the low 16 bits of msgType are sent, so 65537 goes out as 00 01.
        buffer[2] = (byte) (msgType >> 8);
        buffer[3] = (byte) (msgType);
        buffer[4] = (byte) (length >> 24);
        buffer[5] = (byte) (length >> 16);
        buffer[6] = (byte) (length >> 8);
        buffer[7] = (byte) (length);

        System.arraycopy(msgTypeByte, 0, buffer, 8, length);
        sendPacket(buffer, buffer.length);
    }

    public void sendKeyEvent(short event)
    {
        mLogger.d("sendKeyEvent:" + event);
        byte[] buffer = new byte[4];
        buffer[0] = 0x00;
        buffer[1] = (byte) 0xA5;
        // The cast keeps the low 8 bits, so sign extension does not matter; an event of -1 is sent
        // as FF FF.
        buffer[2] = (byte) (event >> 8);
        buffer[3] = (byte) event;
        sendPacket(buffer, buffer.length);
    }

    public void sendMoreClear() {
        mLogger.d("sendMoreClear");
        // All A6 commands carry 0x01 in the third byte and pick the action with the fourth: 00
        // resumeColor, 01 black-white, 02 here, 03 and 04 graphic mode off and on, 05 and 06
        // graffiti mode on and off.
        byte[] msg_buffer = {0x00, (byte) 0xA6, 0x01, 0x02};
        sendPacket(msg_buffer, msg_buffer.length);
    }

    public void sendCompressQuality(int quality) {
        mLogger.d("sendCompressQuality quality = " + quality);
        byte[] buffer = new byte[4];
        buffer[0] = 0x00;
        buffer[1] = 0x50;
        // Only the low 16 bits are kept; quality 80 gives the payload 00 50 00 50.
        buffer[2] = (byte) (quality >> 8);
        buffer[3] = (byte) quality;
        sendPacket(buffer, buffer.length);
    }

    public void sendColorBlackWhite() {
        mLogger.d("sendColorBlackWhite");
        byte[] msg_buffer = {0x00, (byte) 0xA6, 0x01, 0x01};
        sendPacket(msg_buffer, msg_buffer.length);
    }

    public void resumeColor() {
        mLogger.d("sendColorReset");
        byte[] msg_buffer = {0x00, (byte) 0xA6, 0x01, 0x00};
        sendPacket(msg_buffer, msg_buffer.length);
    }

    public void sendGraffitiMode(boolean on) {
        mLogger.d("sendGraffitiMode on " + on);
        byte[] buffer = new byte[4];
        buffer[0] = 0x00;
        buffer[1] = (byte) 0xA6;
        if (!on) {
            buffer[2] = 0x01;
            buffer[3] = 0x06;
        } else {
            buffer[2] = 0x01;
            buffer[3] = 0x05;
        }
        sendPacket(buffer, buffer.length);
    }

    public void sendGraphicMode(boolean on) {
        mLogger.d("sendGraphicMode on " + on);
        byte[] buffer = new byte[4];
        buffer[0] = 0x00;
        buffer[1] = (byte) 0xA6;
        if (!on) {
            buffer[2] = 0x01;
            buffer[3] = 0x03;
        } else {
            buffer[2] = 0x01;
            buffer[3] = 0x04;

        }
        sendPacket(buffer, buffer.length);
    }

    public void sendDsProviderInfo() {
        mLogger.d("send ds provider to server");
        byte msg_buffer[] = {0x00,
                0x25};
        // Like the heartbeat, this goes out raw through sendBytes with no length header.
        sendBytes(msg_buffer);
    }

    public void sendHeartbeat() {
        mLogger.d("send heartbeat to server");
        byte msg_buffer[] = {0x00,
                (byte) 0xA7};
        sendBytes(msg_buffer);
    }

    private void sendPacket(byte buffer[], int length) {
        // length must not exceed buffer.length for the arraycopy; every caller passes
        // buffer.length, so a 4-byte payload becomes a 10-byte frame 00 22 00 00 00 04 followed by
        // the payload.
        byte[] msg = new byte[2 + 4 + length];
        msg[0] = 0x00;
        msg[1] = 0x22;

        msg[2] = (byte) (length >> 24);
        msg[3] = (byte) (length >> 16);
        msg[4] = (byte) (length >> 8);
        msg[5] = (byte) length;

        System.arraycopy(buffer, 0, msg, 6, length);
        sendBytes(msg);
    }

    // for ds provider
    @Override
    protected boolean handleCommand(InputStream input)
            throws IOException {

        // Locking on the stream keeps two threads calling handleCommand on the same input from
        // interleaving the reads of one message.
        synchronized (input) {
            if (CChelperToolUtil.mGraphicLog) {
                mLogger.d("Thread " + Thread.currentThread().getName() + " decodeServerMessage");
            }
            boolean ret = false;
            byte[] tmpbuffer = new byte[2];
            // Each message starts with a 2-byte type; a short read ends the call with false and
            // nothing is dispatched.
            ret = readFully(input, tmpbuffer, tmpbuffer.length);
            if (!ret) {
                return false;
            }
            InfoUtil infoUtil = new InfoUtil();
            short videoMessageType = infoUtil.bytesToShort(tmpbuffer, 0);
            // remain counts bytes a message declares but this code does not parse; they are
            // drained after the switch so the next call starts at a type field.
            int remain = 0;
            mLogger.d(" VideoMessage Type is:" + videoMessageType);
            switch (videoMessageType)
            {
                // ------------for provider------------
                case 33: {
                    mLogger.d("TYPE_PROVIDER_LOGIN_VIDEO");
                    byte[] tmpbuffer1 = new byte[2];
                    ret = readFully(input, tmpbuffer1, tmpbuffer1.length);
                    if (!ret) {
                        return false;
                    }
                    short loginResult = infoUtil.bytesToShort(tmpbuffer1, 0);
                    mLogger.d("provider video login result:" + loginResult);
                    postLoginResult(loginResult);
                    break;
                }

                // ------------for client------------

                case 160: {
                    mLogger.d("TYPE_CLIENT_VIDEO_INITIAL_REQUEST");
                    byte[] tmpbuffer1 = new byte[4];
                    ret = readFully(input, tmpbuffer1, tmpbuffer1.length);
                    if (!ret) {
                        return false;
                    }
                    // The declared length covers the three shorts read below; 6 leaves remain at
                    // 0, and 10 leaves 4 bytes to discard.
                    remain = infoUtil.bytesToInt(tmpbuffer1, 0);
                    byte[] tmpbuffer2 = new byte[2];
                    ret = readFully(input, tmpbuffer2, tmpbuffer2.length);
                    if (!ret) {
                        return false;
                    }
                    short width = infoUtil.bytesToShort(tmpbuffer2, 0);
                    remain -= 2;
                    mLogger.d("client video width:" + width);
                    byte[] tmpbuffer3 = new byte[2];
                    ret = readFully(input, tmpbuffer3, tmpbuffer3.length);
                    if (!ret) {
                        return false;
                    }
                    short height = infoUtil.bytesToShort(tmpbuffer3, 0);
                    remain -= 2;
                    mLogger.d("client video height:" + height);
                    byte[] tmpbuffer4 = new byte[2];
                    ret = readFully(input, tmpbuffer4, tmpbuffer4.length);
                    if (!ret) {
                        return false;
                    }
                    short rotate = infoUtil.bytesToShort(tmpbuffer4, 0);
                    remain -= 2;
                    mLogger.d("client video rotate:" + rotate + ", width= "
                            + width + ", height=" + height);
                    // Posted to the handler instead of calling the listener here, so
                    // onRemoteDesktopInitialRequest runs on the handler's thread.
                    postVideoSize(width, height, rotate);
                    break;
                }
                case 163: {
                    mLogger.d("TYPE_CLIENT_VIDEO_UPDATE");
                    long startTime = System.currentTimeMillis();
                    byte[] tmpbuffer1 = new byte[4];
                    ret = readFully(input, tmpbuffer1, tmpbuffer1.length);
                    if (!ret) {
                        return false;
                    }
                    // The declared length covers x, y, width, height (8 bytes), the flag word (4),
                    // the frame id (4) and the key (16), 32 bytes in all; a declared 40 leaves 8
                    // bytes to discard after the bitmap.
                    int datalength = infoUtil.bytesToInt(tmpbuffer1, 0);
                    byte[] tmpbuffer2 = new byte[2];
                    ret = readFully(input, tmpbuffer2, tmpbuffer2.length);
                    if (!ret) {
                        return false;
                    }
                    short x = infoUtil.bytesToShort(tmpbuffer2, 0);
                    datalength -= 2;
                    byte[] tmpbuffer3 = new byte[2];
                    ret = readFully(input, tmpbuffer3, tmpbuffer3.length);
                    if (!ret) {
                        return false;
                    }
                    short y = infoUtil.bytesToShort(tmpbuffer3, 0);
                    datalength -= 2;
                    byte[] tmpbuffer4 = new byte[2];
                    ret = readFully(input, tmpbuffer4, tmpbuffer4.length);
                    if (!ret) {
                        return false;
                    }
                    short width = infoUtil.bytesToShort(tmpbuffer4, 0);
                    datalength -= 2;
                    byte[] tmpbuffer5 = new byte[2];
                    ret = readFully(input, tmpbuffer5, tmpbuffer5.length);
                    if (!ret) {
                        return false;
                    }
                    short height = infoUtil.bytesToShort(tmpbuffer5, 0);
                    datalength -= 2;
                    byte[] tmpbuffer6 = new byte[4];
                    ret = readFully(input, tmpbuffer6, tmpbuffer6.length);
                    if (!ret) {
                        return false;
                    }
                    datalength -= 4;
                    // Byte 0 of the flag word is read but never used; byte 1 is passed on both raw
                    // and as the xor flag.
                    byte encryptedType = tmpbuffer6[1];

                    boolean xorEncrypted = tmpbuffer6[1] == 1;
                    // Bit 7 of byte 2 is the header flag and its low 7 bits the image type; byte 3
                    // splits into nibbles, so 0x85 and 0x32 give hasHeader true, imageType 5,
                    // totalChunks 3, index 2, and the & 0x0F masks undo sign extension for bytes
                    // such as 0xF2.
                    boolean hasHeader = ((tmpbuffer6[2] >> 7) & 1) == 1;
                    int imageType = (tmpbuffer6[2] & 0x7F);
                    int totalChunks = (tmpbuffer6[3] >> 4) & 0x0F;
                    int index = (tmpbuffer6[3] & 0x0F);
                    byte[] tmpbuffer7 = new byte[4];
                    ret = readFully(input, tmpbuffer7, tmpbuffer7.length);
                    if (!ret) {
                        return false;
                    }
                    datalength -= 4;
                    int frameId = infoUtil.bytesToInt(tmpbuffer7, 0);
                    byte[] keyData = new byte[16];
                    ret = readFully(input, keyData, keyData.length);
                    if (!ret) {
                        return false;
                    }
                    datalength -= 16;

                    // the bitmap length and bitmap are not counted in the remaining length
                    byte[] tmpbuffer8 = new byte[4];
                    ret = readFully(input, tmpbuffer8, tmpbuffer8.length);
                    if (!ret) {
                        return false;
                    }
                    int bitmapLength = infoUtil.bytesToInt(tmpbuffer8, 0);
                    // A negative length is rejected before allocation, since new byte[] with a
                    // negative size throws NegativeArraySizeException.
                    if (bitmapLength < 0) {
                        mLogger.e("Invalid bitmap length: " + bitmapLength);
                        return false;
                    }
                    byte[] bitmapByte = new byte[bitmapLength];
                    ret = readFully(input, bitmapByte, bitmapByte.length);
                    if (!ret) {
                        return false;
                    }
                    // Called on the reading thread, not through mHandler, so the listener must
                    // cope with being off the handler's thread.
                    if (listener != null) {
                        listener.onEncryptedFrame(x, y, width, height, xorEncrypted,
                                hasHeader, imageType, totalChunks, index, frameId,
                                keyData, bitmapByte, encryptedType);

                    }
                    if (CChelperToolUtil.mGraphicLog) {
                        mLogger.d("receive bitmap time="
                                + (System.currentTimeMillis() - startTime));
                    }
                    // If the declared length was under 32 this is negative, and the remain > 0
                    // check then skips the discard.
                    remain = datalength;
                    break;
                }

                case 170: {
                    mLogger.d("TYPE_CLIENT_VIDEO_C2C_h264");
                    long startTime = System.currentTimeMillis();
                    byte[] datalength = new byte[4];
                    ret = readFully(input, datalength, datalength.length);
                    if (!ret) {
                        return false;
                    }
                    // This length covers only the payload after the orientation field, so remain
                    // stays 0 and nothing is drained afterwards.
                    int dataLength = infoUtil.bytesToInt(datalength, 0);
                    byte[] orientationByte = new byte[4];
                    ret = readFully(input, orientationByte, orientationByte.length);
                    if (!ret) {
                        return false;
                    }
                    int orientation = infoUtil.bytesToInt(orientationByte, 0);
                    if (dataLength < 0) {
                        mLogger.e("Invalid h264 data length: " + dataLength);
                        return false;
                    }
                    byte[] tmpbuffer2 = new byte[dataLength];
                    ret = readFully(input, tmpbuffer2, tmpbuffer2.length);
                    if (!ret) {
                        return false;
                    }
                    if (listener != null) {
                        listener.onH264Data(tmpbuffer2, orientation);
                    }
                    mLogger.d("receive h264date time=" + (System.currentTimeMillis() - startTime));
                }
                break;


                case 38: {
                    mLogger.d("TYPE_DS_RECEIVED_CLIENT_LEAVE");
                    // The 4-byte id is read and ignored only to keep the stream aligned on the
                    // next message.
                    byte[] client_id_buffer = new byte[4];
                    ret = readFully(input, client_id_buffer,
                            client_id_buffer.length);
                    if (!ret) {
                        return false;
                    }
                    // Goes through onConnectionError, which posts code 14 to mHandler, where it
                    // becomes onClientLeave.
                    onConnectionError(clientLeaveMessage);
                    break;
                }
                case 174: {
                    mLogger.d("TYPE_RECEIVED_SERVER_LEAVE");
                    byte[] serverIdBytes = new byte[4];
                    ret = readFully(input, serverIdBytes, serverIdBytes.length);
                    if (!ret) {
                        return false;
                    }
                    // Code 13 reaches the handler's serverLeaveMessage case and calls
                    // onServerLeave.
                    onConnectionError(serverLeaveMessage);
                    break;
                }

                default:
                    mLogger.e("Receive Message Type Error......");
                    // ret still holds true from the type read, so the call reports success unless
                    // handleUnknownType throws.
                    handleUnknownType(input);
                    break;
            }
            if (remain > 0) {
                ret = discardFully(input, remain);
                if (!ret) {
                    return false;
                }
            }
            // true here means one full message, including any declared trailing bytes, has been
            // consumed.
            return ret;
        }
    }

    private boolean discardFully(InputStream input, int length) throws IOException {
        // The scratch buffer is capped at 4096 bytes and reused; 10000 bytes are read as 4096,
        // 4096 and 1808. A length of 0 allocates an empty array and skips the loop.
        byte[] buffer = new byte[Math.min(length, 4096)];
        while (length > 0) {
            int count = Math.min(length, buffer.length);
            if (!readFully(input, buffer, count)) {
                return false;
            }
            length -= count;
        }
        return true;
    }

    private void postLoginResult(short result) {
        // obtainMessage sets mHandler as the target, and the short result widens into arg1 for the
        // case 3 branch.
        Message msg = mHandler.obtainMessage(3);
        msg.arg1 = result;
        msg.sendToTarget();
    }

    private void postVideoSize(int width, int height, int rotate) {
        Message msg = mHandler.obtainMessage(11);
        Bundle bundle = new Bundle();
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        bundle.putInt("rotate", rotate);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    @Override
    protected void onConnectionError(int message) {
        // Any code passed here is posted as what; codes without a case in the handler's switch
        // fall to default and are ignored.
        mHandler.obtainMessage(message).sendToTarget();
    }

}
