/*
 * Runs the helper side of a remote assistance session, in which this device requests or accepts
 * control of another device. On create it shows the register/login fragment for a first login;
 * otherwise it shows a progress fragment and logs in with stored credentials.
 * RemoteAssistanceManager callbacks then swap one content container between the "register", "wait"
 * and "remotedesktop" fragments. Local broadcasts from other screens and MasterControlCallbacks
 * feed private handlers that keep two flags, mRequesting and mRequestAccepted, and these flags
 * decide whether a built connection opens the control view. Control-fragment actions are forwarded
 * to the manager's master calls, and release undoes the onCreate registrations.
 */
package com.evvotec.cchelper.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.MasterControlCallbacks;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;
import com.zalnolio.cchelper.sdk.utils.ToastUtils;
import com.evvotec.cchelper.R;
import com.evvotec.cchelper.fragment.ControlFragment;
import com.evvotec.cchelper.fragment.ProgressFragment;
import com.evvotec.cchelper.fragment.ProviderWaitFragment;
import com.evvotec.cchelper.fragment.RegisterLoginFragment;
import com.evvotec.cchelper.utils.ActivityTaskManager;
import com.evvotec.cchelper.utils.UserUtils;
import com.evvotec.cloudcc.dialog.DialogActivity;
import com.evvotec.cloudcc.dialog.DialogManager;

