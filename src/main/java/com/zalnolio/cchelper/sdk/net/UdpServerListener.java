package com.zalnolio.cchelper.sdk.net;

/**
 * UDP服务器连接等待器
 */
public interface UdpServerListener {
    /**
     * 服务器连接失败
     */
    public void onConnectFailed();

    /**
     * 连接服务器超时
     */
    public void onTimeout();

    /**
     * Socket出错
     */
    public void onSocketError();

    /**
     * 服务器连接成功
     */
    public void onSuccess();

}
