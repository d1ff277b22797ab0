/*
 * Runs the controlled side of a remote assistance session. On create it shows either the
 * register/login fragment or a progress fragment while stored credentials are replayed through
 * startConnectControlled. A login-success callback then swaps in the wait fragment. The activity
 * registers itself with RemoteAssistanceManager as ControlledCallbacks and listens for local
 * broadcasts that cancel, accept or reject requests. mRequesting tracks an outgoing request and
 * mRequestAccepted tracks an accepted incoming one. When a connection is built while either flag
 * is set, the activity finishes and leaves the controlled side running; in every other case
 * release() stops it on destroy.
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
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toolbar;

import com.zalnolio.cchelper.sdk.ControlledCallbacks;
import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;
import com.evvotec.cchelper.R;
import com.evvotec.cchelper.fragment.ClientWaitFragment;
import com.evvotec.cchelper.fragment.ProgressFragment;
import com.evvotec.cchelper.fragment.RegisterLoginFragment;
import com.evvotec.cchelper.utils.ActivityTaskManager;
import com.evvotec.cchelper.utils.UserUtils;

/**
 * 客户端
 */
public class ClientActivity extends CChelperBaseActivity implements
		RegisterLoginFragment.OnRegisterListener, ControlledCallbacks
{
	/**
	 * Actions for intents sent through LocalBroadcastManager and dispatched by mReceiver.
	 * ClientRequestActivity sends ACTION_CANCEL_REQUEST when its user backs out.
	 */
	public static final String ACTION_CANCEL_REQUEST = "com.zalnolio.cchelper.zuk.action_cancel_request";
	public static final String ACTION_COME_BACK = "com.zalnolio.cchelper.zuk.action_come_back";
	public static final String ACTION_ACCEPT_REQUEST = "com.zalnolio.cchelper.zuk.action_accept_request";
	public static final String ACTION_REJECT_REQUEST = "com.zalnolio.cchelper.zuk.action_reject_request";
	private ProgressFragment mProgressFragment;
	private RegisterLoginFragment mRegisterLoginFragment;
	private ClientWaitFragment mWaitFragment;
	private Logger mLogger = Logger.getInstance();
	private String mZalnolioId;
	private String mCountryCode;
	private String mPhone;
	private String mCaptcha;
	private ProgressDialog mProgressDialog;
	/**
	 * True from requestProvider until the request is cancelled, fails or connects. cancelRequest
	 * checks it, so cancelRequestControlled is sent only while a request is outstanding.
	 */
	private boolean mRequesting = false;
	/**
	 * Set by agreeRequest. cancelBuildConnect checks it before cancelling, and
	 * audioModeDetectFinish checks it before finishing.
	 */
	private boolean mRequestAccepted = false;
	/** 是否需要停止被控端 **/
	private boolean mNeedStop = true;
	private TextView toolBarTitle;
	/**
	 * Kept so a repeated back press can dismiss the previous exit dialog before showing a new one.
	 */
	private Dialog mExitDialog;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ADJUST_RESIZE shrinks the layout above the soft keyboard, and STATE_HIDDEN keeps the
		// keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_client);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(" ");
		setActionBar(toolbar);
		toolBarTitle = (TextView) findViewById(R.id.toolbar_title);
		mProgressFragment = new ProgressFragment();
		mRegisterLoginFragment = new RegisterLoginFragment();
		// On a later launch the progress fragment is only a placeholder. startAutoLogin may still
		// replace it with the register fragment when any stored field is empty.
		if (UserUtils.isFirstLogin(getApplicationContext())) {
			showRegisterLoginView();
		} else {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.cc_fragment_content, mProgressFragment,
							"progress").commit();
			startAutoLogin();
		}
		// The callback registration and the receiver are both undone in release(), so each
		// onCreate is paired with cleanup in onDestroy.
		RemoteAssistanceManager.getInstance().registerControlledCallbacks(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CANCEL_REQUEST);
		filter.addAction(ACTION_COME_BACK);
		filter.addAction(ACTION_ACCEPT_REQUEST);
		filter.addAction(ACTION_REJECT_REQUEST);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		Log.d("ClientActivity", " onDestroy ");
		release();
		super.onDestroy();
	}

	/**
	 * Resets both flags and unregisters. It stops the controlled side unless audioModeDetectFinish
	 * cleared mNeedStop, which leaves a built connection running after this screen closes.
	 */
	private void release() {
		mRequesting = false;
		mRequestAccepted = false;
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mReceiver);
		RemoteAssistanceManager.getInstance().unregisterControlledCallbacks(
				this);
		if (mNeedStop) {
			RemoteAssistanceManager.getInstance().stopControlled();
		}
	}

	/**
	 * Routes the four local actions. Come-back goes straight to the manager; the other three go
	 * through the flag-checking helpers below.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL_REQUEST.equals(action)) {
				cancelRequest();
			} else if (ACTION_COME_BACK.equals(action)) {
				RemoteAssistanceManager.getInstance().comeBackForControlled();
			} else if (ACTION_ACCEPT_REQUEST.equals(action)) {
				agreeRequest();
			} else if (ACTION_REJECT_REQUEST.equals(action)) {
				rejectRequest();
			}
		}
	};

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		// The super result is returned even after home has been handled here.
		return super.onOptionsItemSelected(menuItem);
	}

	
	@Override
	public void onBackPressed() {
		// Only the "wait" fragment, shown after login, asks for confirmation before leaving. The
		// register and progress states finish at once.
		Fragment wait = getSupportFragmentManager().findFragmentByTag("wait");
		if (wait != null) {
			if (mExitDialog != null && mExitDialog.isShowing()) {
				mExitDialog.dismiss();
			}
			mExitDialog = createExitDialog();
			mExitDialog.show();
		} else {
			finish();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Dialog createExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.cc_stop_service)
				.setTitle(R.string.cc_app_name)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								RemoteAssistanceManager.getInstance().stopControlled();
								finish();
							}
						}).setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	/**
	 * Country code, phone and id are decoded with Base64DecodeToString, while the captcha is used
	 * as stored. The mCountryCode and related fields stay null on this path, so loginSuccess does
	 * not re-record anything after an auto-login.
	 */
	private void startAutoLogin() {
		mRequesting = false;
		String countryCode = SharedPreferencesUtils
				.getCountryCode(ClientActivity.this);
		String phone = SharedPreferencesUtils.getPhoneNumber(this);
		String zalnolioId = SharedPreferencesUtils.getZalnolioId(this);
		String captcha = SharedPreferencesUtils.getCapthca(this);
		countryCode = CommonUtils.Base64DecodeToString(countryCode);
		phone = CommonUtils.Base64DecodeToString(phone);
		zalnolioId = CommonUtils.Base64DecodeToString(zalnolioId);
		// One empty value is enough to fall back to manual login. For example, a stored phone with
		// no captcha shows the register view.
		if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phone)
				|| TextUtils.isEmpty(zalnolioId)
				|| TextUtils.isEmpty(captcha)) {
			showRegisterLoginView();
		} else {
			// The result arrives asynchronously through onLoginSuccess, onServerError or
			// onBrokerError.
			RemoteAssistanceManager.getInstance().startConnectControlled(
					zalnolioId, phone, captcha, 0, (short) 0, true);
		}
	}

	/**
	 * The "register" tag is what brokerError and serverDisconnect look up. commitAllowingStateLoss
	 * lets the swap run even when it is triggered by a callback after the state was saved.
	 */
	private void showRegisterLoginView() {
		mRegisterLoginFragment.setOnRegisterListener(ClientActivity.this);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.cc_fragment_content, mRegisterLoginFragment,
						"register").commitAllowingStateLoss();
		toolBarTitle.setText(R.string.cc_register);
	}

	/**
	 * The wait fragment is created once and reused. Its "wait" tag is what onBackPressed checks.
	 */
	private void showWaitView() {
		if (mWaitFragment == null) {
			mWaitFragment = new ClientWaitFragment();
			mWaitFragment
					.setClientWaitFragmentCallbacks(new ClientWaitFragment.ClientWaitFragmentCallbacks() {

						@Override
						public void onLogout() {
							// Credentials are cleared and the controlled side is stopped before
							// the register view replaces the wait view.
							logout();
							showRegisterLoginView();
						}

						@Override
						public void onRequestProvider(String providerId,
								String zalnolioId, String phone, String name) {
							requestProvider(providerId, zalnolioId, phone, name);
						}
					});
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.cc_fragment_content, mWaitFragment, "wait")
				.commitAllowingStateLoss();
		toolBarTitle.setText(R.string.ask_help);
	}

	/**
	 * If the register fragment is showing, it is told that the login failed; otherwise it is
	 * brought back.
	 */
	private void brokerError() {
		RegisterLoginFragment fragment = (RegisterLoginFragment) getSupportFragmentManager()
				.findFragmentByTag("register");
		if (fragment != null) {
			fragment.sendLoginFailedMsg();
		} else {
			showRegisterLoginView();
		}
	}

	/**
	 * A duplicate cancel broadcast after the first one, or one sent when no request is pending,
	 * does nothing.
	 */
	private void cancelRequest() {
		if (mRequesting) {
			mRequesting = false;
			RemoteAssistanceManager.getInstance().cancelRequestControlled();
		}
	}

	/**
	 * The other side withdrew its request: the progress dialog is hidden, the accepted flag is
	 * dropped, and ActivityTaskManager is asked to remove the entry keyed by that activity name.
	 */
	private void providerCancelRequest() {
		showProgressDialog(false);
		mRequestAccepted = false;
		ActivityTaskManager.getInstance().removeActivity(
				"activity.ProviderRequestControlActivity");
	}

	private void providerCancelRequestAccepted() {
		mRequesting = false;
	}

	/**
	 * The peer is saved as a provider before the screen that shows the incoming request is opened
	 * with its id and phone.
	 */
	private void providerRequestConnect(String zalnolioId, String phone) {
		mLogger.d("providerRequestConnect: cutecommid=" + zalnolioId
				+ " phone=" + phone);
		UserUtils.addProvider(getApplicationContext(), zalnolioId, phone);
		Intent intent = new Intent(ClientActivity.this,
				ProviderRequestControlActivity.class);
		intent.putExtra("zalnolio_id", zalnolioId);
		intent.putExtra("phone", phone);
		startActivity(intent);
	}

	/**
	 * The flag set here lets a cancelled progress dialog send cancelRequestAcceptedControlled. It
	 * also lets onBuildConnectSuccess finish this activity.
	 */
	private void agreeRequest() {
		//同意
		mRequestAccepted = true;
		showProgressDialog(true);
		RemoteAssistanceManager.getInstance().sendRespondOtherRequestControlled(
				true);
	}

	private void rejectRequest() {
		//不同意
		RemoteAssistanceManager.getInstance().sendRespondOtherRequestControlled(
				false);
	}

	/**
	 * ClientRequestActivity starts the actual request itself. Here the activity only sets
	 * mRequesting, so a later cancel broadcast or a connect success is acted on.
	 */
	private void requestProvider(String providerId, String zalnolioId,
			String phone, String name) {
		//通过provider id 连接被控端
		Intent intent = new Intent(ClientActivity.this,
				ClientRequestActivity.class);
		intent.putExtra("provider_id", providerId);
		intent.putExtra("zalnolio_id", zalnolioId);
		intent.putExtra("phone", phone);
		intent.putExtra("name", name);
		startActivity(intent);
		String clientId = SharedPreferencesUtils
				.getZalnolioId(ClientActivity.this);
		clientId = CommonUtils.Base64DecodeToString(clientId).trim();
		String md5Captcha = SharedPreferencesUtils
				.getCapthca(ClientActivity.this);
		mRequesting = true;
	}

	/**buildconnect完成在这里返回 关闭各个界面ing窗口
	 */
	private void audioModeDetectFinish() {
		mLogger.d("audioModeDetectFinish");
		// Only acts when this activity took part in the connect. mNeedStop is cleared before
		// finish() so that release() in onDestroy does not stop the session just built.
		if (mRequesting || mRequestAccepted) {
			mRequesting = false;
			mRequestAccepted = false;
			mNeedStop = false;
			showProgressDialog(false);
			finish();
		}
	}

	/**
	 * Called for every onRequestResult value. It clears the outgoing request and hides any
	 * progress dialog.
	 */
	private void requestFailed() {
		mLogger.d("-------requestFailed----------");
		mRequesting = false;
		showProgressDialog(false);
	}

	/**
	 * Same handling as brokerError: report the failure to the register fragment, or show that
	 * fragment.
	 */
	private void serverDisconnect() {
		RegisterLoginFragment fragment = (RegisterLoginFragment) getSupportFragmentManager()
				.findFragmentByTag("register");
		if (fragment != null) {
			fragment.sendLoginFailedMsg();
		} else {
			showRegisterLoginView();
		}
	}

	private void logout() {
		SharedPreferencesUtils.logoutUser(ClientActivity.this);
		RemoteAssistanceManager.getInstance().stopControlled();
	}

	private void loginSuccess() {
		showWaitView();
		// The four fields are set only by onRegisterSuccess, so this records data only after a
		// manual registration, repeating the record made there.
		if (!TextUtils.isEmpty(mCountryCode) && !TextUtils.isEmpty(mPhone)
				&& !TextUtils.isEmpty(mCaptcha)
				&& !TextUtils.isEmpty(mZalnolioId)) {
			SharedPreferencesUtils.recordLoginInfo(
					getApplicationContext(),
					CommonUtils.Base64EncodeToString(mCountryCode),
					CommonUtils.Base64EncodeToString(mPhone),
					CommonUtils.Base64EncodeToString(mZalnolioId), mCaptcha);
		}
	}

	/**
	 * The dialog is created lazily. Hiding it dismisses it and drops the reference, so the next
	 * show builds a fresh one. Calling with false when none exists creates a dialog only to
	 * dismiss it.
	 */
	private void showProgressDialog(boolean show) {
		if (mProgressDialog == null) {
			mProgressDialog = createProgressDialog();
		}
		if (mProgressDialog != null) {
			if (show) {
				mProgressDialog.show();
			} else {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	private ProgressDialog createProgressDialog() {
		ProgressDialog oDialog = new ProgressDialog(ClientActivity.this,
				ProgressDialog.THEME_HOLO_LIGHT);
		oDialog.setMessage(getString(R.string.cc_building_connection));
		oDialog.setIndeterminate(true);
		// Back cancels the dialog and triggers cancelBuildConnect. A touch outside it does not.
		oDialog.setCancelable(true);
		oDialog.setCanceledOnTouchOutside(false);
		oDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelBuildConnect();
			}
		});
		return oDialog;
	}

	/**
	 * Sends the cancel only for an accepted incoming request, and clears the flag first so it is
	 * sent at most once.
	 */
	private void cancelBuildConnect() {
		if (mRequestAccepted) {
			mRequestAccepted = false;
			RemoteAssistanceManager.getInstance().cancelRequestAcceptedControlled();
		}
	}

	@Override
	public void onCancelConnection() {
		return;
	}

	@Override
	public void onRegisterSuccess(String countryCode, String zalnolioId,
			String phone, String captcha) {
		mCountryCode = countryCode;
		mZalnolioId = zalnolioId;
		mPhone = phone;
		mCaptcha = captcha;
		RemoteAssistanceManager.getInstance().startConnectControlled(
				zalnolioId, phone, captcha, 0, (short) 0, true);
		// Login has just been started, so no outgoing request is pending.
		mRequesting = false;
		// Stored only when every field is non-empty. Country code, phone and id are encoded with
		// Base64EncodeToString to match the decoding in startAutoLogin.
		if (!TextUtils.isEmpty(mCountryCode) && !TextUtils.isEmpty(mPhone)
				&& !TextUtils.isEmpty(mCaptcha) && !TextUtils.isEmpty(mZalnolioId)) {
			SharedPreferencesUtils.recordLoginInfo(
					getApplicationContext(),
					CommonUtils.Base64EncodeToString(mCountryCode),
					CommonUtils.Base64EncodeToString(mPhone),
					CommonUtils.Base64EncodeToString(mZalnolioId), mCaptcha);
		}
	}

	@Override
	public void onServerError(int error) {
		// Codes 5, 6 and 7 send the user back to login through serverDisconnect. Any other code
		// closes the activity.
		switch (error) {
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
		loginSuccess();
	}

	@Override
	public void onBrokerError(int error) {
		// Codes 5, 6 and 13 go back to login, code 15 is ignored, and any other code closes the
		// activity.
		switch (error) {
		case 5:
		case 6:
		case 13:
			brokerError();
			return;
		case 15:
			return;
		default:
			finish();
			break;
		}
	}

	@Override
	public void onOtherRequestConnect(String zalnolioId, String phone) {
		providerRequestConnect(zalnolioId, phone);
	}

	@Override
	public void onRespondOtherRequestTimeout() {
		return;
	}

	@Override
	public void onBuildConnectSuccess() {
		audioModeDetectFinish();
	}

	@Override
	public void onRequestResult(int result) {
		// The result value is not inspected; every result is handled as a failed request.
		requestFailed();
	}

	@Override
	public void onOtherCancelRequest() {
		providerCancelRequest();
	}

	@Override
	public void onOtherCancelRequestAccepted() {
		providerCancelRequestAccepted();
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
	public void onRequestPairSuccess(String providerZalnolioId, String providerPhone) {
		// A successful pairing saves the provider the same way providerRequestConnect does.
		UserUtils.addProvider(getApplicationContext(), providerZalnolioId, providerPhone);
	}

	@Override
	public void onReceiverMotionEventFromMaster(MotionEvent event) {
		return;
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
		Log.d("ClientActivity", "onCheckServiceDownload");
		// This callback only shows the install prompt; the answer is sent from the dialog's
		// buttons.
		showCheckServiceDialog();
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must choose. Install sends true and closes the
	 * activity, while continue sends false and stays here.
	 */
	private void showCheckServiceDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(this,ProgressDialog.THEME_HOLO_LIGHT);
		builer.setMessage(R.string.cc_install_service);
		builer.setPositiveButton(R.string.cc_install, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RemoteAssistanceManager.getInstance().downloadServiceResponse(true);
				ClientActivity.this.finish();
			}
		});
		builer.setNegativeButton(R.string.cc_continue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d("ClientActivity", "cancel");
				RemoteAssistanceManager.getInstance().downloadServiceResponse(false);
			}
		});
		AlertDialog checkServiceDialog = builer.create();
		checkServiceDialog.setCancelable(false);
		checkServiceDialog.setCanceledOnTouchOutside(false);
		checkServiceDialog.show();
	}
}
