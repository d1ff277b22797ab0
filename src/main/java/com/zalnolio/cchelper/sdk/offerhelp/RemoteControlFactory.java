/*
 * Builds a new OfferHelpImpl on every call, typed as RemoteControlApi.
 */
package com.zalnolio.cchelper.sdk.offerhelp;

public class RemoteControlFactory {
	public static RemoteControlApi create() {
		return new OfferHelpImpl();
	}
}
