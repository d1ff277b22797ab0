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
	private Bitmap snapshot;

	/**
	 * 屏幕显示标志
	 */
	private boolean visible;
	
	/**
	 * 是否触屏
	 */
	private boolean touching;
	
	/**
	 * 触屏事件
	 */
	private MotionEvent touchEvent;
	
	/**
	 * 是否在拖动
	 */
	private boolean dragging;
	
	/**
	 * 触摸的区域个数
	 */
	private int count;

	/**
	 * @return the 是否正在触屏
	 */
	public boolean isGraffitiMode() {
		return touching;
	}

	/**
	 * @param touching
	 *            the touching to set
	 */
	public void setGraffitiMode(boolean touching) {
		this.touching = touching;
	}

	/**
	 * @return the 触屏事件
	 */
	public MotionEvent getMotionEvent() {
		return touchEvent;
	}

	/**
	 * @param touchEvent
	 *            the touchEvent to set
	 */
	public void setMotionEvent(MotionEvent touchEvent) {
		this.touchEvent = touchEvent;
	}

	/**
	 * @return the 是否在拖动
	 */
	public boolean isH264Enabled() {
		return dragging;
	}

	/**
	 * @param dragging
	 *            the dragging to set
	 */
	public void setH264Enabled(boolean dragging) {
		this.dragging = dragging;
	}

	/**
	 * @return the 触屏区域个数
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
		return snapshot;
	}

	/**
	 * @param snapshot
	 *            the snapshot to set
	 */
	public void setBitmap(Bitmap snapshot) {
		this.snapshot = snapshot;
	}

	/**
	 * @return the 可见标志
	 */
	public boolean isSuccess() {
		return visible;
	}

	/**
	 * @param visible
	 *            the visible to set
	 */
	public void setSuccess(boolean visible) {
		this.visible = visible;
	}

}
