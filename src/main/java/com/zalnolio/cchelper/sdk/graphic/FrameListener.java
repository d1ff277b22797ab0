package com.zalnolio.cchelper.sdk.graphic;

/**
 * Receives captured frame bytes; len tells how many bytes of buf to read. onEnd marks the end of
 * the stream.
 */
public interface FrameListener {
    void onFrameData(byte[] buf, int len);

    void onEnd();
}
