/*
 * Finds the largest supported picture size, by pixel count, of the first camera facing the
 * requested way, opening that camera briefly through the deprecated android.hardware.Camera API.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.hardware.Camera;

/**
 * 摄像头信息
 */
@SuppressWarnings("deprecation")
public class CameraUtils {

    /**
     * @return {宽, 高}：前置摄像头的最大拍照尺寸，没有时为 {0, 0}
     */
    public static int[] getFrontCameraInfo() {
        return getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * @return {宽, 高}：后置摄像头的最大拍照尺寸，没有时为 {0, 0}
     */
    public static int[] getBackCameraInfo() {
        return getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static int[] getCameraInfo(int facing) {
        int[] result = new int[2];
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            // Only the first matching camera is examined; the break after it ends the search even
            // when opening it failed.
            if (info.facing != facing) {
                continue;
            }
            Camera camera = null;
            try {
                // Opening throws a RuntimeException when the camera is in use or cannot be
                // accessed; that exception is swallowed, and {0, 0} or whatever sizes were already
                // read is returned.
                camera = Camera.open(id);
                for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
                    // Compares areas: 4000x3000 (12,000,000) replaces 3840x2160 (8,294,400), and
                    // when two areas are equal the size listed first stays.
                    if (size.width * size.height > result[0] * result[1]) {
                        result[0] = size.width;
                        result[1] = size.height;
                    }
                }
            } catch (RuntimeException e) {
            } finally {
                if (camera != null) {
                    // Released in finally so the camera is freed even after an error.
                    camera.release();
                }
            }
            break;
        }
        return result;
    }
}
