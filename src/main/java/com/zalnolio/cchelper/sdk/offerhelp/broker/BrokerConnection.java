/*
 * Talks to the broker over the inherited socket: builds the login and request frames, decodes the
 * broker's two reply types, and turns every outcome into a numbered message for mHandler, which
 * then calls the matching BrokerListener method. Outgoing frames are a 2-byte type, a 4-byte
 * big-endian length of the rest, then fixed 32-byte fields and the app package name. Replies are
 * read in handleCommand, which picks a decoder by type; each decoder reads the length and a 2-byte
 * result code, posts one message and skips any unread body. Events passed to onConnectionError
 * share the same message numbers, so those numbers must stay in step with the handler's switch.
 */
package com.zalnolio.cchelper.sdk.offerhelp.broker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * 被控接收消息
 */
public class BrokerConnection extends SocketClient {

    /**
     * 被控请求回调
     */
    private BrokerListener listener;
    /**
     * Decoding runs on whatever thread calls handleCommand, so outcomes are posted here and
     * listener calls happen on the thread whose Looper this handler was bound to when it was
     * created. Message numbers 0 to 14 are the contract between this switch and onConnectionError,
     * postMessage and the two server-IP posters.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 连接被控成功	
                    if (listener != null) {
                        listener.onConnected();
                    }
                    break;
                case 1:
                    // 连接中断
                    if (listener != null && !closed) {
                        listener.onDisconnected();
                    }
                    break;
                case 2:
                    // 请求或登录被控失败
                    if (listener != null) {
                        listener.onLoginFailed();
                    }
                    break;
                case 3:
                    // 连接被控超时
                    if (listener != null) {
                        listener.onConnectTimeout();
                    }
                    break;
                case 4:
                    // Broker服务器忙
                    if (listener != null) {
                        listener.onServerBusy();
                    }
                    break;
                case 5:
                    // 参数错误错误
                    if (listener != null) {
                        listener.onParamError();
                    }
                    break;
                case 6:
                    // 登录被控的服务IP
                    if (listener != null) {
                        // The key must match the one written by postLoginServerIp.
                        Bundle bundle = msg.getData();
                        String serverIp = bundle.getString("server_ip");
                        listener.onLoginServerIp(serverIp);
                    }
                    break;
                case 7:
                    // 请求被控失败
                    if (listener != null) {
                        listener.onRequestFailed();
                    }
                    break;
                case 8:
                    if (listener != null) {
                        listener.onVersionMismatch();
                    }
                    break;
                case 9:
                    if (listener != null) {
                        listener.onAccountLocked();
                    }
                    break;
                case 10:
                    if (listener != null) {
                        listener.onInvalidCredentials();
                    }
                    break;
                case 11:
                    if (listener != null) {
                        listener.onServiceUnavailable();
                    }
                    break;
                case 12:
                    // 请求被控的服务IP
                    if (listener != null) {
                        Bundle bundle = msg.getData();
                        String serverIp = bundle.getString("server_ip");
                        listener.onRequestServerIp(serverIp);
                    }
                    break;
                case 13:
                    if (listener != null) {
                        // obj holds the result code that handleBrokerResult boxed into a Short
                        // through postMessage.
                        listener.onLoginResult((Short) msg.obj);
                    }
                    break;
                case 14:

                    if (listener != null) {

                        mLogger.d("dbg msg request result result = " + (Short) msg.obj);

                        // obj holds the result code boxed by handleBrokerRequestReturn.
                        listener.onRequestResult((Short) msg.obj);

                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passing null detaches the listener; every handler case checks for null, so messages still
     * queued after that are dropped.
     */
    public void setListener(BrokerListener listener) {
        if (this.listener != listener)
            this.listener = listener;
    }

    /**
     * Only opens the socket; the login or request frame is sent later, from the listener's
     * onConnected.
     */
    public void connectToBroker(String brokerIp, int brokerPort) {
        connect(brokerIp, brokerPort);
    }

