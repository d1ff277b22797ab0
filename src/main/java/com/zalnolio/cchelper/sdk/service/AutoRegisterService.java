package com.zalnolio.cchelper.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalnolio.cchelper.sdk.RemoteAssistanceManager;

/**
 * Started by CCHelperReceiver when the network comes back. As at the SDK's start (where the
 * certificate request may have failed for want of a network), it fetches and loads the
 * certificate, then runs the auto-register request, which does nothing once the device has been
 * registered.
 */
public class AutoRegisterService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		RemoteAssistanceManager.getInstance().initRsa(getApplicationContext());
		return START_NOT_STICKY;
	}
}
