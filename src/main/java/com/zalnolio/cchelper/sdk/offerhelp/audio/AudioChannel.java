/*
 * Routes the helper's voice over the path the client picks. listen opens a local server, joinRelay
 * connects OfferHelper to the relay, and start records the chosen path and starts AudioController.
 * AudioController's encoded frames then come back to onEncoded, which sends them on that path.
 * stop resets the path and shuts down both transports.
 */
package com.zalnolio.cchelper.sdk.offerhelp.audio;

import android.content.Context;

import com.zalnolio.cchelper.sdk.offerhelp.impl.OfferHelpImpl;
import com.zalnolio.cchelper.sdk.offerhelp.localserver.LocalServerManager;
import com.zalnolio.cchelper.sdk.offerhelp.udp.OfferHelpCallback;
import com.zalnolio.cchelper.sdk.offerhelp.udp.OfferHelper;

/**
 * 帮助方的语音通道：客户端探测语音路径(0 直连本机8080，1 UDP中转，2 服务器TCP转发)，
 * 本端监听直连，收到客户端地址(514)后加入UDP中转，收到客户端的选择(9)后经该路径收发语音
 */
public class AudioChannel implements AudioController.EncodedDataListener, OfferHelpCallback {

	private static AudioChannel instance;

	/**
	 * -1 means no path has been chosen; onEncoded sends to the session for any value other than 0
	 * or 1.
	 */
	private int path = -1;

	public static AudioChannel getInstance() {
		// Created lazily under the class lock, so concurrent first calls share one instance.
		synchronized (AudioChannel.class) {
			if (instance == null) {
				instance = new AudioChannel();
			}
			return instance;
		}
	}

	public void init(Context context) {
		AudioController.getInstance().init();
		OfferHelper.getInstance().init(context);
		LocalServerManager.getInstance().init(context);
	}

	public void release() {
		stop();
		AudioController.getInstance().release();
		OfferHelper.getInstance().release();
		LocalServerManager.getInstance().release();
	}

	/**
	 * 配对前后：客户端首先尝试直连本机
	 */
	public void listen() {
		LocalServerManager.getInstance().setDataListener(AudioController.getInstance());
		LocalServerManager.getInstance().startServer(8080);
	}

	/**
	 * 514：客户端已在UDP中转服务器上，本端也加入
	 */
	public void joinRelay(String serverIp, String clientIp, int clientPort) {
		OfferHelper.getInstance().setCallback(this);
		OfferHelper.getInstance().setDataCallback(AudioController.getInstance());
		OfferHelper.getInstance().connect(serverIp, clientIp, clientPort);
	}

	/**
	 * 9：客户端选定的路径，双向语音开始(说话按钮再切换是否发送)
	 */
	public void start(int path) {
		this.path = path;
		// AudioController is handed to the session singleton and set to return encoded frames to
		// onEncoded before the audio starts.
		OfferHelpImpl.getInstance().setListener(AudioController.getInstance());
		AudioController.getInstance().setListener(this);
		AudioController.getInstance().setAudioMode(2);
		AudioController.getInstance().startAudio();
	}

	public void stop() {
		// AudioController is stopped only if start ran; the relay and the local server are stopped
		// in every case.
		if (path >= 0) {
			AudioController.getInstance().stop();
		}
		path = -1;
		OfferHelper.getInstance().stop();
		LocalServerManager.getInstance().stop();
	}

	@Override
	public void onEncoded(byte[] encodedFrame) {
		// For example, a path of 2 sends each frame through the session singleton's sendBytes.
		if (path == 0) {
			LocalServerManager.getInstance().sendPacket(encodedFrame);
		} else if (path == 1) {
			OfferHelper.getInstance().sendData(encodedFrame);
		} else {
			OfferHelpImpl.getInstance().sendBytes(encodedFrame);
		}
	}

	@Override
	public void onSuccess() {
	}

	/**
	 * 加入UDP中转失败：本端语音探测超时
	 */
	@Override
	public void onFailure() {
		// A failed relay join is reported to the session as a local detect timeout.
		OfferHelpImpl.getInstance().onDetectTimeout();
	}

	@Override
	public void onReconnecting() {
	}
}
