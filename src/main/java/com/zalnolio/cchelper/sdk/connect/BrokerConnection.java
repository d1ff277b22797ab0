/*
 * Speaks a binary broker protocol over SocketClient and turns its outcomes into ConnectionListener
 * callbacks. sendLoginMessage and sendRequestMessage build fixed-layout frames with big-endian
 * type and length headers and send each frame whole. Replies are read on the receiving thread by
 * handleCommand, which reads a two-byte type and hands the rest of the message to a decoder for
 * that type. Decoders and validation failures never call the listener directly: they post an
 * integer code to mHandler, sometimes with a result or a server IP, and its switch calls the
 * matching listener method on the thread that owns the handler. A code that arrives while the
 * listener is null is dropped, so the listener has to be set before connecting.
 */
package com.zalnolio.cchelper.sdk.connect;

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

public class BrokerConnection extends SocketClient {

    /**
     * Receives every event from mHandler; while it is null every posted code is discarded.
     */
    private ConnectionListener listener;

    /**
     * A Handler built with no Looper argument attaches to the Looper of the thread that creates
     * this object, so listener calls run there and not on the receiving thread that posts the
     * codes.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The what codes are shared with onConnectionError from SocketClient and with the decoders
            // below. A code with no case, such as 5, is dropped silently.
            switch (msg.what) {
                case 0:
                    if (listener != null) {
                        listener.onBrokerConnected();
                    }
                    break;
                case 1:
                    // Disconnects are not reported once closed is true.
                    if (listener != null && !closed) {
                        listener.onBrokerDisconnected();
                    }
                    break;
                case 2:
                    if (listener != null) {
                        listener.onBrokerRefused();
                    }
                    break;
                case 3:
                    if (listener != null) {
                        listener.onNoProvider();
                    }
                    break;
                case 4:
                    if (listener != null) {
                        listener.onBrokerBusy();
                    }
                    break;
                case 6:
                    if (listener != null) {
                        listener.onProviderOffline();
                    }
                    break;
                case 7:
                    if (listener != null) {
                        listener.onBrokerAuthError();
                    }
                    break;
                case 8:
                    if (listener != null) {
                        listener.onLoginParamsEmpty();
                    }
                    break;
                case 9:
                    if (listener != null) {
                        // Codes 9 and 10 carry the IP in the message's Bundle under server_ip, as
                        // written by notifyLoginServerIp and notifyRequestServerIp.
                        Bundle data = msg.getData();
                        String ip = data.getString("server_ip");
                        listener.onLoginServerIp(ip);
                    }
                    break;
                case 10:
                    if (listener != null) {
                        Bundle data = msg.getData();
                        String ip = data.getString("server_ip");
                        listener.onRequestServerIp(ip);
                    }
                    break;
                case 11:
                    if (listener != null) {
                        listener.onRequestParamsEmpty();
                    }
                    break;
                case 12:
                    if (listener != null) {
                        // obj holds the result short autoboxed to Short by sendMessage, so the
                        // cast and unboxing give back the value the broker sent.
                        mLogger.d("dxt msg login result result = " + (Short) msg.obj);
                        listener.onLoginResult((Short) msg.obj);
                    }
                    break;
                case 13:
                    if (listener != null) {
                        mLogger.d("dxt msg request result result = " + (Short) msg.obj);
                        listener.onRequestResult((Short) msg.obj);
                    }
                    break;

                default:
                    break;
            }
        }

    };

    public void setListener(ConnectionListener listener) {
        // Passing null detaches the listener, so codes handled after that are ignored.
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    public void connectBroker(String ip, int port) {
        // Delegates to SocketClient.connect; nothing is sent to the broker until a caller invokes
        // one of the send methods.
        connect(ip, port);
    }

    /******************* 网络处理相关 *************************************/

    /*****************************
     * 读取网络的数据，并解析，该方法运行在线程中
     * 
     * @param is
     *            输入流 [消息类型(2字节)][body]
     *****************************/
    @Override
    protected boolean handleCommand(InputStream is) throws IOException {
        // Holding the stream's monitor for the whole message keeps a type field and its body from
        // being interleaved with another reader that also locks this stream.
        synchronized (is) {
            mLogger.d("Thread " + Thread.currentThread().getName() + " decodeServerMessage");
            byte[] temp = new byte[2];
            // A short read means the stream ended or failed, so false is returned before anything
            // is decoded.
            if (!readFully(is, temp, 2)) {
                return false;
            }
            InfoUtil helper = new InfoUtil();
            short type = helper.bytesToShort(temp, 0);
            boolean ret = true;

            mLogger.d("Broker return Type is:" + type);
            // Known types go to a decoder that consumes the whole body; for any other type the
            // result stays true after handleUnknownType.
            switch (type) {
                case 4356:
                    ret = handleRequestReturn(is);
                    break;
                case 4354:
                    ret = handleLoginReturn(is);
                    break;
                default:
                    mLogger.e("Receive unknown type from broker:" + type);
                    handleUnknownType(is);
                    break;
            }
            return ret;
        }
    }

