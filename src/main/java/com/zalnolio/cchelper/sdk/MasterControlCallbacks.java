package com.zalnolio.cchelper.sdk;

/**
 * 用于控制端(帮助方)回调给调用者的各种监听事件，在主线程回调
 */
public interface MasterControlCallbacks {
    /**
     * 连接转发服务器出错
     * @param errorType 错误码: 0 登录失败, 1 断开, 2 连接失败, 3 对方退出, 4 已作为帮助方登录, 5 验证码错误,
     *                  6 密码错误, 7 账号不存在, 8 应用未登记, 9 应用被禁用, 11 已作为求助方登录, 12 语音探测超时,
     *                  13 对端语音探测超时, 14 服务器已满, 15 异地登录, 16 服务关闭, 17 未付费
     */
    void onServerError(int errorType);

    /**
     * 连接代理服务器出错
     * @param errorType 错误码: 0 无代理服务器IP, 1 ID为空, 2 密码为空, 3 已启动, 4 断开, 5 登录失败, 6 连接失败,
     *                  7 登录超时, 8 验证码错误, 9 密码错误, 10 其他, 11 无转发服务器地址, 12 已作为求助方登录,
     *                  13 ID不存在, 14 应用未登记, 15 应用被禁用, 16 已作为帮助方登录, 17 服务器已满, 18 服务关闭, 19 未付费
     */
    void onBrokerError(int errorType);

    /**
     * 请求的结果返回
     * @param resultCode 结果码0-18: 0 失败, 1 对方离线, 2 对方忙, 3 对方未注册, 4 账号错误, 5 对方拒绝, 6-18 见界面提示
     */
    void onRequestResult(int resultCode);

    /**
     * 请求被控端成功
     */
    void onRequestSuccess(String clientZalnolioId, String clientPhone);

    /**
     * 被控端发送过来的字符串
     */
    void onReceivedStringFromControlled(String str);

    /**
     * 被控端每秒帧数
     */
    void onReceivedFrameCountFromControlled(int frameCount);

    /**
     * 查询某一个ID返回的结果
     */
    void onQueryStatusSingleResult(int status, String zalnolioId, String phoneNumber);

    /**
     * 查询多个ID返回的结果
     */
    void onQueryStatusMultiResult(String jsonStr);

    /**
     * 响应其它终端请求超时后通知到界面
     */
    void onRespondOtherRequestTimeout();

    /**
     * 远程桌面已连接
     */
    void onRemoteDesktopConnected();

    /**
     * 其它终端(求助方)请求帮助
     */
    void onOtherRequest(String zalnolioId, String phone, String model, short audioMode, short osType);

    /**
     * 对方取消已接受的连接
     */
    void onOtherCancelRequestAccepted();

    /**
     * 对方取消请求
     */
    void onOtherCancelRequest();

    /**
     * 登陆成功返回
     */
    void onLoginSuccess();

    /**
     * 被控端对远程桌面请求的回应
     */
    void onRemoteDesktopRespond(boolean accept);

    /**
     * 远程桌面暂停(对方异常离开)
     */
    void onRemoteDesktopPause();

    /**
     * 远程桌面恢复(对方重连成功)
     */
    void onRemoteDesktopResume();

    /**
     * 启动远程桌面失败
     */
    void onRemoteDesktopStartFailed();

    /**
     * 收到H264数据
     */
    void onRemoteDesktopUpdateH264Data(byte[] data, int length);

    /**
     * 服务连接完成后通知界面
     */
    void onBuildConnectSuccess();

    /**
     * 远程桌面被断开
     */
    void onRemoteDesktopDisconnected();
}
