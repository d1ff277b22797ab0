/*
 * BaseMessage subclass with no fields; both constructors only forward to BaseMessage.
 */
package com.zalnolio.cchelper.sdk.event;

import com.zalnolio.cchelper.sdk.offerhelp.message.BaseMessage;

public class ServerPacket extends BaseMessage {

	public ServerPacket() {
		super();
	}

	public ServerPacket(int what) {
		super(what);
	}
}
