/*
 * Holds screen-capture and session settings as public static fields shared across the process. The
 * fields are reset to defaults when the class loads and rewritten by init from a JSON object. init
 * restores the defaults first and then overwrites each field whose key is present, so a missing
 * key falls back to its default rather than to a value from an earlier init. The exceptions are
 * sms_reg and sms_contains, which the reset does not touch, so they keep their last value.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.util.Log;

import org.json.JSONObject;

public final class SystemProperty {

	/**
	 * company id
	 * 公司id
	 */
	public static int SC_company_id = -1;
	
	/**
	 * 横竖屏
	 */
	public static int SC_rotation = -1;
	/**
	 * 图片质量 [0,100]
	 */
	public static int SC_quality = 35;
	
	/**
	 * 图片宽度
	 */
	public static int SC_display_pixels = 500; 
	
	/**
	 * sendMode
	 */
	public static int SC_send_mode = 0;
	
	/**
	 * 非真机画笔模式 0大画板,1为小画板
	 */
	public static int SC_graphic_mode = 0;
	
	/**
	 * 白名单
	 */
	public static String packApps = "";
	
	/**
	 * 正则表达式去匹配短信内容
	 */
	public static String SC_smsReg = "(?<![0-9])([0-9]{4})(?![0-9])";
	
	public static String SC_contains = "示例助手";
	
	/**
	 * capture_mode 0:DISPLAY_VIRTUAL, 1:DISPLAY_REAL.
	 */
	public static int SC_capture_mode = 0;
	
	/**
	 * buffer_size. 
	 */
	public static int SC_buffer_size = 3;
	
	static {
		initToDefaultValue();
	}
	
	/**
	 * 恢复系统变量为默认值.
	 */
	private static void initToDefaultValue(){
		Log.d("dongxt", "system property init");
		SC_company_id = -1;
		SC_rotation = -1;
		SC_quality = 35;
		SC_display_pixels = 500;
		SC_send_mode = 0;
		SC_graphic_mode = 0;
		
		SC_capture_mode = 0;
		SC_buffer_size = 3;
		packApps = "";
	}
	
	/**
	 * init from property.
	 * @param jsObj obj.
	 */
	public static void init(JSONObject jsObj) {
	    initToDefaultValue();
		// Keys are read in order inside one try. A value getInt cannot convert, such as a
		// non-numeric quality, stops all later keys from being read, while fields already set keep
		// their new values. A null jsObj is caught here too and leaves every reset field at its
		// default.
		try {
			if(jsObj.has("rotation")){
				int rotation = jsObj.getInt("rotation");
				SC_rotation = rotation;
			}
			if(jsObj.has("quality")){
				int quality = jsObj.getInt("quality");
				// A quality of 0 or below is ignored, so the default of 35 remains.
				if(quality > 0){
					SC_quality = quality;
				}
			}
			if(jsObj.has("display_pixels")){
				SC_display_pixels = jsObj.getInt("display_pixels");
			}
			if(jsObj.has("send_mode")){
				SC_send_mode = jsObj.getInt("send_mode");
			}
			if(jsObj.has("graphic_mode")){
				SC_graphic_mode = jsObj.getInt("graphic_mode");
			}
			if (jsObj.has("package_name")) {
			    packApps = jsObj.getString("package_name");
			}
			if (jsObj.has("id")) {
			    // optInt returns 0 for a non-numeric id instead of throwing, so a bad id never
			    // stops the keys after it.
			    SC_company_id = jsObj.optInt("id");
			}
			if (jsObj.has("capture_mode")) {
			    SC_capture_mode = jsObj.getInt("capture_mode");
			}
			if (jsObj.has("buffer_size")) {
			    SC_buffer_size = jsObj.getInt("buffer_size");
			}
			if (jsObj.has("sms_reg")) {
			    SC_smsReg = jsObj.getString("sms_reg");
			}
			
			if (jsObj.has("sms_contains")) {
			    SC_contains = jsObj.getString("sms_contains");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d("dongxt", "init complete. " + getPrintlnString());
	}
	
	public static String getPrintlnString() {
	    // Fields are joined by newlines in a fixed order; the two SMS fields are not included.
	    return "system property " + SC_company_id + "\n" + SC_rotation + "\n" + SC_quality + "\n" + SC_display_pixels + "\n" + SC_send_mode + "\n" + SC_graphic_mode + "\n" + SC_capture_mode + "\n" + SC_buffer_size + "\n" + packApps;
	}
}
