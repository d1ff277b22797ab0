/*
 * Holds one encoded image and where to draw it: setData copies the bytes, getBitmap decodes them
 * with BitmapFactory, and close drops the buffer and recycles the last decoded bitmap. Width,
 * height, x and y are only stored and returned.
 */
package com.zalnolio.cchelper.sdk.offerhelp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.nio.ByteBuffer;

public class UpdateBitmap {
    private int length;
    private int width;
    private int height;
    private float x;
    private float y;
    private ByteBuffer buffer;
    private Bitmap bitmap;

    /**
     * Copies data into a new heap buffer of exactly data.length bytes, whose backing array
     * getBitmap decodes. The caller's array is not stored.
     */
    public void setData(byte[] data) {
        long time = System.currentTimeMillis();
        // Kept apart from the buffer because getBitmap uses it as the decode length.
        length = data.length;
        ByteBuffer bf = ByteBuffer.allocate(length);
        bf.put(data);
        Log.d("jsmith", "set allocatedirect==time=====" + (System.currentTimeMillis() - time) + "/" + length + "/" + bf.capacity());
        this.buffer = bf;
    }

    public void close() {
        if (buffer != null) {
            buffer.clear();
            buffer = null;
        }
        // A bitmap already handed out by getBitmap can no longer be drawn by its holder once this
        // recycles it.
        if(bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public int getLength() {
        return length;
    }

    /**
     * Needs setData since the last close; it decodes again on each call and returns null when the
     * bytes are not a decodable image.
     */
    public Bitmap getBitmap() {
        bitmap = BitmapFactory.decodeByteArray(buffer.array(),
                buffer.arrayOffset(), length);
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
