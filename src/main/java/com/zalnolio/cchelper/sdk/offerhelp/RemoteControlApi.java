package com.zalnolio.cchelper.sdk.offerhelp;

import android.content.Context;
import android.view.SurfaceView;

import com.zalnolio.cchelper.sdk.MasterControlCallbacks;

import java.util.ArrayList;

/**
 * Operations of one remote-control session. RemoteControlFactory supplies the implementation that
 * RemoteControlManager uses.
 */
public interface RemoteControlApi {
	void init(Context context);

	void release();

	void stop();

	void connectToServer(String ip, String cmServer, int port,
			int protocolType, String certificate, short preferedLevel);

	void sendCommand(String fromUserName, String toUserName, int protocolType,
			String content);

	void setFileList(ArrayList<String> fileList, boolean isForced);

	void setBlockInput(boolean isBlockInput);

	void setBlockAudio(boolean isBlockAudio);

	void respondRequest(boolean isAllowed);

	void setEnabled(boolean enabled);

	void setCameraEnabled(boolean enabled);

	/**
	 * RemoteControlManager.start() calls this method.
	 */
	void start2();

	/**
	 * Coordinates are shorts, so each must fit in -32768..32767.
	 */
	void sendTouchEvent(String intputData, short xpoint, short ypoint);

	void attachView(SurfaceView sView, int sWidth, int sHeight);

	void setFullScreen(boolean isFullScreen);

	void setControlEnabled(boolean isControl);

	void setSpeakerEnabled(boolean isEnabled);

	void setCompressionLevel(short level);

	void sendStringToControlled(String inputData);

	void reset();

	void setQuality(int quality);

	void registerMasterControlCallbacks(MasterControlCallbacks callbacks);

	void unregisterMasterControlCallbacks(MasterControlCallbacks callbacks);
	
	void rightRotate();
	
	void leftRotate();
}
