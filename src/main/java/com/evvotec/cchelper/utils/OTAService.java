/*
 * Downloads an update apk named by the start intent into the app's downloads folder, or its cache
 * folder, then opens the package installer on the saved file and stops. mStopped links the two
 * paths: the stop action or the service's destruction sets it, so a download that finishes
 * afterwards is not installed, while a new update start clears it. FileDownloader's callback ends
 * the service on success and on failure alike.
 */
package com.evvotec.cchelper.utils;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.zalnolio.cchelper.sdk.utils.FileDownloader;

import java.io.File;

/**
 * Downloads the app update that OTAManager offers (action "cchelper_update_version_url", extra
 * "download_url") and opens the installer on it; action "action_stop" drops the download and
 * stops the service.
 */
public class OTAService extends Service {

    private static final String TAG = "OTAService";
    private static final String ACTION_UPDATE = "cchelper_update_version_url";
    private static final String ACTION_STOP = "action_stop";

    /** A download that finishes after a stop is not installed. */
    private volatile boolean mStopped = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and changes nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_UPDATE.equals(action)) {
            mStopped = false;
            download(intent.getStringExtra("download_url"));
        } else if (ACTION_STOP.equals(action)) {
            mStopped = true;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mStopped = true;
        super.onDestroy();
    }

    private void download(String url) {
        // With no url there is nothing to fetch, so the service ends at once.
        if (url == null || url.length() == 0) {
            stopSelf();
            return;
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir gives null when shared storage is not available; the cache folder is
        // used then.
        if (dir == null) {
            dir = getCacheDir();
        }
        File file = new File(dir, "cchelper_update.apk");
        // Any earlier download under the same name is removed first, so the file holds only this
        // download.
        if (file.exists()) {
            file.delete();
        }
        new FileDownloader(url, file.getPath(), new FileDownloader.Callback() {

            @Override
            public void onDownloadSuccess(String path) {
                Log.d(TAG, "download success " + path);
                if (!mStopped) {
                    installApk(Uri.parse("file://" + path));
                }
                stopSelf();
            }

            @Override
            public void onDownloadFailed(String error) {
                Log.d(TAG, "download failed " + error);
                stopSelf();
            }
        }).send();
    }

    private void installApk(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Needed to start an activity from a service, which has no task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failure to open the installer is only logged; the service still stops after the
        // callback.
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            Log.d(TAG, "install failed " + e.getMessage());
        }
    }
}
