package com.zalnolio.cchelper.sdk.apkforward;

/**
 * Callbacks for the outcome of a file transfer, plus voice state changes.
 */
public interface ApkReceiveListener
{
    void onConnectError();

    void onTransferFailed();

    void onDataTimeout();
    
    void onReady();
    
    void onFileReceived(String fileName);

    void onSdcardUnmounted();

    void onCreateFileFailed();

    void onWriteError();

    void onCancelled();

    void onVoiceStateChanged(boolean voiceEnable);
}
