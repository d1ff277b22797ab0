/*
 * Asks a server whether a newer app version exists and, if so, shows an update dialog and hands
 * the download to OTAService. initAutoUpdateVersion must run first, since it stores the context
 * every other method needs before sending the version request. A reply with result 1 or 2 and a
 * different version goes through mHandler to showUpdataDialog. That method registers a
 * DialogManager listener and starts DialogActivity; release() closes the dialog and stops the
 * service.
 */
package com.evvotec.cchelper.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.zalnolio.cchelper.sdk.rtc.util.AsyncHttpURLConnection;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;
import com.evvotec.cloudcc.dialog.DialogActivity;
import com.evvotec.cloudcc.dialog.DialogManager;
import com.evvotec.cloudcc.dialog.DialogStatusListener;

public class OTAManager {

    /**
     * Built together with the singleton, so it runs on the looper of the thread that first called
     * getInstance.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (null == mContext) {
                return;
            }

            switch (msg.what) {
                case UPDATA_CLIENT:
                    showUpdataDialog((UpdataInfo) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    private static final int UPDATA_CLIENT = 1;

    private static OTAManager mInstance;

    public static OTAManager getInstance() {
        // Locking on the class makes concurrent first calls share one instance.
        synchronized (OTAManager.class) {
            if (mInstance == null) {
                mInstance = new OTAManager();
            }
            return mInstance;
        }
    }

    private Context mContext;

    private OTAManager() {
    }

    public void initAutoUpdateVersion(Context context) {
        if (context == null) {
            return;
        }
        // Kept for every later call, including callbacks that run after this method returns.
        mContext = context;
        try {
            String packName = mContext.getPackageName();
            PackageInfo packinfo = mContext.getPackageManager().getPackageInfo(packName, 0);
            final String version = packinfo.versionName;
            // appVersionUrl is joined directly to the query, so it must already end with '?' or
            // '&'; for package com.example.app at version 1.0 the tail reads
            // product_name=com.example.app&version=1.0.
            String fullUrl = ServerUrls.appVersionUrl + "product_name=" + packName + "&version=" + version;
            Log.d("dxt", "requestStatus url = " + fullUrl);
            AsyncHttpURLConnection httpConnection = new AsyncHttpURLConnection("GET", fullUrl, null,
                    new AsyncHttpURLConnection.AsyncHttpEvents() {

                        @Override
                        public void onHttpError(String errorMessage) {
                            Log.d("dxt", "initAutoUpdateVersion errorMessage =" + errorMessage);
                        }

                        @Override
                        public void onHttpComplete(String response) {
                            Log.d("dxt", "initAutoUpdateVersion response =" + response);
                            UpdataInfo info = UpdataInfo.createFromJson(response);
                            if (info == null) {
                                return;
                            }

                            int result = info.getResult();
                            Log.d("dxt", "initAutoUpdateVersion result =" + result);
                            // A dialog follows only for results 1 and 2, and only when the
                            // server's version string differs from the installed one, e.g. 1.0
                            // installed and 1.1 offered.
                            if (result == 1 || result == 2) {
                                if (!version.equals(info.getVersion())) {
                                    Message msg = mHandler.obtainMessage(UPDATA_CLIENT);
                                    msg.obj = info;
                                    msg.sendToTarget();
                                }
                            }
                        }

                    });
            httpConnection.send();

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("dxt", "requestStatus exception = " + e.getMessage());
        }
    }

    /**
     * Does nothing until initAutoUpdateVersion has stored a context.
     */
    public void release() {
        if (mContext != null) {
            hideUpdataDialog();
            Intent intent = new Intent("action_stop");
            intent.setClass(mContext, OTAService.class);
            mContext.startService(intent);
        }
    }

    private void showUpdataDialog(UpdataInfo info) {
        if (mContext == null || info == null) {
            return;
        }
        final int result = info.getResult();
        final String url = info.getUrl();

        // Closes any dialog still open from an earlier reply before opening this one.
        hideUpdataDialog();
        // type 9 注册下载
        DialogManager.getInstance().addInterface(DialogManager.SdkUpdate, new DialogStatusListener() {
            @Override
            public void onSuccess(int type) {
                Log.d("dxt", "下载apk,更新 url = " + url);
                Intent intent = new Intent("cchelper_update_version_url");
                intent.setClass(mContext, OTAService.class);
                intent.putExtra("download_url", url);
                Log.d("song", "下载apk,更新 url = " + url);
                Log.d("song", "intent = " + intent);
                mContext.startService(intent);
            }

            @Override
            public void onFailure(int type) {
                Log.d("dxt", "cancel");
                // With result 1, declining ends the app's own process; with result 2 the dialog
                // simply closes.
                if (result == 1) {
                    Process.killProcess(Process.myPid());
                }
            }

            @Override
            public void onCancel(int type) {
                Log.d("dxt", "cancel");
                if (result == 1) {
                    Process.killProcess(Process.myPid());
                }
            }

        });

        Intent intent = new Intent();
        // Needed because mContext need not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(mContext, DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", DialogManager.SdkUpdate);
        bundle.putParcelable("updateInfo", info);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }

    //发送关闭更新版本dialog action
    private void hideUpdataDialog(){
        if (mContext != null) {
            Intent intent = new Intent(DialogManager.SdkUpdateCancel);
            mContext.sendBroadcast(intent);
        }
    }
}
