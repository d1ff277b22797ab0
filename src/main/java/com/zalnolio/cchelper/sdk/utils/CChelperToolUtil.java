/*
 * Static helpers that look up the app's resources by name, rotate bitmaps with a Matrix, and
 * compute the MD5 fingerprint of a package's signing certificate.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * SDK 工具类
 */
public class CChelperToolUtil {

    // 图像传输详细日志开关
    public static boolean mGraphicLog = false;

    /**
     * 按名称和类型（style、layout、string 等）查找应用的资源 id，没有时为 0
     */
    public static int getResourceIdByType(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * 将图片顺时针旋转 degrees 度
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Multiples of 360, including 0 and -360, return the same bitmap object without copying;
        // other angles produce a new bitmap, and negative ones turn counterclockwise.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The filter flag smooths the rotated pixels, and the new bitmap takes the size of the
        // rotated bounds, so 100x50 turned by 90 gives 50x100.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 应用签名证书的 MD5 指纹（大写十六进制，冒号分隔），取不到时为 ""
     */
    public static String getMd5FingerPrint(Context context, String packageName) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // Only the first signature is hashed.
            byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // Masking with 0xff stops negative bytes from sign-extending, so 0xAB gives "AB",
                // and the 16 digest bytes join into 47 characters.
                sb.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
