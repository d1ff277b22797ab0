/*
 * Downloads the RSA public-key certificate to cc_rsa_public.cert in the app's files directory, and
 * accepts it only if its MD5 matches the expected value. The constructor deletes any existing
 * copy, so the old certificate is gone as soon as the thread object is built, before start. On a
 * match, RSAUtils_php reloads the key and DownloadCallback.onSuccess runs. On a mismatch the file
 * is deleted and onFailed runs, as it also does for download errors and exceptions.
 */
package com.zalnolio.cchelper.sdk.download;

import android.content.Context;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.FileDownloader;
import com.zalnolio.cchelper.sdk.utils.RSAUtils_php;

import java.io.File;

/**
 * @ClassName: RsaCertDownloadThread
 * @Description: 下载RSA公钥证书
 */
public class RsaCertDownloadThread extends Thread {
    private Context mContext;
    private Logger mLogger = Logger.getInstance();
    private final String url;
    private final String md5;
    private DownloadCallback callback;
    private final String certPath;

    /**
     * 在构造函数中先删除现有证书文件
     *
     * @param context
     * @param url
     * @param md5
     */
    public RsaCertDownloadThread(Context context, String url, String md5) {
        mContext = context;
        this.url = url;
        this.md5 = md5;
        File certFile = new File(context.getFilesDir(), "cc_rsa_public.cert");
        certFile.delete();
        // certPath is kept so that the download target, the MD5 check and the delete on mismatch
        // all use the same file.
        certPath = certFile.getPath();
    }

    public interface DownloadCallback {
        void onSuccess();

        void onFailed();
    }

    /**
     * Returns this so the call can be chained onto the constructor. Set it before start, since the
     * callbacks read the field when they fire.
     */
    public RsaCertDownloadThread setCallback(DownloadCallback callback) {
        if (this.callback != callback) {
            this.callback = callback;
        }
        return this;
    }

    @Override
    public void run() {
        try {
            FileDownloader httpUtil = new FileDownloader(url, certPath, new FileDownloader.Callback() {

                                      @Override
                                      public void onDownloadSuccess(String result) {
                                          mLogger.d("download onSuccess");
                                          // The file is checked before the key is loaded, so a
                                          // download whose hash does not match never reaches
                                          // initRSAPublicKey.
                                          if (!matchesExpectedMd5()) {
                                              mLogger.d("download md5 mismatch");
                                              new File(certPath).delete();
                                              if (callback != null) {
                                                  callback.onFailed();
                                              }
                                              return;
                                          }
                                          RSAUtils_php.initRSAPublicKey(mContext);
                                          if (callback != null) {
                                              callback.onSuccess();
                                          }
                                      }

                                      @Override
                                      public void onDownloadFailed(String error) {
                                          mLogger.d("download failed " + error);
                                          if (callback != null) {
                                              callback.onFailed();
                                          }
                                      }
                                  }
            );
            httpUtil.send();
        } catch (Exception e) {
            e.printStackTrace();
            mLogger.d("request   exception = " + e.getMessage());
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    private boolean matchesExpectedMd5() {
        // An empty or null expected MD5 fails the check, so no file is accepted without a hash to
        // compare against.
        if (md5 == null || md5.length() == 0) {
            return false;
        }
        File certFile = new File(certPath);
        if (!certFile.exists()) {
            return false;
        }
        String fileMd5 = CommonUtils.getFileMD5(certFile);
        // The comparison ignores case, so "AB12" matches "ab12"; a null file hash fails.
        return fileMd5 != null && md5.equalsIgnoreCase(fileMd5);
    }
}
