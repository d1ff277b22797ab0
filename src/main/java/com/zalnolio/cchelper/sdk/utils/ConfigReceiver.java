/*
 * Handles two debug broadcasts: one sets Logger's static log flag, and the other moves every
 * server address in ServerUrls to a new base URL. The static helpers register a given receiver for
 * both actions and unregister it again. On Android 13 (API 33) and later, the receiver is
 * registered as not exported. Any registration or unregistration failure is only printed, so
 * callers never see an exception.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zalnolio.cchelper.sdk.Logger;

/**
 * 
 * 广播接收器
 */
public class ConfigReceiver extends BroadcastReceiver {
    
    /**
     * 日志开关 action
     */
    private static final String ACTION_LOG = "action_log";
    
    /**
     * 测试服务器action
     */
    private static final String ACTION_TEST_SERVER = "action_test_server";

    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_LOG.equals(action)) {
            // A broadcast without the "log" extra reads as false, so sending the bare action turns
            // logging off.
            boolean log = intent.getBooleanExtra("log", false);
            // Logger.log is a static field, so this one write changes the flag for every user of
            // Logger in the process.
            Logger.log = log;
            Logger.getInstance().d("devuser_eng_action  log = " + log);
        } else if (ACTION_TEST_SERVER.equals(action)) {
            String server = intent.getStringExtra("test_server");
            // Without a "test_server" extra, the URLs stay as they are, but the null value is
            // still logged below.
            if (server != null) {
                ServerUrls.setBaseUrl(server);
            }
            Logger.getInstance().d("devuser_test_server = " + server);
        }
    }

    /**
     * 注册日志广播接收器
     * 
     * @param context 
     * @param receiver 广播接收器
     */
    public static void registerLogReceiver(Context context, BroadcastReceiver receiver) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_LOG);
            filter.addAction(ACTION_TEST_SERVER);
            // Android 13 起可只收本应用（及系统）发出的广播
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // RECEIVER_NOT_EXPORTED exists only from API 33 on, so older releases register
                // without the flag.
                context.registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消注册日志广播接收器
     * 
     * @param context 
     * @param receiver 广播接收器
     */
    public static void unregisterLogReceiver(Context context, BroadcastReceiver receiver) {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is caught here, so a second call only prints a trace.
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
