package com.zalnolio.cchelper.sdk.offerhelp.audio;

/**
 * 音频线程回调接口
 */
public interface AudioCallback {
	
	/**
	 * 编码线程回调函数
	 */
	public void onSend();
	
	/**
	 * 解码播放线程回调函数
	 */
	public void onPlay();
}
