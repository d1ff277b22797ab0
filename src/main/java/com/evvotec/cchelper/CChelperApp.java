/*
 * Hosts the remote-assistance session at the application level. It registers callbacks with
 * RemoteAssistanceManager and turns SDK events into toasts, dialogs, a floating TopView window, an
 * ongoing notification with disconnect, video and voice buttons, and an optional graffiti overlay.
 * Taps on the floating window and on the notification both end up in one BroadcastReceiver. That
 * receiver keeps the shared mVoiceOn and mPaused flags, the notification RemoteViews and the
 * TopView buttons in step. onCreate must run first: it builds the wake lock, registers the
 * receiver and fetches the NotificationManager that the other methods use.
 */
package com.evvotec.cchelper;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zalnolio.cchelper.sdk.ControlledCallbacks;
import com.zalnolio.cchelper.sdk.MasterControlCallbacks;
import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.utils.ToastUtils;
import com.evvotec.cchelper.graffiti.GraffitiWindow;
import com.evvotec.cchelper.utils.CCHelperCommon;
import com.evvotec.cchelper.utils.OTAManager;
import com.evvotec.cloudcc.dialog.DialogActivity;
import com.evvotec.cloudcc.dialog.DialogManager;
import com.evvotec.cloudcc.dialog.DialogStatusListener;

public class CChelperApp extends Application {

