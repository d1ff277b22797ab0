package com.zalnolio.cchelper.sdk.graphic.capture;

public class CaptureConstants {
	/**
	 * 1024 * 1024 = 1048576 bytes, i.e. 1 MiB.
	 */
	public static int maxBufferSize = 1024 * 1024;
	public static int sampleLevel = 7;
	public static int jpegQuality = 100;
}
