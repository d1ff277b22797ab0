package com.zalnolio.cchelper.sdk.event;

import com.zalnolio.cchelper.sdk.offerhelp.message.BaseMessage;

public class ServerInfo extends BaseMessage {

	public ServerInfo() {
		super();
	}

	public ServerInfo(int what) {
		super(what);
	}
	
	private String text;

	/**
	 * @return the 文本内容
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text
	 *            the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}
}
