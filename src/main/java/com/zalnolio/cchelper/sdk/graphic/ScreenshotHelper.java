package com.zalnolio.cchelper.sdk.graphic;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 屏幕截屏
 *
 */
public class ScreenshotHelper {
    private static String surfaceClassName = "android.view.SurfaceControl";
    private static Class<?> surfaceClass;
    private static Method screenshotMethod;
    private static int screenshotParam = 231000;
    static {
        // Before JELLY_BEAN_MR2 the hidden screenshot method lives on Surface rather than
        // SurfaceControl.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            surfaceClassName = "android.view.Surface";
        }
        try {
            surfaceClass = Class.forName(surfaceClassName);
            if (surfaceClass != null) {
                // From API 22 the method takes a crop Rect, extra ints and a boolean. Earlier
                // levels take four ints.
                if (android.os.Build.VERSION.SDK_INT < 22) {
                    screenshotMethod = surfaceClass.getDeclaredMethod("screenshot",
                            int.class, int.class, int.class, int.class);
                } else {
                    screenshotMethod = surfaceClass.getDeclaredMethod("screenshot",
                            Rect.class, int.class, int.class, int.class, int.class, boolean.class, int.class);
                }
            }
        } catch (ClassNotFoundException e) {
            // On a failed lookup the error is only printed, and screenshotMethod stays null.
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();

        }

    }

    /**
     * Returns null when the reflective call fails.
     */
    public static Bitmap captureScreenshot(int width, int height) {
        Bitmap screenshot = null;
        if (screenshotMethod == null) {
            return null;
        }
        try {

            if (android.os.Build.VERSION.SDK_INT < 22) {
                screenshot = (Bitmap) screenshotMethod.invoke(surfaceClass, width, height, 0, screenshotParam);
            } else {
                // The crop Rect covers the whole width x height area. The method is static, so the
                // receiver is null.
                screenshot = (Bitmap) screenshotMethod.invoke(null, new Rect(0, 0, width, height), width, height, 0, screenshotParam, false, 0);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return screenshot;
    }
}
