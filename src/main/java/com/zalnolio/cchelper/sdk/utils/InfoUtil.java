/*
 * Shared helpers for a client SDK. They cover fixed-width byte encoding and decoding of numbers
 * and strings, local IP and MAC lookup, hashing and Base64, manifest meta-data and package
 * queries, audio and traffic helpers, and a generated app id. Most methods are independent and
 * either take a Context or read platform state directly. The instance holds only a Logger used for
 * hex dumps. getAppUUID links to SharedPreferencesUtils: it reads a stored id and, when none is
 * present, creates one with getClientId and passes it to setAppUUID.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalnolio.cchelper.sdk.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 共同函数
 */
public final class InfoUtil {

    // 发送心跳包的时间间隔
    public static final int HEART_TIMER_PERIOD = 60000;
    public static final int HEART_TIMER_DELAY = 1000;

    public static final String SERVER_IP = "server_ip";// 服务器地址

    public static final String VERSION = "1.0";

    public static final String PROVIDER = "provider";//服务提供商
    public static final String PROVIDERS = "providers"; //服务提供商列表
    public static final String PRE_NAME = "login_info";


    /**
     * Only printHexString writes through this logger; the static methods use Logger.getInstance()
     * or android.util.Log directly.
     */
    private Logger mLogger;

    public InfoUtil() {
        mLogger = Logger.getInstance();
    }

    // 验证是不是正确的ip地址
    public boolean isAvailableIp(String ip) {
        String num = "(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])";
        String regex = "^" + num + "\\." + num + "\\." + num + "\\." + num + "$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(ip);
        return m.matches();
    }

