/*
 * Reacts to connectivity-change broadcasts: unless the broadcast reports lost connectivity, it
 * starts AutoRegisterService. On every such broadcast, connected or not, it then passes the
 * current network state to each listener in the static netEvents list.
 */
package com.zalnolio.cchelper.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.service.AutoRegisterService;
import com.zalnolio.cchelper.sdk.utils.NetUtils;

import java.util.ArrayList;

public class CCHelperReceiver extends BroadcastReceiver {

    /**
     * Static, so every receiver instance notifies the same listeners, in insertion order.
     */
    public static ArrayList<NetEvent> netEvents = new ArrayList<NetEvent>();
    private Logger mLogger = Logger.getInstance();

    public interface NetEvent {
        void onNetChange(int state);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            mLogger.i("Network connectivity changed.");
            // A missing extra defaults to false, so the broadcast counts as connected and the
            // service is started.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!noConnectivity) {
                mLogger.d("Network connected");
                Intent intentService = new Intent(context, AutoRegisterService.class);
                context.startService(intentService);
            }
            for (NetEvent nEvent : netEvents) {
                // The state is read again for each listener.
                nEvent.onNetChange(NetUtils.getNetworkState(context));
            }
        }
    }

}
