/*
 * Collects display and build facts about the running device for reporting. getDisplaySize and
 * getScreenSize each query the default Display through the WindowManager and pick a measuring
 * route by API level, using reflection on Display for API 13 and up to 16. getDeviceInfo calls
 * both, plus the Build-based getters, and joins the results into one newline-separated text block.
 * The class keeps no state, so calls can come in any order.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * 手机信息util
 */
public class DeviceInfo {

    /**
     * Holds no fields; every getter re-reads Build or the WindowManager on each call, so one
     * instance can be reused freely.
     */
    public DeviceInfo(){}


    /**
     * Returns the display size in pixels, aiming at the full panel including system bars where the
     * API level allows. Returns (0,0) for a null context or a missing default display.
     */
    @TargetApi(17)
    public Point getDisplaySize(Context context) {
        if (context == null) {
            return new Point(0, 0);
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null == display) {
            return new Point(0, 0);
        }
        // 屏幕显示分辨率
        DisplayMetrics dm = new DisplayMetrics();
        int sdkVersion = Build.VERSION.SDK_INT;
        Point outSize = new Point();
        // Before API 13 only getMetrics is used, which reports the area available to the app
        // rather than the whole panel.
        if (sdkVersion < 13) {
            display.getMetrics(dm);
            outSize.x = dm.widthPixels;
            outSize.y = dm.heightPixels;
        } else if (sdkVersion == 13) {
            display.getMetrics(dm);
            outSize.x = dm.widthPixels;

            try {
                // On API 13 the hidden getRealHeight is found by reflection, and the cast unboxes
                // the returned Integer; if the lookup or call throws, y stays 0 while x keeps the
                // getMetrics width.
                Method mtd = display.getClass().getMethod("getRealHeight");
                outSize.y = (int) mtd.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (sdkVersion > 13 && sdkVersion < 17) {
            display.getMetrics(dm);
            outSize.x = dm.widthPixels;

            try {
                // Same pattern with getRawHeight for API 14 to 16; width still comes from
                // getMetrics.
                Method mtd = display.getClass().getMethod("getRawHeight");
                outSize.y = (int) mtd.invoke(display);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            display.getMetrics(dm);
            display.getRealMetrics(dm);
            outSize.x = dm.widthPixels;
            outSize.y = dm.heightPixels;
        }
        return outSize;
    }

    /**
     * Computes the physical diagonal in inches from pixel size and per-axis dpi, rounded to two
     * decimals; 0 for a null context or missing display.
     */
    @TargetApi(17)
    public double getScreenSize(Context context) {
        if (context == null) {
            return 0;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null == display) {
            return 0;
        }

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int w_show = dm.widthPixels, h_show = dm.heightPixels;
        if (Build.VERSION.SDK_INT < 13) {
            h_show = dm.heightPixels;
        } else if (Build.VERSION.SDK_INT == 13) {
            try {
                Method mt = display.getClass().getMethod("getRealHeight");
                h_show = (Integer) mt.invoke(display);
            } catch (Exception e) {
                // A failed lookup zeroes the height, so the diagonal then reflects the width
                // alone.
                h_show = 0;
                e.printStackTrace();
            }
        } else {
            // getRealMetrics overwrites dm, so the xdpi and ydpi used below come from the real
            // metrics as well.
            display.getRealMetrics(dm);
            w_show = dm.widthPixels;
            h_show = dm.heightPixels;
        }

        // Pixels divided by float dpi give inches per axis. For example, 1080x1920 at xdpi = ydpi
        // = 401 gives 2.693 and 4.788, whose squares sum to about 30.18, so the diagonal is
        // 5.4935. Multiplying by 100 and rounding gives 549, and dividing back gives 5.49.
        double screenSize = Math.sqrt(Math.pow(w_show / dm.xdpi, 2) + Math.pow(h_show / dm.ydpi, 2));
        long roundSize = Math.round(screenSize * 100.0);
        screenSize = roundSize / 100.0;

        return screenSize;
    }

    /**
     * Same diagonal formula using getRealSize and the resources' DisplayMetrics dpi, left
     * unrounded and only written to the debug log.
     */
    private void logScreenInches(Context context) {
        Point point = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        double x = Math.pow(point.x / metrics.xdpi, 2);
        double y = Math.pow(point.y / metrics.ydpi, 2);
        double diagonalInches = Math.sqrt(x + y);
        Log.d("jdoe", "GraphicHandle init Screen inches : " + diagonalInches);
    }

    /**
     * Returns the literal string "null", not a Java null, when Build.MANUFACTURER is empty;
     * getModel follows the same rule.
     */
    @TargetApi(4)
    public String getManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(manufacturer)) {
            manufacturer = "null";
        }
        return manufacturer;
    }

    public String getModel() {
        String model = Build.MODEL;
        if (TextUtils.isEmpty(model)) {
            model = "null";
        }
        return model;
    }

    public String getAndroidVersion() {
        String version = Build.VERSION.RELEASE;
        if (TextUtils.isEmpty(version)) {
            version = "null";
        } else {
            // For example, release "9" becomes "Android:9", so getDeviceInfo prints the line
            // "Android Version:Android:9".
            version = "Android:" + version;
        }
        return version;
    }

    /**
     * Returns Build.VERSION.INCREMENTAL as is, with no "null" substitution.
     */
    public String getDeviceVersion() {
        String deviceVersion = Build.VERSION.INCREMENTAL;
        return deviceVersion;
    }

    /**
     * Delegates to InfoUtil.getAppUUID, so the result is that app-level UUID string.
     */
    @TargetApi(5)
    public String getBTMac(Context context) {
        InfoUtil infoUtil = new InfoUtil();
        String btMac = infoUtil.getAppUUID(context);
        return btMac;
    }

    /**
     * Builds a multi-line report. It starts with labelled lines such as "Resolution:1080*1920" and
     * "ScreenSize:5.49Inch", each ending in '\n'.
     */
    @TargetApi(9)
    public String getDeviceInfo(Context context){
        StringBuilder builder = new StringBuilder();
        Point intPoint = getDisplaySize(context);
        if (null != intPoint) {
            builder.append("Resolution:");
            builder.append(intPoint.x);
            builder.append('*');
            builder.append(intPoint.y);
            builder.append('\n');
        }
        builder.append("ScreenSize:" + getScreenSize(context) +"Inch").append('\n');
        builder.append("Manufacturer:" + getManufacturer()).append('\n');
        builder.append("Model:" + getModel()).append('\n');
        builder.append("Android Version:" + getAndroidVersion()).append('\n');
        // From here on, values are appended raw with no label, one per line in this fixed order,
        // so a reader parsing by position depends on it. Build.TIME is written as a number of
        // epoch milliseconds.
        builder.append(Build.BOARD).append('\n');
        builder.append(Build.BOOTLOADER).append('\n');
        builder.append(Build.BRAND).append('\n');
        builder.append(Build.CPU_ABI).append('\n');
        builder.append(Build.DEVICE).append('\n');
        builder.append(Build.DISPLAY).append('\n');
        builder.append(Build.FINGERPRINT).append('\n');
        builder.append(Build.HARDWARE).append('\n');
        builder.append(Build.HOST).append('\n');
        builder.append(Build.ID).append('\n');
        builder.append(Build.PRODUCT).append('\n');
        builder.append(Build.RADIO).append('\n');
        builder.append(Build.SERIAL).append('\n');
        builder.append(Build.TAGS).append('\n');
        builder.append(Build.TIME).append('\n');
        builder.append(Build.TYPE).append('\n');
        builder.append(Build.USER).append('\n');
        builder.append(Build.VERSION.INCREMENTAL).append('\n');
        return builder.toString();
    }
}
