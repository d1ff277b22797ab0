/*
 * Shows the prompt that lets this device accept or reject another party's control request, with
 * the caller's phone, id and, when the contacts hold a name for that number, the name, filled into
 * both the prompt container and the timeout container. Each user choice goes to ProviderActivity
 * as a local broadcast: accept, reject, or come back after a timeout. While open, the screen is
 * registered with RemoteAssistanceManager for MasterControlCallbacks. SDK events switch it to the
 * timeout view or close it. mRespondTimeout is set by the timeout event and later read by
 * onBackPressed to choose which broadcast to send.
 */
package com.evvotec.cchelper.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.zalnolio.cchelper.sdk.MasterControlCallbacks;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.evvotec.cchelper.R;
import com.evvotec.cchelper.utils.UserUtils;

/**
 * 客户端等待主控控制弹窗
 */
public class ClientRequestControlActivity extends CChelperBaseActivity implements MasterControlCallbacks {

    private TextView mNameTv;
    private TextView mPhoneTv;
    private TextView mZalnolioIdTv;
    private Button mRejectBtn;
    private Button mAcceptBtn;

    /**
     * The first container holds the request prompt with the reject and accept buttons; the second
     * holds the timeout notice and the OK button. showTimeoutView swaps which one is visible.
     */
    private View mFirstContainer;
    private View mSecondContainer;
    private TextView mNameTv1;
    private TextView mPhoneTv1;
    private TextView mZalnolioIdTv1;
    private Button mOkBtn;

