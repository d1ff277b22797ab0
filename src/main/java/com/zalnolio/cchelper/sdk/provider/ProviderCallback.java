/*
 * Outcome callbacks that ProviderManager invokes from its Handler: connected, failed,
 * disconnected.
 */
package com.zalnolio.cchelper.sdk.provider;

public interface ProviderCallback {
	void onDisconnected();
	void onFailed();
	void onConnected();
}
