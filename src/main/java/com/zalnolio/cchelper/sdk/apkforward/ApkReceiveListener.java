package com.zalnolio.cchelper.sdk.apkforward;

/**
 * Callbacks for the outcome of a file transfer, plus the login result.
 */
public interface ApkReceiveListener
{
    void onConnectError();

    void onTransferFailed();

    void onDataTimeout();
    
    void onConnectionLost();
    
    void onFileReceived(String fileName);

    void onSdcardUnmounted();

    void onCreateFileFailed();

    void onWriteError();

    void onCancelled();

    void onLoginResult(boolean accepted);
}
