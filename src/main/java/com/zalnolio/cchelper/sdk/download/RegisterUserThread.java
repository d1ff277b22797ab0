/*
 * Registers a user account. run loads the RSA public key, marks the start in CommonUtils, builds
 * the request from the name, password, nickname and optional id, encrypts it and POSTs it. The
 * reply is decrypted with RSAUtils_php, parsed as JSON and mapped onto RegisterCallback: onSuccess
 * with the returned zalnolio_id, or onFailed with a code. close sets a flag that the response
 * handler checks before it reports a success or a server code.
 */
package com.zalnolio.cchelper.sdk.download;

import android.content.Context;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.rtc.util.AsyncHttpURLConnection;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.RSAUtils_php;
import com.zalnolio.cchelper.sdk.utils.RequestParamParseUtil;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;

import org.json.JSONObject;

/**
 * @ClassName: RegisterUserThread
 * @Description: 注册用户账号信息请求线程
 *
 */
public class RegisterUserThread extends Thread {
    private Context mContext;
    private RemoteAssistanceManager.RegisterCallback registerCallback;
    private String userName;
    private String password;
    private String nickName;
    private String userId;
    private Logger mLogger = Logger.getInstance();
    /**
     * Set by close. Once it is true, success and server result codes are no longer reported, while
     * transport, parse and missing-result failures still reach onFailed.
     */
    private boolean closed = false;

    public RegisterUserThread(String _name, String pw, String _nick, String id, Context _context, RemoteAssistanceManager.RegisterCallback callback) {
        userName = _name;
        password = pw;
        nickName = _nick;
        mContext = _context;
        registerCallback = callback;
        userId = id;
    }

    public void close() {
        closed = true;
    }

    private void notifySuccess(String _name, String pw, String _nick, String zalnolio_id) {
        if (!closed && registerCallback != null) {
            registerCallback.onSuccess(_name, pw, _nick, zalnolio_id);
        }

    }

    @Override
    public void run() {
        // The key is loaded first because the encryption two steps later depends on it.
        RSAUtils_php.initRSAPublicKey(mContext);
        CommonUtils.setStart(true);
        String params = RequestParamParseUtil.paramsRequestUser(mContext, userName, password, nickName, userId);
        String encryptedParams = RSAUtils_php.encryptDataByPublicKey(params);
        postRegister(encryptedParams);
    }

    /**
     * 发送注册请求
     *
     * @param params
     */
    private void postRegister(String params) {
        String registerUrl = ServerUrls.userRegisterUrl;
        // A non-empty userId selects the V2 endpoint; null or "" keeps the original one.
        if (!TextUtils.isEmpty(userId)) {
            registerUrl = ServerUrls.userRegisterV2Url;
        }

        AsyncHttpURLConnection client = new AsyncHttpURLConnection("POST",
                registerUrl, params,
                new AsyncHttpURLConnection.AsyncHttpEvents() {

                    @Override
                    public void onHttpError(String errorMessage) {
                        mLogger.d("onHttpError request error message = " + errorMessage);
                        // Transport errors report code 0, the same code used for every failure
                        // detected locally.
                        if (registerCallback != null) {
                            registerCallback.onFailed(0);
                        }
                    }

                    @Override
                    public void onHttpComplete(String response) {
                        try {
                            // A reply that is not JSON after decryption throws into the catch,
                            // which reports onFailed(0).
                            String responseDecode = RSAUtils_php.decryptDataUsePublicKey(response);
                            JSONObject json = new JSONObject(responseDecode);
                            mLogger.d("register user json is " + json.toString());
                            if (!json.has("result")) {
                                if (registerCallback != null) {
                                    registerCallback.onFailed(0);
                                }
                                return;
                            }

                            String result = json.optString("result");
                            if (!closed) {
                                // Results "1" and "2" both count as success, but only when
                                // zalnolio_id is present; without it, the failure code is 0.
                                if (result.equals("1") || result.equals("2")) { // 注册成功
                                    if (json.has("zalnolio_id")) {
                                        String tempStr = json.optString("zalnolio_id");
                                        notifySuccess(userName, password, nickName, tempStr);
                                    } else {
                                        if (registerCallback != null) {
                                            registerCallback.onFailed(0);
                                        }
                                    }

                                } else {
                                    if (registerCallback != null) {
                                        // Any other result is passed on as the failure code, so
                                        // "5" gives onFailed(5). A non-numeric result throws
                                        // NumberFormatException, which the catch turns into
                                        // onFailed(0).
                                        registerCallback.onFailed(Integer.valueOf(result));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (registerCallback != null) {
                                registerCallback.onFailed(0);
                            }
                            mLogger.d("onHttpComplete request user failed");
                        }
                    }
                });

        client.send();
    }
}
