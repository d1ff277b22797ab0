/*
 * Shows the success layout and stays open until an "exit" broadcast arrives. onCreate registers
 * ExitReceiver with the context's registerReceiver, not LocalBroadcastManager, and onDestroy
 * unregisters it, so the two calls must stay paired.
 */
package com.evvotec.cchelper.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.evvotec.cchelper.R;

public class SuccessActivity extends Activity {
    /**
     * Created with the activity, so the same instance is registered in onCreate and unregistered
     * in onDestroy.
     */
    private ExitReceiver exitReceiver = new ExitReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);
        IntentFilter filter = new IntentFilter();
        filter.addAction("exit");
        registerReceiver(exitReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(exitReceiver);
        super.onDestroy();
    }

    class ExitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any intent that matches the filter finishes the activity. The intent's extras are
            // not read.
            finish();
        }
    }
}
