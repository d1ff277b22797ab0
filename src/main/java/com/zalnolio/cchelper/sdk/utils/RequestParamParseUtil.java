/*
 * Builds the JSON request bodies the SDK sends as strings: user status queries, ICE server
 * fetches, RSA public key exchange, service info updates, user login, broker queries, automatic
 * registration and service downloads. Most bodies combine device and app details from InfoUtil,
 * DeviceInfo, Build and RemoteAssistanceManager with a check_key field, which
 * NativeRSAUtils.native_encrypt produces from one chosen value with argument 3. Each builder
 * catches and logs exceptions raised inside its try block. On failure paramsQueryStatus returns
 * whatever it had already added, paramsICEServerFetcher returns a body holding only the type, and
 * the rest return "", so callers must handle an empty string.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;
import com.zalnolio.cloudcc.utils.NativeRSAUtils;

import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestParamParseUtil {
	
	/**
	 * Adds the user names in list order under users, and check_key encrypts the fixed word
	 * query_status. A null list throws inside the try, so the result is "{}". If only the
	 * encryption fails, the users array is still returned.
	 */
	public static String paramsQueryStatus(ArrayList<String> listUser){
		
		JSONObject json = new JSONObject();
		try {
			JSONArray arr = new JSONArray();
			for (String user : listUser) {
				arr.put(user);
			}
			json.put("users", arr);
			json.put("check_key", NativeRSAUtils.native_encrypt("query_status", 3));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("dxt", "paramsQueryStatus e = "+e.getMessage());
		}
		return json.toString();
	}
	
	public static String paramsICEServerFetcher(){
		JSONObject json = new JSONObject();
		try {
			json.put("type", "ice_server");
			// local and remote are two independent random UUIDs with the dashes removed, so each
			// is 32 hex characters and they differ on every call.
			String local = UUID.randomUUID().toString().trim().replaceAll("-", "");
			String remote = UUID.randomUUID().toString().trim().replaceAll("-", "");
			json.put("local", local);
			json.put("remote", remote);
			json.put("check_key", NativeRSAUtils.native_encrypt("ice_server", 3));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("dxt", "paramsICEServerFetcher e = "+e.getMessage());
			// The fallback still names the request type, so a failure here yields a usable body
			// rather than "".
			return "{\"type\":\"ice_server\"}";
		}
		return json.toString();
	}
	
	/**
	 * Sends the modulus and public exponent as encoded by RsaUtils, with no check_key. Returns ""
	 * if either encoding or a put fails.
	 */
	public static String paramsRSAJson(RSAPublicKey publicKey){
		
		JSONObject obj = new JSONObject();
		try {
			// 获取公钥
			String modulus = RsaUtils.encodeModulus(publicKey);
			String exponent = RsaUtils.encodeExponent(publicKey);
			obj.put("modulus", modulus);
			obj.put("public_exponent", exponent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("dxt", "paramsRSAJson e = "+e.getMessage());
			return "";
		}
		return obj.toString();
	
	}
	
	public static String paramsUpdataServiceInfo(Context context){
		
		JSONObject obj = new JSONObject();
		try {
			InfoUtil i = new InfoUtil();
			DeviceInfo p = new DeviceInfo();
			String device_imei = i.getDeviceId(context);
			String phone_type = p.getModel();
			String btmac = p.getBTMac(context);
			String packageName = i.getAppPackageName(context);
			String appName = i.getAppName(context);
			String company = Build.MANUFACTURER;
			String appKey = i.getAppKey(context);
			String appVersion = InfoUtil.getAppVersionName(context);
			String sdk_version = RemoteAssistanceManager.getCurrentVersion();
			String android_version = p.getAndroidVersion();
			// The version code of the named service package is sent as a string under
			// service_status. check_key encrypts the app key. This body uses camelCase names such
			// as deviceId and packageName, while paramsAutoRegister sends the same details under
			// snake_case names.
			int service_status = i.getServiceVersionCode(context, "com.zalnolio.cloudcc.service");
			String service_version = i.getServiceAppVersionName(context, "com.zalnolio.cloudcc.service");
			obj.put("btmac", btmac);
			obj.put("model", phone_type);
			obj.put("deviceId", device_imei);
			obj.put("packageName", packageName);
			obj.put("appName", appName);
			obj.put("company", company);
			obj.put("appkey", appKey);
			obj.put("app_version", appVersion);
			obj.put("sdk_version", sdk_version);
			obj.put("os_version", android_version);
			obj.put("check_key", NativeRSAUtils.native_encrypt(appKey, 3));
			obj.put("service_status", String.valueOf(service_status));
			obj.put("service_version", service_version);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("dxt", "paramsUpdataServiceInfo e = "+e.getMessage());
			return "";
		}
		return obj.toString();
	}
	
	public static String paramsRequestUser(Context context,String country_code,String user_id,String security_code,String mobAppKey){
	
		JSONObject json = new JSONObject();
		try {
			InfoUtil i = new InfoUtil();
			DeviceInfo p = new DeviceInfo();
			String device_imei = i.getDeviceId(context);
			String phone_type = p.getModel();
			String device_factory = Build.MANUFACTURER;
			String app_key = i.getAppKey(context);
			String sdk_version = RemoteAssistanceManager.getCurrentVersion();
			String os_version = p.getAndroidVersion();
			json.put("user_id", user_id);
			// TextUtils.isEmpty treats null and "" alike. Without a mobAppKey, the security code
			// is sent as its InfoUtil.MD5 result; with one, it is sent unchanged.
			if(TextUtils.isEmpty(mobAppKey)){
				json.put("security_code", InfoUtil.MD5(security_code));
			}else{
				json.put("security_code", security_code);
			}
			json.put("phone_type", phone_type);
			json.put("device_imei", device_imei);
			json.put("device_factory", device_factory);
			json.put("country_code", country_code);
			json.put("app_key", app_key);
			// Android's JSONObject.put with a null value removes the key, so a null mobAppKey
			// leaves mob_appkey out of the body.
			json.put("mob_appkey", mobAppKey);
			json.put("sdk_version", sdk_version);
			json.put("os_version", os_version);
			// check_key here is derived from user_id, not from the app key.
			json.put("check_key", NativeRSAUtils.native_encrypt(user_id, 3));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("dxt", "paramsRequestUser e = "+e.getMessage());
			return "";
		}
		return json.toString();
	}
	
	public static String paramsRequestQueryBroker(Context context,String project_name,String zalnolio_id,String phone_number){
		
		JSONObject json = new JSONObject();
		// InfoUtil and DeviceInfo are created before the try, so an exception from their
		// constructors reaches the caller instead of producing "".
		InfoUtil i = new InfoUtil();
		DeviceInfo p = new DeviceInfo();
		try {
			String app_key = i.getAppKey(context);
			String app_version = InfoUtil.getAppVersionName(context);
			String sdk_version = RemoteAssistanceManager.getCurrentVersion();
			String device_imei = i.getDeviceId(context);
			String phone_type = p.getModel();
			// The manufacturer comes from DeviceInfo.getManufacturer, whereas several other
			// builders read Build.MANUFACTURER directly.
			String device_factory = p.getManufacturer();
			json.put("project_name", project_name);
			json.put("app_key", app_key);
			json.put("zalnolio_id", zalnolio_id);
			json.put("phone", phone_number);
			json.put("sdk_version", sdk_version);
			json.put("app_version", app_version);
			json.put("deviceId", device_imei);
			json.put("model", phone_type);
			json.put("manufacturer", device_factory);
			json.put("check_key", NativeRSAUtils.native_encrypt(app_key, 3));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("dxt", "paramsRequestQueryBroker e = "+e.getMessage());
			return "";
		}
		return json.toString();
	}
	
	public static String paramsAutoRegister(Context context){
	
		JSONObject json = new JSONObject();
		InfoUtil i = new InfoUtil();
		DeviceInfo p = new DeviceInfo();
		try {
			String phone_type = p.getModel();
			// The getBTMac value is sent as btmac and is also the value check_key encrypts, while
			// device_id carries the getDeviceId value.
			String device_id = p.getBTMac(context);
			String device_imei = i.getDeviceId(context);
			String package_name = i.getAppPackageName(context);
			String app_name = i.getAppName(context);
			String company = Build.MANUFACTURER;
			String app_key = i.getAppKey(context);
			String app_version = InfoUtil.getAppVersionName(context);
			String sdk_version = RemoteAssistanceManager.getCurrentVersion();
			String os_version = p.getAndroidVersion();
			String service_status = String.valueOf(i.getServiceVersionCode(context,"com.zalnolio.cloudcc.service"));
			String service_version = i.getServiceAppVersionName(context,"com.zalnolio.cloudcc.service");
			json.put("model", phone_type);
			json.put("btmac", device_id);
			json.put("device_id", device_imei);
			json.put("package_name", package_name);
			json.put("app_name", app_name);
			json.put("company", company);
			json.put("app_key", app_key);
			json.put("app_version",app_version);
			json.put("sdk_version", sdk_version);
			json.put("os_version", os_version);
			json.put("service_status", service_status);
			json.put("service_version", service_version);
			json.put("check_key", NativeRSAUtils.native_encrypt(device_id, 3));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("dxt", "paramsAutoRegister e = "+e.getMessage());
			return "";
		}
		return json.toString();
	}
	
	public static String paramsDownloadService(Context context){
		
		InfoUtil i = new InfoUtil();
		DeviceInfo p = new DeviceInfo();
		JSONObject json = new JSONObject();
		try {
			String phone_type = p.getModel();
			String device_id = p.getBTMac(context);
			String package_name = i.getAppPackageName(context);
			String company = p.getManufacturer();
			String app_key = i.getAppKey(context);
			String app_version = InfoUtil.getAppVersionName(context);
			String service_version = i.getServiceAppVersionName(context,"com.zalnolio.cloudcc.service");
			// Fingerprint of the app's own package, taken from the context's getPackageName.
			String fingerprint = CChelperToolUtil.getMd5FingerPrint(context, context.getPackageName());
			json.put("manufacture", company);
			json.put("model", phone_type);
			json.put("btmac", device_id);
			json.put("package_name", package_name);
			json.put("app_key", app_key);
			json.put("app_fingerprint", fingerprint);
			json.put("service_version", service_version);
			json.put("app_version", app_version);
			// Put as the number 0, not a string, unlike the string-valued fields beside it.
			json.put("product_type", 0);
			// As in paramsAutoRegister, check_key encrypts the getBTMac value.
			json.put("check_key", NativeRSAUtils.native_encrypt(device_id, 3));
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("dxt", "paramsDownloadService e = "+e.getMessage());
			return "";
		}
		return json.toString();
	}
	
	
}
