/*
 * Base activity that on create reads the network state, subscribes to CCHelperReceiver.netEvents,
 * records the screen size and registers itself with ActivityTaskManager under its local class
 * name. onNetChange updates the shared state and calls unConnectNotify, a log-only hook subclasses
 * can override, when isConnect is false. The subscription lasts only while resumed: onPause
 * removes it and onResume restores it.
 */
package com.evvotec.cchelper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.zalnolio.cchelper.sdk.receiver.CCHelperReceiver;
import com.zalnolio.cchelper.sdk.utils.NetUtils;
import com.evvotec.cchelper.utils.ActivityTaskManager;

public class CChelperBaseActivity extends FragmentActivity implements CCHelperReceiver.NetEvent{
	protected InputMethodManager inputMethodManager;
	/**
	 * Static, so every instance sees the last state reported to any of them.
	 */
	protected static int netState;
	public int screenWidth;
	public int screenHeight;
	public int mWidth;
	public int mHeight;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initNet();
		initScreen();
		ActivityTaskManager.getInstance().putActivity(getLocalClassName(), this);
	}
	
	private void initNet() {
		netState = NetUtils.getNetworkState(this);
		// Added here before the first onResume; the contains check there avoids a second entry.
		CCHelperReceiver.netEvents.add(this);
		checkNetState();
	}

	private void initScreen() {
		//软件盘
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//屏幕
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		// Pixel size read once at creation.
		screenWidth = mWidth;
		screenHeight = mHeight;
	}

	//检测网络状态，处理是否显示unConnectNotify
	protected void checkNetState() {
		if (!isConnect()) {
			unConnectNotify();
		}
	}

	//默认提示无网
	protected void unConnectNotify() {
		Log.d("helperdev", getLocalClassName()+"----no net connect!");
		
	}
	
	public void onNetChange(int netState) {
		CChelperBaseActivity.netState = netState;
		checkNetState();
	}
	
	public boolean isConnect() {
		// Zero from the network state means no connection; any other value counts as connected.
		return netState != 0;
	}
	
	protected void hideSoftKeyboard() {
		// The current focus supplies the window token, so nothing is hidden when no view has
		// focus.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				&& getCurrentFocus() != null)
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
	}

	protected void onBackAction() {
		finish();
	}
	
	protected void onBackAction(int resultCode) {
		setResult(resultCode);
		finish();
	}
	
	protected void onBackAction(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}


	
	public View inflate(int viewid) {
		// With a null parent, the root's layout params from the XML are not applied.
		return LayoutInflater.from(this).inflate(viewid, null);
	}
	
	
	protected void onResume() {
		super.onResume();
		// Back from onPause, which took this screen off the list.
		if (!CCHelperReceiver.netEvents.contains(this)) {
			CCHelperReceiver.netEvents.add(this);
		}
	}

	protected void onPause() {
		// Removed before super so no network callback reaches a paused screen.
		CCHelperReceiver.netEvents.remove(this);
		super.onPause();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onRestart() {
		super.onRestart();
	}

	protected void onDestroy() {
		super.onDestroy();
		CCHelperReceiver.netEvents.remove(this);
	}
}
