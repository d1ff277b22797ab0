/*
 * Each getter queries ActivityManager for a fresh MemoryInfo on every call and returns a byte
 * count from it: availMem for the memory currently available, totalMem for the total the kernel
 * can use.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;

/**
 * 内存信息（字节）
 */
public class MemoryUtils {

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    public static long getAvailableMemory(Context context) {
        return memoryInfo(context).availMem;
    }

    public static long getTotalMemory(Context context) {
        return memoryInfo(context).totalMem;
    }
}
