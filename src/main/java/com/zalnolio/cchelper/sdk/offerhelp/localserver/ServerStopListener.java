/*
 * Callback run after the local server stops because its client disconnected.
 */
package com.zalnolio.cchelper.sdk.offerhelp.localserver;

public interface ServerStopListener {
	void onServerStopped();
}
