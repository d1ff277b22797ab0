/*
 * Shows an incoming request to take control of this device and lets the user accept or reject it.
 * onCreate fills two sets of identity labels from the intent. When the phone number matches a
 * contact, the caller is named; otherwise a stranger tip is shown. It then registers for
 * controlled-side SDK callbacks. Accept broadcasts ClientActivity.ACTION_ACCEPT_REQUEST and
 * finishes. Reject, back, home and OK all go through onBackPressed, which broadcasts
 * ACTION_REJECT_REQUEST, or ACTION_COME_BACK once a response timeout has swapped in the second
 * container. Errors, cancellation and a built connection finish the screen.
 */
package com.evvotec.cchelper.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.zalnolio.cchelper.sdk.ControlledCallbacks;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.evvotec.cchelper.R;
import com.evvotec.cchelper.utils.UserUtils;

public class ProviderRequestControlActivity extends CChelperBaseActivity implements ControlledCallbacks {
    private TextView mNameTv;
    private TextView mPhoneTv;
    private TextView mZalnolioIdTv;

    /**
     * This second label set sits in the timeout container and becomes visible after
     * showTimeoutView().
     */
    private TextView mNameTv1;
    private TextView mPhoneTv1;
    private TextView mZalnolioIdTv1;

    private ImageView infoOperatingIV;
    private Button mRejectBtn;
    private Button mAcceptBtn;
    private Button mOkBtn;
    /**
     * Visible only when the phone number matched no contact name.
     */
    private TextView mStragerTip;
    private View mFirstContainer;
    private View mSecondContainer;

