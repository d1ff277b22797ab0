/*
 * Asks a server whether a companion package needs an update, downloads the package file, checks
 * its MD5 and hands it to the system installer. requestUpdate stores the context and listener,
 * reads the installed version and sends an encrypted POST. The asynchronous reply is parsed into a
 * ServiceInfo and posted to the handler as a message code. The handler reports a status to the
 * listener or, when there is no listener, downloads or shows a toast. One shared instance keeps
 * the last reply, context and storage choice, so startDownload only acts after a successful reply.
 */
package com.zalnolio.cchelper.sdk.utils.ota;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.rtc.util.AsyncHttpURLConnection;
import com.zalnolio.cchelper.sdk.utils.FileDownloader;
import com.zalnolio.cchelper.sdk.utils.RSAUtils_php;
import com.zalnolio.cchelper.sdk.utils.RequestParamParseUtil;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

public class ServiceUpdater {

	private ServiceInfo serviceInfo;
	private Context mContext;
	private Logger mLogger = Logger.getInstance();
	private UpdateListener listener;
	// ota 需要更新的service 版本号
	private int serviceVersionCode = -1;

	/**
	 * Message codes: 2 means an update is available, 3 means none was found, 4 means failure and 5
	 * means server result 2. Every message is dropped while no context has been set.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mContext == null)
				return;
			switch (msg.what) {
			case 2:
				if (listener != null) {
					// Example: an installed versionCode of 12 gives status 2, while an absent
					// package (-1) gives status 3.
					listener.onStatusChanged(serviceVersionCode > 0 ? 2 : 3);
				} else {
					startDownload();
				}
				break;
			case 3:
				if (listener != null) {
					listener.onStatusChanged(0);
				} else {
					String message = (String) msg.obj;
					Toast toast = Toast.makeText(mContext, message + "", Toast.LENGTH_LONG);
					toast.show();
					mLogger.d("ota download service not found !" + message);

				}
				break;
			case 4:
				mLogger.d("ota  download service falied!");
				if (listener != null) {
					listener.onStatusChanged(4);
				}
				break;
			case 5:
				if (listener != null) {
					listener.onStatusChanged(1);
				}
				break;
			}
		}
	};

	/**
	 * Yields -1 when the package is not installed, because the lookup exception is swallowed.
	 */
	private int getServiceVersionCode(Context mContext, String packageName) {
		int serviceVersion = -1;
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			serviceVersion = pkgInfo.versionCode;
		} catch (NameNotFoundException e) {
		}

