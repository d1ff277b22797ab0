package com.evvotec.cchelper.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.evvotec.cchelper.CChelperApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions (API 23 and up): the dangerous permissions the app needs are asked for in
 * one batch with request code 100; once the user has answered, the SDK is started.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionUtils {

    public static final int CODE_MULTI_PERMISSION = 100;

    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE
    };

    /** Asked once per process, so a refusal does not bring the request back on every resume. */
    private static boolean sRequested = false;

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    public static void requestMultiPermissions(Activity activity, PermissionGrant grant) {
        List<String> denied = new ArrayList<String>();
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            startSdk();
            if (grant != null) {
                grant.onPermissionGranted(CODE_MULTI_PERMISSION);
            }
        } else if (!sRequested) {
            sRequested = true;
            activity.requestPermissions(denied.toArray(new String[denied.size()]), CODE_MULTI_PERMISSION);
        }
    }

    /**
     * Called from onRequestPermissionsResult for request code 100. The user has answered, so the
     * SDK starts whatever the answer was.
     */
    public static void requestMultiResult(Activity activity, String[] permissions, int[] grantResults,
            PermissionGrant grant) {
        startSdk();
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (grant != null) {
            grant.onPermissionGranted(CODE_MULTI_PERMISSION);
        }
    }

    private static void startSdk() {
        if (!RemoteAssistanceManager.getInstance().isInitialized()) {
            CChelperApp.getInstance().initRemoteAssistance();
        }
    }
}
