/*
 * Manages one UDP socket that talks to a server on port 21228. connectServer resolves the address
 * and opens a local socket, then reports success or failure through a Handler tied to the thread
 * that built the client, so every Listener callback runs on that thread. Outgoing packets go to a
 * dedicated HandlerThread, which sends them under the client's lock: a hello of type 512 carrying
 * the client id, and data packets that start with the NAT header from setNatAddress. Incoming
 * packets are read one per receive call on some other thread; a type 128 payload becomes onData
 * and a type 513 packet becomes onReady. release closes the socket and stops the send thread, and
 * the released flag lets only the first socket error after a connect reach the listener.
 */
package com.zalnolio.cchelper.sdk.net;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Udp服务器的连接Socket。
 */
public class UdpClient {
    /**
     * Socket连接接口。
     */
    public interface Listener {
        /**
         * 连接成功。
         */
        public void onConnected();

        /**
         * 连接失败。
         */
        public void onConnectFailed();

        /**
         * Socket出错。
         */
        public void onSocketError();

        /**
         * 接收到数据包。
         *
         * @param data 包内容。
         */
        public void onData(byte[] data);

        /**
         * 已准备好传输。
         */
        public void onReady();
    }

    private Logger mLogger = Logger.getInstance();

    /**
     * Set by release and by the first delivered socket error, and cleared by connectServer; while
     * it is true, queued socket-error events are dropped.
     */
    private boolean released = false;

    /**
     * Null until connectServer succeeds and again after release; receive reads it without taking
     * the lock.
     */
    private DatagramSocket socket;

    private Listener listener;

    private InetAddress serverAddress;

    /**
     * NAT header placed in front of every sendData packet; sendData drops its input while this is
     * null, and release clears it, so setNatAddress must be called again after each connect.
     */
    private byte[] commandBuffer;

    /**
     * Cached hello packet: type 512, then the client id encoded by InfoUtil.stringToBytes into 32
     * bytes; release clears it so the next connect rebuilds it with the new id.
     */
    private byte[] helloBuffer;

    private String clientId;

    /**
     * Created together with sendThread once a connect reaches the socket stage, and nulled by
     * release; while it is null, postPacket drops packets silently.
     */
    private SendHandler sendHandler;

    private HandlerThread sendThread;