		return serviceVersion;
	}

	private ServiceUpdater() {

	}

	private static ServiceUpdater instance;

	public static ServiceUpdater getInstance() {
		// Locking on the class makes concurrent first calls create a single instance.
		synchronized (ServiceUpdater.class) {
			if (instance == null) {
				instance = new ServiceUpdater();
			}
			return instance;
		}
	}

	/**
	 * A null context returns without any callback. Errors while building, encrypting or sending
	 * the request are only logged, so the listener hears nothing in that case.
	 */
	public void requestUpdate(Context mContext, String requestUrl, UpdateListener listener) {
		if (mContext == null)
			return;
		this.mContext = mContext;
		this.listener = listener;
		if (TextUtils.isEmpty(requestUrl)) {
			requestUrl = ServerUrls.serviceUpdateUrl;
		}
		// Read before the request so that handler case 2 can tell an installed package from a
		// missing one.
		this.serviceVersionCode = getServiceVersionCode(mContext, "com.zalnolio.cloudcc.service");
		try {
			String msg = RequestParamParseUtil.paramsDownloadService(this.mContext);
			mLogger.d("ota  request service url = " + requestUrl + ", message = " + msg);
			String encryptMsg = RSAUtils_php.encryptDataByPublicKey(msg);
			AsyncHttpURLConnection httpUrlConnection = new AsyncHttpURLConnection("POST", requestUrl, encryptMsg,
					new AsyncHttpURLConnection.AsyncHttpEvents() {

						@Override
						public void onHttpError(String errorMessage) {
							mLogger.d("ota request errorMessage =" + errorMessage);
							mHandler.obtainMessage(4).sendToTarget();
						}

						@Override
						public void onHttpComplete(String response) {
							mLogger.d("ota request response =" + response);
							serviceInfo = ServiceInfo.fromJson(response);
							if (serviceInfo == null) {
								mHandler.obtainMessage(4).sendToTarget();
								return;
							}

							int result = serviceInfo.getResult();
							mLogger.d("ota request service info result =" + result);
							// Server result 0 becomes message 3, result 1 becomes 2 and result 2
							// becomes 5. Any other code, like an unparseable reply, becomes 4.
							switch (result) {
							case 0:
								sendMessage(3, serviceInfo.getMessage());
								break;
							case 1:
								if (serviceInfo.getSdPath() == 1) {
									useExternalDir = true;
								} else {
									useExternalDir = false;
								}
								sendMessage(2, serviceInfo);
								break;
							case 2:
								sendMessage(5, serviceInfo.getMessage());
								break;
							default:
								mHandler.obtainMessage(4).sendToTarget();
								break;
							}

						}

					});
			httpUrlConnection.send();
		} catch (Exception e) {
			e.printStackTrace();
			mLogger.d("ota requestservice exception = " + e.getMessage());
		}
	}

	/**
	 * Written by the reply callback and read by downloadService to choose the save directory.
	 */
	private boolean useExternalDir = false;

	private void sendMessage(int what, Object obj) {
		Message msg = mHandler.obtainMessage(what);
		msg.obj = obj;
		msg.sendToTarget();
	}

	/**
	 * Listeners call this after status 2 or 3; without a successful reply it silently does
	 * nothing.
	 */
	public void startDownload() {
		if (mContext == null || serviceInfo == null) {
			return;
		}
		serviceInfo.getResult();
		String downloadUrl = serviceInfo.getUrl();
		downloadService(mContext, downloadUrl);
	}

	private void downloadService(final Context context, String downloadUrl) {
		File dir = null;
		if (!useExternalDir) {
			dir = new File(context.getCacheDir(), "cchelper_service" + ".apk");
		} else {
			dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "cchelper_service" + ".apk");
		}
		// The file name is fixed, so an earlier download is deleted before a new one starts.
		if (dir.exists()) {
			dir.delete();
		}

		final String saveFile = dir.getPath();
		// Captured now so that the check uses the MD5 from the reply that started this download.
		final String expectedMd5 = serviceInfo != null ? serviceInfo.getMd5() : null;
		FileDownloader http = new FileDownloader(downloadUrl, saveFile, new FileDownloader.Callback() {

			@Override
			public void onDownloadFailed(String msg) {
				mLogger.d("download failed " + msg);
			}

			@Override
			public void onDownloadSuccess(String file) {
				// An empty expected MD5 also fails here, so the file is deleted and nothing is
				// installed or reported.
				if (!matchesMd5(file, expectedMd5)) {
					mLogger.d("download md5 mismatch " + file);
					new File(file).delete();
					return;
				}
				// Makes the file readable by other users, so the installer can read it from this
				// app's private directory.
				String permission = "chmod 644 " + file;
				try {
					Runtime.getRuntime().exec(permission);
					Uri uri = Uri.parse("file://" + file);
					mLogger.d("download onSuccess url " + uri);
					installApk(context, uri);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		});
		http.send();
	}

	/**
	 * Streams the file in 8 KB chunks and builds lowercase hex, where byte -1 gives "ff" and byte
	 * 10 gives "0a". The result is compared to the trimmed expected value, ignoring case. Any read
	 * or digest error yields false.
	 */
	private static boolean matchesMd5(String file, String expectedMd5) {
		if (TextUtils.isEmpty(expectedMd5)) {
			return false;
		}
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString().equalsIgnoreCase(expectedMd5.trim());
		} catch (Exception e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void installApk(Context context, Uri filepath) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("application/vnd.android.package-archive");
		intent.setData(filepath);
		// Replaces both earlier calls, since setType clears the data and setData clears the type.
		intent.setDataAndType(filepath, "application/vnd.android.package-archive");
		// Needed because the context may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}

	/**
	 * Status values: 0 means no update found, 1 means server result 2, 2 means an update for an
	 * installed package, 3 means an update for a missing package and 4 means failure.
	 */
	public interface UpdateListener {
		void onStatusChanged(final int status);
	}

}
