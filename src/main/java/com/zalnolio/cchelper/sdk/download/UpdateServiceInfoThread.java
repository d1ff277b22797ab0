/*
 * Uploads the app's service and device information once. run builds the parameters with
 * RequestParamParseUtil, encrypts them with RSAUtils_php and POSTs them to
 * ServerUrls.updateServiceAppStatusUrl. The reply is decrypted and logged only, so no state
 * changes and no result reaches the caller.
 */
package com.zalnolio.cchelper.sdk.download;

import android.content.Context;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.rtc.util.AsyncHttpURLConnection;
import com.zalnolio.cchelper.sdk.utils.RSAUtils_php;
import com.zalnolio.cchelper.sdk.utils.RequestParamParseUtil;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;

/**
 * @ClassName: UpdateServiceInfoThread
 * @Description: APP服务设备信息上传请求线程
 *
 */
public class UpdateServiceInfoThread extends Thread {
    private Context mContext;
    private Logger mLogger = Logger.getInstance();

    public UpdateServiceInfoThread(Context _context) {
        mContext = _context;
    }

    @Override
    public void run() {
        // The try covers building, encrypting and sending, so an exception in any of these is
        // logged and the thread ends.
        try {
            String params = RequestParamParseUtil.paramsUpdataServiceInfo(mContext);
            params = RSAUtils_php.encryptDataByPublicKey(params);
            AsyncHttpURLConnection client = new AsyncHttpURLConnection("POST",
                    ServerUrls.updateServiceAppStatusUrl, params,
                    new AsyncHttpURLConnection.AsyncHttpEvents() {

                        @Override
                        public void onHttpError(String errorMessage) {
                            mLogger.d("UpdateServiceInfoThread request errorMessage =" + errorMessage);
                        }

                        @Override
                        public void onHttpComplete(String response) {

                            // Decrypted with the public key before logging; the response variable
                            // is reused to hold the plain text.
                            response = RSAUtils_php.decryptDataUsePublicKey(response);

                            mLogger.d("UpdateServiceInfoThread request response =" + response);
                        }
                    });

            client.send();
        } catch (Exception e) {
            e.printStackTrace();
            mLogger.d("UpdateServiceInfoThread request   exception = " + e.getMessage());
        }
    }
}