public class ProviderActivity extends CChelperBaseActivity
        implements RegisterLoginFragment.OnRegisterListener,
        ControlFragment.OnControlFragmentListener,
        MasterControlCallbacks {

    private Logger mLogger = Logger.getInstance();
    private RegisterLoginFragment mRegisterLoginFragment;
    private ProviderWaitFragment mWaitFragment;
    /**
     * Set only by onRegisterSuccess, together with the next three fields, and read by
     * loginServerSuccess to persist the login. After an automatic login they stay null.
     */
    private String mCountryCode;
    private String mPhone;
    private String mCaptcha;
    private String mZalnolioId;
    private ControlFragment mControlFragment;
    private Dialog mExitDialog;
    private Toolbar toolbar;
    /**
     * The receiver is registered through LocalBroadcastManager, so these actions reach it only
     * when broadcast locally inside this app process with exactly these strings.
     */
    public static final String ACTION_CANCEL_REQUEST = "com.zalnolio.cchelper.zuk.offerhelp.action_cancel_request";
    public static final String ACTION_COME_BACK = "com.zalnolio.cchelper.zuk.offerhelp.action_come_back";
    public static final String ACTION_ACCEPT_REQUEST = "com.zalnolio.cchelper.zuk.offerhelp.action_accept_request";
    public static final String ACTION_REJECT_REQUEST = "com.zalnolio.cchelper.zuk.offerhelp.action_reject_request";
    /**
     * True while a request started by this side through startRequest is outstanding. It is cleared
     * on failure, on cancel, on a failed result code and on a fresh login.
     */
    private boolean mRequesting = false;
    /**
     * True after the user accepts an incoming request in agreeConnect, until that connection is
     * cancelled from either side.
     */
    private boolean mRequestAccepted = false;
    private ProgressDialog mProgressDialog;
    private ProgressFragment mProgressFragment;
    private TextView toolBarTitle;

    /**
     * 处理广播
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter built in onCreate admits only the four actions below, so any other action
            // falls through every branch and is ignored.
            String action = intent.getAction();
            Log.d("ccdev", "onReceive action = " + action);
            if (ACTION_CANCEL_REQUEST.equals(action)) {
                requestCancel();
            } else if (ACTION_COME_BACK.equals(action)) {
                respondTimeoutConfirm();
            } else if (ACTION_ACCEPT_REQUEST.equals(action)) {
                agreeConnect();
            } else if (ACTION_REJECT_REQUEST.equals(action)) {
                rejectConnect();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ccdev", "provider activity oncreate");
        // The keyboard starts hidden, and the window resizes rather than pans when it does appear.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setContentView(R.layout.activity_client);
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        // A blank title keeps the toolbar's built-in title empty. Each screen writes its title
        // into the separate toolbar_title view instead.
        toolbar.setTitle(" ");
        setActionBar(toolbar);
        toolBarTitle=(TextView)findViewById(R.id.toolbar_title);
        mProgressFragment = new ProgressFragment();
        mRegisterLoginFragment = new RegisterLoginFragment();
        // On a first login the register view is shown at once. Otherwise the progress fragment
        // fills the container until a login callback replaces it with the wait or register view.
        if (UserUtils.isFirstLogin(getApplicationContext())) {
            showRegisterLoginView();
        } else {
            // This uses add, not replace, because the container is empty at this point. Later
            // replace calls on the same container remove the progress fragment.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.cc_fragment_content, mProgressFragment,
                            "progress")
                    .commit();
            startAutoLogin();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CANCEL_REQUEST);
        filter.addAction(ACTION_COME_BACK);
        filter.addAction(ACTION_ACCEPT_REQUEST);
        filter.addAction(ACTION_REJECT_REQUEST);
        // Registered on the application context's LocalBroadcastManager. release unregisters it on
        // that same instance.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
        RemoteAssistanceManager.getInstance().
                registerMasterControlCallbacks(this);
    }


    @Override
    protected void onDestroy() {
        Log.d("ccdev", "provider activity onDestroy");
        release();
        super.onDestroy();
    }

    /**
     * Called only from onDestroy. It undoes both registrations made in onCreate, closes the
     * progress and exit dialogs and stops the master session, and the flags are reset so no later
     * callback acts on a stale request.
     */
    private void release() {
        mRequesting = false;
        mRequestAccepted = false;
        showProgressDialog(false);
        if (mExitDialog != null) {
            mExitDialog.dismiss();
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        RemoteAssistanceManager.getInstance().unregisterMasterControlCallbacks(this);
        RemoteAssistanceManager.getInstance().stopMaster();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button acts like the back key. The method still returns whatever the
        // superclass reports.
        switch (item.getItemId()){
            case android.R.id.home:{
                onBackPressed();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // A non-null fragment under either tag means the user is logged in or in a session.
        // Leaving then needs confirmation; from any other screen the activity just finishes.
        Fragment wait = getSupportFragmentManager()
                .findFragmentByTag("wait");
        Fragment controlFragment = getSupportFragmentManager()
                .findFragmentByTag("remotedesktop");
        if (wait != null || controlFragment != null) {
            // An exit dialog that is still showing is dismissed first, so repeated back presses
            // never stack two dialogs.
            if (mExitDialog != null && mExitDialog.isShowing()) {
                mExitDialog.dismiss();
            }
            mExitDialog = createExitDialog();
            mExitDialog.show();
        } else {
            finish();
        }
    }

    /**
     * 创建退出对话框
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Dialog createExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.cc_stop_service)
                .setTitle(R.string.cc_app_name)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing leads to onDestroy and release, which stops the master
                        // session. The cancel button has no listener and only closes the dialog.
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        Dialog d = builder.create();
        return d;
    }

    /**
     * 自动登录
     */
    private void startAutoLogin() {
        // Clears any request flag left over before a new login.
        mRequesting = false;
        // recordLoginInfo stores country code, phone and id Base64-encoded and the captcha as is,
        // so only the first three are decoded here.
        String countryCode = CommonUtils.Base64DecodeToString(SharedPreferencesUtils
                .getCountryCode(this));
        String phoneNumber = CommonUtils.Base64DecodeToString(SharedPreferencesUtils
                .getPhoneNumber(this));
        String zalnolioId = CommonUtils.Base64DecodeToString(SharedPreferencesUtils
                .getZalnolioId(this));
        String captcha = SharedPreferencesUtils.getCapthca(this);
        String currentIP = CommonUtils.getLocalIpAddress();
        // If any of the four stored values is empty, the register view is shown instead of
        // attempting a login. Country code and phone are required here even though the login call
        // below does not take them.
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phoneNumber)
                || TextUtils.isEmpty(zalnolioId) || TextUtils.isEmpty(captcha)) {
            showRegisterLoginView();
            return;
        }
        // The login result comes back asynchronously through onLoginSuccess, onBrokerError or
        // onServerError.
        RemoteAssistanceManager.getInstance().startLoginMaster(zalnolioId, captcha, 0, 0, currentIP, (short) 0);
    }

    /**
     * 显示登录Fragment
     */
    private void showRegisterLoginView() {
        // The listener is set on every call because the same fragment instance is reused after a
        // logout or a failed login.
        mRegisterLoginFragment.setOnRegisterListener(this);
        // commitAllowingStateLoss lets this run from SDK callbacks even after the activity has
        // saved its state, accepting that the change may be lost on restore.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.cc_fragment_content, mRegisterLoginFragment,
                        "register")
                .commitAllowingStateLoss();
        toolBarTitle.setText(R.string.cc_register);
    }

    /**
     * 显示等待请求Fragment
     */
    private void showWaitView() {
        // The wait fragment and its callbacks are created once and then reused on every later
        // login.
        if (mWaitFragment == null) {
            mWaitFragment = new ProviderWaitFragment();
            mWaitFragment.setProviderWaitFragmentCallbacks(new ProviderWaitFragment.ProviderWaitFragmentCallbacks() {

                @Override
                public void onLogout() {
                    // This clears the stored user and stops the master session before the register
                    // view replaces the wait view.
                    logout();
                    showRegisterLoginView();
                }

                @Override
                public void onRequest(String clientId, String zalnolioId,
                                      String phone, String name) {
                    startRequest(clientId, zalnolioId, phone, name);
                }

            });
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.cc_fragment_content, mWaitFragment,
                        "wait")
                .commitAllowingStateLoss();
        toolBarTitle.setText(R.string.offer_help_title);
    }

    /**
     * 显示远程控制Fragment
     */
    private void showControlView() {
        // The control fragment is created lazily once, and its listener is reattached each time it
        // is shown.
        if (mControlFragment == null) {
            mControlFragment = new ControlFragment();
        }
        mControlFragment.setOnControlFragmentListener(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.cc_fragment_content, mControlFragment,
                        "remotedesktop")
                .commitAllowingStateLoss();
        toolBarTitle.setText(getResources().getString(R.string.offer_help_title));
    }

    /**
     * 显示progressDialog
     */
    private void showProgressDialog(boolean show) {
        // The dialog is built on first show. Hiding dismisses it and drops the reference, so the
        // next show builds a fresh one; hiding when none exists does nothing.
        if (show) {
            if (mProgressDialog == null) {
                mProgressDialog = createProgressDialog();
            }
            mProgressDialog.show();
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    /**
     * Opens DialogActivity with the phone dialog type. onRequestResult calls this when the other
     * side is reported offline.
     */
    public void showAskPhoneDialog() {
        Intent i = new Intent();
        i.putExtra("type", DialogManager.Phone);
        i.setClass(this, DialogActivity.class);
        startActivity(i);
    }

    /**
     * 创建progressDialog
     */
    private ProgressDialog createProgressDialog() {
        ProgressDialog pd = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        pd.setMessage(getString(R.string.cc_building_connection));
        pd.setIndeterminate(true);
        // Back can cancel the dialog but a touch outside cannot. Either cancel route runs
        // cancelBuildConnect.
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelBuildConnect();
            }
        });
        return pd;
    }

    /**
     * 取消建立连接
     */
    private void cancelBuildConnect() {
        // Only an accepted incoming request can be cancelled here. The flag is cleared before the
        // SDK call, so a second cancel sends nothing.
        if (mRequestAccepted) {
            mRequestAccepted = false;
            RemoteAssistanceManager.getInstance().cancelRequestAcceptedMaster();
        }
    }

    /**
     * 开始远程控制请求
     */
    private void startRequest(String clientId, String zalnolioId,
                              String phone, String name) {
        // The request screen gets the target's details plus this device's own id, decoded from
        // preferences, and the stored captcha as its password.
        Intent intent = new Intent(getApplicationContext(), ProviderRequestActivity.class);
        intent.putExtra("client_id", clientId);
        intent.putExtra("zalnolio_id", zalnolioId);
        intent.putExtra("phone", phone);
        intent.putExtra("name", name);
        String providerId = CommonUtils.Base64DecodeToString(SharedPreferencesUtils
                .getZalnolioId(getApplicationContext()));
        String password = SharedPreferencesUtils.getCapthca(getApplicationContext());
        intent.putExtra("providerId", providerId);
        intent.putExtra("password", password);
        startActivity(intent);
        // Marks a request as outstanding. audioModeDetectFinish checks this flag before it opens
        // the control view.
        mRequesting = true;
    }

    /**
     * service端请求失败
     */
    private void requestFailed(int failedMsgResId) {
        mLogger.d("===========requestFailed========");
        // Clearing the flag means a later onBuildConnectSuccess will not open the control view for
        // this failed request.
        mRequesting = false;
        Toast.makeText(this, failedMsgResId, Toast.LENGTH_LONG).show();
        showProgressDialog(false);
    }

    /**
     * service端请求成功
     */
    private void requestSuccess(String clientZalnolioId, String clientPhone) {
        // Saves the requested client through UserUtils once the request succeeds.
        UserUtils.addUser(getApplicationContext(), clientZalnolioId, clientPhone);
    }

    /**
     * provider取消请求
     */
    private void requestCancel() {
        // Reached through ACTION_CANCEL_REQUEST. The cancel goes to the SDK only while a request
        // is outstanding, so duplicate broadcasts send it once.
        if (mRequesting) {
            mRequesting = false;
            RemoteAssistanceManager.getInstance().cancelRequestMaster();
        }
    }

    /**
     * client取消请求
     */
    private void clientCancelRequest() {
        // The other side withdrew, so the accepted state is cleared, the connecting dialog is
        // hidden and ClientRequestControlActivity is removed by name through ActivityTaskManager.
        mRequestAccepted = false;
        ToastUtils.showToast(this, R.string.friend_exit);
        showProgressDialog(false);
        ActivityTaskManager.getInstance().
                removeActivity("activity.ClientRequestControlActivity");
    }

    private void clientCancelRequestAccepted() {
        // This clears only the outgoing request flag; mRequestAccepted is left as it is.
        mRequesting = false;
    }

    /**
     * 响应超时
     */
    private void respondTimeoutConfirm() {
        // Reached through ACTION_COME_BACK.
        RemoteAssistanceManager.getInstance().comeBackMaster();
    }

    /**
     * 同意建立连接
     */
    private void agreeConnect() {
        // The flag and the dialog are set before the SDK reply. onBuildConnectSuccess then finds
        // mRequestAccepted true, and cancelling the dialog can withdraw the acceptance.
        mRequestAccepted = true;
        showProgressDialog(true);
        RemoteAssistanceManager.getInstance().respondRequestMaster(true);
    }

    /**
     * 拒绝建立连接
     */
    private void rejectConnect() {
        // A rejection leaves both flags unchanged, so no control view opens.
        RemoteAssistanceManager.getInstance().respondRequestMaster(false);
    }

    /**
     * 开启远程桌面失败
     */
    private void startRemoteDesktopFailed() {
        Toast.makeText(ProviderActivity.this, R.string.cc_fail_start_remote_desktop,
                Toast.LENGTH_LONG).show();
        // Each remote-desktop handler shows its toast first. It forwards to the control fragment
        // only while that fragment is attached, which is never true before showControlView or
        // after another view replaces it.
        if (mControlFragment != null && mControlFragment.isAdded()) {
            mControlFragment.failedToStartRemoteDesktop();
        }
    }

    /**
     * 继续远程桌面
     */
    private void remoteDesktopResume() {
        Toast.makeText(ProviderActivity.this, R.string.cc_resume_remote_desktop,
                Toast.LENGTH_LONG).show();
        if (mControlFragment != null && mControlFragment.isAdded()) {
            mControlFragment.resumeRemoteDesktop();
        }
    }

    /**
     * 对方响应远程桌面请求的结果
     */
    private void remoteDesktopRespond(boolean accept) {
        Toast.makeText(ProviderActivity.this, accept ? R.string.cc_agree_remote_desktop
                : R.string.cc_reject_remote_desktop, Toast.LENGTH_LONG).show();
        if (mControlFragment != null && mControlFragment.isAdded()) {
            mControlFragment.requestRemoteDesktopResult(accept);
        }
    }

    /**
     * 暂停远程桌面
     */
    private void remoteDesktopPause() {
        Toast.makeText(ProviderActivity.this, R.string.cc_pause_remote_desktop,
                Toast.LENGTH_LONG).show();
        if (mControlFragment != null && mControlFragment.isAdded()) {
            mControlFragment.pauseRemoteDesktop();
        }
    }

    /**
     * remotedesktop断开连接
     */
    private void remoteDesktopDisconnected() {
        if (mControlFragment != null && mControlFragment.isAdded()) {
            mControlFragment.remoteDesktopDisconnect();
        }
    }

    /**
     * 音频模式检测结束
     */
    private void audioModeDetectFinish() {
        mLogger.d("audioModeDetectFinish");
        Log.d("ccdev", "audioModeDetectFinish provider");
        // This runs on onBuildConnectSuccess. The control view opens only if this side requested
        // or accepted; for example, after rejectConnect both flags are false and nothing happens.
        if (mRequesting || mRequestAccepted) {
            showProgressDialog(false);
            showControlView();
        }
    }

    /**
     * 服务器异常
     */
    private void brokerError() {
        // While the register fragment is present, the error is treated as a failed login: the
        // master session stops, a toast shows and the fragment is told.
        RegisterLoginFragment registerLoginFragment = (RegisterLoginFragment) getSupportFragmentManager()
                .findFragmentByTag("register");
        if (registerLoginFragment != null) {
            loginFailed();
            registerLoginFragment.sendLoginFailedMsg();
        } else {
            Fragment ft = getSupportFragmentManager()
                    .findFragmentByTag("wait");
            // With no register or wait fragment, for example on the progress fragment during an
            // automatic login, the user is sent to the register view. On the wait view this error
            // is ignored.
            if (ft == null) {
                showRegisterLoginView();
            }
        }
    }

    private void serverDisconnect() {
        RegisterLoginFragment registerLoginFragment = (RegisterLoginFragment) getSupportFragmentManager()
                .findFragmentByTag("register");
        // Unlike brokerError, a disconnect from the wait or control view also returns the user to
        // the register view.
        if (registerLoginFragment != null) {
            loginFailed();
            registerLoginFragment.sendLoginFailedMsg();
        } else {
            showRegisterLoginView();
        }
    }

    /**
     * 登录服务器成功
     */
    private void loginServerSuccess() {
        // The four fields are set only by onRegisterSuccess, so after an automatic login they are
        // null and nothing is rewritten. Each value except the captcha is Base64-encoded, which
        // matches the decoding in startAutoLogin.
        showWaitView();
        if (!TextUtils.isEmpty(mCountryCode) && !TextUtils.isEmpty(mPhone) && !TextUtils.isEmpty(mCaptcha) && !TextUtils.isEmpty(mZalnolioId)) {
            SharedPreferencesUtils.recordLoginInfo(getApplicationContext(),
                    CommonUtils.Base64EncodeToString(mCountryCode),
                    CommonUtils.Base64EncodeToString(mPhone),
                    CommonUtils.Base64EncodeToString(mZalnolioId),
                    mCaptcha);
        }
    }

    /**
     * 被控端请求连接
     */
    private void clientRequestConnect(String clientZalnolioId, String phone,
                                      String model, short audioMode, short osType) {
        mLogger.d("clientRequestConnect: clientZalnolioId=" + clientZalnolioId +
                " phone=" + phone + " model=" + model + " audioMode=" + audioMode + " osType="
                + osType);
        // The requesting client is saved as a known user, and its audio mode and OS type go into
        // shared preferences before the prompt screen opens. Accept and reject from that flow
        // arrive as the ACTION_ACCEPT_REQUEST and ACTION_REJECT_REQUEST broadcasts.
        UserUtils.addUser(ProviderActivity.this, clientZalnolioId, phone);
        SharedPreferencesUtils.setClientAudioMode(getApplicationContext(), audioMode);
        SharedPreferencesUtils.setClientOSType(getApplicationContext(), osType);
        Intent intent = new Intent(ProviderActivity.this, ClientRequestControlActivity.class);
        intent.putExtra("zalnolio_id", clientZalnolioId);
        intent.putExtra("phone", phone);
        startActivity(intent);
    }

    /**
     * 退出登录，清除账户信息
     */
    private void logout() {
        // Stored credentials are cleared first, so a later launch without registering falls into
        // the register view.
        SharedPreferencesUtils.logoutUser(this);
        RemoteAssistanceManager.getInstance().stopMaster();
    }

    private void loginFailed() {
        // The master session is stopped so that the next attempt through the register fragment
        // starts a fresh login.
        RemoteAssistanceManager.getInstance().stopMaster();
        Toast.makeText(ProviderActivity.this, R.string.cc_login_failed_tip,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRegisterSuccess(String countryCode, String zalnolioId,
                                  String phone, String captcha) {
        // The login starts before the credentials are recorded. They are therefore saved even if
        // the login later fails, and loginServerSuccess saves them again on success.
        mRequesting = false;
        mCountryCode = countryCode;
        mZalnolioId = zalnolioId;
        mPhone = phone;
        mCaptcha = captcha;
        String currentIP = CommonUtils.getLocalIpAddress();
        RemoteAssistanceManager.getInstance().startLoginMaster(mZalnolioId,
                mCaptcha, 0, 0, currentIP, (short) 0);
        if (!TextUtils.isEmpty(mCountryCode) && !TextUtils.isEmpty(mPhone) && !TextUtils.isEmpty(mCaptcha) && !TextUtils.isEmpty(mZalnolioId)) {
            SharedPreferencesUtils.recordLoginInfo(getApplicationContext(),
                    CommonUtils.Base64EncodeToString(mCountryCode),
                    CommonUtils.Base64EncodeToString(mPhone),
                    CommonUtils.Base64EncodeToString(mZalnolioId),
                    mCaptcha);
        }
    }

    @Override
    public void requestRemoteDesktop(short inputMethod, short scaled) {
        // The phone number is decoded from preferences because recordLoginInfo stored it
        // Base64-encoded.
        String providerPhone = CommonUtils.Base64DecodeToString(SharedPreferencesUtils.getPhoneNumber(getApplicationContext()));
        RemoteAssistanceManager.getInstance().startRemoteDesktopMaster(providerPhone, inputMethod, scaled);
    }

    @Override
    public void onStartSpeak() {
        // onStartSpeak and onStopSpeak map to the same SDK call, with true to start voice and
        // false to stop it.
        RemoteAssistanceManager.getInstance().toggleVoiceMaster(true);
    }

    @Override
    public void onStopSpeak() {
        RemoteAssistanceManager.getInstance().toggleVoiceMaster(false);
    }

    @Override
    public void onGraffitiToggle(boolean isGraffitiMode) {
        Log.d("ccdev", "onGraffitiToggle " + isGraffitiMode);
        RemoteAssistanceManager.getInstance().toggleGraffitiModeMaster(isGraffitiMode);
    }

    @Override
    public void sendKeyEvent(short keyCode) {
        RemoteAssistanceManager.getInstance().sendKeyEventMaster(keyCode);
    }

    @Override
    public void onClear() {
        RemoteAssistanceManager.getInstance().moreClearMaster();
    }

    @Override
    public void sendToggleColor(boolean isColor) {
        RemoteAssistanceManager.getInstance().toggleColorMaster(isColor);
    }

    private void showToast(int resId, String msg) {
        // The toast text is the resource string followed directly by msg, with no separator.
        StringBuilder result = new StringBuilder();
        result.append(getString(resId));
        result.append(msg);
        String showInfo = result.toString();
        Toast.makeText(this, showInfo, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBrokerError(int reason) {
        Log.d("ccdev", "provideractivity onBrokerError errorType = " + reason);
        // Reason codes 3, 8, 9 and 13 go to brokerError, which decides by the current fragment.
        // Any other code finishes the activity, and onDestroy then releases the session.
        switch (reason) {
            case 3:
            case 8:
            case 9:
            case 13:
                brokerError();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onServerError(int reason) {
        Log.d("ccdev", "provideractivity onServerError errorType = " + reason);
        // Reason codes 5, 6 and 7 go to serverDisconnect. Any other code finishes the activity.
        switch (reason) {
            case 5:
            case 6:
            case 7:
                serverDisconnect();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void onLoginSuccess() {
        Log.d("ccd", "----onLoginSuccess-");
        loginServerSuccess();
    }

    @Override
    public void onOtherRequest(String zalnolioId, String phoneNumber,
                               String deviceModel, short audioMode,
                               short osType) {
        // The SDK reports an incoming request from another device, which is handled by
        // clientRequestConnect.
        clientRequestConnect(zalnolioId, phoneNumber, deviceModel,
                audioMode, osType);
    }

    @Override
    public void onRespondOtherRequestTimeout() {

    }

    @Override
    public void onBuildConnectSuccess() {
        // A built connection is handed to audioModeDetectFinish, which opens the control view only
        // if a request flag is set.
        audioModeDetectFinish();
    }

    @Override
    public void onRequestResult(int errorCode) {
        Log.d("ccdev", "provideractivity onRequestResult result = " + errorCode);
        // Codes 0 to 5 go through requestFailed, which clears mRequesting, shows a resource toast
        // and hides the progress dialog. Code 1 also opens the phone dialog. Codes 6 to 18 only
        // clear mRequesting and show a fixed text, leaving any progress dialog as it is. Any other
        // code changes nothing.
        switch (errorCode) {
            case 0:
                requestFailed(R.string.cc_request_failed);
                break;
            case 1:
                requestFailed(R.string.cc_other_offline);
                showAskPhoneDialog();
                break;
            case 2:
                requestFailed(R.string.cc_other_busy);
                break;
            case 3:
                requestFailed(R.string.cc_other_unregist);
                break;
            case 4:
                requestFailed(R.string.cc_account_error);
                break;
            case 5:
                requestFailed(R.string.cc_other_reject);
                break;
            case 6:
                mRequesting = false;
                Toast.makeText(getApplicationContext(), "没有登录", Toast.LENGTH_LONG).show();
                break;
            case 7:
                mRequesting = false;
                Toast.makeText(getApplicationContext(), "注册手机号码或者CutecommID不存在", Toast.LENGTH_LONG).show();
                break;
            case 8:
                mRequesting = false;
                Toast.makeText(getApplicationContext(), "验证码不正确", Toast.LENGTH_LONG).show();
                break;
            case 9:
                mRequesting = false;
                Toast.makeText(getApplicationContext(), "密码不正确", Toast.LENGTH_LONG).show();
                break;
            case 10:
                mRequesting = false;
                Toast.makeText(getApplicationContext(), "其他错误，登录失败", Toast.LENGTH_LONG).show();
                break;
            case 11:
                mRequesting = false;
                Toast.makeText(getApplicationContext(), "应用未登记，不合法", Toast.LENGTH_LONG).show();
                break;
            case 12:
                mRequesting = false;
                Toast.makeText(getApplicationContext(), "应用已经被禁用", Toast.LENGTH_LONG).show();
                break;
            case 13:
                mRequesting = false;
                Toast.makeText(getApplicationContext(), "异地登录无法请求", Toast.LENGTH_LONG).show();
                break;
            case 14:
                mRequesting = false;
                Toast.makeText(getApplicationContext(), "自己无法请求自己", Toast.LENGTH_LONG).show();
                break;
            case 15:
                mRequesting = false;
                Toast.makeText(getApplicationContext(), "无法获取到请求用户所在的服务器地址", Toast.LENGTH_LONG).show();
                break;
            case 16:
                mRequesting = false;
                Toast.makeText(getApplicationContext(), "必须先登录，才能发起请求", Toast.LENGTH_LONG).show();
                break;
            case 17:
                mRequesting = false;
                Toast.makeText(getApplicationContext(), "应用不在同一分组，无法进行通信", Toast.LENGTH_LONG).show();
                break;
            case 18:
                mRequesting = false;
                Toast.makeText(getApplicationContext(), "当前服务器已满", Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onRequestSuccess(String clientZalnolioId, String clientPhone) {
        requestSuccess(clientZalnolioId, clientPhone);
    }

    @Override
    public void onOtherCancelRequest() {
        clientCancelRequest();
    }

    @Override
    public void onOtherCancelRequestAccepted() {
        clientCancelRequestAccepted();
    }

    @Override
    public void onRemoteDesktopRespond(boolean result) {
        remoteDesktopRespond(result);
    }

    @Override
    public void onRemoteDesktopPause() {
        remoteDesktopPause();
    }

    @Override
    public void onRemoteDesktopResume() {
        remoteDesktopResume();
    }

    @Override
    public void onRemoteDesktopStartFailed() {
        startRemoteDesktopFailed();
    }

    @Override
    public void onRemoteDesktopDisconnected() {
        remoteDesktopDisconnected();
    }

    @Override
    public void onReceivedStringFromControlled(String content) {

    }

    @Override
    public void onReceivedFrameCountFromControlled(int frameCount) {

    }

    @Override
    public void onRemoteDesktopUpdateH264Data(byte[] data, int dataLen) {

    }

    @Override
    public void onQueryStatusSingleResult(int otherOnlineStatus, String zalnolioId, String phone) {

    }

    @Override
    public void onQueryStatusMultiResult(String strStatistic) {

    }

    @Override
    public void onRemoteDesktopConnected() {
        Log.d("ccd", "onRemoteDesktopConnected ");
        // Like the other remote-desktop events, this is forwarded only while the control fragment
        // is attached.
        if (mControlFragment != null && mControlFragment.isAdded()) {
            mControlFragment.remoteDesktopConnected();
        }
    }

    @Override
    public void rightRotate() {
        // The rotate requests from the control fragment pass straight to the SDK, with no state
        // kept here.
        RemoteAssistanceManager.getInstance().rightRotate();
    }

    @Override
    public void leftRotate() {
        RemoteAssistanceManager.getInstance().leftRotate();
    }
}
