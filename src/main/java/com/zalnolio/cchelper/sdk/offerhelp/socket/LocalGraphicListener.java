package com.zalnolio.cchelper.sdk.offerhelp.socket;

public interface LocalGraphicListener {
    void onGraphicConnected();
    void onGraphicConnectFailed();
    void onSocketException();
    void onServerLeave();
    void onClientLeave();
    void onGraphicLoginResult(boolean result);
    void onRemoteDesktopInitialRequest(int width, int height, int orientation);
    void onEncryptedFrame(int x, int y, int width, int height,
                          boolean xorEncrypted, boolean hasHeader, int imageType, int totalChunks, int index,
                          int updateId, byte[] keyData, byte[] data, short encryptedType);
    void onH264Data(byte[] data, int length);
}
