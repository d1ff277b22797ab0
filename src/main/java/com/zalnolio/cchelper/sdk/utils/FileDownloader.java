/*
 * Each send() starts a new thread that makes one GET request and streams the body into savePath,
 * overwriting any file already there, then reports the result to the callback from that thread.
 */
package com.zalnolio.cchelper.sdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程中以 GET 下载文件到 savePath，结果回调到该线程
 */
public class FileDownloader {

    public interface Callback {
        /** @param path 保存的文件路径 */
        void onDownloadSuccess(String path);

        void onDownloadFailed(String error);
    }

    private final String url;
    private final String savePath;
    private final Callback callback;

    public FileDownloader(String url, String savePath, Callback callback) {
        this.url = url;
        this.savePath = savePath;
        this.callback = callback;
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, "FileDownloader").start();
    }

    private void download() {
        HttpURLConnection connection = null;
        File file = new File(savePath);
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take up to 10 s and each read up to 30 s; there is no limit on the
            // total download time.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // On a non-200 status the file is never opened, so any existing file at savePath is
            // left as it was.
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onDownloadFailed("Non-200 response to GET " + url + ": " + code);
                return;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when copying throws, and the exception then reaches
                // the catch below.
                out.close();
                in.close();
            }
        } catch (Exception e) {
            // An exception at any stage, even while connecting, deletes whatever file is at
            // savePath before the failure is reported.
            file.delete();
            callback.onDownloadFailed("GET " + url + " failed: " + e.getMessage());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Success is reported only after the connection has been disconnected.
        callback.onDownloadSuccess(savePath);
    }
}
