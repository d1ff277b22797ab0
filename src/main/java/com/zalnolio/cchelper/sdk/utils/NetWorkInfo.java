/*
 * Thin static wrappers that look up TelephonyManager on each call and return the phone type,
 * operator name and line number, plus a pass-through to NetUtils for the connection code.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 手机网络和 SIM 卡信息
 */
public class NetWorkInfo {

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * @return TelephonyManager.PHONE_TYPE_*（0 无，1 GSM，2 CDMA，3 SIP）
     */
    public static int getMobilePhoneType(Context context) {
        return telephony(context).getPhoneType();
    }

    /**
     * @return 同 NetUtils.getNetworkState，0 为无网络
     */
    public static int getNetworkConnectionState(Context context) {
        return NetUtils.getNetworkState(context);
    }

    /**
     * SIM 卡运营商名称（如 "CMCC"），没有时为 ""
     */
    public static String getOperatorName(Context context) {
        String name = telephony(context).getSimOperatorName();
        // A null operator name becomes the empty string, so callers can compare or concatenate
        // without a null check.
        return name == null ? "" : name;
    }

    /**
     * 本机号码，需要读取电话状态的权限
     */
    public static String getPhoneNumber(Context context) {
        // Unlike getOperatorName, the result is passed on unchanged and may be null.
        return telephony(context).getLine1Number();
    }
}
