/*
 * Process-wide facade holding one RemoteControlApi, created through RemoteControlFactory with the
 * singleton, and forwarding each call to it with the same arguments. It keeps no state of its own,
 * so call order and argument checks are left to the implementation. The only change it makes is
 * fixing the flag of cancelRequest to true.
 */
package com.zalnolio.cchelper.sdk.offerhelp;

import android.content.Context;
import android.view.SurfaceView;

import com.zalnolio.cchelper.sdk.MasterControlCallbacks;

import java.util.ArrayList;

public class RemoteControlManager {
	private static RemoteControlManager instance = null;

	private RemoteControlApi api;

	/**
	 * Locks on the class for every call, so concurrent first calls still create a single instance.
	 */
	public static RemoteControlManager getInstance() {
		synchronized (RemoteControlManager.class) {
			if (instance == null) {
				instance = new RemoteControlManager();
			}
		}
		return instance;
	}

	/**
	 * The api is made once here and never replaced, so after release a later init goes to the same
	 * implementation object.
	 */
	private RemoteControlManager() {
		api = RemoteControlFactory.create();
	}

	public void init(Context context) {
		api.init(context);
	}

	/**
	 * Only forwards; the singleton and its api stay in place.
	 */
	public void release() {
		api.release();
	}

	public void stop() {
		api.stop();
	}

	public void startLogin(String providerId, String password, int port,
			int protocolType, String localIp, short osType) {
		api.startLogin(providerId, password, port, protocolType, localIp,
				osType);
	}

	public void startRequest(String providerId, String password,
			int protocolType, String clientId) {
		api.startRequest(providerId, password, protocolType, clientId);
	}

	public void requestStatus(ArrayList<String> idList, boolean singleId) {
		api.requestStatus(idList, singleId);
	}

	/**
	 * Always passes true, so callers cannot send false through this class.
	 */
	public void cancelRequest() {
		api.cancelRequest(true);
	}

	/**
	 * Like cancelRequest(), this only passes true.
	 */
	public void cancelRequestAccepted() {
		api.cancelRequestAccepted(true);
	}

	public void respondRequest(boolean isAllowed) {
		api.respondRequest(isAllowed);
	}

	public void setRemoteDesktopPaused(boolean paused) {
		api.setRemoteDesktopPaused(paused);
	}

	public void comeBack() {
		api.comeBack();
	}

	public void startRemoteDesktop(String token, short inputMethod, short scaled) {
		api.startRemoteDesktop(token, inputMethod, scaled);
	}

	public void attachView(SurfaceView sView, int sWidth, int sHeight) {
		api.attachView(sView, sWidth, sHeight);
	}
	
	public void setSpeakerEnabled(boolean isEnabled){
		api.setSpeakerEnabled(isEnabled);
	}
	
	public void sendKeyEvent(short keyCode){
		api.sendKeyEvent(keyCode);
	}
	public void sendStringToControlled(String inputData){
		api.sendStringToControlled(inputData);
	}
	
	public void requestClear(){
		api.requestClear();
	}
	/**
	 * No range check here; the value reaches the implementation unchanged.
	 */
	public void setQuality(int quality){
		api.setQuality(quality);
	}
	
	public void setGraffitiMode (boolean enabled)  {
		api.setGraffitiMode(enabled);
	}
	public void setColorEnabled(boolean isColor){
		api.setColorEnabled(isColor);
	}
	public void setGraphicMode(boolean h264Mode){
		api.setGraphicMode(h264Mode);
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
