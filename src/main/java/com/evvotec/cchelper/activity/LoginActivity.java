/*
 * Routes the app's launcher screen. A launch with the brought-to-front flag closes it at once; a
 * user who has not finished the guide is sent to GuideActivity, and a running control session
 * opens SuccessActivity. Otherwise it shows the ask-help button and the offer-help button, hiding
 * ask-help when a given service package is not installed. The network type from CommonUtils
 * decides which NetworkDialog appears, with this activity as its listener; the dialog's buttons
 * finish the screen, open the system settings, or start the OTA update check. onResume checks the
 * session again, handles the overlay and runtime permissions on Android M and later, and
 * re-enables the buttons when a network is present.
 */
package com.evvotec.cchelper.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.NetWorkInfo;
import com.zalnolio.cchelper.sdk.utils.ToastUtils;
import com.evvotec.cchelper.R;
import com.evvotec.cchelper.dialog.NetworkDialog;
import com.evvotec.cchelper.utils.OTAManager;
import com.evvotec.cchelper.utils.PermissionUtils;
import com.evvotec.cchelper.utils.UserUtils;

public class LoginActivity extends CChelperBaseActivity implements NetworkDialog.OnNetworkDialogListener, View.OnClickListener {
    private Button mAskHelpButton;
    private Button mOfferHelpButton;
    private TextView mShareText;
    /**
     * Cleared by sleepBtn for 500 ms so a repeated tap on a help button is ignored.
     */
    private boolean clickEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("cchelper_debug", "login activity oncreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When started with this flag, this instance finishes without showing any content.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            // GuideActivity sets "issetup" to true when the guide is finished or skipped, so the
            // guide is shown until then.
            if ((!UserUtils.getBoolean(getApplicationContext(), "issetup", false))) {
                Intent intent = new Intent();
                intent.setClass(this, GuideActivity.class);
                startActivity(intent);
                finish();
            } else if (RemoteAssistanceManager.getInstance().isStartControled()) {
                Intent intent = new Intent();
                intent.setClass(this, SuccessActivity.class);
                startActivity(intent);
                finish();
            } else {
                setContentView(R.layout.activity_login);
                mShareText = (TextView) findViewById(R.id.share_text);
                mShareText.setOnClickListener(this);

                mAskHelpButton = (Button) findViewById(R.id.ask_help_btn);
                mOfferHelpButton = (Button) findViewById(R.id.offer_help_btn);

                if (!hasService()) {
                    mAskHelpButton.setVisibility(View.GONE);
                }

                mAskHelpButton.setOnClickListener(this);
                mOfferHelpButton.setOnClickListener(this);
                int networkType = CommonUtils.getNetworkType(getApplicationContext());
                // Type 5 is handled as no connection: both buttons are disabled and the
                // not-connection dialog is shown.
                if (5 == networkType) {
                    mAskHelpButton.setEnabled(false);
                    mOfferHelpButton.setEnabled(false);
                    showNetworkDialog(NetworkDialog.DIALOG_MODE_NOT_CONNECTION);
                } else {
                    mAskHelpButton.setEnabled(true);
                    mOfferHelpButton.setEnabled(true);
                    String operator = NetWorkInfo.getOperatorName(getApplicationContext());
                    // Types 0 and 1 on the "CMCC" operator get the low-speed dialog, and other
                    // type 1 or 2 connections get the high-speed dialog. Any other type skips the
                    // dialog and starts the update check directly.
                    if (0 == networkType || (1 == networkType && operator.equals("CMCC"))) {
                        showNetworkDialog(NetworkDialog.DIALOG_MODE_MOBILE_LOW_SPEED);
                    } else if (1 == networkType || 2 == networkType) {
                        showNetworkDialog(NetworkDialog.DIALOG_MODE_MOBILE_HIGH_SPEED);
                    } else {
                        OTAManager.getInstance().initAutoUpdateVersion(LoginActivity.this);
                    }
                }
            }
        }
    }

    private Dialog createOverlayPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // OK opens the system overlay-permission page for this package with request code 10, which
        // onActivityResult checks. Cancel finishes this screen.
        builder.setMessage(R.string.cc_ask_overlay_permission).setTitle(R.string.cc_app_name).setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + LoginActivity.this.getPackageName()));
                        startActivityForResult(intent, 10);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LoginActivity.this.finish();
                    }
                });

        Dialog dialog = builder.create();
        return dialog;
    }

    private boolean hasService() {
        try {
            // The lookup throws NameNotFoundException when the package is absent, and the catch
            // block turns that into false.
            PackageInfo packageInfo = getPackageManager().getPackageInfo("com.zalnolio.cloudcc.service", 0);
            if (packageInfo != null) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        switch (requestCode) {
        case PermissionUtils.CODE_MULTI_PERMISSION:
            // Only the multi-permission request code is handled; other codes go straight to super.
            PermissionUtils.requestMultiResult(this, permissions, grantResults, null);
            break;

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void sleepBtn() {
        clickEnable = false;
        // The Handler is created on the thread that handled the click, so the flag is reset on
        // that thread after 500 ms.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                clickEnable = true;

            }
        }, 500);
    }

    @Override
    protected void onResume() {
        Log.d("cchelper_debug", "login activity onResume");
        super.onResume();
        if (RemoteAssistanceManager.getInstance().isStartControled()) {
            Intent intent = new Intent();
            intent.setClass(this, SuccessActivity.class);
            startActivity(intent);
            finish();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The overlay dialog is shown while the permission is missing and the service
                // package is installed; otherwise the runtime permissions are requested. This
                // branch runs on every resume on Android M and later.
                if (!Settings.canDrawOverlays(this) && hasService()) {
                    createOverlayPermissionDialog().show();
                } else {
                    PermissionUtils.requestMultiPermissions(this, null);
                }
            }
            int networkType = CommonUtils.getNetworkType(getApplicationContext());
            if (5 != networkType) {
                // The null checks matter because onCreate only finds the buttons when it shows the
                // login layout. Buttons are re-enabled here but never disabled.
                if (mAskHelpButton != null) {
                    mAskHelpButton.setEnabled(true);
                }
                if (mOfferHelpButton != null) {
                    mOfferHelpButton.setEnabled(true);
                }
            }
        }
    }

    private void showNetworkDialog(int mode) {
        NetworkDialog networkDialog = new NetworkDialog(this, AlertDialog.THEME_HOLO_LIGHT, mode);
        networkDialog.setOnNetworkDialogListener(LoginActivity.this);
        networkDialog.show();
    }

    private void startSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }

    private boolean checkNetworkIsConnected() {
        int networkType = CommonUtils.getNetworkType(getApplicationContext());
        // Shows the not-connection dialog as a side effect, so callers only need to stop on false.
        if (5 == networkType) {
            showNetworkDialog(NetworkDialog.DIALOG_MODE_NOT_CONNECTION);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onClickPositiveButton(int mode) {
        switch (mode) {
        case NetworkDialog.DIALOG_MODE_NOT_CONNECTION:
            // With no connection, OK only dismisses the dialog and the buttons stay disabled. In
            // the mobile modes, OK finishes the screen.
            break;
        case NetworkDialog.DIALOG_MODE_MOBILE_LOW_SPEED:
        case NetworkDialog.DIALOG_MODE_MOBILE_HIGH_SPEED:
            finish();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the overlay-permission page opened from
        // createOverlayPermissionDialog; a short toast appears if the permission is still missing.
        if (requestCode == 10) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "not granted", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onClickNegativeButton(int mode) {
        switch (mode) {
        case NetworkDialog.DIALOG_MODE_NOT_CONNECTION:
            // With no connection, the button opens the system settings and this screen finishes.
            // Any other mode starts the same update check that onCreate starts when no dialog is
            // needed.
            startSettings();
            finish();
            break;
        default:
            OTAManager.getInstance().initAutoUpdateVersion(LoginActivity.this);
            break;
        }
    }

    @Override
    public void onNetChange(int netMobile) {
        // The argument is ignored and the network type is read again; buttons are only re-enabled,
        // never disabled, here.
        int networkType = CommonUtils.getNetworkType(getApplicationContext());
        if (5 != networkType) {
            if (mAskHelpButton != null) {
                mAskHelpButton.setEnabled(true);
            }
            if (mOfferHelpButton != null) {
                mOfferHelpButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of finishing, so this activity stays in
        // its task.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ask_help_btn:
            // Both help buttons follow the same order: debounce, network check, then a refusal
            // toast if a control session is already running.
            if (clickEnable) {
                sleepBtn();
                if (checkNetworkIsConnected()) {
                    if (RemoteAssistanceManager.getInstance().isStartControled()) {
                        ToastUtils.showToast(this, R.string.in_use);
                    } else {
                        startActivity(new Intent(LoginActivity.this, ClientActivity.class));
                    }
                }
            }
            break;
        case R.id.offer_help_btn:
            if (clickEnable) {
                sleepBtn();
                if (checkNetworkIsConnected()) {
                    if (RemoteAssistanceManager.getInstance().isStartControled()) {
                        ToastUtils.showToast(this, R.string.in_use);
                    } else {
                        startActivity(new Intent(LoginActivity.this, ProviderActivity.class));
                    }
                }
            }
            break;
        case R.id.share_text:
            Intent intent = new Intent();
            intent.setClass(this, ShareActivity.class);
            startActivity(intent);
            break;
        }
    }

}
