/*
 * Shows the "requesting" screen while the remote-assistance SDK asks a provider to accept control.
 * onCreate reads the target's identity and credentials from the launching intent and fills the
 * labels. It then registers this activity for master-control callbacks and starts the request.
 * Back, the toolbar home item and the cancel button all go through onBackPressed, which broadcasts
 * ProviderActivity.ACTION_CANCEL_REQUEST locally before closing. SDK callbacks close the screen,
 * either at once with finish() or through release(), which waits for the activity to be in front
 * or destroyed. mResumed is written on the UI thread and read by release's worker thread.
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
import android.widget.Toast;
import android.widget.Toolbar;

import com.zalnolio.cchelper.sdk.MasterControlCallbacks;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.evvotec.cchelper.R;

public class ProviderRequestActivity extends CChelperBaseActivity implements
		MasterControlCallbacks {

	private TextView mNameTv;
	private TextView mPhoneTv;
	private TextView mZalnolioIdTv;
	private ImageView infoOperatingIV;
	private Button mCancelButton;

	// 对方电话
	private String mPhone = "";
	// 对方姓名
	private String mName = "";

	private String mZalnolioId = "";
	private String mProviderId = "";

	private String providerId = "";
	private String password = "";
	private String clientId = "";

	/**
	 * Loaded once in onCreate. It is restarted on every resume and on configuration changes, and
	 * cleared in onDestroy.
	 */
	private Animation operatingAnim;
	/**
	 * Volatile because the thread started by release() reads it in a loop while the UI thread
	 * writes it in onResume and onPause.
	 */
	private volatile boolean mResumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("devtag", "ProviderRequestActivity onCreate");
		setContentView(R.layout.activity_provider_request);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(" ");
		setActionBar(toolbar);
		mNameTv = (TextView) findViewById(R.id.cc_name);
		mPhoneTv = (TextView) findViewById(R.id.cc_phone);
		mZalnolioIdTv = (TextView) findViewById(R.id.cc_cutecommid);
		mCancelButton = (Button) findViewById(R.id.cc_cancel_btn);
		infoOperatingIV = (ImageView) findViewById(R.id.request_iv);
		// The linear interpolator keeps the rotation speed constant, so each cycle of the spinner
		// has no ease-in or ease-out.
		operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.requets_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);

		// A missing extra makes getStringExtra return null, which replaces the "" defaults. The
		// isEmpty checks below accept null. mProviderId and providerId both read the "providerId"
		// extra.
		Intent intent = getIntent();
		if (intent != null) {
			mPhone = intent.getStringExtra("phone");
			mName = intent.getStringExtra("name");
			mZalnolioId = intent.getStringExtra("zalnolio_id");
			mProviderId = intent.getStringExtra("providerId");
			clientId = intent.getStringExtra("client_id");
			providerId = intent.getStringExtra("providerId");
			password = intent.getStringExtra("password");
		}

		// When the name extra is missing or empty, the client_id extra is shown in the name label
		// instead.
		if (!TextUtils.isEmpty(mName)) {
			mNameTv.setText(mName);
		} else {
			mNameTv.setText(clientId);
		}

		// An empty phone or id extra leaves that label with whatever text the layout gives it.
		if (!TextUtils.isEmpty(mPhone)) {
			mPhoneTv.setText(mPhone);
		}

		if (!TextUtils.isEmpty(mZalnolioId)) {
			mZalnolioIdTv.setText(mZalnolioId);
		}

		// The cancel button reuses onBackPressed, so it sends the same cancel broadcast as the
		// hardware back key.
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProviderRequestActivity.this.onBackPressed();
			}
		});
		// Registration comes before startRequestMaster so that callbacks raised by the request
		// already find this activity as a listener.
		RemoteAssistanceManager.getInstance().registerMasterControlCallbacks(
				this);
		RemoteAssistanceManager.getInstance().startRequestMaster(mProviderId,
				password, 0, clientId);
	}

	@Override
	public void onBackPressed() {
		// The broadcast goes out before super.onBackPressed() closes the activity, so the cancel
		// is announced on every exit taken through back, home or the cancel button.
		LocalBroadcastManager.getInstance(getApplicationContext())
				.sendBroadcast(
						new Intent(
								ProviderActivity.ACTION_CANCEL_REQUEST));
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the spinner restarts after the activity returns from the
		// background.
		if (operatingAnim != null) {
			infoOperatingIV.startAnimation(operatingAnim);
		}
		mResumed = true;
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause() so that a pending release() thread stops treating the
		// activity as being in front.
		mResumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the SDK from delivering callbacks to an activity that is being
		// destroyed.
		RemoteAssistanceManager.getInstance()
				.unregisterMasterControlCallbacks(this);
		if (infoOperatingIV != null) {
			infoOperatingIV.clearAnimation();
		}
		Log.d("devtag", "ProviderRequestActivity onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home item is handled like back, so it also broadcasts the cancel. The item
		// is still passed on to super afterwards.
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
	 * Broker and server errors both close the screen through release() rather than finishing
	 * directly.
	 */
	@Override
	public void onBrokerError(int errorType) {
		release();
	}

	@Override
	public void onServerError(int errorType) {
		release();
	}

	@Override
	public void onOtherRequest(String cutecommid, String phone, String model,
			short audioMode, short osType) {

	}

	/**
	 * A response timeout is only logged, and the screen stays open.
	 */
	@Override
	public void onRespondOtherRequestTimeout() {
		Log.d("devtag", "ProviderRequestActivity  onRespondOtherRequestTimeout");
	}

	/**
	 * Once the connection is built, the screen closes through release().
	 */
	@Override
	public void onBuildConnectSuccess() {
		release();
	}

	// Waits until the activity is resumed or destroyed, then finishes it shortly after
	private void release() {
		// Each call starts its own thread, so several callbacks in a row each end with a separate
		// finish() request.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Polls with no delay on this background thread until onResume sets mResumed, or
				// until the activity is destroyed. After that it waits 500 ms before finishing.
				while (true) {
					if (mResumed || isDestroyed()) {
						break;
					}
				}

				try {
					// If the sleep is interrupted, the stack trace is printed and the thread still
					// goes on to finish the activity.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// finish() is posted to the UI thread instead of being called from this worker
				// thread.
				ProviderRequestActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		}).start();
	}

	@Override
	public void onRequestResult(int result) {
		// Codes 0, 1, 2 and 4 finish at once. Codes 3 and 5 show the no_provider toast and then
		// fall through to release(), the same as codes 6 to 18. Any other code does nothing. For
		// example, result 5 shows the toast, then the screen closes 500 ms after the activity is
		// next resumed.
		switch (result) {
		case 0:
		case 1:
		case 2:
		case 4:
			finish();
			break;
		case 3:
		case 5:
			Toast.makeText(this, getResources().getString(R.string.no_provider),
					Toast.LENGTH_SHORT).show();
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
			release();
			break;
		}
	}

	@Override
	public void onRequestSuccess(String clientZalnolioId, String clientPhone) {

	}

	@Override
	public void onOtherCancelRequest() {

	}

	/**
	 * When the other side accepts the cancel, the screen finishes at once without waiting in
	 * release().
	 */
	@Override
	public void onOtherCancelRequestAccepted() {
		finish();
	}

	@Override
	public void onRemoteDesktopConnected() {

	}

	@Override
	public void onRemoteDesktopDisconnected() {

	}

	@Override
	public void onRemoteDesktopRespond(boolean accepted) {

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

	/**
	 * The frame data is only logged here. The raw bytes are turned into a String for the log line.
	 */
	@Override
	public void onRemoteDesktopUpdateH264Data(byte[] h264Data, int count) {
		Log.d("devtag", "ProviderRequestActivity  onRemoteDesktopUpdateH264Data count "+count+",h264 = " + 
				new String(h264Data));
	}

	@Override
	public void onReceivedStringFromControlled(String string) {
		Log.d("devtag", "ProviderRequestActivity  onClientSendString string " + string);
	}

    @Override
    public void onReceivedFrameCountFromControlled(int count) {
        Log.d("frameCount", "ProviderRequestActivity onReceivedFrameCountFromControlled  frameCount = " + count);
    }

	@Override
	public void onQueryStatusSingleResult(int result, String zalnolioId, String phone) {
        Log.d("dtag", "onQueryStatusSingleResult result=" + result);
	}

	@Override
	public void onQueryStatusMultiResult(String json) {
        Log.d("dtag", "onQueryStatusMultiResult jsonResult=" + json);
	}

}
