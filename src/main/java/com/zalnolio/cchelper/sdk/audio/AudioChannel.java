package com.zalnolio.cchelper.sdk.audio;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.event.ConnectionInfo;
import com.zalnolio.cchelper.sdk.net.ServerMessageClient;
import com.zalnolio.cchelper.sdk.net.UdpServerListener;
import com.zalnolio.cchelper.sdk.net.UdpServerManager;
import com.zalnolio.cchelper.sdk.provider.ProviderCallback;
import com.zalnolio.cchelper.sdk.provider.ProviderManager;

import de.greenrobot.event.EventBus;

/**
 * The client's voice path to the helper, detected when the server sends 0x0A70: the direct link to
 * the helper's address first, then the UDP relay, else the server's own TCP relay. The choice goes
 * to the helper as 0x0009 [path][1] (path 0 direct, 1 UDP relay, 2 server relay); the UDP relay is
 * used once the helper confirms it (0x000C [1][1]). Voice then goes both ways over the path.
 */
public class AudioChannel implements ProviderCallback, UdpServerListener, AudioController.AudioDataListener {

	private static AudioChannel instance;

	private Logger mLogger = Logger.getInstance();

	private ServerMessageClient server;

	private String serverIp;

	private int path = -1;

	public static AudioChannel getInstance() {
		synchronized (AudioChannel.class) {
			if (instance == null) {
				instance = new AudioChannel();
			}
			return instance;
		}
	}

	public void start(String providerIp, String serverIp, ServerMessageClient server) {
		stop();
		this.serverIp = serverIp;
		this.server = server;
		ProviderManager.getInstance().setCallback(this);
		ProviderManager.getInstance().setDataReceiver(AudioController.getInstance());
		ProviderManager.getInstance().connectProvider(providerIp);
	}

	public void stop() {
		if (path >= 0) {
			AudioController.getInstance().stop();
		}
		path = -1;
		// a direct-link failure still queued then reaches nobody
		ProviderManager.getInstance().setCallback(null);
		ProviderManager.getInstance().stop();
		UdpServerManager.getInstance().stop();
	}

	/**
	 * The helper's 0x000C answer to the UDP relay choice.
	 */
	public void onConfirmed(boolean agreed) {
		if (path == 1 && agreed) {
			startVoice();
		}
	}

	private void choose(int path) {
		mLogger.d("audio path " + path);
		this.path = path;
		server.sendAudioDetectResult((byte) path, (byte) 1);
		if (path != 1) {
			startVoice();
		}
	}

	private void startVoice() {
		AudioController controller = AudioController.getInstance();
		controller.setDataListener(this);
		controller.setAudioMode(2);
		controller.startAudio();
		EventBus.getDefault().post(new ConnectionInfo(12));
	}

	@Override
	public void onEncodedAudio(byte[] frame) {
		if (path == 0) {
			ProviderManager.getInstance().sendData(frame);
		} else if (path == 1) {
			UdpServerManager.getInstance().sendData(frame);
		} else {
			server.sendDataFrame(frame);
		}
	}

	// ProviderManager: 0xAB from the helper
	@Override
	public void onConnected() {
		choose(0);
	}

	// ProviderManager: no direct link (connect failed, or no 0xAB within 5 s)
	@Override
	public void onFailed() {
		UdpServerManager.getInstance().setServerListener(this);
		UdpServerManager.getInstance().setDataReceiver(AudioController.getInstance());
		UdpServerManager.getInstance().connectServer(serverIp);
	}

	// ProviderManager: the direct link was lost
	@Override
	public void onDisconnected() {
	}

	@Override
	public void onSuccess() {
		if (path < 0) {
			choose(1);
		}
	}

	@Override
	public void onConnectFailed() {
		if (path < 0) {
			choose(2);
		}
	}

	@Override
	public void onSocketError() {
		onConnectFailed();
	}

	/**
	 * No relay handshake within 15 s: the voice detection timed out, here and (0x0030 empty) on
	 * the helper's side.
	 */
	@Override
	public void onTimeout() {
		if (path < 0) {
			server.sendAudioTimeout();
			EventBus.getDefault().post(new ConnectionInfo(32));
		}
	}
}