    /**
     * 处理broker的消息
     */
    @Override
    protected boolean handleCommand(InputStream in) throws IOException {
        // Returns true when one whole reply, or an unknown type, was handled, and false when a
        // read came up short or a decoder failed.
        boolean resultNormal = false;
        // Locking on the stream lets one thread at a time read a frame from it, so the type,
        // length and body of one reply are not interleaved with another reader.
        synchronized (in) {
            mLogger.d("Thread " + Thread.currentThread().getName() + " decodeServerMessage");
            byte[] type = new byte[2];
            // If the 2-byte type cannot be read, resultNormal stays false.
            if (readFully(in, type, type.length)) {
                // 获取收到的类型
                short commondType = (new InfoUtil()).bytesToShort(type, 0);
                mLogger.d("Broker return Type is:" + commondType);
                switch (commondType) {
                    case 4118:// Broker验证被控访问结果
                        resultNormal = handleBrokerResult(in);
                        if (!resultNormal)
                            return resultNormal;
                        break;
                    case 4120: // Broker转发给被控端的客户端请求结果
                        resultNormal = handleBrokerRequestReturn(in);
                        if (!resultNormal)
                            return resultNormal;
                        break;
                    default:
                        mLogger.e("Receive unknown type from broker:" + commondType);
                        // An unknown type still counts as handled: resultNormal becomes true
                        // below.
                        handleUnknownType(in);
                        break;
                }
                resultNormal = true;
            }

        }
        return resultNormal;
    }

    /**
     * Broker验证被控访问结果Handling
     *
     * @param in
     * @return
     * @throws IOException
     */
    private boolean handleBrokerResult(InputStream in) throws IOException {
        // Reply layout after the type: a 4-byte length that counts the 2-byte result code plus the
        // body, the result code, then the body. Result 1 carries a 50-byte server-IP block; any
        // other result is posted as message 13 and its body is skipped. Example: length 10 with
        // result 3 posts 3 and skips 8 bytes.
        mLogger.d("TYPE_BROKER_RERURN_RESULT");
        boolean result = true;
        byte[] lengthBuffer = new byte[4];
        byte[] returnType = new byte[2];
        InfoUtil tool = new InfoUtil();
        if (!readFully(in, lengthBuffer, lengthBuffer.length))
            return false;

        int resultLen = tool.bytesToInt(lengthBuffer, 0);
        if (!readFully(in, returnType, returnType.length))
            return false;
        short result1 = tool.bytesToShort(returnType, 0);

        mLogger.d("TYPE_BROKER_RERURN_RESULT result = " + result1);
        // Body bytes still unread after the result code; each branch subtracts what it consumes.
        int bodyLength = resultLen - 2;
        switch (result1) {
            case 1:
                // Byte 0 of the block is kept in resultTyep; bytes 1 to 49 hold the IP text as
                // UTF-8.
                byte[] resultType = new byte[50];
                if (!readFully(in, resultType, resultType.length))
                    return false;
                // With length 52 the body is exactly this block, so bodyLength becomes 0; a length
                // below 52 makes it negative and nothing is skipped.
                bodyLength = bodyLength - 50;
                byte resultTyep = resultType[0];
                String serverIp = null;
                serverIp = new String(resultType, 1, 49, "UTF-8");
                if (serverIp != null) {
                    // trim drops padding characters up to U+0020, NUL bytes included; text ending
                    // in '%' is then cut at its first '%', so "ab%cd%" becomes "ab".
                    serverIp = serverIp.trim();
                    if (serverIp != null && serverIp.endsWith("%")) {
                        String[] ipStr = serverIp.split("%");
                        serverIp = ipStr[0];
                    }
                }
                // Delivered as message 6, which calls onLoginServerIp.
                postLoginServerIp(serverIp);
                break;
            default:
                mLogger.d("dbg result = " + result1);
                postMessage(13, result1);
                break;
        }
        // Consuming the rest keeps the stream aligned, so the next handleCommand starts at a type
        // field.
        if (bodyLength > 0) {
            result = skipBody(in, bodyLength);
        }
        return result;
    }

