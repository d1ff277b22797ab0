/*
 * Outcomes that OfferHelper reports on its handler thread: connected, failed, or reconnecting.
 */
package com.zalnolio.cchelper.sdk.offerhelp.udp;

/**
 * OfferHelpCallback
 */
public interface OfferHelpCallback {
	public void onSuccess();

	public void onFailure();

	public void onReconnecting();
}
