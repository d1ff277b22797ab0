package com.zalnolio.cchelper.sdk.offerhelp;

import android.content.Context;
import android.view.SurfaceView;

import com.zalnolio.cchelper.sdk.MasterControlCallbacks;

import java.util.ArrayList;

/**
 * Process-wide singleton that forwards every call to the one RemoteControlApi created in its
 * constructor. It adds no state or checks of its own.
 */
public class RemoteControlManager {
	private static RemoteControlManager instance = null;

	private RemoteControlApi api;

	/**
	 * Locks on every call, not only the first, so concurrent callers never create two instances.
	 */
	public static RemoteControlManager getInstance() {
		synchronized (RemoteControlManager.class) {
			if (instance == null) {
				instance = new RemoteControlManager();
			}
		}
		return instance;
	}

	private RemoteControlManager() {
		api = RemoteControlFactory.create();
	}

	public void init(Context context) {
		api.init(context);
	}

	/**
	 * The singleton and its api outlive release() and stop(), so later calls still reach the same
	 * implementation.
	 */
	public void release() {
		api.release();
	}

	public void stop() {
		api.stop();
	}

	public void connectToServer(String ip, String cmServer, int port,
			int protocolType, String certificate, short preferedLevel) {
		api.connectToServer(ip, cmServer, port, protocolType, certificate,
				preferedLevel);
	}

	public void sendCommand(String fromUserName, String toUserName,
			int protocolType, String content) {
		api.sendCommand(fromUserName, toUserName, protocolType, content);
	}

	public void setFileList(ArrayList<String> fileList, boolean isForced) {
		api.setFileList(fileList, isForced);
	}

	/**
	 * Only ever passes true. This class has no call that passes false.
	 */
	public void blockInput() {
		api.setBlockInput(true);
	}

	/**
	 * Like blockInput(), this only passes true.
	 */
	public void blockAudio() {
		api.setBlockAudio(true);
	}

	public void respondRequest(boolean isAllowed) {
		api.respondRequest(isAllowed);
	}

	public void setEnabled(boolean enabled) {
		api.setEnabled(enabled);
	}

	/**
	 * Forwards to start2().
	 */
	public void start() {
		api.start2();
	}

	public void sendTouchEvent(String intputData, short xpoint, short ypoint) {
		api.sendTouchEvent(intputData, xpoint, ypoint);
	}

	public void attachView(SurfaceView sView, int sWidth, int sHeight) {
		api.attachView(sView, sWidth, sHeight);
	}
	
	public void setSpeakerEnabled(boolean isEnabled){
		api.setSpeakerEnabled(isEnabled);
	}
	
	public void setCompressionLevel(short level){
		api.setCompressionLevel(level);
	}
	public void sendStringToControlled(String inputData){
		api.sendStringToControlled(inputData);
	}
	
	public void reset(){
		api.reset();
	}
	public void setQuality(int quality){
		api.setQuality(quality);
	}
	
	public void setCameraEnabled (boolean enabled)  {
		api.setCameraEnabled(enabled);
	}
	public void setControlEnabled(boolean control){
		api.setControlEnabled(control);
	}
	public void setFullScreen(boolean fullScreen){
		api.setFullScreen(fullScreen);
	}
	
	public void registerMasterControlCallbacks(MasterControlCallbacks callbacks) {
		api.registerMasterControlCallbacks(callbacks);
	}
	
	public void unregisterMasterControlCallbacks(MasterControlCallbacks callbacks) {
		api.unregisterMasterControlCallbacks(callbacks);
	}
	
	public void rightRotate() {
		api.rightRotate();
	}
	
	public void leftRotate() {
		api.leftRotate();
	}
}
