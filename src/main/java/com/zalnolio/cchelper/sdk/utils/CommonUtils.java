/*
 * Static helpers for Base64 text, file MD5 digests, JPEG header marker offsets, the local IPv4
 * address, network type codes and the status bar height. The class also keeps process-wide fields
 * for a fingerprint string, a time value and a start flag, which other classes set.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.zalnolio.cchelper.sdk.graphic.GraphicHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * 通用工具类
 */
public class CommonUtils {

    // 应用签名指纹、服务器时间和启动标志，供 NativeRSAUtils 计算 check_key 时读取
    private static String md5 = "";
    private static long time;
    private static boolean start;

    public static void setMd5(String value) {
        // null is stored as "", so getMd5 never returns null.
        md5 = value == null ? "" : value;
    }

    public static String getMd5() {
        return md5;
    }

    public static void setTime(long value) {
        time = value;
    }

    public static long getTime() {
        return time;
    }

    public static void setStart(boolean value) {
        start = value;
    }

    /**
     * Base64 解码为字符串，null 或非法输入返回 ""
     */
    public static String Base64DecodeToString(String str) {
        // Null and empty inputs return "" without calling the decoder.
        if (str == null || str.length() == 0) {
            return "";
        }
        try {
            // new String(bytes) uses the platform default charset, which is UTF-8 on Android.
            return new String(Base64.decode(str, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static String Base64EncodeToString(String str) {
        // Encoding is delegated to a new InfoUtil instance on each call.
        return new InfoUtil().Base64EncodeToString(str);
    }

    /**
     * 文件的 MD5（小写十六进制），出错时返回 null
     */
    public static String getFileMD5(File file) {
        // The stream is closed in finally; a missing or unreadable file and a missing MD5 provider
        // all return null.
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lowercase hex digits, so the 16-byte digest always gives
                // 32 characters.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * JPEG 头长度：SOS 标记（0xFF 0xDA）的偏移，没有时为 0
     */
    public static int getJpegHeadLength(byte[] data) {
        return GraphicHandle.getJpegHeadLength(data);
    }

    /**
     * JPEG 头中 SOF0 标记（0xFF 0xC0）的偏移，其后 +5 为高、+7 为宽；没有时为 0
     */
    public static int getJpegHeadSizeIndex(byte[] jpegHead) {
        if (jpegHead != null) {
            // The loop stops one byte before the end so that i + 1 stays in range; a null array or
            // one shorter than two bytes returns 0, the same value as a missing marker or one at
            // offset 0.
            for (int i = 0; i < jpegHead.length - 1; i++) {
                // The (byte) cast is needed because Java bytes are signed: 0xFF as an int is 255,
                // which no byte equals.
                if (jpegHead[i] == (byte) 0xFF && jpegHead[i + 1] == (byte) 0xC0) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * 本机 IPv4 地址；没有非回环地址时（如都在 127.0.0.x 上）用回环地址
     */
    public static String getLocalIpAddress() {
        String ip = InfoUtil.getLocalIpv4Address();
        return ip != null ? ip : InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * 网络类型：0 2G，1 3G，2 4G及以上，3 WiFi等其他连接，5 无网络
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network and a network that is not connected all
        // give 5.
        if (info == null || !info.isConnected()) {
            return 5;
        }
        // Any connection that is not mobile, such as Wi-Fi or Ethernet, gives 3 whatever its
        // speed.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 3;
        }
        // Subtypes that are not listed, including GPRS, EDGE, CDMA and unknown, fall to default
        // and give 0; for example NETWORK_TYPE_HSPAP gives 1 and NETWORK_TYPE_LTE gives 2.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 1;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 2;
            default:
                return 0;
        }
    }

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The identifier lookup returns 0 when the system dimen is absent, and the height is then
        // 0.
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