    /**
     * Broker转发给被控端的客户端请求结果Handling
     *
     * @param in
     * @return
     * @throws IOException
     */
    private boolean handleBrokerRequestReturn(InputStream in)
            throws IOException {
        // Same layout as handleBrokerResult. Result 1 yields the server IP as message 12; results
        // 6, 18 and 19 become messages 10, 8 and 9, that is onInvalidCredentials,
        // onVersionMismatch and onAccountLocked; any other result goes out as message 14.
        mLogger.d("handleBrokerRequestReturn");
        boolean result = true;
        byte[] lengthBuffer = new byte[4];
        byte[] returnType = new byte[2];
        InfoUtil tool = new InfoUtil();
        if (!readFully(in, lengthBuffer, lengthBuffer.length))
            return false;

        int resultLen = tool.bytesToInt(lengthBuffer, 0);
        if (!readFully(in, returnType, returnType.length))
            return false;
        short result1 = tool.bytesToShort(returnType, 0);
        int bodyLength = resultLen - 2;
        switch (result1) {

            case 1:
                byte[] resultType = new byte[50];
                if (!readFully(in, resultType, resultType.length))
                    return false;
                bodyLength = bodyLength - 50;
                byte resultTyep = resultType[0];
                String serverIp = null;
                serverIp = new String(resultType, 1, 49, "UTF-8");
                if (serverIp != null) {
                    serverIp = serverIp.trim();
                    if (serverIp != null && serverIp.endsWith("%")) {
                        String[] ipStr = serverIp.split("%");
                        serverIp = ipStr[0];
                    }
                }
                postRequestServerIp(serverIp);
                break;
            case 6:
                // These branches read no body; whatever the length announced is skipped below.
                onConnectionError(10);
                break;
            case 18:
                onConnectionError(8);
                break;
            case 19:
                onConnectionError(9);
                break;
            default:
                mLogger.d("dbg result = " + result1);
                postMessage(14, result1);
                break;
        }
        if (bodyLength > 0) {
            result = skipBody(in, bodyLength);
        }
        return result;
    }

