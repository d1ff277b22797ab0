/*
 * Holds one frame's raw pixel bytes together with its size, frame number, counters, a key-frame
 * flag and an UpdateBitmap tile. The setters keep the references they are given without copying,
 * so changing the pixel array after setPixels changes the message's data as well.
 */
package com.zalnolio.cchelper.sdk.offerhelp.message;

import com.zalnolio.cchelper.sdk.offerhelp.UpdateBitmap;

public class FrameMessage extends BaseMessage {
    private int width;
    private int height;
    private byte[] pixels;
    private int frameCount;         // 帧序号
    private int count;
    private int sequence;
    /**
     * A frame counts as a non-key frame until setKeyFrame(true) is called.
     */
    private boolean keyFrame = false;
    /**
     * Only a getter exists here, so this stays null unless assigned within the class.
     */
    private UpdateBitmap updateBitmap;

    public FrameMessage() {

    }

    public FrameMessage(int type) {
        super(type);
    }

    public byte[] getPixels() {
        return pixels;
    }

    public void setPixels(byte[] pixels) {
        this.pixels = pixels;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    public void setKeyFrame(boolean keyFrame) {
        this.keyFrame = keyFrame;
    }

    public UpdateBitmap getUpdateBitmap() {

        return updateBitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSequence() {
        return sequence;
    }
}
