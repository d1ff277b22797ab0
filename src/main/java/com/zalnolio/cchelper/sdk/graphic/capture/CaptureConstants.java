package com.zalnolio.cchelper.sdk.graphic.capture;

public class CaptureConstants {
	/**
	 * 1024 * 1024 = 1048576 bits per second.
	 */
	public static int bitRate = 1024 * 1024;
	public static int frameRate = 7;
	public static int iFrameInterval = 100;
}
