package com.zalnolio.cchelper.sdk;

import android.view.MotionEvent;

/**
 * 用于被控端回调给调用者的各种监听事件
 */
public interface ControlledCallbacks {
    /**
     * Result codes for onRequestResult, numbered 0 to 18 without gaps. The number itself is what
     * reaches the callback, so existing values should not be reassigned.
     */
    int RESULT_REQUEST_FAILED = 0;
    int RESULT_REQUEST_OTHER_OFFLINE = 1;
    int RESULT_REQUEST_OTHER_UNREGISTER = 2;
    int RESULT_REQUEST_OTHER_BUSYING = 3;
    int RESULT_REQUEST_UNREGISTER = 4;
    int RESULT_REQUEST_OTHER_REJECT = 5;
    int RESULT_REQUEST_NO_LOGIN = 6;
    int RESULT_REQUEST_INVALID_NUMBER = 7;
    int RESULT_REQUEST_CAPTCHA_FAILED = 8;
    int RESULT_REQUEST_SECURITY_FAILED = 9;
    int RESULT_REQUEST_OTHER_FAILED = 10;
    int RESULT_REQUEST_APPKEY_INVALID = 11;
    int RESULT_REQUEST_APP_DISABLED = 12;
    int RESULT_REQUEST_REMOTE_LOGIN = 13;
    int RESULT_REQUEST_ONESELF_REQUEST_ONESELF = 14;
    int RESULT_REQUEST_GET_SERVER_ADDRESS_FAILED = 15;
    int RESULT_REQUEST_RETURN_NOT_LOGIN = 16;
    int RESULT_REQUEST_RETURN_APP_NOT_SAME_GROUP = 17;
    int RESULT_REQUEST_RETURN_SERVER_IS_FULL = 18;
    /**
     * ID status codes restart at 0, so their values overlap RESULT_REQUEST_*. Compare a value only
     * against the group that belongs to the callback that produced it.
     */
    int RESULT_ZALNOLIO_ID_STATUS_ERROR = 0;
    int RESULT_ZALNOLIO_ID_STATUS_OFFLINE = 1;
    int RESULT_ZALNOLIO_ID_STATUS_ASK_HELP = 2;
    int RESULT_ZALNOLIO_ID_STATUS_OFFER_HELP = 3;
    int RESULT_ZALNOLIO_ID_STATUS_ASK_HELPING = 4;
    int RESULT_ZALNOLIO_ID_STATUS_OFFER_HELPING = 5;
    int RESULT_ZALNOLIO_ID_STATUS_INVALID = 6;

    /**
     * Broker error codes, numbered 0 to 17 without gaps.
     */
    int TYPE_BROKER_ERROR_CONNECT_FAILED = 0;
    int TYPE_BROKER_ERROR_LOGIN_TIMEOUT = 1;
    int TYPE_BROKER_ERROR_LOGIN_FAILED = 2;
    int TYPE_BROKER_ERROR_SOCKET_DISCONNECT = 3;
    int TYPE_BROKER_ERROR_GET_ADDRESS_FAILED = 4;
    int TYPE_BROKER_ERROR_LOGIN_CAPTCHA_FAILED = 5;
    int TYPE_BROKER_ERROR_LOGIN_SECURITY_FAILED = 6;
    int TYPE_BROKER_ERROR_LOGIN_OTHER_FAILED = 7;
    int TYPE_BROKER_ERROR_LOGIN_GET_SERVER_ADDRESS_FAILED = 8;
    int TYPE_BROKER_ERROR_LOGIN_CLIENT_ALREADY = 9;
    int TYPE_BROKER_ERROR_APPKEY_INVALID = 10;
    int TYPE_BROKER_ERROR_APP_DISABLED = 11;
    int TYPE_BROKER_ERROR_LOGIN_PROVIDER_ALREADY = 12;
    int TYPE_BROKER_ERROR_LOGIN_INVALID_NUMBER = 13;
    int TYPE_BROKER_ERROR_SERVER_IS_FULL = 14;
    int TYPE_BROKER_ERROR_ALREADY_START = 15;
    int TYPE_BROKER_ERROR_SERVER_DISABLE = 16;
    int TYPE_BROKER_ERROR_SERVER_NOT_PAY = 17;

