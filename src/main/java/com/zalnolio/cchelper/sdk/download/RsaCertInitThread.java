/*
 * Asks the server for the current RSA certificate's MD5 and download URL, and passes the reported
 * time to CommonUtils. If the local cc_rsa_public.cert hashes to the same value, the key is loaded
 * from it at once. Otherwise an RsaCertDownloadThread fetches the new file, and its result is
 * relayed to InitCertCallback. A missing md5, an HTTP error or unparseable JSON all end in
 * onFailed. run only issues the request; the outcome arrives through the AsyncHttpURLConnection
 * callbacks.
 */
package com.zalnolio.cchelper.sdk.download;

import android.content.Context;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.rtc.util.AsyncHttpURLConnection;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.RSAUtils_php;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: RsaCertInitThread
 * @Description: 从服务端获取RSA公钥证书信息，必要时下载新证书
 *
 */
public class RsaCertInitThread extends Thread {
    private Context mContext;
    private Logger mLogger = Logger.getInstance();
    /**
     * Holds the last download thread this instance started, so a repeated reply does not start a
     * second download while one is still running.
     */
    private Thread certThread = null;
    private InitCertCallback callback;


    public interface InitCertCallback {
        void onSuccess();

        void onFailed();
    }

    public RsaCertInitThread(Context context) {
        mContext = context;
    }

    public RsaCertInitThread setCallback(InitCertCallback callback) {
        if (this.callback != callback) {
            this.callback = callback;
        }
        return this;
    }

    private void requestRsaCert() {
        // The request carries no body (params null); the server's reply alone drives the rest.
        AsyncHttpURLConnection client = new AsyncHttpURLConnection("POST",
                ServerUrls.criRsaUrl, null,
                new AsyncHttpURLConnection.AsyncHttpEvents() {

                    @Override
                    public void onHttpError(String errorMessage) {
                        mLogger.d("onHttpError initRsaCert error message = " + errorMessage);
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }

                    @Override
                    public void onHttpComplete(String response) {
                        try {
                            // A non-JSON reply throws JSONException and ends in onFailed.
                            JSONObject json = new JSONObject(response);
                            // setTime 设置时间
                            CommonUtils.setTime(json.optLong("time"));
                            if (json.has("md5")) {
                                //如果MD5有改变，那么准备下载cert证书
                                String md5 = json.optString("md5");
                                String url = json.optString("url");
                                // Starts empty so that a missing or unhashable local file differs
                                // from any non-empty server MD5. With no file, "" is compared
                                // against the server value and a download starts; the comparison
                                // is exact, including case.
                                String locMd5 = "";
                                File file = new File(mContext.getFilesDir(), "cc_rsa_public.cert");
                                if (file.exists()) {
                                    locMd5 = CommonUtils.getFileMD5(file);
                                    if (locMd5 == null) {
                                        locMd5 = "";
                                    }
                                }
                                mLogger.d("initRsaCert md5 = " + md5 + ", locMd5 = " + locMd5);
                                // 本地证书与服务端不一致时重新下载
                                if (!md5.equals(locMd5)) {
                                    // If a download from this instance is still alive, nothing
                                    // starts and neither callback fires for this reply; the
                                    // running download reports instead.
                                    if (certThread == null || !certThread.isAlive()) {
                                        // Constructing the download thread deletes the local
                                        // certificate immediately, even before start.
                                        certThread = new RsaCertDownloadThread(mContext, url, md5).setCallback(new RsaCertDownloadThread.DownloadCallback() {
                                            @Override
                                            public void onSuccess() {
                                                if (callback != null) {
                                                    callback.onSuccess();
                                                }
                                            }

                                            @Override
                                            public void onFailed() {
                                                if (callback != null) {
                                                    callback.onFailed();
                                                }
                                            }
                                        });
                                        certThread.start();
                                    }
                                } else {
                                    // On a match, the existing file is loaded directly without any
                                    // download.
                                    RSAUtils_php.initRSAPublicKey(mContext);
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                }
                            } else {
                                mLogger.d("onHttpComplete initRsaCert null");
                                if (callback != null) {
                                    callback.onFailed();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mLogger.d("onHttpComplete initRsaCert failed");
                            if (callback != null) {
                                callback.onFailed();
                            }
                        }
                    }
                });

        client.send();
    }

    @Override
    public void run() {
        requestRsaCert();
    }
}
