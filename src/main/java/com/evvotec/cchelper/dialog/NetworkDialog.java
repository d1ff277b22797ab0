/*
 * Shows a modal alert about the network state. A constructor stores one of three mode constants
 * and calls init, which picks the message and the two button labels for that mode. The positive
 * button, the negative button and cancelling the dialog are all forwarded to one listener,
 * together with the mode. Cancelling is reported as a positive click. The handlers read the
 * listener field only when they fire, so the listener can be set after construction.
 */
package com.evvotec.cchelper.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.evvotec.cchelper.R;

public class NetworkDialog extends AlertDialog {

    public static final int DIALOG_MODE_NOT_CONNECTION = 0;

    public static final int DIALOG_MODE_MOBILE_LOW_SPEED = 1;

    public static final int DIALOG_MODE_MOBILE_HIGH_SPEED = 2;

    private Context mContext;

    /**
     * Both constructors overwrite this initializer before init reads it.
     */
    private int mDialogMode = DIALOG_MODE_NOT_CONNECTION;

    private OnNetworkDialogListener mNetworkDialogListener;

    /**
     * The mode should be one of the three constants. Because init runs inside the constructor, the
     * message and labels are fixed for the dialog's whole life.
     */
    public NetworkDialog(Context context, int dialogMode) {
        super(context);

        mDialogMode = dialogMode;
        mContext = context;

        init();
    }

    public NetworkDialog(Context context, int theme, int dialogMode) {
        super(context, theme);

        mDialogMode = dialogMode;
        mContext = context;

        init();
    }

    /**
     * A listener set at any point before a click, even after show, receives that click. Passing
     * null silences all callbacks.
     */
    public void setOnNetworkDialogListener(OnNetworkDialogListener listener) {
        if (mNetworkDialogListener != listener) {
            mNetworkDialogListener = listener;
        }
    }

    private void init() {

        int positiveButtonTextId = -1;
        int negativeButtonTextId = -1;
        int messageTextId = -1;

        // Only outside touches are blocked. The dialog stays cancelable, for example by the back
        // key, which reaches the cancel listener set at the end of init.
        setCanceledOnTouchOutside(false);

        // No connection pairs OK with a settings button. Both mobile modes share Cancel and
        // Continue and differ only in the message text.
        switch (mDialogMode) {
            case DIALOG_MODE_NOT_CONNECTION:
                positiveButtonTextId = android.R.string.ok;
                negativeButtonTextId = R.string.cc_setting;
                messageTextId = R.string.cc_network_dialog_message_disconnect;
                break;

            case DIALOG_MODE_MOBILE_LOW_SPEED:
                positiveButtonTextId = android.R.string.cancel;
                negativeButtonTextId = R.string.cc_continue;
                messageTextId = R.string.cc_network_dialog_message_mobile_low_speed;
                break;

            case DIALOG_MODE_MOBILE_HIGH_SPEED:
                positiveButtonTextId = android.R.string.cancel;
                negativeButtonTextId = R.string.cc_continue;
                messageTextId = R.string.cc_network_dialog_message_mobile_high_speed;
                break;

            default:
                Log.e("NetworkDialog", "NetworkDialog unknown dialog mode");
                break;
        }

        // The text is resolved from the context once, so the shown strings follow the
        // configuration active at construction.
        setMessage(mContext.getText(messageTextId));

        // The mode passed to the listener is read when the button is clicked. It equals the
        // constructor argument because nothing else assigns it.
        setButton(BUTTON_POSITIVE, mContext.getText(positiveButtonTextId),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != mNetworkDialogListener) {
                            mNetworkDialogListener.onClickPositiveButton(mDialogMode);
                        }
                    }
                });

        setButton(BUTTON_NEGATIVE, mContext.getText(negativeButtonTextId),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != mNetworkDialogListener) {
                            mNetworkDialogListener.onClickNegativeButton(mDialogMode);
                        }
                    }
                });

        // A cancel reports the same callback as the positive button. For example, cancelling a
        // low-speed dialog reaches the listener as
        // onClickPositiveButton(DIALOG_MODE_MOBILE_LOW_SPEED), the same as pressing Cancel.
        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != mNetworkDialogListener) {
                    mNetworkDialogListener.onClickPositiveButton(mDialogMode);
                }
            }
        });
    }

    /**
     * Both methods receive the mode, so one listener can serve dialogs of different modes and tell
     * them apart.
     */
    public interface OnNetworkDialogListener {
        /**
         * Called on the positive button and when the dialog is cancelled.
         * {@link NetworkDialog#DIALOG_MODE_NOT_CONNECTION} - OK.
         * {@link NetworkDialog#DIALOG_MODE_MOBILE_LOW_SPEED} - Cancel.
         * {@link NetworkDialog#DIALOG_MODE_MOBILE_HIGH_SPEED} - Cancel.
         */
        void onClickPositiveButton(int dialogMode);

        /**
         *   {@link NetworkDialog#DIALOG_MODE_NOT_CONNECTION} - Go to system setting.
         *   {@link NetworkDialog#DIALOG_MODE_MOBILE_LOW_SPEED} - Continue next operate.
         *   {@link NetworkDialog#DIALOG_MODE_MOBILE_HIGH_SPEED} - Continue next operate.
         */
        void onClickNegativeButton(int dialogMode);
    }

}