    /**
     * 发送登录被控信息
     *
     * @param providerId
     * @param password
     * @param protocolType 协议类型
     */
    public void sendLogin(String providerId, String password, short protocolType, Context context) {
        // An empty id or password posts message 5 (onParamError) and sends nothing. Frame order:
        // type 16,21; 4-byte length; 32-byte id; 2-byte protocol type; 32-byte password, app key
        // and UUID; 4-byte package length; package bytes.
        mLogger.d("send Login Broker message:" + providerId);
        // 含有指令类型:
        if (TextUtils.isEmpty(providerId)) {
            mLogger.e("providerId is empty!");
            onConnectionError(5);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mLogger.e("password is empty!");
            onConnectionError(5);
            return;
        }
        InfoUtil tool = new InfoUtil();
        int index = 0; // 发送变量
        /**
         * 构建命令(processId 32 字节、password 32 字节、appKey 32 字节、uuid 32 字节、appPackage appPackage字节长度)
         * = type(2) + total len(4) + 发送消息
         */
        byte[] processIdByte = tool.stringToBytes(providerId, 32);
        byte[] passwordByte = tool.stringToBytes(password, 32);
        byte[] appKeyByte = tool.stringToBytes(tool.getAppKey(context), 32);
        byte[] uuidByte = tool.stringToBytes(tool.getAppUUID(context), 32);
        String appPackage = tool.getAppPackageName(context);
        // The package length is counted in chars and serves both as the size requested from
        // stringToBytes and as the copy length below.
        byte[] appPackageByte = tool.stringToBytes(appPackage, appPackage.length());
        int packageLen = appPackage.length();
        // 140 = 6 header + 32 id + 2 protocol + 3 × 32 + 4 package length. A 20-char package name
        // gives totalSize 160 and contentSize 154.
        int totalSize = 140 + packageLen;
        byte[] consoleLoginBuf = new byte[totalSize];

        // 命令类型
        consoleLoginBuf[index++] = 16;
        consoleLoginBuf[index++] = 21;
        // 命令长度
        int contentSize = totalSize - 6;// 有效内容长度
        // Written big-endian, most significant byte first; the length excludes the 6 header bytes.
        consoleLoginBuf[index++] = (byte) (contentSize >> 24);
        consoleLoginBuf[index++] = (byte) (contentSize >> 16);
        consoleLoginBuf[index++] = (byte) (contentSize >> 8);
        consoleLoginBuf[index++] = (byte) contentSize;
        // 数据内容
        System.arraycopy(processIdByte, 0, consoleLoginBuf, index, 32);
        index += 32;
        // 协议类型
        consoleLoginBuf[index++] = (byte) (protocolType >> 8);
        consoleLoginBuf[index++] = (byte) protocolType;
        System.arraycopy(passwordByte, 0, consoleLoginBuf, index, 32);
        index += 32;
        System.arraycopy(appKeyByte, 0, consoleLoginBuf, index, 32);
        index += 32;
        System.arraycopy(uuidByte, 0, consoleLoginBuf, index, 32);
        index += 32;
        consoleLoginBuf[index++] = (byte) (packageLen >> 24);
        consoleLoginBuf[index++] = (byte) (packageLen >> 16);
        consoleLoginBuf[index++] = (byte) (packageLen >> 8);
        consoleLoginBuf[index++] = (byte) packageLen;
        System.arraycopy(appPackageByte, 0, consoleLoginBuf, index, packageLen);
        index += packageLen;
        // index now equals totalSize; the whole frame goes out in one sendBytes call.
        sendBytes(consoleLoginBuf);
    }

    /**
     * 发送请求被控信息
     *
     * @param providerId
     * @param password
     * @param clientId
     */
    public void sendRequest(String providerId, String password, short protocolType, String clientId, Context mContext) {
        // 含有指令类型:
        mLogger.d("send Request Broker message:" + providerId + "/" + clientId);
        // Any empty id, password or clientId posts message 7 (onRequestFailed) and nothing is
        // sent.
        if (TextUtils.isEmpty(providerId)) {
            mLogger.e("providerId is empty!");
            onConnectionError(7);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mLogger.e("password is empty!");
            onConnectionError(7);
            return;
        }
        if (TextUtils.isEmpty(clientId)) {
            mLogger.e("clientId is empty!");
            onConnectionError(7);
            return;
        }
        InfoUtil tool = new InfoUtil();
        int index = 0; // 发送变量
        /**
         * 构建命令(processId 32 字节、password 32 字节、clientId 32 字节、appKey 32 字节、uuid 32 字节、appPackage appPackage字节长度)
         * = type(2) + total len(4) + 发送消息
         */
        byte[] processIdByte = tool.stringToBytes(providerId, 32);
        byte[] passwordByte = tool.stringToBytes(password, 32);
        byte[] clientIdByte = tool.stringToBytes(clientId, 32);
        byte[] appKeyByte = tool.stringToBytes(tool.getAppKey(mContext), 32);
        byte[] uuidByte = tool.stringToBytes(tool.getAppUUID(mContext), 32);
        String appPackage = tool.getAppPackageName(mContext);
        byte[] appPackageByte = tool.stringToBytes(appPackage,
                appPackage.length());
        int packageLen = appPackage.length();
        // 172 is the login size 140 plus the 32-byte clientId.
        int totalSize = 172 + packageLen;
        byte[] consoleLoginBuf = new byte[totalSize];
        // 命令类型
        consoleLoginBuf[index++] = 16;
        // Type bytes 16,23 set this frame apart from the login frame's 16,21.
        consoleLoginBuf[index++] = 23;
        // 命令长度
        int contentSize = totalSize - 6;// 有效内容长度
        consoleLoginBuf[index++] = (byte) (contentSize >> 24);
        consoleLoginBuf[index++] = (byte) (contentSize >> 16);
        consoleLoginBuf[index++] = (byte) (contentSize >> 8);
        consoleLoginBuf[index++] = (byte) contentSize;
        // 数据内容
        System.arraycopy(processIdByte, 0, consoleLoginBuf, index, 32);
        index += 32;
        // 协议类型
        consoleLoginBuf[index++] = (byte) (protocolType >> 8);
        consoleLoginBuf[index++] = (byte) protocolType;
        System.arraycopy(passwordByte, 0, consoleLoginBuf, index, 32);
        index += 32;
        // clientId goes after the password and before the app key.
        System.arraycopy(clientIdByte, 0, consoleLoginBuf, index, 32);
        index += 32;
        System.arraycopy(appKeyByte, 0, consoleLoginBuf, index, 32);
        index += 32;
        System.arraycopy(uuidByte, 0, consoleLoginBuf, index, 32);
        index += 32;
        consoleLoginBuf[index++] = (byte) (packageLen >> 24);
        consoleLoginBuf[index++] = (byte) (packageLen >> 16);
        consoleLoginBuf[index++] = (byte) (packageLen >> 8);
        consoleLoginBuf[index++] = (byte) packageLen;
        System.arraycopy(appPackageByte, 0, consoleLoginBuf, index, packageLen);
        index += packageLen;
        sendBytes(consoleLoginBuf);
    }

