/*
 * Builds a fixed 338-byte device profile record and keeps it in one shared instance.
 * collectDeviceInfo fills the record in a single pass. It writes values from DeviceInfo, InfoUtil
 * and the CPU, memory, storage, camera and network helpers, each at a fixed offset, so the
 * arraycopy offsets and widths alone define the layout. collectDeviceInfo must run with a non-null
 * Context before getDeviceInfo returns anything but null, and each run replaces the previous
 * array.
 */
package com.zalnolio.cchelper.sdk.device;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.graphics.Point;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.utils.CameraUtils;
import com.zalnolio.cchelper.sdk.utils.CpuUtils;
import com.zalnolio.cchelper.sdk.utils.DeviceInfo;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;
import com.zalnolio.cchelper.sdk.utils.MemoryUtils;
import com.zalnolio.cchelper.sdk.utils.NetWorkInfo;
import com.zalnolio.cchelper.sdk.utils.StorageUtils;

@SuppressLint("NewApi")
/**
 * Description：设备属性采集器<br>
 */
public class DeviceInfoCollector {

	/**
	 * 单例实例
	 */
	private static DeviceInfoCollector instance = null;

	/**
	 * Last record built by collectDeviceInfo; stays null until a run with a non-null Context, and
	 * a null Context leaves the previous value in place.
	 */
	byte[] deviceInfo;

	private Logger mLogger;

	private DeviceInfoCollector() {
		mLogger = Logger.getInstance();
	}

	/**
	 * 获取单例实例
	 * 
	 * @return
	 */
	public static DeviceInfoCollector getInstance() {
		// Locking on the class makes concurrent first calls create only one instance.
		synchronized (DeviceInfoCollector.class) {
			if (instance == null) {
				instance = new DeviceInfoCollector();
			}
			return instance;
		}
	}

