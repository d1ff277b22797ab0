package com.zalnolio.cchelper.sdk.provider;

public interface ProviderCallback {
	void onConnected();
	void onFailed();
	void onRetry();
}