    /**
     * Decodes a login reply: a four-byte body length, a two-byte result, then for result 1 a
     * 50-byte status-and-IP block. body_len counts everything after the length field, so the
     * result and each consumed block are subtracted and the rest is skipped, which leaves the
     * stream at the next message's type. Example: body_len 60 with result 1 goes 60 to 58 to 8,
     * and 8 trailing bytes are skipped.
     */
    private boolean handleLoginReturn(InputStream is) throws IOException {
        mLogger.d("TYPE_BROKER_RERURN_RESULT");
        byte[] temp = new byte[4];
        boolean ret = true;
        byte[] temp2 = new byte[2];

        InfoUtil helper = new InfoUtil();
        if (!readFully(is, temp, 4)) {
            return false;
        }
        int body_len = helper.bytesToInt(temp, 0);
        if (!readFully(is, temp2, 2)) {
            return false;
        }
        short result = helper.bytesToShort(temp2, 0);
        mLogger.d("dxt handlerBrokerLoginReturn result = " + result);
        body_len -= 2;
        switch (result) {
            case 1:
                // 状态(1字节) + 服务器IP(49字节)
                byte[] temp3 = new byte[50];
                if (!readFully(is, temp3, 50)) {
                    return false;
                }
                body_len -= 50;
                byte status = temp3[0];
                // Bytes 1 to 49 hold the IP. trim removes leading and trailing characters up to
                // space, NUL padding included, and text that then ends in % keeps only what comes
                // before the first %.
                String ip = new String(temp3, 1, 50 - 1, "UTF-8");
                if (ip != null) {
                    ip = ip.trim();
                    if (ip != null && ip.endsWith("%")) {
                        String[] ips = ip.split("%");
                        ip = ips[0];
                    }
                }
                // Result 1 yields a server IP through code 9 rather than a login result; every
                // other result, failures included, reaches onLoginResult through code 12.
                notifyLoginServerIp(ip);
                break;
            default:
                mLogger.d("dxt result = " + result);
                sendMessage(12, result);
                break;
        }

        // A remainder of zero or less skips nothing.
        if (body_len > 0) {
            if (!skipBody(is, body_len)) {
                return false;
            }
        }

        return ret;
    }

    /**
     * Uses the same framing as handleLoginReturn. Result 1 posts a server IP under code 10, and
     * results 18, 19 and 6 are mapped onto the shared codes 3, 4 and 6 so that they reach
     * onNoProvider, onBrokerBusy and onProviderOffline instead of onRequestResult.
     */
    private boolean handleRequestReturn(InputStream is) throws IOException {
        mLogger.d("TYPE_BROKER_REQUEST_RETURN");
        byte[] temp = new byte[4];
        boolean ret = true;
        byte[] temp2 = new byte[2];

        InfoUtil helper = new InfoUtil();
        if (!readFully(is, temp, 4)) {
            return false;
        }
        int body_len = helper.bytesToInt(temp, 0);
        if (!readFully(is, temp2, 2)) {
            return false;
        }
        short result = helper.bytesToShort(temp2, 0);
        body_len -= 2;
        mLogger.d("dxt result = " + result);
        switch (result) {
            case 1:
                // 状态(1字节) + 服务器IP(49字节)
                byte[] temp3 = new byte[50];
                if (!readFully(is, temp3, 50)) {
                    return false;
                }
                body_len -= 50;
                byte status = temp3[0];
                String ip = new String(temp3, 1, 50 - 1, "UTF-8");
                if (ip != null) {
                    ip = ip.trim();
                    if (ip != null && ip.endsWith("%")) {
                        String[] ips = ip.split("%");
                        ip = ips[0];
                    }
                }
                notifyRequestServerIp(ip);
                break;
            case 18:
                onConnectionError(3);
                break;
            case 19:
                onConnectionError(4);
                break;
            case 6:
                onConnectionError(6);
                break;
            default:
                // Any other result, success or failure, is passed through unchanged under code 13.
                sendMessage(13, result);
                break;
        }

        if (body_len > 0) {
            if (!skipBody(is, body_len)) {
                return false;
            }
        }

        return ret;
    }

