package com.zalnolio.cchelper.sdk.apkforward;

import android.content.Context;
import android.net.Uri;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.net.ServerMessageClient;
import com.zalnolio.cchelper.sdk.utils.ota.ServiceUpdater;

/**
 * Listens to one transfer of ApkForwardManager (through the file transfer server) or ApkReceiver
 * (straight from the helper's phone): a received file is acknowledged to the server and handed to
 * the installer; the failures are only logged, the sender learns of them by the missing ack.
 */
public class ApkInstaller implements ApkReceiveListener, ApkReceiveCallback {

	private Logger mLogger = Logger.getInstance();
	private Context context;
	private ServerMessageClient server;
	private String sessionUuid;

	public ApkInstaller(Context context, ServerMessageClient server, String sessionUuid) {
		this.context = context;
		this.server = server;
		this.sessionUuid = sessionUuid;
	}

	@Override
	public void onFileReceived(String fileName) {
		mLogger.d("apk received:" + fileName);
		server.sendApkTransferAck(sessionUuid);
		ServiceUpdater.installApk(context, Uri.parse("file://" + fileName));
	}

	private void onFailed(String reason) {
		mLogger.e("apk transfer " + sessionUuid + " failed: " + reason);
	}

	@Override
	public void onConnectError() { onFailed("connect error"); }

	@Override
	public void onConnectTimeout() { onFailed("connect timeout"); }

	@Override
	public void onConnectionLost() { onFailed("connection lost"); }

	@Override
	public void onDisconnected() { onFailed("disconnected"); }

	// ApkForwardManager's login result
	@Override
	public void onLoginResult(boolean accepted) {
		if (!accepted) {
			onFailed("login refused");
		}
	}

	@Override
	public void onTransferFailed() { onFailed("no space"); }

	@Override
	public void onDataTimeout() { onFailed("data timeout"); }

	@Override
	public void onSdcardUnmounted() { onFailed("storage unmounted"); }

	@Override
	public void onCreateFileFailed() { onFailed("create file"); }

	@Override
	public void onWriteError() { onFailed("write error"); }

	@Override
	public void onCancelled() { onFailed("cancelled"); }
}
