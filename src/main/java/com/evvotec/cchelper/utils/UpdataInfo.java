package com.evvotec.cchelper.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Answer of the app update check: result 1 = forced update, 2 = optional update; the offered
 * version and the url of its apk.
 */
public class UpdataInfo implements Parcelable {

	private int result;
	private String version;
	private String url;

	public int getResult() {
		return result;
	}

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * @return null when the answer is empty or not JSON
	 */
	public static UpdataInfo createFromJson(String msg) {
		UpdataInfo parser = null;
		if (!TextUtils.isEmpty(msg)) {
			try {
				JSONObject js = new JSONObject(msg);
				UpdataInfo info = new UpdataInfo();
				info.result = js.optInt("result");
				info.version = js.optString("version");
				info.url = js.optString("url");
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
		dest.writeInt(result);
		dest.writeString(version);
		dest.writeString(url);
	}

	public static final Parcelable.Creator<UpdataInfo> CREATOR = new Parcelable.Creator<UpdataInfo>() {

		public UpdataInfo createFromParcel(Parcel source) {
			UpdataInfo info = new UpdataInfo();
			info.result = source.readInt();
			info.version = source.readString();
			info.url = source.readString();
			return info;
		}

		public UpdataInfo[] newArray(int size) {
			return new UpdataInfo[size];
		}
	};
}
