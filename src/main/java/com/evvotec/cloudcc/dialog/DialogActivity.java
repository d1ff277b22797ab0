/*
 * Shows one of several dialogs in an untitled, transparent-background activity, choosing it from
 * the integer "type" extra and reporting the user's choice to the DialogStatusListener that
 * DialogManager holds for that type. The listener is looked up once in onCreate and removed from
 * the manager in onDestroy. Each dialog's dismiss listener finishes the activity, so closing the
 * dialog by any route also ends the activity. A broadcast receiver, registered for the activity's
 * lifetime, lets other code close the share-screen, exit or update dialog, and each action applies
 * only when it matches the type being shown.
 */
package com.evvotec.cloudcc.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;
import com.evvotec.cchelper.CChelperApp;
import com.evvotec.cchelper.R;
import com.evvotec.cchelper.utils.UpdataInfo;
import com.evvotec.cchelper.utils.UserUtils;

public class DialogActivity extends Activity {
	private static final String TAG = "dongxt";
	/**
	 * Dialog kind read from the intent; it selects the dialog, keys the listener lookup and
	 * removal, and filters incoming broadcasts.
	 */
	private int type;
	/**
	 * Captured once in onCreate and null when nothing was registered for the type, so every
	 * callback checks it first.
	 */
	private DialogStatusListener dif;
	/**
	 * Set by the first share-screen outcome so the listener hears only one of success, failure or
	 * cancel, even if a broadcast later cancels a dialog the user already answered.
	 */
	private boolean shareScreenDialogClicked = false;
	/**
	 * Dialog references are kept so the receiver can close them, and the receiver nulls them once
	 * it has.
	 */
	private AlertDialog mShareScreenDialog;
	private Dialog mExitDialog;
	private Dialog mSdkUpdateDialog;
	private Dialog mAskPhoneDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		shareScreenDialogClicked = false;
		Intent intent = getIntent();
		Bundle bd = intent.getExtras();
		// A missing key gives 0, which matches no case below, so no dialog is shown.
		type = bd.getInt("type", 0);
		dif = DialogManager.getInstance().getInterface(type);
		switch (type) {
		case DialogManager.ShareScreen:
			showSharedScreenDialog();
			break;
		case DialogManager.Exit:
			showExitDialog();
			break;
		case DialogManager.SdkUpdate:
			showSdkUpdateDialog();
			break;
		case DialogManager.Phone:
			showAskPhoneDialog();
			break;
		}
		// Phone has no cancel action here, so only the user can close that dialog.
		IntentFilter i = new IntentFilter();
		i.addAction(DialogManager.ShareScreenCancel);
		i.addAction(DialogManager.ExitCancel);
		i.addAction(DialogManager.SdkUpdateCancel);
		registerReceiver(mReceiver, i);
		Log.d("dongxt", "DialogActivity oncreate type =" + type);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		shareScreenDialogClicked = false;
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		// Drops this type's listener, so a later activity of the same type sees one only if it is
		// added again.
		DialogManager.getInstance().removeInterface(type);
		Log.d("dongxt", "DialogActivity ondestroy type = " + type);
	}

	/**
	 * 共享屏幕对话框
	 */
	private void showSharedScreenDialog() {
		View view = View
				.inflate(
						DialogActivity.this,
						CChelperToolUtil.getResourceIdByType(
								getApplicationContext(),
								"cc_desktop_sharing_tip_view",
								"layout"), null);
		// Yes reports onSuccess, No reports onFailure, and back, an outside touch or a cancel
		// broadcast report onCancel.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(
						CChelperToolUtil.getResourceIdByType(
								getApplicationContext(),
								"cc_desktop_shared",
								"string"))
				.setView(view == null ? new View(DialogActivity.this) : view)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (!shareScreenDialogClicked) {
									shareScreenDialogClicked = true;
									if (dif != null) {
										dif.onSuccess(type);
									}
									Log.d(TAG,
											"DialogActivity showSharedScreenDialog   ok");
									finish();
								}
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (!shareScreenDialogClicked) {
									shareScreenDialogClicked = true;
									if (dif != null) {
										dif.onFailure(type);
									}
									Log.d(TAG,
											"DialogActivity showSharedScreenDialog   no");
									finish();
								}
							}
						})
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0) {
						if (!shareScreenDialogClicked) {
							shareScreenDialogClicked = true;
							if (dif != null) {
								dif.onCancel(type);
							}
							Log.d(TAG,
									"DialogActivity showSharedScreenDialog   onCancel");
							finish();
						}
					}
				});
		mShareScreenDialog = builder.create();
		// Button clicks dismiss rather than cancel, so this listener is what finishes the activity
		// on every route, including a remote cancel.
		mShareScreenDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						DialogActivity.this.finish();
					}
				});
		mShareScreenDialog.show();
		Log.d(TAG, "DialogActivity showSharedScreenDialog");
	}

	/**
	 * Only OK notifies the listener and then runs the app-wide exit; Cancel and back just close
	 * the activity with no callback.
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				CChelperToolUtil.getResourceIdByType(getApplicationContext(),
						"cc_stop_service",
						"string"))
				.setTitle(
						CChelperToolUtil.getResourceIdByType(
								getApplicationContext(),
								"cc_app_name",
								"string"))
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (dif != null) {
									dif.onSuccess(type);
								}
								// finish() only schedules the end of the activity, so the exit
								// call below still runs.
								finish();
								CChelperApp.getInstance().exitBroadCast();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
		mExitDialog = builder.create();
		mExitDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
		mExitDialog.show();
		Log.d(TAG, "activity showWaitDialog ");
	}

	/**
	 * No listener is told the outcome; every way out sets DialogManager.callOnce back to true.
	 */
	private void showAskPhoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DialogActivity.this);
		builder.setTitle(getResources().getString(R.string.friend_off_line));
		builder.setMessage(getResources().getString(R.string.call_or_not));
		builder.setPositiveButton(android.R.string.yes,
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// With no stored number, the string concatenation below yields "tel:null".
						String phoneNumber = UserUtils.getString(getApplicationContext(), "phone", null);
						Intent intent = new Intent();
						// ACTION_DIAL opens the dialer with the number filled in; it does not
						// place the call.
						intent.setAction(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + phoneNumber));
						startActivity(intent);
						finish();
						DialogManager.getInstance().callOnce = true;
					}
				});
		builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						DialogActivity.this.finish();
						DialogManager.getInstance().callOnce = true;
					}
				});
		mAskPhoneDialog = builder.create();
		mAskPhoneDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				DialogActivity.this.finish();
				DialogManager.getInstance().callOnce = true;
			}
		});
		mAskPhoneDialog.show();
	}
	
	
	/**
	 * Reads the UpdataInfo parcelable from the launch extras; without it no dialog is shown and
	 * nothing here finishes the activity.
	 */
	private void showSdkUpdateDialog() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		UpdataInfo info = (UpdataInfo) bundle.getParcelable("updateInfo");
		if (info != null) {
			int r = info.getResult();
			AlertDialog.Builder builer = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builer.setMessage(info.getVersion() + "版本升级");
			builer.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 确定
							if (dif != null) {
								dif.onSuccess(type);
							}
							finish();
						}
					});
			builer.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "cancel");
							if (dif != null) {
								dif.onCancel(type);
							}
							finish();
						}
					});
			// Back or an outside touch reports onCancel like the Cancel button, and the dismiss
			// listener then finishes the activity.
			builer.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (dif != null) {
						dif.onCancel(type);
					}
				}
			});
			AlertDialog dialog = builer.create();
			// With a result of 1, back and outside touch are blocked, so the user must pick OK or
			// Cancel; any other value lets both close the dialog and report onCancel.
			if(r==1) {
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
			}
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					DialogActivity.this.finish();
				}
			});
			dialog.show();
			mSdkUpdateDialog = dialog;
			Log.d(TAG, "activity showSdkUpdateDialog ");
		}
	}

	/**
	 * 消息接收
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Each branch also checks type, so a cancel meant for a different dialog kind leaves this
		// one open.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DialogManager.ShareScreenCancel.equals(action)
					&& type == DialogManager.ShareScreen) {
				Log.d(TAG, "onReceive ShareScreenCancel");
				if (mShareScreenDialog != null) {
					// cancel() rather than dismiss(), so the onCancel listener runs and reports
					// onCancel unless the user already answered; the dismiss listener then
					// finishes.
					mShareScreenDialog.cancel();
					mShareScreenDialog = null;
				} else {
					DialogActivity.this.finish();
				}
			} else if (DialogManager.ExitCancel.equals(action)
					&& type == DialogManager.Exit) {
				Log.d(TAG, "onReceive exitcancel");
				if (mExitDialog != null) {
					// dismiss() fires no cancel callback, so the listener is not told the exit was
					// withdrawn.
					mExitDialog.dismiss();
					mExitDialog = null;
				}
				DialogActivity.this.finish();
			} else if (DialogManager.SdkUpdateCancel.equals(action)
					&& type == DialogManager.SdkUpdate) {
				Log.d(TAG, "onReceive SdkUpdateCancel");
				if (mSdkUpdateDialog != null) {
					// Dismissed, not cancelled, so unlike the share-screen case the listener gets
					// no onCancel.
					mSdkUpdateDialog.dismiss();
					mSdkUpdateDialog = null;
				}
				DialogActivity.this.finish();
			}
		};
	};
}
