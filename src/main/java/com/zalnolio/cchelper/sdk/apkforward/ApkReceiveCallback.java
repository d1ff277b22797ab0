package com.zalnolio.cchelper.sdk.apkforward;

/**
 * Callbacks for the outcome of a file sent straight from the provider's device (ApkReceiver).
 */
public interface ApkReceiveCallback
{
    void onConnectError();

    void onConnectTimeout();

    void onTransferFailed();

    void onDataTimeout();

    void onDisconnected();

    void onFileReceived(String fileName);

    void onSdcardUnmounted();

    void onCreateFileFailed();

    void onWriteError();

    void onCancelled();
}
