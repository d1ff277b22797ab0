package com.zalnolio.cchelper.sdk.event;

import com.zalnolio.cchelper.sdk.offerhelp.message.BaseMessage;

/**
 * Description：连接消息<br>
 */
public class ConnectionInfo extends BaseMessage {
	
	/**
	 * 标签文本
	 */
	private String label;

	/**
	 * 输入框提示文本
	 */
	private String hint;
	
	/**
	 * 按钮的提示文本
	 */
	private String tooltip;

	/**
	 * @return the 标签文本
	 */
	public String getString() {
		return label;
	}

	/**
	 * @param label
	 *            the string to set
	 */
	public void setString(String label) {
		this.label = label;
	}

	/**
	 * @return the 输入框提示文本
	 */
	public String getId() {
		return hint;
	}

	/**
	 * @param hint
	 *            the hint to set
	 */
	public void setId(String hint) {
		this.hint = hint;
	}

	/**
	 * @return the 按钮的提示文本
	 */
	public String getPhone() {
		return tooltip;
	}

	/**
	 * @param tooltip
	 *            the tooltip to set
	 */
	public void setPhone(String tooltip) {
		this.tooltip = tooltip;
	}

	public ConnectionInfo() {
		super();
	}

	public ConnectionInfo(int what) {
		super(what);
	}
}