    /**
     * 设置连接Listener。
     *
     * @param listener 连接Listener。
     */
    public void setListener(Listener listener) {
        // Passing null detaches the listener; every dispatch checks for null, so events already
        // queued are then dropped.
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    /**
     * 连接Server。
     *
     * @param serverIp Server ip。
     */
    public void connectServer(String serverIp, String id) {
        synchronized (this) {
            mLogger.d("connectServer: serverIp=" + serverIp + " id=" + id);
            released = false;
            // Tears down any earlier socket and send thread first; this leaves released true, and
            // it stays true if the checks below return early.
            release();
            InfoUtil util = new InfoUtil();

            // An invalid ip or an empty id returns without posting any event, so the listener
            // hears neither success nor failure.
            if (TextUtils.isEmpty(serverIp) || !util.isAvailableIp(serverIp)) {
                mLogger.e("Ip address is invalid!");
                return;
            }

            if (TextUtils.isEmpty(id)) {
                mLogger.e("id is empty!");
                return;
            }

            // Cleared only after the inputs pass, which re-arms delivery of the first socket
            // error.
            released = false;
            this.clientId = id;
            // Creates address
            try {
                // For a host name rather than a literal address, getByName may do a blocking
                // lookup while the lock is held.
                serverAddress = InetAddress.getByName(serverIp);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                mLogger.d("" + e.getMessage());
                postEvent(MESSAGE_CONNECT_FAILED);
                return;
            }
            // Creates socket
            try {
                // Bound to an ephemeral local port and never connected, so each packet carries the
                // server address itself.
                socket = new DatagramSocket();
            } catch (SocketException e) {
                e.printStackTrace();
                mLogger.d("" + e.getMessage());
                postEvent(MESSAGE_CONNECT_FAILED);
                return;
            }
            // release nulls sendThread, so each successful connect starts a fresh send thread.
            if (sendThread == null) {
                sendThread = new HandlerThread("udp_send_thread");
                sendThread.start();
                sendHandler = new SendHandler(sendThread.getLooper());
            }
            // Connect success.
            postEvent(MESSAGE_CONNECTED);
        }
    }

    /**
     * 释放Socket。
     */
    public void release() {
        synchronized (this) {
            helloBuffer = null;
            commandBuffer = null;
            released = true;
            // quit discards sends that are queued but not yet handled.
            if (sendThread != null) {
                sendThread.quit();
                sendThread = null;
            }
            sendHandler = null;
            if (socket != null) {
                // closed first: a receive() blocked on the socket would hold up disconnect()
                socket.close();
                socket.disconnect();
                socket = null;
            }
        }
    }

    /**
     * 接收命令。
     */
    public void receive() {
        mLogger.d("receiveCommand");
        // Reads the field once into a local because release may null it from another thread; no
        // lock is taken here, so a receive blocked below does not stop release from closing the
        // socket.
        DatagramSocket socket = this.socket;
        if (socket == null || socket.isClosed()) {
            mLogger.d("Socket is null or closed");
            return;
        }
        // Each call allocates its own buffer of 65507 bytes, the largest UDP payload over IPv4.
        byte[] buffer = new byte[65507];
        DatagramPacket output = new DatagramPacket(buffer, buffer.length);
        try {
            // Blocks until one datagram arrives or the socket is closed; only one packet is read
            // per call, so the caller has to call again.
            socket.receive(output);
            handlePacket(output);
            output.setLength(65507);
        } catch (IOException e) {
            mLogger.e("" + e.getMessage());
            // Every IOException is reported as a socket error, including the one thrown when
            // release closes the socket under a blocked receive.
            postEvent(MESSAGE_SOCKET_ERROR);
        }
    }

    private void handlePacket(DatagramPacket packet) {
        int len = packet.getLength();
        // Packets shorter than the 2-byte type field are ignored.
        if (len > 1) {
            byte[] data = packet.getData();
            int cuLen = 2;
            byte[] headByte = new byte[cuLen];
            System.arraycopy(data, 0, headByte, 0, cuLen);
            InfoUtil util = new InfoUtil();
            // The type decides the path: 128 carries a payload, 513 raises onReady, and any other
            // value is ignored.
            short type = util.bytesToShort(headByte, 0);
            switch (type) {
                case 128: {
                    // 类型(2byte)+数据长度(4byte)+数据
                    int dataLengthOffest = 4;
                    // Requires the 6-byte type-and-length header to fit. The declared length must
                    // be non-negative and no larger than what follows; for example, with len 106
                    // up to 100 bytes are accepted. A negative or oversized length drops the
                    // packet silently, and bytes past dataLength are ignored.
                    if (cuLen + dataLengthOffest <= len) {
                        byte[] iByte = new byte[dataLengthOffest];
                        System.arraycopy(data, cuLen, iByte, 0,
                                dataLengthOffest);
                        int dataLength = util.bytesToInt(iByte, 0);
                        if (dataLength >= 0 && dataLength <= len - cuLen - dataLengthOffest) {
                            byte[] dataByte = new byte[dataLength];
                            System.arraycopy(data, cuLen
                                    + dataLengthOffest, dataByte, 0, dataLength);
                            // Copied out, so the listener never shares the receive buffer.
                            dispatchData(dataByte);
                        }
                    }
                }
                break;
                case 513: {
                    // Response message
                    mLogger.d("TYPE_SERVER_UDP_RESPOND");
                    // Every 513 packet posts onReady; repeats are not filtered here.
                    postEvent(MESSAGE_READY);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * 设置NAT的地址。
     *
     * @param natAddress NAT地址。
     * @param port           端口。
     */
    public void setNatAddress(String natAddress,
                              short port) {
        //格式: 类型(2byte)+number(1byte)+地址(49byte)+port(2byte)
        if (commandBuffer == null) {
            // 2 type + 1 count + 49 address + 2 port gives 54 bytes; the buffer is allocated once
            // and rewritten in place on later calls.
            commandBuffer = new byte[52 + 1 + 1];
        }

        int i = 0;
        InfoUtil util = new InfoUtil();

        // 176 is the header's own type; sendData writes type 128 after the header.
        byte[] b = util.shortToBytes((short) 176);
        int arr = 2;
        System.arraycopy(b, 0, commandBuffer, i, arr);

        // Number 初始0
        commandBuffer[i + arr] = 0;
        // i is now 3, past the type and the count byte left at 0.
        i += arr + 1;

        // Address
        String address = natAddress.trim() + "%";
        b = util.stringToBytes(address, 49);
        System.arraycopy(b, 0, commandBuffer, i, 49);

        // i is now 52, so the port fills bytes 52 and 53, the last two of the buffer.
        i += 49;
        // Port
        b = util.shortToBytes(port);
        System.arraycopy(b, 0, commandBuffer, i, 2);
    }

    /**
     * 发送命令。
     *
     * @param command 命令。
     */
    public void sendData(byte[] command) {
        synchronized (this) {
            // A null or empty command, or any call before setNatAddress, is dropped without error.
            if (command == null || command.length == 0 || commandBuffer == null) {
                return;
            }

            // The header is 60 bytes (54 address + 2 type + 4 length), followed by the command.
            byte[] allData = new byte[commandBuffer.length + 6 + command.length];

            //length
            int commonLengthValue = command.length;
            // For a 10-byte command, allData is 54 + 6 + 10 = 70 bytes: the header at 0, the type
            // at 54, the length at 56 and the command from 60.
            int startIndex = 0;

            //addresses
            System.arraycopy(commandBuffer, 0, allData, startIndex, commandBuffer.length);

            startIndex += commandBuffer.length;

            //type
            InfoUtil util = new InfoUtil();
            byte[] b = util.shortToBytes((short) 128);
            System.arraycopy(b, 0, allData, startIndex, 2);
            startIndex += 2;

            //数据的长度
            b = util.intToBytes(commonLengthValue);
            System.arraycopy(b, 0, allData, startIndex, 4);
            startIndex += 4;
            //数据
            System.arraycopy(command, 0, allData, startIndex, commonLengthValue);
            startIndex += commonLengthValue;

            // startIndex equals allData.length here. The packet is only queued, so a send failure
            // arrives later as a socket error, not from this call.
            DatagramPacket packet = new DatagramPacket(allData, startIndex, serverAddress, 21228);
            postPacket(packet);
        }
    }

    /**
     * 向服务器发送hello msg
     */
    public void sendServerHello() {
        mLogger.d("sendServerHello");
        // The packet is built once and reused until release clears it.
        if (helloBuffer == null) {
            helloBuffer = new byte[34];
            InfoUtil util = new InfoUtil();
            int i = 0;
            byte[] b = util.shortToBytes((short) 512);
            int arr = 2;
            System.arraycopy(b, 0, helloBuffer, i, arr);
            i += arr;
            b = util.stringToBytes(clientId, 32);
            System.arraycopy(b, 0, helloBuffer, i, 32);
        }
        // Sent to the same port as data; before a connect or after release there is no send
        // thread, and postPacket drops it.
        DatagramPacket packet = new DatagramPacket(helloBuffer, helloBuffer.length, serverAddress, 21228);
        postPacket(packet);
    }

    private void postPacket(DatagramPacket packet) {
        // sendHandler is null before a connect and after release; the packet is then dropped
        // without notice.
        if (sendHandler != null) {
            Message msg = sendHandler.obtainMessage();
            msg.obj = packet;
            msg.sendToTarget();
        }
    }

    private class SendHandler extends Handler {
        public SendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Holds the client lock, so a send cannot overlap release closing and nulling the
            // socket.
            synchronized (UdpClient.this) {
                DatagramPacket output = (DatagramPacket) msg.obj;
                if (output == null) {
                    mLogger.e("output is null");
                    return;
                }
                // A packet queued before release finds the socket gone and is dropped.
                if (socket == null) {
                    mLogger.e("mSocket is null");
                    return;
                }
                try {

                    socket.send(output);
                } catch (IOException e) {
                    e.printStackTrace();
                    mLogger.e("" + e.getMessage());
                    // Posted through mHandler, so onSocketError reaches the listener on that
                    // handler's thread.
                    postEvent(MESSAGE_SOCKET_ERROR);
                }
            }
        }
    }

    /**
     * The what codes for mHandler; each maps to one Listener callback.
     */
    private static final int MESSAGE_CONNECTED = 0;

    private static final int MESSAGE_CONNECT_FAILED = 1;

    private static final int MESSAGE_SOCKET_ERROR = 2;

    private static final int MESSAGE_DATA = 3;

    private static final int MESSAGE_READY = 4;

    /**
     * Built on the thread that constructs the client, which must have a Looper; every Listener
     * callback runs there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_CONNECTED:
                    if (listener != null) {
                        listener.onConnected();
                    }
                    break;
                case MESSAGE_CONNECT_FAILED:
                    if (listener != null) {
                        listener.onConnectFailed();
                    }
                    break;
                case MESSAGE_SOCKET_ERROR:
                    // Delivers only the first error after a connect; setting released here drops
                    // later ones until connectServer clears it.
                    if (listener != null && !released) {
                        released = true;
                        listener.onSocketError();
                    }
                    break;
                case MESSAGE_DATA:
                    if (listener != null) {
                        listener.onData((byte[]) msg.obj);
                    }
                    break;
                case MESSAGE_READY:
                    if (listener != null) {
                        listener.onReady();
                    }
                    break;
            }
        }
    };

    private void dispatchData(byte[] data) {
        // Runs on the receive thread and hands the payload over to the handler thread.
        Message msg = mHandler.obtainMessage(MESSAGE_DATA);
        msg.obj = data;
        msg.sendToTarget();
    }

    private void postEvent(int what) {
        // Every event, including those raised on the send or receive thread, goes through
        // mHandler.
        Message msg = mHandler.obtainMessage(what);
        msg.sendToTarget();
    }

}
