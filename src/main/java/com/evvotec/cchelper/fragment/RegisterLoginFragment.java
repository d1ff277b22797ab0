package com.evvotec.cchelper.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.evvotec.cchelper.R;

/**
 * Register / log in with country code, phone number and password. The account is registered
 * through the SDK; its answer (the new zalnolio id) goes to the OnRegisterListener, which logs in
 * with it.
 */
public class RegisterLoginFragment extends Fragment {

    private static final int MSG_REGISTER_SUCCESS = 1;
    private static final int MSG_LOGIN_FAILED = 2;

    public interface OnRegisterListener {
        void onRegisterSuccess(String countryCode, String zalnolioId, String phone, String captcha);
    }

    private OnRegisterListener mListener;
    private EditText mCountryCode;
    private EditText mPhone;
    private EditText mPassword;

    // The SDK answers on its own threads; the answer is handled here on the main thread.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
            case MSG_REGISTER_SUCCESS:
                String[] account = (String[]) msg.obj;
                if (mListener != null) {
                    mListener.onRegisterSuccess(account[0], account[1], account[2], account[3]);
                }
                break;
            case MSG_LOGIN_FAILED:
                Toast.makeText(getActivity(), R.string.cc_login_failed_tip, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    public void setOnRegisterListener(OnRegisterListener listener) {
        mListener = listener;
    }

    /**
     * Registering or logging in failed: tells the user, who may try again.
     */
    public void sendLoginFailedMsg() {
        mHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_login, container, false);
        mCountryCode = (EditText) view.findViewById(R.id.register_country_code);
        mPhone = (EditText) view.findViewById(R.id.register_phone);
        mPassword = (EditText) view.findViewById(R.id.register_password);
        Button registerButton = (Button) view.findViewById(R.id.register_btn);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        return view;
    }

    private void register() {
        final String countryCode = mCountryCode.getText().toString().trim();
        final String phone = mPhone.getText().toString().trim();
        final String password = mPassword.getText().toString().trim();
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), R.string.cc_please_input_number, Toast.LENGTH_SHORT).show();
            return;
        }
        // The SDK drops the request while it has not started (before the permission answer).
        if (!RemoteAssistanceManager.getInstance().isInitialized()) {
            sendLoginFailedMsg();
            return;
        }
        // The SDK's register request takes (country code, user id, security code, app key) and
        // answers the new zalnolio id last.
        RemoteAssistanceManager.getInstance().registerUser(getActivity().getApplicationContext(),
                countryCode, phone, password, null, new RemoteAssistanceManager.RegisterCallback() {
                    @Override
                    public void onSuccess(String code, String userId, String securityCode,
                            String zalnolioId) {
                        mHandler.obtainMessage(MSG_REGISTER_SUCCESS,
                                new String[] { countryCode, zalnolioId, phone, password }).sendToTarget();
                    }

                    @Override
                    public void onFailed(int reason) {
                        sendLoginFailedMsg();
                    }
                });
    }
}