    /**
     * Discards len bytes in chunks of at most 4096, so a large body never needs one large array;
     * for len 5000 it reads 4096 and then 904. It returns false as soon as one chunk cannot be
     * read in full.
     */
    private boolean skipBody(InputStream is, int len) throws IOException {
        byte[] buffer = new byte[Math.min(len, 4096)];
        while (len > 0) {
            int n = Math.min(len, buffer.length);
            if (!readFully(is, buffer, n)) {
                return false;
            }
            len -= n;
        }
        return true;
    }

    /**************************************************
     * 用户的登录信息
     * 
     * 登录服务器端，发送给Broker 消息类型为：0x1100 消息格式： 消息类型(2字节) + 包除消息类型和长度以外剩余部分的总长度（4字节） +
     * ClientID（32字节）+内置应用类型（2字节）+password（32字节）+AppKey(32字节)+AppUUID（32字节）+应用包名长度（4字节）+应用包名
     ***************************************************/
    public void sendLoginMessage(String clientId, String password, short appType, Context context) {

        // An empty id or password is reported through code 8, which reaches onLoginParamsEmpty,
        // and nothing is sent.
        mLogger.d("send Login Broker message:" + clientId + "/" + appType);
        // 判断登录信息是否为空
        if (TextUtils.isEmpty(clientId)) {
            mLogger.e("Client's id is empty!");
            onConnectionError(8);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mLogger.e("Client's password is empty!");
            onConnectionError(8);
            return;
        }

        InfoUtil helper = new InfoUtil();
        byte[] cid = helper.stringToBytes(clientId, 32);
        byte[] clientPassword = helper.stringToBytes(password, 32);
        String tempAppKey = helper.getAppKey(context);
        byte[] appKey = helper.stringToBytes(tempAppKey, 32);
        String tempUUID = helper.getAppUUID(context);
        byte[] appUUID = helper.stringToBytes(tempUUID, 32);
        String appPackageName = helper.getAppPackageName(context);
        byte[] packageName = helper.stringToBytes(appPackageName, appPackageName.length());
        int packageNameLen = appPackageName.length();

        // 消息总长度
        int len = packageNameLen + 140;
        // 140 is the sum of the fixed fields (6 + 32 + 2 + 32 + 32 + 32 + 4), so a 20-character
        // package name gives a 160-byte frame whose length field holds 154.
        byte[] data = new byte[len];
        // Type bytes 17 and 0 read big-endian give 0x1100, the type named above.
        data[0] = 17;
        data[1] = 0;
        // 除去消息类型和长度字段
        len = len - 6;
        // The length is written most significant byte first, the same order as the type.
        data[2] = (byte) (len >> 24);
        data[3] = (byte) (len >> 16);
        data[4] = (byte) (len >> 8);
        data[5] = (byte) len;

        // 客户端ID
        System.arraycopy(cid, 0, data, 6, 32);

        // Offset 38 follows the 6-byte header and the 32-byte id; pos then advances by each
        // field's width, putting the password at 40, the key at 72, the UUID at 104, the name
        // length at 136 and the name at 140.
        int pos = 38;
        // 应用类型
        data[pos] = (byte) (appType >> 8);
        data[pos + 1] = (byte) appType;
        pos = pos + 2;
        // 密码
        System.arraycopy(clientPassword, 0, data, pos, 32);

        pos = pos + 32;
        // AppKey
        System.arraycopy(appKey, 0, data, pos, 32);

        // AppUUID
        pos = pos + 32;
        System.arraycopy(appUUID, 0, data, pos, 32);

        pos = pos + 32;
        data[pos] = (byte) (packageNameLen >> 24);
        data[pos + 1] = (byte) (packageNameLen >> 16);
        data[pos + 2] = (byte) (packageNameLen >> 8);
        data[pos + 3] = (byte) packageNameLen;
        System.arraycopy(packageName, 0, data, pos + 4, packageNameLen);

        // The whole frame goes out in one sendBytes call; the reply comes back through
        // handleCommand.
        sendBytes(data);
    }

