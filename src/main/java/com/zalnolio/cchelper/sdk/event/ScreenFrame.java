package com.zalnolio.cchelper.sdk.event;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.zalnolio.cchelper.sdk.offerhelp.message.BaseMessage;

/**
 * Description：截屏数据项<br>
 */
public class ScreenFrame extends BaseMessage {

	/**
	 * 截屏图片
	 */
	private Bitmap bitmap;

	/**
	 * 远程桌面是否连接成功
	 */
	private boolean success;
	
	/**
	 * 是否涂鸦模式
	 */
	private boolean graffitiMode;
	
	/**
	 * 触屏事件
	 */
	private MotionEvent motionEvent;
	
	/**
	 * 是否H264模式
	 */
	private boolean h264Enabled;
	
	/**
	 * 每秒帧数，或H264级别
	 */
	private int count;

	/**
	 * @return the 是否涂鸦模式
	 */
	public boolean isGraffitiMode() {
		return graffitiMode;
	}

	/**
	 * @param graffitiMode
	 *            the graffitiMode to set
	 */
	public void setGraffitiMode(boolean graffitiMode) {
		this.graffitiMode = graffitiMode;
	}

	/**
	 * @return the 触屏事件
	 */
	public MotionEvent getMotionEvent() {
		return motionEvent;
	}

	/**
	 * @param motionEvent
	 *            the motionEvent to set
	 */
	public void setMotionEvent(MotionEvent motionEvent) {
		this.motionEvent = motionEvent;
	}

	/**
	 * @return the 是否H264模式
	 */
	public boolean isH264Enabled() {
		return h264Enabled;
	}

	/**
	 * @param h264Enabled
	 *            the h264Enabled to set
	 */
	public void setH264Enabled(boolean h264Enabled) {
		this.h264Enabled = h264Enabled;
	}

	/**
	 * @return the 每秒帧数，或H264级别
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count
	 *            the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public ScreenFrame() {
		super();
	}

	public ScreenFrame(int what) {
		super(what);
	}

	/**
	 * @return the 截屏图片
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * @param bitmap
	 *            the bitmap to set
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * @return the 远程桌面是否连接成功
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * @param success
	 *            the success to set
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

}