	/**
	 * 采集设备属性
	 * 
	 * @param context
	 * 
	 */
	public void collectDeviceInfo(Context context) {
		if (context == null) {
			mLogger.e("Context is null");
		} else {
			deviceInfo = new byte[338];
			InfoUtil util = new InfoUtil();
			DeviceInfo mDeviceInfo = new DeviceInfo();
			// Six-byte header made of a 2-byte type and a 4-byte body length; 332 is 338 minus the
			// 6 header bytes, the size of everything from offset 6 on.
			System.arraycopy(util.shortToBytes((short) 160), 0,
					deviceInfo, 0, 2);
			System.arraycopy(util.intToBytes(332), 0, deviceInfo,
					2, 4);
			// Text goes into fixed-width slots of the width passed to stringToBytes, so each next
			// offset is the previous offset plus that width: 6+32=38, 38+32=70, 70+16=86.
			System.arraycopy(
					util.stringToBytes(mDeviceInfo.getManufacturer(),
							32), 0, deviceInfo, 6,
					32);
			System.arraycopy(
					util.stringToBytes(mDeviceInfo.getModel(),
							32), 0, deviceInfo, 38,
					32);
			System.arraycopy(util.stringToBytes(
					mDeviceInfo.getAndroidVersion(), 16), 0,
					deviceInfo, 70, 16);
			Point point = mDeviceInfo.getDisplaySize(context);
			System.arraycopy(util.intToBytes(point.x), 0, deviceInfo, 86, 4);
			System.arraycopy(util.intToBytes(point.y), 0, deviceInfo, 90, 4);
			System.arraycopy(
					util.doubleToBytes(mDeviceInfo.getScreenSize(context)), 0,
					deviceInfo, 94, 8);
			System.arraycopy(
					util.stringToBytes(util.getDeviceId(context), 16), 0,
					deviceInfo, 102,
					16);
			// 118 index开始
			System.arraycopy(
					util.stringToBytes(CpuUtils.getCpuModel(), 48), 0,
					deviceInfo, 118, 48);
			System.arraycopy(
					util.shortToBytes((short) CpuUtils.getCpuCount()), 0,
					deviceInfo, 166, 2);
			System.arraycopy(util.intToBytes(CpuUtils.getCpuMaxFrequency()), 0,
					deviceInfo, 168, 4);
			System.arraycopy(util.intToBytes(CpuUtils.getCpuMinFrequency()), 0,
					deviceInfo, 172, 4);
			System.arraycopy(
					util.longToBytes(MemoryUtils.getAvailableMemory(context)),
					0, deviceInfo, 176, 8);
			System.arraycopy(
					util.longToBytes(MemoryUtils.getTotalMemory(context)), 0,
					deviceInfo, 184, 8);
			// 192 index开始
			System.arraycopy(
					util.longToBytes(StorageUtils
							.getInternalTotalSize(context)), 0, deviceInfo,
					192, 8);
			System.arraycopy(
					util.longToBytes(StorageUtils
							.getDataDirectorySize(context)), 0, deviceInfo,
					200, 8);
			// Offsets 208 to 239 hold four longs. An array of length 2 or 3 (length/2 == 1) fills
			// the first two and zeros the other two. Any other non-empty array copies its first
			// four entries. A null or empty array zeros all four.
			long[] externalSizes = StorageUtils.getExternalStorageSizes(context);
			if (externalSizes != null && externalSizes.length > 0) {
				if ((externalSizes.length / 2) == 1) {
					System.arraycopy(util.longToBytes(externalSizes[0]), 0,
							deviceInfo, 208, 8);
					System.arraycopy(util.longToBytes(externalSizes[1]), 0,
							deviceInfo, 216, 8);
					System.arraycopy(util.longToBytes(0), 0, deviceInfo, 224, 8);
					System.arraycopy(util.longToBytes(0), 0, deviceInfo, 232, 8);
				} else {
					System.arraycopy(util.longToBytes(externalSizes[0]), 0,
							deviceInfo, 208, 8);
					System.arraycopy(util.longToBytes(externalSizes[1]), 0,
							deviceInfo, 216, 8);
					System.arraycopy(util.longToBytes(externalSizes[2]), 0,
							deviceInfo, 224, 8);
					System.arraycopy(util.longToBytes(externalSizes[3]), 0,
							deviceInfo, 232, 8);
				}
			} else {
				System.arraycopy(util.longToBytes(0), 0, deviceInfo, 208, 8);
				System.arraycopy(util.longToBytes(0), 0, deviceInfo, 216, 8);
				System.arraycopy(util.longToBytes(0), 0, deviceInfo, 224, 8);
				System.arraycopy(util.longToBytes(0), 0, deviceInfo, 232, 8);
			}
			// 设备策略是否禁用了相机
			DevicePolicyManager policyManager = (DevicePolicyManager) context
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// With a null admin the call reports whether any active device admin has disabled the
			// camera; in that case both camera pairs are written as zeros and CameraUtils is not
			// queried.
			boolean disableCamera = policyManager.getCameraDisabled(null);
			// 240开始
			int[] frontCameraInfo;
			if (disableCamera) {
				frontCameraInfo = new int[2];
			} else {
				frontCameraInfo = CameraUtils.getFrontCameraInfo();
			}
			System.arraycopy(util.intToBytes(frontCameraInfo[0]), 0,
					deviceInfo, 240, 4);
			System.arraycopy(util.intToBytes(frontCameraInfo[1]), 0,
					deviceInfo, 244, 4);
			int[] backCameraInfo;
			if (disableCamera) {
				backCameraInfo = new int[2];
			} else {
				backCameraInfo = CameraUtils.getBackCameraInfo();
			}
			System.arraycopy(util.intToBytes(backCameraInfo[0]), 0, deviceInfo,
					248, 4);
			System.arraycopy(util.intToBytes(backCameraInfo[1]), 0, deviceInfo,
					252, 4);
			mLogger.d("back-camera "+backCameraInfo[0]+backCameraInfo[1]);
			// 256开始
			System.arraycopy(new byte[] { (byte) NetWorkInfo.getMobilePhoneType(context) }, 0,
					deviceInfo, 256, 1);
			// Phone type and connection state each keep only their low 8 bits, at offsets 256 and
			// 257.
			System.arraycopy(new byte[] { (byte)NetWorkInfo.getNetworkConnectionState(context) }, 0,
					deviceInfo, 257, 1);
			byte[] temp= new byte[] { 0 };
			// If the lookup throws, 16 zero bytes are used instead; the copy sits in finally, so
			// offset 258 is written either way.
			try {
				temp = util.stringToBytes(NetWorkInfo.getOperatorName(context), 16);
			} catch(Exception e) {
				temp= new byte[16];
			} finally {
				System.arraycopy(temp, 0, deviceInfo, 258, 16);
			}
			try {
				temp = util.stringToBytes(NetWorkInfo.getPhoneNumber(context), 16);
			} catch(Exception e) {
				temp= new byte[16];
			} finally {
				System.arraycopy(temp, 0, deviceInfo, 274, 16);
			}
			//第290位开始
			System.arraycopy(util.stringToBytes(mDeviceInfo.getDeviceVersion(),
					48), 0, deviceInfo, 290, 48);
			mLogger.v("read dev info done:" + 338);
		}
	}

	/**
	 * Returns the stored array itself; a later collectDeviceInfo allocates a new one, so arrays
	 * handed out earlier are not overwritten.
	 */
	public byte[] getDeviceInfo() {
		return deviceInfo;
	}

}
