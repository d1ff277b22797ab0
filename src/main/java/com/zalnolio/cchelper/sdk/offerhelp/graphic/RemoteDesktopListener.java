package com.zalnolio.cchelper.sdk.offerhelp.graphic;

import com.zalnolio.cchelper.sdk.offerhelp.UpdateBitmap;

/***
 * 
 * 
 * 进行远程页面传输回调接口
 * 
 ***/
public interface RemoteDesktopListener {
	public void onUpdateBitmap(UpdateBitmap bitmap);
	
	public void onInitialRequest();
	
	public void onRemoteDesktopUpdateH264Data(byte[] data, int stream_id);
	
	public void onDesktopSize(int size, int localPort);

	public void onConnectFailed();

	public void onClientLeave();

	public void onDisconnected();
	
	public void onReceivedFrameCountFromControlled(int frameCountPerSecond);
}