    /**
     * 获得电话的device id
     *
     * @param mCtx
     * @return
     */
    public String getDeviceId(Context mCtx) {
        // Returns the literal string "null", not a Java null, when the context or TelephonyManager
        // is missing or the reported id is empty. TelephonyManager.getDeviceId requires the
        // phone-state permission.
        String deviceInfos = "null";
        if (mCtx == null) {
            return deviceInfos;
        }
        TelephonyManager tm = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == tm) {
            return deviceInfos;
        }
        String deviceId = tm.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "null";
        }
        deviceInfos = deviceId;
        return deviceInfos;
    }

    // 把字符串转换为固定长度的字节数组
    public byte[] stringToBytes(String str, int len) {
        // Encodes with the platform default charset and copies into exactly len bytes. A shorter
        // encoding is zero-padded and a longer one is cut, so "abc" with len 5 gives 61 62 63 00
        // 00, and a null string gives len zero bytes.
        if (str == null) {
            str = "";
        }
        return Arrays.copyOf(str.getBytes(), len);
    }

    /**
     * Appends '\0' characters until the default-charset encoding reaches len bytes, then encodes
     * as UTF-8. Input already at or over len is returned whole, not cut, so "abcdef" with len 4
     * yields 6 bytes.
     */
    public static byte[] stringToBytesUTF8(String str, int len) {
        if (str == null) {
            str = "";
        }
        while (str.getBytes().length < len) {
            str += "\0";
        }
        byte bt[] = null;
        try {
            bt = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            bt = "".getBytes();
        }
        return bt;
    }

    // 把 short 类型数据转化为两个字长的bytes
    public byte[] shortToBytes(short count) {
        // Big-endian: the high byte goes first, so 0x1234 gives {0x12, 0x34}; bytesToShort
        // reverses this.
        byte[] bytes = new byte[2];
        for (int i = 0; i < bytes.length; i++) {
            int offset = (bytes.length - 1 - i) * 8;
            bytes[i] = (byte) ((count >>> offset) & 0xFF);
        }
        return bytes;
    }

    /**
     * Fills from the last index backwards, taking the low 8 bits each step, which gives big-endian
     * order: 0x01020304 becomes {1, 2, 3, 4}.
     */
    public byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        for (int i = src.length - 1; i >= 0; i--) {
            int odd = value & 0xFF;
            src[i] = Integer.valueOf(odd).byteValue();
            value >>= 8;
        }
        return src;
    }

    /**
     * Unlike the other encoders, this is little-endian: the lowest byte of the IEEE bits goes
     * first. For 1.0 (bits 0x3FF0000000000000), b[7] = 0x3F, b[6] = 0xF0 and the rest are 0.
     */
    public byte[] doubleToBytes(double d) {
        byte b[] = new byte[8];
        long l = Double.doubleToLongBits(d);
        for (int i = 0; i < b.length; i++) {
            b[i] = Long.valueOf(l).byteValue();
            l = l >> 8;
        }
        return b;
    }

    /**
     * 将long转成byte数组
     *
     * @param value
     * @return
     */
    public byte[] longToBytes(long value) {
        // Big-endian, most significant byte at index 0; bytesToLong reads this layout back.
        byte[] bytes = new byte[8];
        bytes[7] = (byte) (value & 0xFF);
        bytes[6] = (byte) (value >> 8 & 0xFF);
        bytes[5] = (byte) (value >> 8 * 2 & 0xFF);
        bytes[4] = (byte) (value >> 8 * 3 & 0xFF);
        bytes[3] = (byte) (value >> 8 * 4 & 0XFF);
        bytes[2] = (byte) (value >> 8 * 5 & 0xFF);
        bytes[1] = (byte) (value >> 8 * 6 & 0xFF);
        bytes[0] = (byte) (value >> 8 * 7 & 0xFF);
        return bytes;
    }

    // 把两个字长的bytes转化为 short 类型数据
    public short bytesToShort(byte[] data, int off) {
        // Keeps the high byte signed and masks the low byte, so {0xFF, 0xFE} at off 0 gives -2 and
        // {0x01, 0x00} gives 256. The caller needs off + 1 to be inside data.
        return (short) (data[off + 0] << 8 | (data[off + 1]) & 0xFF);
    }

    /**
     * Copies bytes[off] to bytes[off+3] into buff, then assembles them big-endian with each byte
     * masked to unsigned. {0, 0, 1, 0} at off 0 gives 256. Requires off + 3 < bytes.length.
     */
    public int bytesToInt(byte[] bytes, int off) {
        byte[] buff = new byte[4];
        for (int i = buff.length - 1, j = off + 4 - 1; i >= 0; --i, --j) {
            if (j >= off) {
                buff[i] = bytes[j];
            } else {
                buff[i] = 0;
            }
        }
        return (((buff[0]) & 0xff) << 24) | (((buff[1]) & 0xff) << 16) | (((buff[2]) & 0xff) << 8) | ((buff[3]) & 0xff);
    }

    /*
     * 将byte类型 转换为long
     */
    public long bytesToLong(byte[] bytes) {
        // Reads the first 8 bytes big-endian; widening to long before masking prevents sign bits
        // from spreading into higher positions.
        return (((long) bytes[0] & 0xFF) << 56) | (((long) bytes[1] & 0xFF) << 48)
                | (((long) bytes[2] & 0xFF) << 40) | (((long) bytes[3] & 0xFF) << 32)
                | (((long) bytes[4] & 0xFF) << 24) | (((long) bytes[5] & 0xFF) << 16)
                | (((long) bytes[6] & 0xFF) << 8) | (((long) bytes[7] & 0xFF) << 0);
    }

    // 获取ipv4地址
    public static String getLocalIpv4Address() {
        // Scans interfaces and addresses in enumeration order and returns the first non-loopback
        // IPv4 as dotted text. Returns null when none exists or enumeration throws
        // SocketException.
        try {
            NetworkInterface networkInterface;
            InetAddress inetAddress;
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("xxx", ex.toString());
        }
        return null;
    }

    /**
     * Only loopback is excluded, so a link-local fe80:: address can be the one returned; null when
     * nothing qualifies or on SocketException.
     */
    public static String getLocalIpv6Address() {
        try {
            NetworkInterface networkInterface;
            InetAddress inetAddress;
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback IPv6 address enumerated.
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet6Address)) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("xxx", ex.toString());
        }
        return null;
    }

    /**
     * Logs each of the first len bytes as a two-digit lower-case hex value with its index, one log
     * call per byte, e.g. 0x0A at index 0 logs "0:0a ". len must not exceed b.length.
     */
    public void printHexString(byte[] b, int len) {
        for (int i = 0; i < len; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            mLogger.d(i + ":" + hex + " ");
        }
    }

    /**
     * 获得指定字节的本身无符号类型大小
     *
     * @param s a short indicates the data byte belongs to 1 field in header
     * @return the 0xffff mask preserves correct value of unsigned byte
     */
    public int getUnsignedShort(short s) {
        // Reinterprets the 16 bits as unsigned, e.g. -1 becomes 65535 and -32768 becomes 32768.
        return 0xffff & s;
    }

    public static File getSDFile() {
        // Returns the external storage root only while its state is MEDIA_MOUNTED; otherwise null,
        // which callers must check.
        if (Environment.getExternalStorageState() .equals( Environment.MEDIA_MOUNTED ))//判断sd卡是否存在
        {
            return Environment.getExternalStorageDirectory();
        } else {
            return null;
        }
    }

    /**
     * Gives 32 hex characters: the random UUID with its four hyphens removed. Each call yields a
     * new value.
     */
    public String getClientId() {
        UUID uuid = UUID.randomUUID();
        String clientId = uuid.toString().trim().replaceAll("-", "");
        return clientId;
    }

    /**
     * Returns the id from SharedPreferencesUtils; when that is empty, generates one with
     * getClientId and hands it to setAppUUID before returning it.
     */
    public String getAppUUID() {
            String clientId = null;
            clientId = SharedPreferencesUtils.getAppUUID();
            if (TextUtils.isEmpty(clientId)) {
                clientId = getClientId();
                SharedPreferencesUtils.setAppUUID(clientId);
            }
            return clientId;
    }

    /**
     * The context is not used; this just forwards to getAppUUID().
     */
    public String getAppUUID(Context context){
        String clientId=null;
        clientId=getAppUUID();
        return clientId;
    }

    /**
     * Same form as getClientId (32 hex characters, new each call), but static for file naming.
     */
    public static String getUUIDFileName() {
        String uuId = UUID.randomUUID().toString().trim().replaceAll("-", "");
        return uuId;
    }

    @SuppressLint("NewApi")
    public static String getLocalMacAddressFromIp(Context context) {
        String mac_str = "";
        try {
            String ip = getLocalIpv4Address();
            NetworkInterface network = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
            byte[] mac = network.getHardwareAddress();
            mac_str = byte2Hex(mac);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mac_str;

    }

    /**
     * Writes two lower-case hex characters per byte, so {0x00, 0x1A, 0xFF} gives "001aff". A null
     * array throws.
     */
    public static String byte2Hex(byte[] mac) {
        StringBuffer sb = new StringBuffer(mac.length);

        //必须以这种方式进行连接。否则MAC地址名称会丢失，0x0a需要转化为0a
        for (byte b : mac) {
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1) {
                sb = sb.append("0").append(s);
            } else {
                sb = sb.append(s);
            }
        }
        return String.valueOf(sb);
    }


    /**
     * Hashes the default-charset bytes of s and returns 32 upper-case hex characters. A null s
     * throws inside the try, so the method returns null.
     */
    public static final String MD5(String s) {
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        try {
            byte[] strTemp = s.getBytes();
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // byte0 is sign-extended to int, and the & 0xf after the shift drops those
                // extension bits, so byte 0xA5 yields 'A' then '5'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAppPackageName(Context context) {
        // Returns the literal "null" for a null context.
        if (context != null) {
            return context.getPackageName();
        } else {
            return "null";
        }
    }

    public static String getAppVersionName(Context context) {
        // Returns the literal "null" when the context or PackageManager is missing or the package
        // is not found. If the package has no versionName, the Java null from PackageInfo is
        // returned.
        String versionName = "null";
        if (context == null) {
            return versionName;
        }
        PackageManager pm = context.getPackageManager();
        if (null == pm) {
            return versionName;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return versionName;
        }
        if (null == packageInfo) {
            return versionName;
        } else {
            versionName = packageInfo.versionName;
        }
        return versionName;
    }

    public String getAppName(Context context) {
        // Reads the label through the application context's PackageManager. Returns the literal
        // "null" for a null context or a null label.
        String appname = "null";
        if (context == null) {
            return appname;
        }
        PackageManager pm = null;
        ApplicationInfo ai = null;
        try {
            pm = context.getApplicationContext().getPackageManager();
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException nnfe) {
        }
        appname = (String) pm.getApplicationLabel(ai);
        if (appname == null) {
            appname = "null";
        }
        return appname;
    }

    public String getAppKey(Context context) {
        // Reads the string meta-data CCHELPER_APPKEY from this app's manifest. An empty value
        // gives "null", and any exception, including a missing meta-data bundle, also leaves
        // "null".
        String appKey = "null";
        if (context == null) {
            return appKey;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (null == applicationInfo)
                return appKey;
            String key = "CCHELPER_APPKEY";
            appKey = applicationInfo.metaData.getString(key);
            if (TextUtils.isEmpty(appKey)) {
                appKey = "null";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appKey;
    }

    public short getCompanyId(Context context) {
        // Reads the int meta-data COMPANY_ID and narrows it to short, so 70000 becomes 4464.
        // Bundle.getInt gives 0 for an absent key, while -1 is returned for a null context,
        // missing meta-data or an exception.
        short companyId = -1;
        if (context == null) {
            return companyId;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (null == applicationInfo || null == applicationInfo.metaData) {
                return companyId;
            }
            String key = "COMPANY_ID";
            companyId = (short) applicationInfo.metaData.getInt(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return companyId;
    }

    // 音量超过最大值的4/5时调低到4/5
    public static void adjustMusicVolume(Context context) {
        // Integer division sets the cap: a maximum of 15 gives 12, so a current volume of 14 drops
        // to 12. A maximum of 7 gives 5. Flag 0 changes the volume without showing UI, and levels
        // at or below the cap are left alone.
        if (context == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int tmpVolume = maxVolume * 4 / 5;
        if (currentVolume > tmpVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tmpVolume, 0);
        }
    }

    /**
     * 获取AndroidManifest.xml文件中meta-data的UPGRADE_ID值；
     *
     * @param context
     * @return
     */
    @TargetApi(12)
    public static String getUpgradeUUID(Context context) {
        String id = "";
        if (context == null) {
            return id;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (null == applicationInfo || null == applicationInfo.metaData) {
                return id;
            }
            String key = "UPGRADE_ID";
            // Bundle.getString with a default needs API 12, hence the annotation. A missing key
            // returns "", as do a null context and missing meta-data.
            id = applicationInfo.metaData.getString(key, "");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return id;
    }

    @TargetApi(8)
    public static long getCurrentUidTotalBytes() {
        long totalBytes;
        int uid = android.os.Process.myUid();
        long receivewBytes = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        totalBytes = receivewBytes + tx;
        return totalBytes;
    }

    public String Base64EncodeToString(String oldString) {
        if (oldString == null) {
            oldString = "";
        }
        String newString = null;
        byte[] encode = oldString.getBytes();
        // Flag 0 is Base64.DEFAULT, which wraps lines at 76 characters and ends with a newline.
        // Text is encoded from default-charset bytes, and null is treated as "".
        newString = Base64.encodeToString(encode, 0);
        return newString;
    }

    /**
     * 获取手机字体的倍数；
     *
     * @return
     */
    public static float getFontScale() {
        // Gets the system configuration's fontScale through ActivityManagerNative.getDefault() and
        // then IActivityManager.getConfiguration(), both via reflection. Returns 1.0 if any of the
        // caught reflective exceptions occurs; other unchecked exceptions propagate.
        float fontSize = 1.0f;
        try {
            Class<?> mText1Class = Class.forName("android.app.IActivityManager");
            Class<?> mText2Class = Class.forName("android.app.ActivityManagerNative");
            Method mTextMethod = mText2Class.getDeclaredMethod("getDefault");
            // getDefault is static, so the class object passed as receiver is ignored by invoke.
            Object mTextObject = mTextMethod.invoke(mText2Class);
            Method mText1Method = mText1Class.getDeclaredMethod("getConfiguration");
            Configuration mTextConfiguration = (Configuration) mText1Method.invoke(mTextObject);
            Logger.getInstance().i("InfoUtil  getFontSize(), Font size is " + mTextConfiguration.fontScale);
            fontSize = mTextConfiguration.fontScale;
        } catch (ClassNotFoundException e) {
            Log.e("InfoUtil", "getFontSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("InfoUtil", "getFontSize NoSuchMethodException");
        } catch (IllegalArgumentException e) {
            Log.e("InfoUtil", "getFontSize IllegalArgumentException");
        } catch (IllegalAccessException e) {
            Log.e("InfoUtil", "getFontSize IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.e("InfoUtil", "getFontSize InvocationTargetException");
        }
        return fontSize;
    }

    public int getServiceVersionCode(Context context, String packageName) {
        // Looks up any installed package by name; returns 0 when it is not installed.
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            versionCode = packageInfo.versionCode;
        } catch (NameNotFoundException e) {
        }
        return versionCode;
    }

    public String getServiceAppVersionName(Context context, String packageName) {
        // Like getAppVersionName but for a named package, returning "" instead of "null" for a
        // null context, missing PackageManager or missing package.
        String versionName = "";
        if (context == null) {
            return versionName;
        }
        PackageManager pm = context.getPackageManager();
        if (null == pm) {
            return versionName;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return versionName;
        }
        if (null == packageInfo) {
            return versionName;
        } else {
            versionName = packageInfo.versionName;
        }
        return versionName;
    }
}
