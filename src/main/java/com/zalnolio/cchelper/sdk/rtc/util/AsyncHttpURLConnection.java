/*
 * Performs one blocking HttpURLConnection request on a new thread for each send() call and reports
 * the outcome from that thread: onHttpComplete with the UTF-8 decoded body for a 200 response,
 * onHttpError for any other status or exception.
 */
package com.zalnolio.cchelper.sdk.rtc.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程中发送一次 HTTP 请求（message 为原样发送的请求体，可为 null），
 * 整个应答文本或错误信息回调到该线程。
 */
public class AsyncHttpURLConnection {
    /**
     * Applied to both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 10000;
    private final String method;
    private final String url;
    private final String message;
    private final AsyncHttpEvents events;

    public interface AsyncHttpEvents {
        void onHttpError(String errorMessage);

        void onHttpComplete(String response);
    }

    public AsyncHttpURLConnection(String method, String url, String message, AsyncHttpEvents events) {
        this.method = method;
        this.url = url;
        this.message = message;
        this.events = events;
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendHttpMessage();
            }
        }, "AsyncHttpURLConnection").start();
    }

    private void sendHttpMessage() {
        HttpURLConnection connection = null;
        String response;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            // A body is written only when message is non-null; a null message sends just the
            // method and headers.
            if (message != null) {
                byte[] body = message.getBytes("UTF-8");
                connection.setDoOutput(true);
                // Fixed-length streaming declares the exact byte count instead of buffering or
                // chunking, and that count is of the UTF-8 bytes, not of the string's characters.
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, is treated as an error and the
            // body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                events.onHttpError("Non-200 response to " + method + " to URL: " + url + " : " + code);
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // The whole body is collected before decoding, so a multibyte UTF-8 character split
            // across two 4096-byte reads still decodes intact.
            response = bytes.toString("UTF-8");
        } catch (Exception e) {
            events.onHttpError("HTTP " + method + " to " + url + " error: " + e.getMessage());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        events.onHttpComplete(response);
    }
}
