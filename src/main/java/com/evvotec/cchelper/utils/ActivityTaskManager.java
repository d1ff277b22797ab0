package com.evvotec.cchelper.utils;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the open screens by name (CChelperBaseActivity puts itself in under its local class name),
 * so that a screen can be closed from elsewhere, e.g. when the other side cancels its request.
 */
public class ActivityTaskManager {

    private static ActivityTaskManager mInstance;

    private final Map<String, Activity> mActivities = new HashMap<String, Activity>();

    public static ActivityTaskManager getInstance() {
        synchronized (ActivityTaskManager.class) {
            if (mInstance == null) {
                mInstance = new ActivityTaskManager();
            }
            return mInstance;
        }
    }

    private ActivityTaskManager() {
    }

    public synchronized void putActivity(String name, Activity activity) {
        mActivities.put(name, activity);
    }

    /**
     * Drops the screen kept under this name and finishes it if it is still open.
     */
    public synchronized void removeActivity(String name) {
        Activity activity = mActivities.remove(name);
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
