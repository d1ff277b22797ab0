package com.zalnolio.cchelper.sdk.graphic.capture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

/**
 * Hosts the media projection consent request for ScreenCapture and hands the user's answer back to
 * it.
 */
public class RequetAuthorizationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("devlog", "RequetAuthorizationActivity oncreate");
		// Must run before any content view is set, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScreenCapture.getInstance().requestMediaProjection(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("devlog", "RequetAuthorizationActivity onDestroy");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("devlog", "RequetAuthorizationActivity onNewIntent");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("devlog", "RequetAuthorizationActivity onResume");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("devlog", "RequetAuthorizationActivity onStop");
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("devlog", "RequetAuthorizationActivity onActivityResult  " +requestCode +"/ "+resultCode);
		// The consent result arrives at this Activity, so it has to be forwarded for capture to
		// start.
		ScreenCapture.getInstance().onActivityResult(requestCode, resultCode, data);
	}

}
