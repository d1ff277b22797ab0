package com.zalnolio.cchelper.sdk.event;

import com.zalnolio.cchelper.sdk.offerhelp.message.BaseMessage;

/**
 * Description：连接消息<br>
 */
public class ConnectionInfo extends BaseMessage {
	
	/**
	 * 主控端发来的字符串
	 */
	private String string;

	/**
	 * 对方ID
	 */
	private String id;
	
	/**
	 * 对方手机号
	 */
	private String phone;

	/**
	 * @return the 主控端发来的字符串
	 */
	public String getString() {
		return string;
	}

	/**
	 * @param string
	 *            the string to set
	 */
	public void setString(String string) {
		this.string = string;
	}

	/**
	 * @return the 对方ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the 对方手机号
	 */
	public String getPhone() {
		return phone;
	}

	/**
	 * @param phone
	 *            the phone to set
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	public ConnectionInfo() {
		super();
	}

	public ConnectionInfo(int what) {
		super(what);
	}
}
