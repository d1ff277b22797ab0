/*
 * Subclass of PeriodicCallThread that hands its socket client to the parent and adds only a fixed
 * name.
 */
package com.zalnolio.cchelper.sdk.apkforward;

import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.download.PeriodicCallThread;

public class ApkReceiveThread extends PeriodicCallThread
{
    public ApkReceiveThread(SocketClient connection)
    {
        super(connection);

        setName("CCHelperApkReceiveThread");
    }
}