    private ImageView infoOperatingIV;
    private Animation operatingAnim;
    // 手机没有对客户端的请求控制作出响应的标志位
    private boolean mRespondTimeout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_request_control);
        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle(" ");
        setActionBar(mToolBar);

        mNameTv = (TextView) findViewById(R.id.cc_name);
        mPhoneTv = (TextView) findViewById(R.id.cc_phone);
        mZalnolioIdTv = (TextView) findViewById(R.id.cc_cutecommid);
        mRejectBtn = (Button) findViewById(R.id.cc_reject_btn);
        mAcceptBtn = (Button) findViewById(R.id.cc_accept_btn);

        mFirstContainer = findViewById(R.id.cc_tip_container);
        mSecondContainer = findViewById(R.id.cc_timeout_container);
        mNameTv1 = (TextView) findViewById(R.id.cc_name1);
        mPhoneTv1 = (TextView) findViewById(R.id.cc_phone1);
        mZalnolioIdTv1 = (TextView) findViewById(R.id.cc_cutecommid1);
        mOkBtn = (Button) findViewById(R.id.cc_ok_btn);
        infoOperatingIV = (ImageView) findViewById(R.id.request_iv);
        // The linear interpolator keeps the rotation at a constant speed. The animation is only
        // loaded here; onResume starts it.
        operatingAnim = AnimationUtils.loadAnimation(ClientRequestControlActivity.this,R.anim.requets_rotate);
        LinearInterpolator lin = new LinearInterpolator();  
        operatingAnim.setInterpolator(lin);  
  

        mRejectBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reject goes through onBackPressed, so it shares the back key's broadcast choice.
                // The reject button sits in the first container, which is hidden once the timeout
                // is shown, so in practice this sends ACTION_REJECT_REQUEST.
                onBackPressed();
            }
        });

        mAcceptBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                        new Intent(ProviderActivity.ACTION_ACCEPT_REQUEST));
              // finish() is called directly instead of onBackPressed, so accepting sends only the
              // accept broadcast and no reject or come-back broadcast.
              finish();
            }
        });

        mOkBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The OK button is only visible after showTimeoutView, when mRespondTimeout is
                // true, so it sends ACTION_COME_BACK.
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            String zalnolioId = intent.getStringExtra("zalnolio_id");
            String phone = intent.getStringExtra("phone");
            // When no contact name is found for the phone number, the name views are left
            // untouched, so they keep whatever the layout gives them.
            String name = UserUtils.getContactNameByNumber(getApplicationContext(),phone);
            if (!TextUtils.isEmpty(name)) {
                mNameTv.setText(name);
                mPhoneTv.setText(phone);
                mZalnolioIdTv.setText(zalnolioId);
                mNameTv1.setText(name);
                mPhoneTv1.setText(phone);
                mZalnolioIdTv1.setText(zalnolioId);
            } else {
                mPhoneTv.setText(phone);
                mZalnolioIdTv.setText(zalnolioId);
                mPhoneTv1.setText(phone);
                mZalnolioIdTv1.setText(zalnolioId);
            }
        }

        // 接收来自其它客户端的请求事件
        RemoteAssistanceManager.getInstance().registerMasterControlCallbacks(this);
    }

    @Override
    protected void onDestroy() {
        if(infoOperatingIV!=null){
            infoOperatingIV.clearAnimation();
        }
        // The callbacks are unregistered before super.onDestroy, so SDK events stop reaching this
        // instance as it is torn down.
        RemoteAssistanceManager.getInstance().unregisterMasterControlCallbacks(this);
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow sends the same broadcast as the back key, and super is still
                // called afterwards.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // 弹回等待主控响应控件
        if (mRespondTimeout) {
            // The broadcast is sent before super.onBackPressed, so ProviderActivity is told the
            // outcome before this screen finishes.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                    new Intent(ProviderActivity.ACTION_COME_BACK));

        } else {
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                    new Intent(ProviderActivity.ACTION_REJECT_REQUEST));
        }

        super.onBackPressed();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(operatingAnim!=null){
            // The rotation restarts on every resume, so it is running again when the screen
            // returns from the background.
            infoOperatingIV.startAnimation(operatingAnim);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The rotation is cleared and restarted only if it had already started, so a configuration
        // change shows it running again without starting it early.
        if(operatingAnim!=null&&infoOperatingIV!=null&&operatingAnim.hasStarted()){
            infoOperatingIV.clearAnimation();
            infoOperatingIV.startAnimation(operatingAnim);
        }
    }


    private void showTimeoutView() {

        // The flag changes what onBackPressed sends from then on: ACTION_COME_BACK instead of
        // ACTION_REJECT_REQUEST.
        mRespondTimeout = true;
        mFirstContainer.setVisibility(View.GONE);
        mSecondContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Broker errors and the empty callbacks below are ignored. The screen reacts only to server
     * errors, the response timeout and the other side cancelling.
     */
    @Override
    public void onBrokerError(int errorType) {

    }

    @Override
    public void onServerError(int errorType) {
        // Codes 0 to 9 and 11 to 17 close the screen. Code 10 and any other value leave it open.
        switch (errorType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                finish();
                break;

        }
    }

    @Override
    public void onLoginSuccess() {

    }

    @Override
    public void onOtherRequest(String zalnolioId, String phone, String mobileModel, short audioMode, short osType) {

    }

    @Override
    public void onRespondOtherRequestTimeout() {
        Log.d("cchelper_debug", "ClientRequestControlActivity  onRespondOtherRequestTimeout  ");
        showTimeoutView();
    }

    @Override
    public void onBuildConnectSuccess() {

    }

    @Override
    public void onRequestResult(int result) {

    }

    @Override
    public void onRequestSuccess(String masterId, String masterMobile) {

    }

    @Override
    public void onOtherCancelRequest() {
        // The other side withdrew the request, so the screen finishes without sending any
        // broadcast.
        finish();
    }

    @Override
    public void onOtherCancelRequestAccepted() {

    }

    @Override
    public void onRemoteDesktopConnected() {

    }

    @Override
    public void onRemoteDesktopRespond(boolean result) {

    }

    @Override
    public void onRemoteDesktopPause() {

    }

    @Override
    public void onRemoteDesktopResume() {

    }

    @Override
    public void onRemoteDesktopStartFailed() {

    }

    @Override
    public void onRemoteDesktopDisconnected() {

    }

    @Override
    public void onReceivedStringFromControlled(String str) {
        Log.d("cchelper_debug", "ClientRequestControlActivity  Recevied onClientSendString string " + str);
    }

    @Override
    public void onReceivedFrameCountFromControlled(int frameCount) {
        Log.d("frameCount", "clientRequestControlon onReceivedFrameCountFromControlled  frameCount = " + frameCount);
    }

    @Override
    public void onRemoteDesktopUpdateH264Data(byte[] h264Data, int count) {
        // The frame bytes are turned into a String with the platform default charset only for
        // logging.
        Log.d("cchelper_debug", "ClientRequestControlActivity  onRemoteDesktopUpdateH264Data count " + count + ",h264 = "
                + new String(h264Data));
    }

    @Override
    public void onQueryStatusSingleResult(int masterStatus, String masterId, String masterPhone) {
        
    }

    @Override
    public void onQueryStatusMultiResult(String statusJsonArray) {
        
    }
}