    /**************************************************
     * 发送给Broker 消息类型为：0x1103 消息格式：消息类型（2字节） +
     * 包除消息类型和长度以外剩余部分的总长度（4字节）+ ClientID（32字节）+ 内置应用类型（2字节）+ password（32字节）+ Provider iD（32字节）+
     * AppKey(32字节)+AppUUID（32字节）+包名长度（4字节）+包名（字节）
     *************************************************/
    public void sendRequestMessage(String clientId, String password, short appType, String providerId, Context context) {

        // An empty id, password or provider id is reported through code 11, which reaches
        // onRequestParamsEmpty, and nothing is sent.
        mLogger.d("send Request Broker message:" + clientId + "/" + appType
                + "/" + providerId);
        // 判断id是否为空
        if (TextUtils.isEmpty(clientId)) {
            mLogger.e("Client's id is empty!");
            onConnectionError(11);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mLogger.e("Client's password is empty!");
            onConnectionError(11);
            return;
        }
        if (TextUtils.isEmpty(providerId)) {
            mLogger.e("Provider's id is empty!");
            onConnectionError(11);
            return;
        }

        InfoUtil helper = new InfoUtil();
        byte[] cid = helper.stringToBytes(clientId, 32);
        byte[] clientPassword = helper.stringToBytes(password, 32);
        byte[] tempProviderId = helper.stringToBytes(providerId, 32);
        byte[] appKey = helper.stringToBytes(helper.getAppKey(context), 32);
        byte[] appUUID = helper.stringToBytes(helper.getAppUUID(context), 32);
        String appPackageName = helper.getAppPackageName(context);
        byte[] packageName = helper.stringToBytes(appPackageName, appPackageName.length());
        int packageNameLen = appPackageName.length();

        // 172 is the login frame's 140 plus the 32-byte provider id.
        int len = packageNameLen + 172; // 消息总长度
        byte[] tempData = new byte[len]; // 用于存放要向Broker发送的消息

        // 消息类型
        tempData[0] = 17;
        // Type bytes 17 and 3 give 0x1103.
        tempData[1] = 3;
        // 设置消息长度（除去消息类型和长度字段）
        len = len - 6;
        tempData[2] = (byte) (len >> 24);
        tempData[3] = (byte) (len >> 16);
        tempData[4] = (byte) (len >> 8);
        tempData[5] = (byte) len;

        // 客户端ID
        System.arraycopy(cid, 0, tempData, 6, 32);

        // The layout matches the login frame up to the password; after it the provider id sits at
        // 72, the key at 104, the UUID at 136, the name length at 168 and the name at 172.
        int pos = 38;
        // 应用类型
        tempData[pos] = (byte) (appType >> 8);
        tempData[pos + 1] = (byte) appType;

        pos = pos + 2;
        // 密码
        System.arraycopy(clientPassword, 0, tempData, pos, 32);

        pos = pos + 32;

        // ProviderId
        System.arraycopy(tempProviderId, 0, tempData, pos, 32);

        pos = pos + 32;
        // AppKey
        System.arraycopy(appKey, 0, tempData, pos, 32);

        pos = pos + 32;
        // AppUUID
        System.arraycopy(appUUID, 0, tempData, pos, 32);

        pos = pos + 32;
        tempData[pos] = (byte) (packageNameLen >> 24);
        tempData[pos + 1] = (byte) (packageNameLen >> 16);
        tempData[pos + 2] = (byte) (packageNameLen >> 8);
        tempData[pos + 3] = (byte) packageNameLen;

        System.arraycopy(packageName, 0, tempData, pos + 4, packageNameLen);

        sendBytes(tempData);
    }

    private void notifyLoginServerIp(String ip) {
        // obtainMessage targets mHandler, so sendToTarget queues the IP for the handler's thread.
        Message msg = mHandler.obtainMessage(9);
        Bundle data = new Bundle();
        data.putString("server_ip", ip);
        msg.setData(data);
        msg.sendToTarget();
    }

    private void notifyRequestServerIp(String ip) {
        Message msg = mHandler.obtainMessage(10);
        Bundle data = new Bundle();
        data.putString("server_ip", ip);
        msg.setData(data);
        msg.sendToTarget();
    }

    @Override
    protected void onConnectionError(int type) {
        // SocketClient's errors and this class's own codes both pass through here; the code
        // becomes the message's what value unchanged.
        Message msg = mHandler.obtainMessage(type);
        msg.sendToTarget();
    }

    /**
     * Used for codes 12 and 13, whose result short is boxed into obj.
     */
    private void sendMessage(int type, Object object) {
        Message msg = mHandler.obtainMessage(type);
        msg.obj = object;
        msg.sendToTarget();
    }

    /**
     * Each method matches one handler code and runs on mHandler's thread.
     */
    public interface ConnectionListener {

        public void onBrokerConnected();

        public void onBrokerDisconnected();

        public void onBrokerRefused();

        public void onNoProvider();

        public void onProviderOffline();

        public void onBrokerBusy();

        public void onBrokerAuthError();

        public void onLoginParamsEmpty();

        public void onRequestParamsEmpty();

        public void onLoginResult(short result);

        public void onRequestResult(short result);

        public void onLoginServerIp(String ip);

        public void onRequestServerIp(String ip);

    }

}
