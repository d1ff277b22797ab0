/*
 * Contract for a remote-control session: setup and teardown, login and help requests with their
 * answers, remote desktop display and input, audio and quality settings, rotation, and callback
 * registration. RemoteControlFactory supplies the implementation and RemoteControlManager forwards
 * its calls here.
 */
package com.zalnolio.cchelper.sdk.offerhelp;

import android.content.Context;
import android.view.SurfaceView;

import com.zalnolio.cchelper.sdk.MasterControlCallbacks;

import java.util.ArrayList;

public interface RemoteControlApi {
	void init(Context context);

	void release();

	void stop();

	void startLogin(String providerId, String password, int port,
			int protocolType, String localIp, short osType);

	void startRequest(String providerId, String password, int protocolType,
			String clientId);

	void requestStatus(ArrayList<String> idList, boolean singleId);

	/**
	 * Through RemoteControlManager this and cancelRequestAccepted only ever receive true.
	 */
	void cancelRequest(boolean isClose);

	void cancelRequestAccepted(boolean isClose);

	void respondRequest(boolean isAllowed);

	void setRemoteDesktopPaused(boolean paused);

	void setGraffitiMode(boolean enabled);

	void comeBack();

	void startRemoteDesktop(String token, short inputMethod, short scaled);

	void attachView(SurfaceView sView, int sWidth, int sHeight);

	void setGraphicMode(boolean h264Mode);

	void setColorEnabled(boolean isColor);

	void setSpeakerEnabled(boolean isEnabled);

	void sendKeyEvent(short keyCode);

	void sendStringToControlled(String inputData);

	void requestClear();

	void setQuality(int quality);

	void registerMasterControlCallbacks(MasterControlCallbacks callbacks);

	void unregisterMasterControlCallbacks(MasterControlCallbacks callbacks);
	
	void rightRotate();
	
	void leftRotate();
}