    private Animation operatingAnim;
    /**
     * Set to true only by showTimeoutView(). It decides which broadcast onBackPressed sends.
     */
    private boolean mRespondTimeout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provider_request_control);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(" ");
        setActionBar(toolbar);

        mNameTv = (TextView) findViewById(R.id.cc_name);
        mPhoneTv = (TextView) findViewById(R.id.cc_phone);
        mZalnolioIdTv = (TextView) findViewById(R.id.cc_cutecommid);
        mStragerTip = (TextView) findViewById(R.id.cc_stranger_tip);
        mRejectBtn = (Button) findViewById(R.id.cc_reject_btn);
        mAcceptBtn = (Button) findViewById(R.id.cc_accept_btn);
        mFirstContainer = findViewById(R.id.cc_tip_container);
        mSecondContainer = findViewById(R.id.cc_timeout_container);

        mNameTv1 = (TextView) findViewById(R.id.cc_name1);
        mPhoneTv1 = (TextView) findViewById(R.id.cc_phone1);
        mZalnolioIdTv1 = (TextView) findViewById(R.id.cc_cutecommid1);
        mOkBtn = (Button) findViewById(R.id.cc_ok_btn);

        infoOperatingIV = (ImageView) findViewById(R.id.request_iv);
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.requets_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);

        // Both buttons are disabled first, so a second tap cannot send a reject and an accept, or
        // the same answer twice, before the screen closes.
        mRejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRejectBtn.setEnabled(false);
                mAcceptBtn.setEnabled(false);
                ProviderRequestControlActivity.this.onBackPressed();
            }
        });
        // Accept calls finish() directly instead of onBackPressed, so no reject or come-back
        // broadcast goes out after the accept broadcast.
        mAcceptBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mRejectBtn.setEnabled(false);
                mAcceptBtn.setEnabled(false);
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(
                                new Intent(ClientActivity.ACTION_ACCEPT_REQUEST));
                ProviderRequestControlActivity.this.finish();
            }
        });

        // The OK button belongs to the timeout view. After a timeout, the onBackPressed it calls
        // sends ACTION_COME_BACK.
        mOkBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ProviderRequestControlActivity.this.onBackPressed();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {

            String zalnolioId = intent.getStringExtra("zalnolio_id");
            String phone = intent.getStringExtra("phone");

            // The contact name is looked up from the phone extra. When no contact matches, the
            // name labels keep their layout text.
            String name = UserUtils.getContactNameByNumber(getApplicationContext(), phone);

            // A known contact fills both label sets and hides the stranger tip. An unknown number
            // shows the tip and fills only the phone and id labels.
            if (!TextUtils.isEmpty(name)) {
                mNameTv.setText(name);
                mPhoneTv.setText(phone);
                mZalnolioIdTv.setText(zalnolioId);
                mStragerTip.setVisibility(View.GONE);

                mNameTv1.setText(name);
                mPhoneTv1.setText(phone);
                mZalnolioIdTv1.setText(zalnolioId);
            } else {
                mStragerTip.setVisibility(View.VISIBLE);
                mPhoneTv.setText(phone);
                mZalnolioIdTv.setText(zalnolioId);

                mPhoneTv1.setText(phone);
                mZalnolioIdTv1.setText(zalnolioId);
            }
        }
        // Registration comes last, after every view is bound, because callbacks such as
        // onRespondOtherRequestTimeout change these views.
        RemoteAssistanceManager.getInstance().registerControlledCallbacks(this);
    }

    @Override
    protected void onDestroy() {
        // The spinner is stopped and the SDK listener removed before the activity is torn down.
        if (infoOperatingIV != null) {
            infoOperatingIV.clearAnimation();
        }
        RemoteAssistanceManager.getInstance().unregisterControlledCallbacks(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The buttons are re-enabled on every resume, so they work again if the activity returns
        // to the front after a click disabled them.
        mRejectBtn.setEnabled(true);
        mAcceptBtn.setEnabled(true);
        if (operatingAnim != null) {
            infoOperatingIV.startAnimation(operatingAnim);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Before the timeout, leaving counts as a rejection. After it, leaving sends
        // ACTION_COME_BACK instead.
        if (mRespondTimeout) {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(
                            new Intent(ClientActivity.ACTION_COME_BACK));
        } else {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(
                            new Intent(ClientActivity.ACTION_REJECT_REQUEST));
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The animation is restarted only if it had already started, so a configuration change
        // does not start the spinner early.
        if (operatingAnim != null && infoOperatingIV != null) {
            if (operatingAnim.hasStarted()) {
                infoOperatingIV.clearAnimation();
                infoOperatingIV.startAnimation(operatingAnim);
            }
        }
    }

    @Override
    public void onLoginSuccess() {

    }

    /**
     * The request view is replaced by the timeout view, and the flag switches back to the
     * come-back meaning.
     */
    private void showTimeoutView() {
        mRespondTimeout = true;
        mFirstContainer.setVisibility(View.GONE);
        mSecondContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBrokerError(int errorType) {

        // Error type 15 leaves the screen open. Every other broker error closes it.
        switch (errorType) {
            case 15:
                break;
            default:
                finish();
        }
    }

    @Override
    public void onRequestResult(int result) {

    }

    @Override
    public void onServerError(int errorType) {

        // Any server error closes the screen.
        finish();
    }

    @Override
    public void onRespondOtherRequestTimeout() {
        Log.d("devtag", "ProviderRequestControlActivity  onRespondOtherRequestTimeout  ");

        // The screen stays open and shows the timeout view, where OK or back now send
        // ACTION_COME_BACK.
        showTimeoutView();
    }

    @Override
    public void onBuildConnectSuccess() {

        // Once the connection is built, no answer is pending, so the screen just finishes without
        // a broadcast.
        finish();
    }

    @Override
    public void onOtherCancelRequest() {
        // When the requester cancels, the screen finishes without sending any answer broadcast.
        finish();
    }

    @Override
    public void showFloatingControlWindow() {

    }

    @Override
    public void hideFloatingControlWindow() {

    }

    @Override
    public void onRequestPairSuccess(String providerZalnolioId, String providerPhone) {

    }

    @Override
    public void onCancelConnection() {
        // A cancelled connection closes the screen in the same way as a cancel from the other
        // side.
        finish();
    }

    @Override
    public void onRemoteDesktopConnectResult(boolean success) {

    }

    @Override
    public void onReceivedStringFromMaster(String string) {

    }

    @Override
    public void onSendFrameCountPerSecond(int count) {

    }

    @Override
    public void onRemoteDesktopDisconnected() {

    }

    @Override
    public void onCheckServiceDownload() {

    }

    @Override
    public void onRemoteDesktopRequest() {

    }

    @Override
    public void onGraphicH264ModeUpdateRequest(boolean update,
                                               int count) {

    }

    @Override
    public void onOtherRequestConnect(String zalnolioId, String phoneNumber) {

    }

    @Override
    public void onReceiverMotionEventFromMaster(MotionEvent e) {

    }

    @Override
    public void onOtherCancelRequestAccepted() {

    }

	@Override
	public void onQueryStatusSingleResult(int result, String zalnolioId, String phone) {
		
	}

	@Override
	public void onQueryStatusMultiResult(String json) {
		
	}

    @Override
    public void onGraffitiModeToggle(boolean enable) {
    }
}
