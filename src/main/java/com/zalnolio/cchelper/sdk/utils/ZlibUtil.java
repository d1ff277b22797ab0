/*
 * Inflates a zlib byte array in 8 KB steps into a growing buffer, and falls back to the input
 * bytes when the data is not valid zlib.
 */
package com.zalnolio.cchelper.sdk.utils;

import com.zalnolio.cchelper.sdk.Logger;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * 文件转发数据块的还原：标记为 compressed 的块由发送端以 zlib（Deflater）压缩，这里解压。
 */
public class ZlibUtil {

    /**
     * @return 解压后的数据；不是 zlib 数据时原样返回
     */
    public static byte[] inflate(byte[] content) {
        Inflater inflater = new Inflater();
        inflater.setInput(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length * 2);
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // A truncated stream, or one that needs a preset dictionary, gives no more output;
                // breaking here returns the bytes inflated so far instead of looping forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            Logger.getInstance().e("ZlibUtil inflate failed: " + e.getMessage());
            return content;
        } finally {
            // Frees the Inflater's native memory on every path, the fallback included.
            inflater.end();
        }
    }
}
