/*
 * Shows the waiting screen for an outgoing request. It reads provider details from intent extras,
 * displays them under a rotating image, and at once calls startRequestControlled with the stored
 * client id and captcha. It registers as ControlledCallbacks and finishes on build success, any
 * server error, any request result, the other side cancelling an accepted request, or any broker
 * error except 15. Backing out broadcasts ACTION_CANCEL_REQUEST, so ClientActivity cancels the
 * request while its mRequesting flag is set.
 */
package com.evvotec.cchelper.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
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
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;
import com.evvotec.cchelper.R;

/**
 * 当前被控端请求等待页
 */
public class ClientRequestActivity extends CChelperBaseActivity implements
		ControlledCallbacks
{
	/**
	 * The empty defaults can be replaced by null when an extra is missing. The TextUtils.isEmpty
	 * checks below handle both cases.
	 */
	private String mPhone = "";
	private String mName = "";
	private String mZalnolioId = "";
	private String mProviderId = "";

	private TextView mNameTv;
	private TextView mPhoneTv;
	private TextView mZalnolioIdTv;

	private Button mCancelButton;
	private ImageView infoOperatingIV;
	private Animation operatingAnim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_client_request);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(" ");
		setActionBar(toolbar);
		mNameTv = (TextView) findViewById(R.id.cc_name);
		mPhoneTv = (TextView) findViewById(R.id.cc_phone);
		mZalnolioIdTv = (TextView) findViewById(R.id.cc_cutecommid);
		mCancelButton = (Button) findViewById(R.id.cc_cancel_btn);
		infoOperatingIV = (ImageView) this.findViewById(R.id.request_iv);
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.requets_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		// A linear interpolator keeps the rotation at constant speed instead of easing at each
		// turn.
		operatingAnim.setInterpolator(lin);
		Intent intent = getIntent();
		if (intent != null) {
			mPhone = intent.getStringExtra("phone");
			mName = intent.getStringExtra("name");
			mZalnolioId = intent.getStringExtra("zalnolio_id");
			mProviderId = intent.getStringExtra("provider_id");
		}
		// Without a name, the provider id is shown in the name field.
		if (!TextUtils.isEmpty(mName)) {
			mNameTv.setText(mName);
		} else {
			mNameTv.setText(mProviderId);
		}
		if (!TextUtils.isEmpty(mPhone)) {
			mPhoneTv.setText(mPhone);
		}
		if (!TextUtils.isEmpty(mZalnolioId)) {
			mZalnolioIdTv.setText(mZalnolioId);
		}
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Registered before the request is started, so every result reaches this activity.
		RemoteAssistanceManager.getInstance().registerControlledCallbacks(ClientRequestActivity.this);
		String clientId = SharedPreferencesUtils.getZalnolioId(ClientRequestActivity.this);
		// Decoded and trimmed the same way as in ClientActivity.requestProvider. The captcha is
		// passed as stored.
		clientId = CommonUtils.Base64DecodeToString(clientId).trim();
		String md5Captcha = SharedPreferencesUtils.getCapthca(ClientRequestActivity.this);
		RemoteAssistanceManager.getInstance().startRequestControlled(clientId, md5Captcha, 0, mProviderId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starting the animation here restarts it each time the screen returns to the foreground.
		if (operatingAnim != null) {
			infoOperatingIV.startAnimation(operatingAnim);
		}
	}

	@Override
	public void onBackPressed() {
		// The broadcast goes out before super finishes the activity. The cancel button and the
		// home item also come through here.
		LocalBroadcastManager
				.getInstance(getApplicationContext()).sendBroadcast(
						new Intent(ClientActivity.ACTION_CANCEL_REQUEST));
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (infoOperatingIV != null) {
			infoOperatingIV.clearAnimation();
		}
		// Only the callback is removed. Stopping the controlled side is left to ClientActivity.
		RemoteAssistanceManager.getInstance().unregisterControlledCallbacks(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When a configuration change reaches this callback, a running animation is cleared and
		// restarted. An animation that never started is left alone.
		if (operatingAnim != null && infoOperatingIV != null) {
			if (operatingAnim.hasStarted()) {
				infoOperatingIV.clearAnimation();
				infoOperatingIV.startAnimation(operatingAnim);
			}
		}
	}

	@Override
	public void onCancelConnection() {

	}

	@Override
	public void onBuildConnectSuccess() {
		finish();
	}

	@Override
	public void onBrokerError(int error) {
		// Broker error 15 keeps the screen open; every other code closes it.
		switch (error) {
		case 15:
			return;
		default:
			finish();
			break;
		}
	}

	@Override
	public void onServerError(int error) {
		finish();
	}

	@Override
	public void onRequestResult(int result) {
		finish();
	}

	@Override
	public void onLoginSuccess() {
	}

	@Override
	public void onOtherRequestConnect(String zalnolioId, String phone) {
	}

	@Override
	public void onRespondOtherRequestTimeout() {
	}

	@Override
	public void onOtherCancelRequest() {
	}

	@Override
	public void onOtherCancelRequestAccepted() {
		finish();
	}

	@Override
	public void showFloatingControlWindow() {
		return;
	}

	@Override
	public void hideFloatingControlWindow() {
		return;
	}

	@Override
	public void onRemoteDesktopConnectResult(boolean success) {
		return;
	}

	@Override
	public void onRemoteDesktopDisconnected() {
		return;
	}

	@Override
	public void onRemoteDesktopRequest() {
		return;
	}

	@Override
	public void onRequestPairSuccess(String providerZalnolioId,
			String providerPhone) {
		
	}

	@Override
	public void onReceiverMotionEventFromMaster(MotionEvent event) {
		
	}

	@Override
	public void onSendFrameCountPerSecond(int count) {
		return;
	}

	@Override
	public void onReceivedStringFromMaster(String string) {
		return;
	}

	@Override
	public void onGraffitiModeToggle(boolean enabled) {
		return;
	}

	@Override
	public void onGraphicH264ModeUpdateRequest(boolean supportH264,
			int supportInterval) {
		return;
	}

	@Override
	public void onQueryStatusSingleResult(int result, String cutecommid, String phone) {
		
	}

	@Override
	public void onQueryStatusMultiResult(String result) {
		
	}

	@Override
	public void onCheckServiceDownload() {
		
	}
}
