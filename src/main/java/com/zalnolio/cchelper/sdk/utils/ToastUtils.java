/*
 * Shows a string resource as a short toast; the caller needs a Looper thread, usually the main
 * thread.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
