package com.zalnolio.cchelper.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalnolio.cchelper.sdk.download.AutoRegisterThread;

/**
 * Started by CCHelperReceiver when the network comes back. It runs the auto-register request,
 * which does nothing once the device has been registered.
 */
public class AutoRegisterService extends Service {
	private AutoRegisterThread registerThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Never while an earlier AutoRegisterThread is alive.
		if (registerThread == null || !registerThread.isAlive()) {
			registerThread = new AutoRegisterThread(getApplicationContext());
			registerThread.start();
		}
		return START_NOT_STICKY;
	}
}
