/*
 * Wraps one private SharedPreferences file in static synchronized getters and setters for login
 * details, session ids and times, display and audio settings, and feature flags. init must run
 * first with a non-null Context. Until then sp is null: the guarded getters return their fallback
 * values (0, -1, 1, "", true or false depending on the key) and the guarded setters do nothing.
 * Setters write through commit, so they block until the value is on disk. Most methods also take a
 * Context that is only checked for null, and a null Context gives the same fallbacks as a missing
 * sp.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalnolio.cchelper.sdk.Logger;

/**
 * 该工具类是为了处理存放在{@link android.content.SharedPreferences}
 * 中的数据操作。
 */

public class SharedPreferencesUtils {
    // 共享参数设置的名字
    private static String SHARED_PRE_NAME = "cchelper_sp";
    // 截屏分辨率等级的共享设置名字
    private static String SCREENSHOT_SCHEME = "screenshot_scheme";
    private static final String QUALITY = "quality";
    private static final String DISPLAY_PIXELS = "display_pixels";
    private static final String ROTATION = "rotation";
    public static final String COMPANY_ID = "company_id";
    // 客服系统的类型
    private static String PROVIDER_OS_TYPE = "provider_os_type";
    // 用户系统的类型
    private static String CLIENT_OS_TYPE = "client_os_type";
    // 客服音频模式
    private static String PROVIDER_AUDIO_MODE = "provider_audio_mode";
    // 用户音频模式
    private static String CLIENT_AUDIO_MODE = "client_audio_mode";
    // 服务端输入法是否支持远程输入
    private static String REMOTE_IM_SUPPORT = "remote_im_support";
    // 画笔是否根据屏幕缩放
    private static String GRAPHIC_SCALE_SUPPORT = "graphic_scale_support";
    // 登录方式
    private static String AUTO_REGISTER = "auto_register";
    // 记录离线数据统计
    private static String DATA_STATISTIC = "data_statistic";
    // 保存的serviceid
    private static String SERVICE_ID = "service_id";
    // 远程开始服务时间
    private static String START_TIME = "start_time";
    // 保存登录用的国家区号
    private static String COUNTRY_CODE = "country_code";
    // 保存登录用的手机号码
    private static String PHONE_NUMBER = "phone_number";
    // 保存登录用的短信验证码
    private static String CAPTCHA = "captcha";
    /**
     * The value is stored under the key cutecom_id, so changing this string would lose ids already
     * saved.
     */
    private static String ZALNOLIO_ID = "cutecom_id";
    // 上次发送验证码的时间
    private static String LAST_SEND_CAPTCHA_TIME = "last_send_captcha_time";
    
    public static String rsa_md5 = "rsa_md5";
    
    private static final String DIY_EVENT = "diy_event";
    public static final String LOCKEDAPPS = "locked_apps";
    public static final String APP_UUID = "app_uuid";

    /**
     * Only init assigns this. The other methods read it, and those with a null check fall back to
     * defaults when it is unset.
     */
    private static SharedPreferences sp;
    private static final String IS_SUPT_ROTATE = "is_supt_rotate";

    /**
     * init.
     * 
     * @param context
     *            context.
     */
    public static synchronized void init(Context context) {
	// A null context leaves any earlier sp in place, so calling init again with null keeps the
	// file already opened.
	if (context != null) {
	    sp = context.getSharedPreferences(SHARED_PRE_NAME,
		    Context.MODE_PRIVATE);
	}

    }
    
    public static final String AUDIO_TRACK_MUTE = "audioTrackMute";
    // 远程是否监听自定义事件
    public static synchronized void setDIYevent(boolean diy) {
    	if(sp != null){
    		sp.edit().putBoolean(DIY_EVENT, diy).commit();
    	}
    }
    
    public static synchronized boolean getDIYevent() {

    	if (sp != null) {
    	    return sp.getBoolean(DIY_EVENT, false);
    	}

    	return false;
    }
    
    public static synchronized String getAppUUID() {
		if (sp != null) {
			return sp.getString(APP_UUID, "");
		}
		return "";
    }
    