    /**
     * 得到被控的服务IP
     *
     * @param serverIp
     */
    private void postLoginServerIp(String serverIp) {
        // obtainMessage binds the message to mHandler, so sendToTarget only queues it and
        // onLoginServerIp runs later on the handler's thread.
        Message msg = mHandler.obtainMessage(6);
        Bundle bundle = new Bundle();
        bundle.putString("server_ip", serverIp);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * 得到要请求的IP
     *
     * @param serverIp
     */
    private void postRequestServerIp(String serverIp) {
        // Read back by handler case 12 under the same "server_ip" key.
        Message msg = mHandler.obtainMessage(12);
        Bundle bundle = new Bundle();
        bundle.putString("server_ip", serverIp);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    @Override
    protected void onConnectionError(int event) {
        // The event number is used directly as the message number, so every caller must pass one
        // of the handler's case values.
        mHandler.obtainMessage(event).sendToTarget();
    }

    private void postMessage(int messageId, Object obj) {
        // obj carries the boxed result code to handler cases 13 and 14.
        Message msg = mHandler.obtainMessage(messageId);
        msg.obj = obj;
        msg.sendToTarget();
    }

    /**
     * Reads and discards length bytes in chunks of at most 4096; 10000 bytes go as 4096, 4096 and
     * 1808. Returns false if the stream ends first. Callers pass only positive lengths, since the
     * length also sizes the buffer.
     */
    private boolean skipBody(InputStream in, int length) throws IOException {
        byte[] buffer = new byte[Math.min(length, 4096)];
        int remaining = length;
        while (remaining > 0) {
            int count = Math.min(remaining, buffer.length);
            if (!readFully(in, buffer, count))
                return false;
            remaining -= count;
        }
        return true;
    }

    /**
     * Implemented by BrokerManager; its methods are called only from mHandler.
     */
    public static interface BrokerListener {

        public void onDisconnected();

        public void onConnected();

        public void onLoginFailed();

        public void onConnectTimeout();

        public void onServerBusy();

        public void onLoginServerIp(String serverIp);

        public void onParamError();

        public void onLoginResult(short result);

        public void onRequestResult(short result);

        public void onRequestFailed();

        public void onRequestServerIp(String serverIp);

        void onVersionMismatch();

        void onAccountLocked();

        void onInvalidCredentials();

        void onServiceUnavailable();
    }
}