    /**
     * Server error codes. Numbering runs 0 to 9 and then jumps to 11; no constant here has the
     * value 10.
     */
    int TYPE_SERVER_ERROR_CONNECTED_FAILED = 0;
    int TYPE_SERVER_ERROR_SOCKET_DISCONNECTED = 1;
    int TYPE_SERVER_ERROR_OTHER_EXIT = 2;
    int TYPE_SERVER_ERROR_LOGIN_FAILED = 3;
    int TYPE_SERVER_ERROR_LOGIN_CLIENT_ALREADY = 4;
    int TYPE_SERVER_ERROR_LOGIN_CAPTCHA_FAILED = 5;
    int TYPE_SERVER_ERROR_LOGIN_SECURITY_FAILED = 6;
    int TYPE_SERVER_ERROR_LOGIN_ZALNOLIO_ID_INVALID = 7;
    int TYPE_SERVER_ERROR_LOGIN_APPKEY_INVALID = 8;
    int TYPE_SERVER_ERROR_LOGIN_APP_DISABLED = 9;
    int TYPE_SERVER_ERROR_LOGIN_PROVIDER_ALREADY = 11;

    /**
     * These continue after the server codes at 12 to 17 without colliding with them. They do share
     * values with TYPE_BROKER_ERROR_* 12 to 17, so the callback that delivers a code decides which
     * meaning applies.
     */
    int TYPE_AUDIO_DETECT_TIMEOUT = 12;
    int TYPE_PROVIDER_AUDIO_DETECT_TIMEOUT = 13;
    int TYPE_LOGIN_SERVER_SERVER_IS_FULL = 14;
    int TYPE_LOGIN_SERVER_REMOTE_LOGIN = 15;
    int TYPE_LOGIN_SERVER_SERVER_DISABLE = 16;
    int TYPE_LOGIN_SERVER_SERVER_NOT_PAY = 17;

    /**
     * 请求的结果返回
     * @param result 结果码(RESULT_REQUEST_*)
     */
    void onRequestResult(int result);

    /**
     * OfferHelp端广播过来的信息
     * @param messageStr OfferHelp端广播过来的消息
     */
    void onReceivedStringFromMaster(String messageStr);

    /**
     * 当前Client被其它终端请求取消对自己的操作，需要显示取消对话框提示用户
     */
    void onOtherCancelRequest();

    /**
     * 当前Client被其它终端请求改变对Client的操作，需要显示取消对话框提示用户
     */
    void onOtherRequestConnect(String clientId, String myId);

    /**
     * 其它终端连续呼叫时，需要关闭上次的提示信息，如果有操作时只要提示关闭接口
     */
    void onOtherCancelRequestAccepted();

    /**
     * 其它终端请求开启远程控制
     */
    void onRemoteDesktopRequest();

    /**
     * 启动远程控制结果返回
     * @param successful 成功则为true，失败则为false
     */
    void onRemoteDesktopConnectResult(boolean successful);

    /**
     * 远程桌面被断开
     */
    void onRemoteDesktopDisconnected();

    /**
     * 远端发送每秒帧数时的回调函数
     * @param quality 每秒帧数
     */
    void onSendFrameCountPerSecond(int quality);

    /**
     * 显示涂鸦
     * @param isShow 是否显示
     */
    void onGraffitiModeToggle(boolean isShow);

    /**
     * 根据远端选择启动或关闭H264的壁纸传输
     */
    void onGraphicH264ModeUpdateRequest(boolean isStarted, int wallPaper);

    /**
     * 接收到远程端的触屏事件
     */
    void onReceiverMotionEventFromMaster(MotionEvent motionEvent);

    /**
     * 显示浮动窗
     */
    void showFloatingControlWindow();

    /**
     * 隐藏浮动窗
     */
    void hideFloatingControlWindow();

    /**
     * 服务连接完成后通知界面
     */
    void onBuildConnectSuccess();

    /**
     * 取消连接
     */
    void onCancelConnection();

    /**
     * 登陆成功返回
     */
    void onLoginSuccess();

    /**
     * 检测是否需要下载录制服务契约
     */
    void onCheckServiceDownload();

    /**
     * 检测匹配信息出错
     * @param errorCode 错误码
     */
    void onBrokerError(int errorCode);

    /**
     * 连接Server模块出错
     * @param errorCode 错误码
     */
    void onServerError(int errorCode);

    /**
     * 响应其它终端请求超时后通知到界面
     */
    void onRespondOtherRequestTimeout();

    /**
     * Both values arrive as plain strings, and any parsing of jsonData is left to the implementer.
     */
    void onRequestPairSuccess(String serverAddress, String jsonData);

    /**
     * 查询某一个ID返回的结果
     * @param errorCode 错误码
     * @param status    ID对应的状态
     * @param id        ID值
     */
    void onQueryStatusSingleResult(int errorCode, String status, String id);

    /**
     * 查询多个ID返回的结果，其它终端返回的其它终端的可控状态。
     * @param value     多个ID对应的状态的一个STRING
     */
    void onQueryStatusMultiResult(String value);
}