    public static synchronized void setAppUUID(String uuid) {
		if (sp != null) {
			sp.edit().putString(APP_UUID, uuid).commit();
		}
    }
    /**
     * 设置上次一发验证码的时间.
     * 
     * @param context
     *            context.
     * @param time
     *            long.
     */
    public static synchronized void setLastSendCaptchaTime(Context context,
	    long time) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putLong(LAST_SEND_CAPTCHA_TIME, time).commit();
	    }
	}
    }

    public static synchronized long getLastSemdCaptchaTime(Context context) {
	if (context != null) {
	    if (sp != null) {
		// Returns 0 when no send time has been recorded yet.
		return sp.getLong(LAST_SEND_CAPTCHA_TIME, 0);
	    }
	}

	return 0;
    }

    public static synchronized void setZalnolioId(Context context,
	    String cuetcom_id) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putString(ZALNOLIO_ID, cuetcom_id).commit();
	    }
	}
    }

    public static synchronized String getZalnolioId(Context context) {
	if (context == null) {
	    return "";
	}

	if (sp != null) {
	    return sp.getString(ZALNOLIO_ID, "");
	}

	return "";
    }

    /**
     * set capthca.
     * 
     * @param context
     *            context.
     * @param captcha
     *            string.
     */
    public static synchronized void setCaptcha(Context context, String captcha) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putString(CAPTCHA, captcha).commit();
	    }
	}
    }

    public static synchronized String getCapthca(Context context) {
	if (context == null) {
	    return "";
	}

	if (sp != null) {
	    return sp.getString(CAPTCHA, "");
	}

	return "";
    }

    public static synchronized void setPhoneNumber(Context context,
	    String phoneNum) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putString(PHONE_NUMBER, phoneNum).commit();
	    }
	}
    }

    public static synchronized String getPhoneNumber(Context context) {
	if (context == null) {
	    return "";
	}

	if (sp != null) {
	    return sp.getString(PHONE_NUMBER, "");
	}

	return "";
    }

    public static synchronized void setCountryCode(Context context,
	    String countryCode) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putString(COUNTRY_CODE, countryCode).commit();
	    }
	}
    }

    public static synchronized String getCountryCode(Context context) {
	if (context == null) {
	    return "";
	}

	if (sp != null) {
	    return sp.getString(COUNTRY_CODE, "");
	}

	return "";
    }

    /**
     * 获取截屏的分辨率等级.
     * 
     * @param context
     *            context.
     */
    public static synchronized int getScreenShotScheme(Context context) {
	if (context != null) {
	    if (sp != null) {
		return sp.getInt(SCREENSHOT_SCHEME, 0);
	    }
	}

	return 0;
    }

    public static synchronized void setScreenShotScheme(Context context,
	    int scheme) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putInt(SCREENSHOT_SCHEME, scheme).commit();
	    }
	}
    }

    public static synchronized int getProviderOSType(Context context) {
	if (context != null) {
	    if (sp != null) {
		return sp.getInt(PROVIDER_OS_TYPE, 0);
	    }
	}

	return 0;
    }

    public static synchronized void setProviderOSType(Context context, int type) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putInt(PROVIDER_OS_TYPE, type).commit();
	    }
	}
    }

    public static synchronized int getClientOSType(Context context) {
	if (context != null) {
	    if (sp != null) {
		return sp.getInt(CLIENT_OS_TYPE, 0);
	    }
	}

	return 0;
    }

    public static synchronized void setClientOSType(Context context, int type) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putInt(CLIENT_OS_TYPE, type).commit();
	    }
	}
    }

    public static synchronized int getProviderAudioMode(Context context) {
	if (context != null) {
	    if (sp != null) {
		return sp.getInt(PROVIDER_AUDIO_MODE, 0);
	    }
	}

	return 0;
    }

    public static synchronized void setProviderAudioMode(Context context,
	    int type) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putInt(PROVIDER_AUDIO_MODE, type).commit();
	    }
	}
    }

    public static synchronized int getClientAudioMode(Context context) {
	if (context != null) {
	    if (sp != null) {
		return sp.getInt(CLIENT_AUDIO_MODE, 0);
	    }
	}

	return 0;
    }

    public static synchronized void setClientAudioMode(Context context,
	    int type) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putInt(CLIENT_AUDIO_MODE, type).commit();
	    }
	}
    }

    /**
     * 获取服务端的输入法是否支持远程输入的设置.
     */
    public static synchronized int getRemoteInputMethodSupport(Context context) {
	if (context != null) {
	    if (sp != null) {
		// Falls back to 1 both when the key is missing and when sp or context is null, unlike most
		// int settings here, which fall back to 0.
		return sp.getInt(REMOTE_IM_SUPPORT, 1);
	    }
	}

	return 1;
    }

    public static synchronized void setRemoteInputMethodSupport(
	    Context context, int support) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putInt(REMOTE_IM_SUPPORT, support).commit();
	    }
	}
    }

    /**
     * 获取画笔是否根据手机屏幕的分辨率缩放.
     */
    public static synchronized int getGraphicScaleSupport(Context context) {
	if (context != null) {
	    if (sp != null) {
		// Uses the same fallback of 1 as the remote input setting.
		return sp.getInt(GRAPHIC_SCALE_SUPPORT, 1);
	    }
	}

	return 1;
    }

    public static synchronized void setGraphicScaleSupport(Context context,
	    int support) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putInt(GRAPHIC_SCALE_SUPPORT, support).commit();
	    }
	}
    }

    public static synchronized boolean getAutoRegister(Context context) {
	if (context != null) {
	    if (sp != null) {
		// A missing flag reads as false, but a null context or sp returns true. A fresh install
		// therefore gives a different answer before init than after it.
		return sp.getBoolean(AUTO_REGISTER, false);
	    }
	}

	return true;
    }

    public static synchronized void setAutoRegister(Context context,
	    boolean support) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putBoolean(AUTO_REGISTER, support).commit();
	    }
	}
    }

    public static synchronized long getServiceId(Context context) {
	if (context != null) {
	    if (sp != null) {
		// -1 means no service id has been saved, whether the key is unset or sp is missing.
		return sp.getLong(SERVICE_ID, -1);
	    }
	}

	return -1;
    }

    public static synchronized void setServiceId(Context context,
	    long serviceId) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putLong(SERVICE_ID, serviceId).commit();
	    }
	}
    }

    public static synchronized long getStartTime(Context context) {
	if (context != null) {
	    if (sp != null) {
		// -1 stands for no recorded start time, in both the unset case and the pre-init case.
		return sp.getLong(START_TIME, -1);
	    }
	}

	return -1;
    }

    public static synchronized void setStartTime(Context context, long time) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putLong(START_TIME, time).commit();
	    }
	}
    }

    public static synchronized String getDataStatistic(Context context) {
	if (context == null) {
	    return "";
	}

	if (sp != null) {
	    return sp.getString(DATA_STATISTIC, "");
	}

	return "";
    }

    public static synchronized void setDataStatistic(Context context,
	    String data) {
	if (context != null) {
	    if (sp != null) {
		sp.edit().putString(DATA_STATISTIC, data).commit();
	    }
	}
    }

    public static synchronized void logoutUser(Context context) {
	if (context != null) {
	    // Removes the four login keys in a single commit. init must already have run, because sp
	    // is used here without a null check and a null sp throws NullPointerException.
	    sp.edit().remove(COUNTRY_CODE).remove(PHONE_NUMBER)
		    .remove(CAPTCHA).remove(ZALNOLIO_ID).commit();
	}
    }

    /**
     * 记录登录的信息.
     * 
     * @param context
     *            context.
     * @param countryCode
     *            国家
     * @param phoneNumber
     *            手机号码
     * @param zalnolioId
     *            cutecom登录id
     * @param captcha
     *            验证码
     */
    public static synchronized void recordLoginInfo(Context context,
	    String countryCode, String phoneNumber, String zalnolioId,
	    String captcha) {
	if (context != null && sp != null) {
	    SharedPreferences.Editor editor = sp.edit();
	    String country_code = sp.getString(COUNTRY_CODE, "");
	    String cutecom_id = sp.getString(ZALNOLIO_ID, "");
	    String phone_number = sp.getString(PHONE_NUMBER, "");
	    String cap = sp.getString(CAPTCHA, "");
	    // Only values that differ from the stored ones are queued. For example, a stored country
	    // code equal to countryCode is left untouched, and a null argument always counts as
	    // different. Android's putString with null removes the key.
	    if (!country_code.equals(countryCode)) {
		editor.putString(COUNTRY_CODE, countryCode);
	    }

	    if (!cutecom_id.equals(zalnolioId)) {
		editor.putString(ZALNOLIO_ID, zalnolioId);
	    }

	    if (!phone_number.equals(phoneNumber)) {
		editor.putString(PHONE_NUMBER, phoneNumber);
	    }

	    if (!cap.equals(captcha)) {
		editor.putString(CAPTCHA, captcha);
	    }

	    // commit runs even when nothing was queued, and its boolean result is only logged, not
	    // returned.
	    boolean commit = editor.commit();
	    Logger.getInstance().d("recordLoginInfo result:" + commit);
	}
    }

    /**
     * get is Support Rorate method.
     * 
     * @return boolean. true if support.
     */
    public static synchronized boolean getSuptRotate() {
	if (sp != null) {
	    // Reads true until something is written, including before init.
	    return sp.getBoolean(IS_SUPT_ROTATE, true);
	}
	return true;

    }

    public static synchronized void setSuptRotate(int support) {
	if (sp != null) {
	    // Only the exact value 1 stores true; 0, 2 or -1 all store false.
	    sp.edit().putBoolean(IS_SUPT_ROTATE, support == 1).commit();
	}
    }
}
