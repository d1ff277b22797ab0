/*
 * Process-wide registry that holds one DialogStatusListener per dialog type, and defines the type
 * codes and cancel broadcast actions that DialogActivity reads. A listener must be added before
 * the activity's onCreate to be seen, and the activity removes it when destroyed. Every map access
 * goes through a synchronized method on the single instance.
 */
package com.evvotec.cloudcc.dialog;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DialogManager {
	public static String packageName = DialogManager.class.getPackage().getName();
	/**
	 * Action names carry the package name with no separator, e.g. "cc_exit_cancel" followed by
	 * "com.evvotec.cloudcc.dialog".
	 */
	public final static String ShareScreenCancel = "cc_share_screen_cancel" + packageName;
	public final static String ExitCancel = "cc_exit_cancel" + packageName;
	public final static String SdkUpdateCancel = "cc_sdk_update_cancel" + packageName;
	
	public final static int ShareScreen = 2;
	public final static int Exit = 8;
	public final static int SdkUpdate = 9;
	public final static int Phone = 10;
	
	public static DialogManager mInstance;
	/**
	 * Set back to true by every exit path of the phone dialog.
	 */
	public boolean callOnce = true;
	private Map<Integer, DialogStatusListener> map = new HashMap<Integer, DialogStatusListener>();

	public static DialogManager getInstance() {
		synchronized (DialogManager.class) {
			if (mInstance == null) {
				mInstance = new DialogManager();
			}
			return mInstance;
		}
	}

	public synchronized void addInterface(int key, DialogStatusListener dif) {
		Log.d("dongxt", "addInterface key = " + key);
		// A second listener for the same type replaces the first.
		map.put(key, dif);
	}

	public synchronized void removeInterface(int key) {
		Log.d("dongxt", "removeInterface key = " + key);
		if (!map.isEmpty()) {
			map.remove(key);
		}
	}

	public synchronized DialogStatusListener getInterface(int key) {
		Log.d("dongxt", "getInterface key = " + key);
		// Null when no listener is stored for the key.
		return !map.isEmpty() ? map.get(key) : null;
	}

}