	/**
	 * Notification id used by every notify and cancel call here. It is the hash of the Class
	 * object, so it stays the same for the life of the process.
	 */
	private static final int ONGOING_NOTIFICATION = CChelperApp.class.hashCode();
	/**
	 * Voice state as last shown to the user. Both voice toggle paths read it to choose icons and
	 * toasts, then flip it. showControlView and showControlNotification reset it to true.
	 */
	private boolean mVoiceOn = true;
	/**
	 * Full wake lock held while the floating control window is shown. It is acquired in
	 * showControlView and released in hideControlView.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Floating control window. It is created once on first show and is never set back to null, so
	 * it is reused for later sessions.
	 */
	private TopView mTopView;
	private NotificationManager mNotificationManager;
	private GraffitiWindow mGraffitiWindow;

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onCreate() {
		// Sets up the wake lock, the receiver and the NotificationManager before the static
		// instance is published.
		super.onCreate();
		Log.d("cchelper", "CChelperApp onCreate");
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getName());
		// With reference counting off, a single release() frees the lock however many times
		// showControlView has called acquire().
		mWakeLock.setReferenceCounted(false);
		initBroadcast();
		instance = this;
		// Below API 23 the SDK is initialised here. From API 23 on, onCreate does not call
		// initRemoteAssistance, which stays public so it can be called later.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			initRemoteAssistance();
		}
	}

	private static CChelperApp instance;

	/**
	 * Returns null until onCreate has run.
	 */
	public static CChelperApp getInstance() {
		return instance;
	}

	/**
	 * Initialises the SDK with this application and registers both callback objects. It must run
	 * before any other RemoteAssistanceManager call made by this class.
	 */
	public void initRemoteAssistance() {
		RemoteAssistanceManager.getInstance().init(this);
		RemoteAssistanceManager.getInstance().registerControlledCallbacks(controlledCallbacks);
		RemoteAssistanceManager.getInstance().registerMasterControlCallbacks(masterControlCallbacks);
		RemoteAssistanceManager.getInstance().setDebugMode(true);
	}

	@Override
	public void onTerminate() {
		Log.d("cchelper", "CChelperApp onTerminate");
		hideExitDialog();
		hideSharedScreenDialog();
		hideControlView();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		RemoteAssistanceManager.getInstance().unregisterControlledCallbacks(controlledCallbacks);
		RemoteAssistanceManager.getInstance().unregisterMasterControlCallbacks(masterControlCallbacks);
		RemoteAssistanceManager.getInstance().release();
		OTAManager.getInstance().release();
		super.onTerminate();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void createExitDialog() {
		// Closes any exit dialog already open before a new one is requested, so only one is
		// pending.
		hideExitDialog();
		// The listener is stored in DialogManager under the Exit type. Only confirmation acts:
		// onSuccess leaves the controlled session, while failure and cancel do nothing.
		DialogManager.getInstance().addInterface(DialogManager.Exit, new DialogStatusListener() {
			@Override
			public void onSuccess(int type) {
				RemoteAssistanceManager.getInstance().exitControlled();
			}

			@Override
			public void onFailure(int type) {

			}

			@Override
			public void onCancel(int type) {

			}
		});
		Intent i = new Intent();
		// NEW_TASK is needed because the activity is started from an Application context, not an
		// Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setClass(this, DialogActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", DialogManager.Exit);
		i.putExtras(bundle);
		startActivity(i);
	}

	private void hideExitDialog() {
		// Sends the DialogManager.ExitCancel broadcast. Whatever listens for that action closes
		// the dialog, and it is harmless when no dialog is open.
		Intent exitIntent = new Intent(DialogManager.ExitCancel);
		sendBroadcast(exitIntent);
	}


	/**
	 * Reports whether a TopView has ever been created. It is not whether the view is currently
	 * attached, since hideControlView keeps the instance.
	 */
	public boolean getTopViewStatus() {
		return mTopView == null ? false : true;
	}


	/**
	 * Single handler for the three notification actions. It also receives the broadcasts that the
	 * floating-window listeners send with floatClick=true. With floatClick=true it only syncs the
	 * notification, because the listener has already called the SDK. Otherwise it does the SDK
	 * call, the toast and the TopView update as well.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean floatClick = intent.getBooleanExtra("floatClick", false);
			if (CCHelperCommon.ACTION_STOP_CONNECT_NOTIFICATION.equals(action)) {
				Log.d("cchelper","ACTION_STOP_CONNECT_NOTIFICATION");
				createExitDialog();
			}else if (CCHelperCommon.ACTION_TOGGLE_VIDEO_NOTIFICATION.equals(action)) {
				Log.d("cchelper","ACTION_TOGGLE_VIDEO_NOTIFICATION" + floatClick);
				// mPaused is flipped for both sources, so the notification icon always follows the
				// latest toggle. Example: from false, a tap sets it to true, shows the play icon
				// and, for a notification tap, calls toggleDesktopShared(true).
				mPaused = !mPaused;
				RemoteViews contentView = notification.contentView;
				if (contentView != null) {
					contentView.setImageViewResource(R.id.cc_video_toggle_button,
							mPaused ? R.drawable.cc_notice_video_play : R.drawable.cc_notice_video_pause);
				}
				if (mNotificationManager != null) {
					// RemoteViews changes only show up after the notification is posted again.
					mNotificationManager.notify(ONGOING_NOTIFICATION, notification);
				}
				if (!floatClick) {
					if (mTopView != null) {
						// Passes the inverse of the TopView's current paused state so the floating
						// button matches the notification tap.
						mTopView.setVideoToggleButtonState(!mTopView.isPaused());
					}
					RemoteAssistanceManager.getInstance().toggleDesktopShared(mPaused);
					ToastUtils.showToast(getApplicationContext(), mPaused ? R.string.cc_video_pause : R.string.cc_video_resume);
				}
			} else if (CCHelperCommon.ACTION_TOGGLE_VOIP_NOTIFICATION.equals(action)) {
				Log.d("cchelper","ACTION_TOGGLE_VOIP_NOTIFICATION" + floatClick);
				// The icon is chosen from mVoiceOn before it is flipped. When voice is on, the
				// icon becomes "audio off".
				RemoteViews contentView = notification.contentView;
				if (contentView != null) {
					contentView.setImageViewResource(R.id.cc_voip_toggle_button,
							mVoiceOn ? R.drawable.cc_notice_audio_off : R.drawable.cc_notice_audio_on);
				}
				if (mNotificationManager != null) {
					mNotificationManager.notify(ONGOING_NOTIFICATION, notification);
				}
				if(floatClick) {
					// For a floating tap, mVoiceToggleListener has already called toggleVoice and
					// shown the toast, so only the flag is flipped here.
					mVoiceOn = !mVoiceOn;
				} else {
					// Example: with mVoiceOn true, this calls toggleVoice(false), toasts
					// cc_turn_off, sets the TopView voice button from the old true value, then
					// flips mVoiceOn to false.
					RemoteAssistanceManager.getInstance().toggleVoice(!mVoiceOn);
					ToastUtils.showToast(getApplicationContext(), mVoiceOn ? R.string.cc_turn_off : R.string.cc_turn_on);
					if (mTopView != null) {
						mTopView.setVoiceButtonState(mVoiceOn);
					}
					mVoiceOn = !mVoiceOn;
				}
			}
		}
	};

	/**
	 * Callbacks for this device as the assisted, controlled side. They drive the floating window,
	 * the screen-share dialog, the graffiti overlay and error toasts.
	 */
	private ControlledCallbacks controlledCallbacks = new ControlledCallbacks() {

		@Override
		public void showFloatingControlWindow() {
			showControlView();
		}

		@Override
		public void onServerError(int errorType) {
			// Any server error first removes the graffiti overlay.
			closeGraffiti();
			switch (errorType) {
				case 0:
					serverError(R.string.error_connect_failed);
					break;
				case 1:
					serverError(R.string.error_disconnect);
					break;
				case 2: //好友退出
					// For code 2 the session is over, so the floating window and notification go
					// away and the plain "exit" broadcast is sent after the toast.
					hideControlView();
					serverError(R.string.friend_exit);
					exitBroadCast();
					break;
				case 3:
					serverError(R.string.login_server_failed);
					break;
				case 4:
					showToast(R.string.error_server,"已经登录了");
					break;
				case 5:
					showToast(R.string.error_server,"验证码错误");
					break;
				case 6:
					showToast(R.string.error_server,"密码错误");
					break;
				case 7:
					showToast(R.string.error_server,"账号不存在");
					break;
				case 8:
					showToast(R.string.error_server,"应用未登记，不合法");
					break;
				case 9:
					showToast(R.string.error_server,"应用已经被禁用");
					break;
				case 11:
					showToast(R.string.error_server,"表示作为帮助方已登录");
					break;
				case 12:
				    showToast(R.string.error_server,"表示语音探测超时");
					break;
				case 13:
					showToast(R.string.error_server,"表示对方语音探测超时");
					break;
				case 14:
					showToast(R.string.error_server,"表示当前服务器已满");
					break;
				case 15:
					showToast(R.string.error_server,"同ID账号异地登录踢掉");
					break;
				case 16:
					showToast(R.string.error_server,"表示服务关闭");
					break;
				case 17:
					showToast(R.string.error_server,"表示未付费");
					break;
				default:
					// Codes with no case, such as 10, show the error_server text followed by the
					// numeric code.
					showToast(R.string.error_server,""+errorType);
					break;

			}
		}


		@Override
		public void onRespondOtherRequestTimeout() {
			Log.d("cchelper", "cchelperapp  onRespondOtherRequestTimeout  ");
		}

		@Override
		public void onBrokerError(int errorType) {
			// Same pattern as onServerError: the overlay closes first. Codes 0 to 4 use
			// brokerError, which puts the error_broker prefix before a resource string. The other
			// codes append inline text to the same prefix.
			closeGraffiti();
			switch (errorType) {
				case 0:
					brokerError(R.string.error_connect_failed);
					break;
				case 1:
					brokerError(R.string.cc_login_failed_tip);
					break;
				case 2:
					brokerError(R.string.cc_login_failed_tip);
					break;
				case 3:
					brokerError(R.string.error_disconnect);
					break;
				case 4:
					brokerError(R.string.error_broker_ip_failed);
					break;
				case 5:
					showToast(R.string.error_broker,"验证码不正确");
					break;
				case 6:
					showToast(R.string.error_broker,"密码错误");
					break;
				case 7:
					showToast(R.string.error_broker,"其他错误");
					break;
				case 8:
					showToast(R.string.error_broker,"无法获取转发服务器地址");
					break;
				case 9:
					showToast(R.string.error_broker,"表示作为求助方已登录");
					break;
				case 10:
					showToast(R.string.error_broker,"应用未进行登记，不合法");
					break;
				case 11:
					showToast(R.string.error_broker,"应用已经被禁用");
					break;
				case 12:
					showToast(R.string.error_broker,"表示作为帮助方已登录");
					break;
				case 13:
					showToast(R.string.error_broker,"注册手机号码或者CutecommID不存在");
					break;
				case 14:
					showToast(R.string.error_broker,"当前服务器已满");
					break;
				case 16:
					showToast(R.string.error_broker,"表示服务关闭");
					break;
				case 17:
					showToast(R.string.error_broker,"表示未付费");
					break;
				default:
					// Unlisted codes show only the error_broker prefix, with no code appended.
					showToast(R.string.error_broker,"");
			}
		}

		@Override
		public void onRequestResult(int resultCode) {
			int msgId = 0;
			// msgId is only used to pass a resource to showToast. Result 1 and unlisted codes show
			// no resource toast.
			closeGraffiti();
			switch (resultCode) {
				case 0:
					msgId = R.string.cc_request_failed;
					showToast(msgId);
					break;
				case 1:
					// callOnce lets result 1 open the phone dialog a single time. The flag is
					// cleared right after, so repeated results do nothing until other code sets it
					// again.
					if (DialogManager.getInstance().callOnce) {
						showAskPhoneDialog();
						DialogManager.getInstance().callOnce = false;
					}
					break;
				case 2:
					msgId = R.string.no_provider;
					showToast(msgId);
					break;
				case 3:
					msgId = R.string.provider_busy;
					showToast(msgId);
					break;
				case 4:
					msgId = R.string.cc_user_unregister;
					showToast(msgId);
					break;
				case 5:
					msgId = R.string.cc_provider_reject_connect;
					showToast(msgId);
					break;
				case 6:
					Toast.makeText(getApplicationContext(), "没有登录", Toast.LENGTH_LONG).show();
					break;
				case 7:
					Toast.makeText(getApplicationContext(), "注册手机号码或者CutecommID不存在", Toast.LENGTH_LONG).show();
					break;
				case 8:
					Toast.makeText(getApplicationContext(), "验证码不正确", Toast.LENGTH_LONG).show();
					break;
				case 9:
					Toast.makeText(getApplicationContext(), "密码不正确", Toast.LENGTH_LONG).show();
					break;
				case 10:
					Toast.makeText(getApplicationContext(), "其他错误，登录失败", Toast.LENGTH_LONG).show();
					break;
				case 11:
					Toast.makeText(getApplicationContext(), "应用未登记，不合法", Toast.LENGTH_LONG).show();
					break;
				case 12:
					Toast.makeText(getApplicationContext(), "应用已经被禁用", Toast.LENGTH_LONG).show();
					break;
				case 13:
					Toast.makeText(getApplicationContext(), "异地登录无法请求", Toast.LENGTH_LONG).show();
					break;
				case 14:
					Toast.makeText(getApplicationContext(), "自己无法请求自己", Toast.LENGTH_LONG).show();
					break;
				case 15:
					Toast.makeText(getApplicationContext(), "无法获取到请求用户所在的服务器地址", Toast.LENGTH_LONG).show();
					break;
				case 16:
					Toast.makeText(getApplicationContext(), "必须先登录，才能发起请求", Toast.LENGTH_LONG).show();
					break;
				case 17:
					Toast.makeText(getApplicationContext(), "应用不在同一分组，无法进行通信", Toast.LENGTH_LONG).show();
					break;
				case 18:
					Toast.makeText(getApplicationContext(), "当前服务器已满", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}

		public void showAskPhoneDialog() {
			Intent i = new Intent();
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Puts the type straight into the extras, which gives the same "type" key as the
			// Bundle used by the other dialog launchers.
			i.putExtra("type", DialogManager.Phone);
			i.setClass(getApplicationContext(), DialogActivity.class);
			startActivity(i);
		}

		@Override
		public void onRemoteDesktopDisconnected() {
			// Closes any pending share-screen dialog, turns the video toggle off in both the
			// TopView and the notification, tells the user, and drops the graffiti overlay.
			hideSharedScreenDialog();
			setVideoToggleButtonEnabled(false);
			showToast(R.string.video_disconnect);
			closeGraffiti();
		}

		@Override
		public void onOtherRequestConnect(String zalnolioId, String phoneNumber) {
		}

		@Override
		public void onRemoteDesktopConnectResult(boolean success) {
			// The pending share-screen dialog is closed whatever the outcome. The overlay is only
			// closed on failure.
			hideSharedScreenDialog();
			if (!success) {
				closeGraffiti();
				showToast(R.string.video_failed);
			} else {
				Toast.makeText(getApplicationContext(), "成功", Toast.LENGTH_LONG).show();
			}
			if (mTopView != null) {
				// Resets the TopView button from its own paused state. If the view is paused,
				// toggleVideo then pushes that paused state to the SDK and the notification.
				mTopView.setVideoToggleButtonState(mTopView.isPaused());
			}
			// Turns the video buttons on only after a successful connect. showControlNotification
			// starts them disabled.
			setVideoToggleButtonEnabled(success);
			if (mTopView != null && mTopView.isPaused()) {
				toggleVideo();
			}
		}
		@Override
		public void onOtherCancelRequestAccepted() {
		}

        @Override
        public void onOtherCancelRequest() {
        }

        @Override
        public void onLoginSuccess() {

        }

        @Override
        public void onCancelConnection() {
        }

		@Override
		public void onBuildConnectSuccess() {
		}

		@Override
		public void hideFloatingControlWindow() {
			hideControlView();
			hideExitDialog();
			hideSharedScreenDialog();
		}

		@Override
		public void onRemoteDesktopRequest() {
			// A remote request to see the screen opens the confirm dialog. The answer is sent back
			// through showSharedScreenDialog's listener.
			showSharedScreenDialog();
		}

		@Override
        public void onRequestPairSuccess(String providerZalnolioId, String providerPhone) {

        }

		@Override
		public void onReceivedStringFromMaster(String str) {
			Log.d("cchelper", "cchelperapp  onProviderSendString string " + str);
		}

		@Override
		public void onSendFrameCountPerSecond(int frameCount) {
			Log.d("frameCount", "cchelperapp onSendFrameCountPerSecond  count = " + frameCount);
		}

		@Override
		public void onGraphicH264ModeUpdateRequest(boolean enable, int filter) {

		}

		@Override
		public void onReceiverMotionEventFromMaster(MotionEvent event) {
			Log.d("cchelper", "cchelperapp  onReceiverMotionEventFromMaster event " +
					event.getAction() + ", x = " + event.getX() + ", y = " + event.getY());
			// Master touch events reach the graffiti overlay only while it is open. Otherwise they
			// are dropped.
			dispatchGraffitiEvent(event);
		}

		@Override
		public void onQueryStatusSingleResult(int status, String zalnolioId, String phoneNumber) {

		}

		@Override
		public void onQueryStatusMultiResult(String jsonStr) {

		}

		@Override
		public void onGraffitiModeToggle(boolean mode) {
			Log.d("cchelper", "onGraffitiModeToggle =" + mode);
			// true opens the overlay, reusing one that is already open. false dismisses it and
			// discards it.
			if (mode) {
				showGraffiti();
			} else {
				closeGraffiti();
			}
		}

		@Override
		public void onCheckServiceDownload() {

		}
	};

	// 弹出退出确认框
	private View.OnClickListener mStopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same confirm flow as the notification's disconnect button.
			createExitDialog();
		}
	};

	// 切换声音
	private View.OnClickListener mVoiceToggleListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Only ImageButton views are handled. The icon is chosen from mVoiceOn before the
			// receiver flips it, so voice on shows the "off" drawable and calls
			// toggleVoice(false).
			if (view != null && view instanceof ImageButton) {
				ImageButton imageBtn = (ImageButton) view;
				imageBtn.setImageResource(mVoiceOn ? R.drawable.cc_voip_off : R.drawable.cc_voip_on);
				RemoteAssistanceManager.getInstance().toggleVoice(!mVoiceOn);
				Toast.makeText(getApplicationContext(), mVoiceOn ? R.string.cc_turn_off : R.string.cc_turn_on, Toast.LENGTH_SHORT).show();
				// floatClick=true tells the receiver to update only the notification and the flag,
				// not to call the SDK again.
				Intent intent = new Intent(CCHelperCommon.ACTION_TOGGLE_VOIP_NOTIFICATION);
				Bundle bundle = new Bundle();
				bundle.putBoolean("floatClick", true);
				intent.putExtras(bundle);
				sendBroadcast(intent);

			}
		}
	};

	// 停止和继续视频
	private boolean mPaused = false;
	private View.OnClickListener mVideoToggleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Flips the TopView button first, so the toast and toggleVideo both read the new
			// isPaused() value.
			mTopView.setVideoToggleButtonState(!mTopView.isPaused());
			Toast.makeText(getApplicationContext(), mTopView.isPaused() ? R.string.cc_video_pause : R.string.cc_video_resume, Toast.LENGTH_SHORT)
					.show();
			toggleVideo();
		}
	};

	private void toggleVideo() {
		// Sends the TopView's paused state to the SDK. The broadcast then makes the receiver flip
		// mPaused and redraw the notification icon. This needs mTopView to be non-null.
		RemoteAssistanceManager.getInstance().toggleDesktopShared(mTopView.isPaused());
		Intent intent = new Intent(CCHelperCommon.ACTION_TOGGLE_VIDEO_NOTIFICATION);
		Bundle bundle = new Bundle();
		bundle.putBoolean("floatClick", true);
		intent.putExtras(bundle);
		sendBroadcast(intent);
	}

	/**
	 * Keeps the TopView and notification video buttons in the same enabled state. Enabling also
	 * resets the notification icon to "pause", meaning video is running. Disabling leaves the icon
	 * as it was.
	 */
	private void setVideoToggleButtonEnabled(boolean enabled) {
		if (mTopView != null) {
			mTopView.setVideoToggleButtonEnabled(enabled);
		}

		if (notification != null) {
			RemoteViews contentView = notification.contentView;
			if (contentView != null) {
				contentView.setBoolean(R.id.cc_video_toggle_button, "setEnabled", enabled);
				if (enabled) {
					contentView.setImageViewResource(R.id.cc_video_toggle_button, R.drawable.cc_notice_video_pause);
				}
			}
			if (mNotificationManager != null) {
				mNotificationManager.notify(ONGOING_NOTIFICATION, notification);
			}
		}
	}

	private void resetVideoImage() {
		if (mTopView != null) {
			mTopView.resetVideoImage();
		}
	}

	/**
	 * Each call restarts the session UI: voice on, video image reset, a fresh notification, the
	 * view attached and the screen held awake. The TopView and its three listeners are only wired
	 * up the first time.
	 */
	private void showControlView() {
		if (mTopView == null) {
			mTopView = new TopView(getApplicationContext());
			mTopView.setStopOnClickListener(mStopListener);
			mTopView.setVoiceToggleOnClickListener(mVoiceToggleListener);
			mTopView.setVideoToggleOnClickListener(mVideoToggleListener);
		}
		mVoiceOn = true;
		resetVideoImage();
		mTopView.resetVoiceButton();
		showControlNotification();
		WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		try {
			// Adding a view that is already attached throws. That and any other failure is caught,
			// so the notification and wake lock still go ahead.
			windowManager.addView(mTopView, mTopView.getWindowManagerLayoutParams());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
	}


	/**
	 * Sends a bare broadcast with the action "exit" and no extras.
	 */
	public void exitBroadCast() {
		Intent intent = new Intent();
		intent.setAction("exit");
		getApplicationContext().sendBroadcast(intent);
	}

	private void hideControlView() {
		// removeView throws if the view is not attached, for example when it was never added.
		// Catching it lets the notification cancel and wake lock release still run.
		try {
			WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			if (mTopView != null) {
				windowManager.removeView(mTopView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mNotificationManager != null) {
			mNotificationManager.cancel(ONGOING_NOTIFICATION);
		}
		if (mWakeLock != null) {
			mWakeLock.release();
		}
	}

    /**
     * Last posted control notification. The receiver and setVideoToggleButtonEnabled change its
     * contentView and post it again under ONGOING_NOTIFICATION.
     */
    private Notification notification;


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showControlNotification() {
		// Starts every notification in the default state: voice on, video not paused, and the
		// video button disabled with the "unable" icon until a desktop connect succeeds.
		mVoiceOn = true;
		mPaused = false;
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.cc_control_notification);
		Intent intent = new Intent(CCHelperCommon.ACTION_STOP_CONNECT_NOTIFICATION);
		// All three PendingIntents use request code 0. Their Intents have different actions, so
		// each button gets its own PendingIntent instead of replacing another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		contentView.setOnClickPendingIntent(R.id.cc_disconnect_button, pendingIntent);
        contentView.setImageViewResource(R.id.cc_video_toggle_button, R.drawable.cc_notice_video_unable);
        contentView.setBoolean(R.id.cc_video_toggle_button, "setEnabled", false);
		Intent videoIntent = new Intent(CCHelperCommon.ACTION_TOGGLE_VIDEO_NOTIFICATION);
		PendingIntent pendingIntentVideo = PendingIntent.getBroadcast(this, 0, videoIntent, 0);
		contentView.setOnClickPendingIntent(R.id.cc_video_toggle_button, pendingIntentVideo);
		Intent voipIntent = new Intent(CCHelperCommon.ACTION_TOGGLE_VOIP_NOTIFICATION);
		PendingIntent pendingIntentVoip = PendingIntent.getBroadcast(this, 0, voipIntent, 0);
		contentView.setOnClickPendingIntent(R.id.cc_voip_toggle_button, pendingIntentVoip);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContent(contentView)
				.setSmallIcon(R.drawable.cc_icon)
				.setOngoing(true)
				.setAutoCancel(true)
				.setTicker(getText(R.string.cc_float_view_text));
		notification = builder.getNotification();
		// Relies on mNotificationManager, which initBroadcast sets during onCreate.
		mNotificationManager.notify(ONGOING_NOTIFICATION, notification);
	}

	/**
	 * Registers the receiver for the three notification actions and caches the
	 * NotificationManager. onCreate calls this before anything can post a notification.
	 */
	private void initBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CCHelperCommon.ACTION_STOP_CONNECT_NOTIFICATION);
		intentFilter.addAction(CCHelperCommon.ACTION_TOGGLE_VIDEO_NOTIFICATION);
		intentFilter.addAction(CCHelperCommon.ACTION_TOGGLE_VOIP_NOTIFICATION);
		registerReceiver(mReceiver, intentFilter);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Callbacks for the helper, master-control side. Only the two error callbacks do anything, and
	 * both only show toasts.
	 */
	private MasterControlCallbacks masterControlCallbacks = new MasterControlCallbacks() {
		@Override
		public void onServerError(int errorType) {
			switch (errorType) {
				case 0:
                    serverError(R.string.login_server_failed);
					break;
				case 1:
					showToast(R.string.error_server,"与转发服务器断开连接");
					break;
				case 2:
					showToast(R.string.error_server,"连接转发服务器失败");
					break;
				case 3:
					// Code 3 reuses the friend_exit text. Unlike the controlled-side case, it does
					// not close the floating window or send the exit broadcast.
					serverError(R.string.friend_exit);
					break;
				case 4:
					showToast(R.string.error_server,"已经作为帮助方登录了");
					break;
				case 5:
					showToast(R.string.error_server,"验证码错误");
					break;
				case 6:
					showToast(R.string.error_server,"密码错误");
					break;
				case 7:
					showToast(R.string.error_server,"账号不存在");
					break;
				case 8:
					showToast(R.string.error_server,"应用未登记，不合法");
					break;
				case 9:
					showToast(R.string.error_server,"应用已经被禁用");
					break;
				case 11:
					showToast(R.string.error_server,"作为求助方已登录");
					break;
				case 12:
					showToast(R.string.error_server,"语音探测超时");
					break;
				case 13:
					showToast(R.string.error_server,"对端语音探测超时");
					break;
				case 14:
					showToast(R.string.error_server,"表示当前服务器已满");
					break;
				case 15:
					showToast(R.string.error_server,"同ID账号异地登录踢掉");
					break;
				case 16:
					showToast(R.string.error_server,"表示服务关闭");
					break;
				case 17:
					showToast(R.string.error_server,"表示未付费");
					break;
				// Unlisted server codes show nothing on this side.
				default:
					break;
			}
		}

		@Override
		public void onBrokerError(int errorType) {
			switch (errorType) {
				case 0:
					showToast(R.string.error_broker, "无法获取代理服务器IP");
					break;
				case 1:
					showToast(R.string.error_broker, "用户ID为空");
					break;
				case 2:
					showToast(R.string.error_broker, "用户密码为空");
					break;
				case 3:
					showToast(R.string.error_broker, "已经启动了");
					break;
				case 4:
					showToast(R.string.error_broker, "代理服务器连接断开");
					break;
				case 5:
					showToast(R.string.error_broker, "登录代理服务器失败");
					break;
				case 6:
					showToast(R.string.error_broker, "连接代理服务器失败");
					break;
				case 7:
					showToast(R.string.error_broker, "登录代理服务器响应超时");
					break;
				case 8:
					showToast(R.string.error_broker, "验证码不正确");
					break;
				case 9:
					showToast(R.string.error_broker, "密码错误");
					break;
				case 10:
					showToast(R.string.error_broker, "其他错误");
					break;
				case 11:
					showToast(R.string.error_broker, "无法获取转发服务器地址");
					break;
				case 12:
					showToast(R.string.error_broker, "作为求助方已登录");
					break;
				case 13:
					showToast(R.string.error_broker, "注册手机号码或者互乐帮ID不存在");
					break;
				case 14:
					showToast(R.string.error_broker, "应用未进行登记");
					break;
				case 15:
					showToast(R.string.error_broker, "应用已经被禁用");
					break;
				case 16:
					showToast(R.string.error_broker, "作为帮助方已登录");
					break;
				case 17:
					showToast(R.string.error_broker, "服务器已满");
					break;
				case 18:
					showToast(R.string.error_broker,"表示服务关闭");
					break;
				case 19:
					showToast(R.string.error_broker,"表示未付费");
					break;
				default:
					// Unlisted broker codes show the prefix followed by the numeric code.
					showToast(R.string.error_broker, "" + errorType);
			}
		}

		@Override
		public void onRequestResult(int resultCode) {
		}

		@Override
		public void onRequestSuccess(String clientZalnolioId, String clientPhone) {
		}

		@Override
		public void onReceivedStringFromControlled(String str) {

		}

		@Override
		public void onReceivedFrameCountFromControlled(int frameCount) {

		}

		@Override
		public void onQueryStatusSingleResult(int status, String zalnolioId, String phoneNumber) {

		}

		@Override
		public void onQueryStatusMultiResult(String jsonStr) {

		}

		@Override
		public void onRespondOtherRequestTimeout() {

		}

		@Override
		public void onRemoteDesktopConnected() {
		}
        @Override
        public void onOtherRequest(String cutecommid, String phone, String model, short audioMode, short osType) {

        }

		@Override
		public void onOtherCancelRequestAccepted() {
		}

        @Override
        public void onOtherCancelRequest() {
        }


        @Override
        public void onLoginSuccess() {

        }

		@Override
		public void onRemoteDesktopRespond(boolean accept) {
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
		public void onRemoteDesktopUpdateH264Data(byte[] data, int length) {
		}

		@Override
		public void onBuildConnectSuccess() {
		}


		@Override
		public void onRemoteDesktopDisconnected() {
		}
	};

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showSharedScreenDialog() {
        // Registers the answer handler under the ShareScreen type. Only confirmation accepts the
        // request; failure and cancel both decline it, so the remote side always gets a reply.
        DialogManager.getInstance().addInterface(DialogManager.ShareScreen, new DialogStatusListener() {
            @Override
            public void onSuccess(int type) {
                RemoteAssistanceManager.getInstance().respondRemoteDesktopRequest(true);
            }

            @Override
            public void onFailure(int type) {
                RemoteAssistanceManager.getInstance().respondRemoteDesktopRequest(false);
            }

            @Override
            public void onCancel(int type) {
                RemoteAssistanceManager.getInstance().respondRemoteDesktopRequest(false);
            }
        });
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setClass(this, DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", DialogManager.ShareScreen);
        i.putExtras(bundle);
        startActivity(i);

    }

    private void hideSharedScreenDialog() {
        // Same broadcast-to-dismiss approach as hideExitDialog, using the ShareScreenCancel
        // action.
        Intent exitIntent = new Intent(DialogManager.ShareScreenCancel);
        sendBroadcast(exitIntent);
    }

    /**
     * Builds the message as the resource text followed by the detail string. An empty detail
     * leaves just the prefix.
     */
    private void showToast(int tipId, String tip) {
        StringBuilder stringBuilder = new StringBuilder(getString(tipId));
        stringBuilder.append(tip);
        Toast.makeText(this, stringBuilder.toString(), Toast.LENGTH_SHORT).show();
    }

	/**
	 * Shows the error_broker prefix followed by the text of tipId.
	 */
	private void brokerError(int tipId) {
		StringBuilder stringBuilder = new StringBuilder(getString(R.string.error_broker));
		stringBuilder.append(getString(tipId));
		Toast.makeText(this, stringBuilder.toString(), Toast.LENGTH_SHORT).show();
	}
    /**
     * Shows the text of tipId with no prefix.
     */
    private void serverError(int tipId) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(tipId));
        Toast.makeText(this, stringBuilder.toString(), Toast.LENGTH_SHORT).show();
    }


    private void showToast(int tipId) {
        Toast.makeText(this, tipId, Toast.LENGTH_SHORT).show();
    }

	private void showGraffiti() {
		// Created lazily so that each show after a close uses a new window.
		if (mGraffitiWindow == null) {
			mGraffitiWindow = new GraffitiWindow(getApplicationContext());
		}
		mGraffitiWindow.show();
	}

    private void closeGraffiti() {
		// Nulling after dismiss means later motion events are dropped and the next show creates a
		// new window.
		if (mGraffitiWindow != null) {
			mGraffitiWindow.dismiss();
			mGraffitiWindow = null;
		}
	}

    private void dispatchGraffitiEvent(MotionEvent event) {
		if (mGraffitiWindow != null) {
			mGraffitiWindow.dispatchMotionEvent(event);
		}
    }
}
