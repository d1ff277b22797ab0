/*
 * Declares callbacks with no state or behavior of their own. An implementer is handed connection,
 * call, transfer, audio, video, screen-share, device, message and notification events, each as its
 * own method. Most methods take no arguments; the others pass ids, text, sizes, ports, codes or
 * short state values as plain primitives and strings, so the interface itself fixes neither their
 * meaning nor the thread they arrive on.
 */
package com.zalnolio.cchelper.sdk.net;

public interface SdkEventListener {

    void onConnectFailed();

    void onRemoteInfo(String id, String name, String model, String version);

    void onStateChange(short state);

    void onCallStarted();

    void onCallEnded();

    void onFileTransferStart();

    void onTransferProgress();

    void onTransferFinished();

    void onAudioStart();

    void onAudioStop();

    void onVideoStart();

    void onVideoStop();

    void onScreenShareStart();

    void onScreenShareStop();

    void onDeviceOpened();

    void onDeviceClosed();

    void onNetworkChanged();

    void onSizeChanged(int width, int height);

    void onRemoteEvent(int type, int code, short state, String message, int extra);

    void onMessage(String message, int type);

    void onMessageFrom(String message, int type, String sender);

    void onNotify(String title, String content, int type, String extra);

    void onNotifyDetailed(String title, String content, String detail, String extra);

    void onPortChanged(short port);

    void onInfoUpdate(String key, String value);

    void onDataUpdate(String key, String value);

    void onDisconnected();

    void onErrorCode(int code);

    void onEventInfo(String event, String info);

    void onReady();

    void onTextReceived(String text);

    void onAlert(String message);

    /**
     * This and setVideoEnabled are the only members that take a boolean flag, and the only ones
     * without an "on" prefix.
     */
    void setAudioEnabled(boolean enabled);

    void setVideoEnabled(boolean enabled);

    void onLoginSuccess();

    void onReceivedStringFromMaster(String message);

    void onRemoteDesktopRequest();
}
