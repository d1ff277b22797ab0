/*
 * Measures storage with StatFs. Two methods report the free bytes of the data partition. The
 * others reach the StorageManager.getVolumeList and StorageVolume getPath and isEmulated methods
 * through reflection. getExternalStorageSizes combines these: it lists the volumes, skips the
 * emulated ones, and records total and free bytes for paths ending in sdcard0 or sdcard1. Failures
 * are logged or printed and become 0, an empty array, an empty string or false.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.zalnolio.cchelper.sdk.Logger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 
 * 存储工具类,用与获取存储空间大小
 */
public class StorageUtils {

  
    /**
     * 获取内部存储可用容量
     * 
     * @param context 
     * @return 内部存储可用容量
     */
    @SuppressLint("NewApi")
    public static long getInternalTotalSize(Context context) {
        // Despite the name, the result is free space: available blocks times block size, or 0 on a
        // null context or a StatFs error.
        long size = 0;
        File file = Environment.getDataDirectory();
        // The context is used only for this null check, and a null context gives 0.
        if (file != null && context != null) {
            Logger.getInstance().d("getInternalTotalSizeLong " + file.getPath());
            try {
                StatFs state = new StatFs(file.getPath());
                // blockSize is a long, so the product is computed in long. For example, 1,000,000
                // blocks × 4096 bytes is 4,096,000,000, which would overflow an int.
                long blockSize = state.getBlockSize();
                size = state.getAvailableBlocks() * blockSize;
            } catch (Exception e) {
                Log.e("zalnolio", "getInternalTotalSizeLong error:" + e.getMessage());
            }
        }
        return size;
    }

    /**
     * 获取 sd卡的volume列表
     * 
     * @param context
     * @return sd卡的volume列表
     */
    public static Object[] getVolumeList(Context context) {
        // The default is an empty array so callers never get null from a failed lookup; a
        // successful call replaces it.
        Object[] list = new String[0];
        if (context != null) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                // getVolumeList is reached through reflection. Only the four exceptions below are
                // caught; any other runtime exception propagates to the caller.
                Method method = sm.getClass().getMethod("getVolumeList"); //$NON-NLS-1$
                if (method != null) {
                    list = (Object[]) method.invoke(sm);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * 获取方法
     * 
     * @param methodName 方法名
     * @return 方法
     */
    public static Method getStorageVolumeMethod(String methodName) {
        // The lookup runs again on every call and is not cached. A missing class or method leaves
        // the result null.
        Method method = null;
        try {
            Class<?> clz = Class.forName("android.os.storage.StorageVolume");
            if (clz != null) {
                method = clz.getMethod(methodName);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return method;
    }

    /**
     * 获取路径
     * 
     * @param storageVolume 
     * @return 路径
     */
    public static String getVolumePath(Object storageVolume) {
        if (storageVolume != null) {
            String path = ""; //$NON-NLS-1$
            // Every failure path yields "": the caught exceptions return it directly, and
            // InvocationTargetException falls through with path still "".
            Method method = getStorageVolumeMethod("getPath"); //$NON-NLS-1$
            if (method != null) {
                try {
                    // If getPath returns null, the null is passed on; getExternalStorageSizes then
                    // fails in new StatFs and skips that volume.
                    path = (String) method.invoke(storageVolume);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return ""; //$NON-NLS-1$
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return ""; //$NON-NLS-1$
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            return path;
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * 判断 Volume是否是模拟存储
     * 
     * @param storageVolume Volume
     * @return 是否是模拟存储
     */
    public static boolean isVolumeEmulated(Object storageVolume) {
        if (storageVolume != null) {
            boolean isEmulated = false;
            // Every caught failure, and a missing method, gives false, so the volume counts as not
            // emulated.
            Method method = getStorageVolumeMethod("isEmulated"); //$NON-NLS-1$
            if (method != null) {
                try {
                    isEmulated = (Boolean) method.invoke(storageVolume);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return false;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            return isEmulated;
        }
        return false;
    }

    
    /**
     * 获取存储分区的可用容量
     * 
     * @param context
     * @return 存储分区的可用容量
     */
    @SuppressLint("NewApi")
    public static long getDataDirectorySize(Context context) {
        // Computes the same value as getInternalTotalSize: free bytes of the data partition, or 0
        // on a null context or an error.
        long size = 0;
        File directory = Environment.getDataDirectory();
        if (directory != null && context != null) {
            Logger.getInstance().d("longsize data directory is " + directory.getPath());
            try {
                StatFs state = new StatFs(directory.getPath());
                long blockSize = state.getBlockSize();
                size = state.getAvailableBlocks() * blockSize;
            } catch (Exception e) {
                Log.e("zalnolio", "get data direcotory long size error:" + e.getMessage());
            }
        }
        return size;
    }

    /**
     * 获取sd卡内部存储容量和可用容量大小
     * 
     * @param context
     * @return sd卡内部存储容量和可用容量大小
     */
    public static long[] getExternalStorageSizes(Context context) {
        // Index 0 holds the total and index 1 the free bytes of the sdcard0 volume; indexes 2 and
        // 3 hold the same for sdcard1. A volume that is absent or unmatched leaves its slots at 0.
        long[] longsize = new long[4];
        Object[] volumeList = getVolumeList(context);
        if (volumeList != null && volumeList.length > 0) {
            for (Object volume : volumeList) {
                if (volume != null) {
                    // Emulated volumes are skipped, so only volumes that report false here are
                    // measured.
                    if (!isVolumeEmulated(volume)) {
                        String path = getVolumePath(volume);
                        Log.d("zalnolio", "storage volume path is " + path);
                        StatFs volumeState = null;
                        try {
                        	// A path StatFs cannot read, including "" or null from getVolumePath,
                        	// skips just this volume.
                        	volumeState = new StatFs(path);
                        } catch (Exception e) {
                            Log.e("zalnolio", "" + e.getMessage());
                            continue;
                        }

                        long totalBlocks = 0;

                        // The long getters exist from API 18 on; older releases use the int
                        // getters.
                        if (Build.VERSION.SDK_INT >= 18) {
                            totalBlocks = volumeState.getBlockCountLong();
                        } else {
                            totalBlocks = volumeState.getBlockCount();
                        }

                        // A volume that reports zero blocks is ignored, so its slots stay 0.
                        if (totalBlocks != 0) {

                            long totalSize = 0;
                            if (Build.VERSION.SDK_INT >= 18) {
                                totalSize = totalBlocks * volumeState.getBlockSizeLong();
                            } else {
                                totalSize = totalBlocks * volumeState.getBlockSize();
                            }

                            long availableSize = 0;
                            if (Build.VERSION.SDK_INT >= 18) {
                                availableSize = volumeState.getAvailableBlocksLong() * volumeState.getBlockSizeLong();
                            } else {
                                // The cast to long comes before the multiplication, so for example
                                // 2,000,000 free blocks × 4096 bytes does not overflow an int.
                                availableSize = (long) volumeState.getAvailableBlocks() * volumeState.getBlockSize();
                            }

                            // The suffix match ignores case, so "/storage/SDCARD0" matches. If two
                            // volumes end the same way, the later one overwrites the earlier
                            // values.
                            if (path.toLowerCase().endsWith("sdcard0")) { //$NON-NLS-1$
                                longsize[0] = totalSize;
                                longsize[1] = availableSize;
                            } else if (path.toLowerCase().endsWith("sdcard1")) { //$NON-NLS-1$
                                longsize[2] = totalSize;
                                longsize[3] = availableSize;
                            }
                        }
                    }

                }
            }
        }
        return longsize;
    }

}
