/*
 * Holds one reply from the update server: a result code, a download address, an expected MD5
 * string, a text message and a storage flag. fromJson builds an instance from the reply's JSON
 * text, and the Parcelable members flatten it for passing between components. ServiceUpdater reads
 * these fields to choose its next step.
 */
package com.zalnolio.cchelper.sdk.utils.ota;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class ServiceInfo implements Parcelable {

	/**
	 * ServiceUpdater reads 1 as the request to save the download under the external downloads
	 * directory; any other value, including a missing key (0), means the cache directory.
	 */
	private int sdPath;
	/**
	 * ServiceUpdater acts on 0, 1 and 2, and treats any other code as a failure.
	 */
	private int result;
	private String url;
	private String md5;
	private String message;

	/**
	 * @return the sdPath
	 */
	public int getSdPath() {
		return sdPath;
	}

	/**
	 * @param sdPath
	 *            the sdPath to set
	 */
	public void setSdPath(int sdPath) {
		this.sdPath = sdPath;
	}

	/**
	 * @return the result
	 */
	public int getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the md5
	 */
	public String getMd5() {
		return md5;
	}

	/**
	 * @param md5
	 *            the md5 to set
	 */
	public void setMd5(String md5) {
		this.md5 = md5;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Returns null when msg is null, empty or not valid JSON; the parse error is only printed.
	 * Missing keys become 0 or "", so {"result":1,"url":"x"} yields result 1, url "x", md5 "",
	 * message "" and sdPath 0.
	 */
	public static ServiceInfo fromJson(String msg) {
		ServiceInfo parser = null;
		if (!TextUtils.isEmpty(msg)) {
			try {
				JSONObject js = new JSONObject(msg);
				ServiceInfo info = new ServiceInfo();
				info.setResult(js.optInt("result"));
				info.setMd5(js.optString("md5"));
				info.setUrl(js.optString("url"));
				info.setMessage(js.optString("msg"));
				info.setSdPath(js.optInt("sd_path"));
				parser = info;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return parser;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Four fields are written in this fixed order, so any reader must read them back in the
		// same order.
		dest.writeInt(result);
		dest.writeString(url);
		dest.writeString(md5);
		dest.writeString(message);
	}

	public static Parcelable.Creator<ServiceInfo> CREATOR = new Parcelable.Creator<ServiceInfo>() {

		public ServiceInfo createFromParcel(Parcel source) {
			return createServiceInfo(source);
		}

		public ServiceInfo[] newArray(int size) {
			return newServiceInfoArray(size);
		}

		public ServiceInfo createServiceInfo(Parcel source) {
			return null;
		}

		// Returns an array of the requested length with every slot null.
		public ServiceInfo[] newServiceInfoArray(int size) {
			return new ServiceInfo[size];
		}
	};

}
