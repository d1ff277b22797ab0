/*
 * Sends an automatic registration request at most until it succeeds. run checks a stored flag, and
 * only when it is unset does it build the parameters, encrypt them with RSAUtils_php and POST them
 * to ServerUrls.autoRegisterUrl. A reply of "1" or "3" sets the flag, so later runs skip the
 * request. Any other reply, or an HTTP error, is only logged, so the next run tries again.
 */
package com.zalnolio.cchelper.sdk.download;

import android.content.Context;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.rtc.util.AsyncHttpURLConnection;
import com.zalnolio.cchelper.sdk.utils.RSAUtils_php;
import com.zalnolio.cchelper.sdk.utils.RequestParamParseUtil;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;

/**
 * @ClassName: AutoRegisterThread
 * @Description: 自动注册请求线程
 *
 */
public class AutoRegisterThread extends Thread {
    private Context mContext;
    private Logger mLogger = Logger.getInstance();

    public AutoRegisterThread(Context _context) {
        mContext = _context;
    }

    /**
     * 发送请求，自动注册
     *
     * @param params
     */
    private void postAutoRegister(String params) {
        AsyncHttpURLConnection client = new AsyncHttpURLConnection(
                "POST", ServerUrls.autoRegisterUrl, params, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(String errorMessage) {
                mLogger.d("AutoRegisterThread error message = " + errorMessage);
            }

            @Override
            public void onHttpComplete(String response) {
                try {
                    mLogger.d("AutoRegisterThread  response = " + response);

                    // Only these two reply strings count as registered, and the body is compared
                    // as received, without decryption.
                    if (response.equals("1") || response.equals("3")) {
                        SharedPreferencesUtils.setAutoRegister(mContext, true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    mLogger.d("AutoRegisterThread request user failed");
                }

            }
        });

        client.send();
    }

    @Override
    public void run() {
        // The flag is read before anything is built, so a device already marked as registered
        // sends nothing.
        boolean autoRegister = SharedPreferencesUtils.getAutoRegister(mContext);
        if (!autoRegister) {
            String params = RequestParamParseUtil.paramsAutoRegister(mContext);
            params = RSAUtils_php.encryptDataByPublicKey(params);
            postAutoRegister(params);
        }
    }
}
