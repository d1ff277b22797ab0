/*
 * Runs one APK download at a time as a process-wide singleton: connect builds a fresh
 * ApkForwardClient, logs in once connected, and writes each received chunk to a file in the
 * external storage root after optional XOR decoding and zlib inflation. Client events arrive here
 * because the manager is the client's listener; failures, timeouts and completion go through
 * mHandler, which notifies the ApkReceiveListener and then releases everything. A 30-second timer
 * runs after a successful login and after each non-final chunk, so a stalled transfer deletes its
 * partial file. connect, stop and chunk handling share lock because chunks arrive on the receive
 * thread.
 */
package com.zalnolio.cchelper.sdk.apkforward;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.apkforward.ApkForwardClient.ApkForwardListener;
import com.zalnolio.cchelper.sdk.download.PeriodicCallThread;
import com.zalnolio.cchelper.sdk.utils.AesCipher;
import com.zalnolio.cchelper.sdk.utils.ZlibUtil;
import com.zalnolio.cchelper.sdk.utils.UuidUtils;

import java.io.File;
import java.io.IOException;

public class ApkForwardManager implements ApkForwardListener {

	private final int timeoutMillis = 30 * 1000;
	
	private Logger mLogger = Logger.getInstance();
	private Object lock = new Object();

	private SocketClient client;
	private PeriodicCallThread receiveThread;
	private String providerUuid;
	private String sessionUuid;
	private ApkFileWriter apkFile;
	
	private final int msgTimeout = 0;
	private final int msgUnmounted = 1;
	private final int msgNoSpace = 2;
	private final int msgCreateFailed = 3;
	private final int msgWriteFailed = 4;
	private final int msgTransferDone = 5; 

	private ApkReceiveListener listener;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgTimeout:
				notifyTimeout();
				break;
			case msgUnmounted:
				if (listener != null) {
					listener.onSdcardUnmounted();
				}
				release();
				break;
			case msgNoSpace:
				notifyNoSpace();
				break;
			case msgCreateFailed:
				if (listener != null) {
					listener.onCreateFileFailed();
				}
				release();
				break;
			case msgWriteFailed:
				// The partial file is deleted before the listener is told, and release runs last
				// because it clears the listener.
				deleteApkFile();
				if (listener != null) {
					listener.onWriteError();
				}
				release();
				break;
			case msgTransferDone:
				String fileName = (String) msg.obj;
				handleFileReceived(fileName);
				break;

			default:
				break;
			}
		}
	};

	private void sendStatus(int status) {
		mHandler.sendEmptyMessage(status);
	}

	private static ApkForwardManager instance = null;

	private ApkForwardManager() {
		// do nothing...
	
	}

	public static ApkForwardManager getInstance() {
		synchronized (ApkForwardManager.class) {
			if (instance == null) {
				instance = new ApkForwardManager();
			}
			return instance;
		}
	}

	public void setListener(ApkReceiveListener l) {
		if (listener != l) {
			listener = l;
		}
	}

	public void connect(String uuid, String ip, int port,String sessionUuid) {
		synchronized (lock) {
			mLogger.d("connectServer:" + ip);
			providerUuid = uuid;
			// stop tears down any earlier client, thread and timer before init creates the new
			// client, so a second connect restarts the transfer rather than running two.
			stop();
			init();
			// Dropping the old writer makes the first chunk of the new session create a fresh
			// file.
			apkFile = null;
			this.sessionUuid = sessionUuid;
			if(client != null){
				client.connect(ip, port);
			}
		}
	}

	public void init() {
		client = new ApkForwardClient();
		((ApkForwardClient)client).setListener(this);

	}

	public void stop() {
		synchronized (lock) {
			cancelTimeout();
			stopReceiveThread();
			if (client != null) {
				((ApkForwardClient) client).setListener(null);
				client.release();
				client = null;
			}
			if (apkFile != null) {
				apkFile.release();
			}
		}
	}

	public void release() {
		stop();
		// Because the listener is cleared here, every notification has to happen before release,
		// which is the order all handlers in this class follow.
		listener = null;
	}

	private void notifyNoSpace() {
		deleteApkFile();
		if (listener != null) {
			listener.onTransferFailed();
		}
		release();
	}

	private boolean isSdcardMounted() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	private String getSdcardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	private long getAvailableSpace() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both factors are longs, so the product does not overflow int on large volumes.
		return availableBlocks * blockSize;
	}

	private void deleteApkFile() {
		if (apkFile != null) {
			apkFile.deleteFile();
		}
	}

	// start the apk receive thread
	private void startReceiveThread() {
		stopReceiveThread();
		if (client != null) {

			receiveThread = new ApkReceiveThread(client);
			receiveThread.start();
		}
	}

	private void stopReceiveThread() {
		if (receiveThread != null) {
			// The reference is dropped even when the thread had already stopped, so
			// startReceiveThread always starts a new one.
			if (receiveThread.isAlive() && !receiveThread.isStopped()) {
				receiveThread.requestStop();
			}
		}
		receiveThread = null;
	}
	
	private void notifyTimeout() {
		deleteApkFile();
		if (listener != null) {
			listener.onDataTimeout();
		}
		release();
	}

	private void resetTimeout() {
		// Removing the pending message before posting again keeps only one timeout queued, so each
		// call restarts the 30-second window.
		mHandler.removeMessages(msgTimeout);
		mHandler.sendEmptyMessageDelayed(msgTimeout, timeoutMillis);
	}

	private void cancelTimeout() {
		mHandler.removeMessages(msgTimeout);
	}
	
	private byte[] xorWithKey(byte[] key, byte[] content){
		// Only the first byte of the AES-decrypted verify key is used, and the content array is
		// changed in place; with key byte 0x5A, a content byte 0x41 becomes 0x1B.
		byte keyByte = new AesCipher().decrypt(key)[0];
		for(int i=0; i < content.length; i++){
			content[i]^=keyByte;
		}
		return content;
	}
	
	private byte[] inflate(byte[] content){
		return ZlibUtil.inflate(content);
	}

	@Override
	public void onConnected() {
		startReceiveThread();
		if(client != null){
			// The receive thread is started first, then a refreshed client uuid is sent along with
			// the stored provider and session uuids.
			UuidUtils.refreshUuid();
			String uuid = UuidUtils.getUuid();
			((ApkForwardClient)client).sendLogin(uuid, providerUuid, sessionUuid);
		}
	}

	@Override
	public void onConnectFailed() {
		if (listener != null) {
			listener.onConnectError();
		}
		release();
	}

	@Override
	public void onConnectionLost() {
		if (listener != null) {
			listener.onConnectionLost();
		}
		release();
	}

	@Override
	public void onLoginResult(boolean result) {
		if(result){
			// On success the data timeout starts before the listener is told; on failure the
			// listener hears first and then everything is released.
			resetTimeout();
		}
		if(listener != null){
			listener.onLoginResult(result);
		}
		if(!result){
			release();
		}
	}

	@Override
	public void onApkData(String sessionUuid, byte[] verifyKey, String name, long offset, byte[] data, boolean encrypted, boolean compressed) {
		synchronized (lock) {
			// Chunks for another session are ignored and leave the timer untouched.
			if (!sessionUuid.equals(this.sessionUuid)) {
				mLogger.d("onReceiveApkData session uuid is different");
				return;
			}
			// The timer stays off while the chunk is processed and is re-armed only if more data
			// is expected.
			cancelTimeout();
			if (!isSdcardMounted()) {
				mLogger.d("Apk File Install Sdcard is unmount!");
				sendStatus(msgUnmounted);
				return;
			}
			// Free space is compared with the chunk as received, before any inflation.
			if (getAvailableSpace() < data.length) {
				mLogger.d("Apk File Install sdcard available space is not enough.");
				sendStatus(msgNoSpace);
				return;
			}
			try {
				if (apkFile == null) {
					// keep only the last path part so the file stays in the sdcard root
					String fileName = getSdcardPath() + File.separator + new File(name).getName();
					apkFile = new ApkFileWriter(fileName);
				}

			} catch (Exception e1) {
				e1.printStackTrace();
				sendStatus(msgCreateFailed);
				return;
			}
			if (apkFile != null) {
				byte[] dataBytes = data;
				try {
					// Decoding applies XOR first and inflate second, so the sender has to compress
					// before it XORs.
					if(encrypted){
						dataBytes = xorWithKey(verifyKey, data);
					}
					if(compressed){
						dataBytes = inflate(dataBytes);
					}
					apkFile.write(dataBytes);
				} catch (IOException e) {
					e.printStackTrace();
					sendStatus(msgWriteFailed);
					return;
				}
			} else {
				mLogger.d("ApkFile is null");
			}

			// An offset of zero marks the final chunk: a chunk at offset 4096 re-arms the timer,
			// while offset 0 posts the writer's path as the finished file name.
			if (offset != 0) {
				// keep receiving
				resetTimeout();
			} else {
				// all done, apk file is completed
				Message msg = Message.obtain(mHandler, msgTransferDone);
				msg.obj = apkFile.getName();
				msg.sendToTarget();
			}
		}
	}

	@Override
	public void onTransferLoginResponse(String sessionUuid, int reason) {
		if (!sessionUuid.equals(this.sessionUuid)) {
			mLogger.d("onFileTransferLoginResponse session uuid is different");
			return;
		}
		// Reason 0 is a refused login, 1 an accepted one that starts the timer, and 2 asks for a
		// new login with a freshly created client uuid; other values are ignored.
		if (reason == 0) {
			if (listener != null) {
				listener.onLoginResult(false);
			}
			release();
		} else if (reason == 1) {
			resetTimeout();
			if (listener != null) {
				listener.onLoginResult(true);
			}
		} else if (reason == 2) {
			// log in again with a new client uuid
			if(client != null){
				String uuid = UuidUtils.createUuid();
				((ApkForwardClient) client).sendLogin(uuid, providerUuid, sessionUuid);
			}
		}
	}

	@Override
	public void onTransferCancel(String uuid) {
		if (!uuid.equals(this.sessionUuid)) {
			mLogger.d("onFileTransferCancel session uuid is different");
			return;
		}
		deleteApkFile();
		if (listener != null) {
			listener.onCancelled();
		}
		release();
	}
	
	private void handleFileReceived(String fileName){
		if(client != null){
			((ApkForwardClient)client).sendFinish(sessionUuid);
			// it closes itself once the finish is out
			client = null;
		}
		// Because client was set to null above, the stop inside release leaves that connection
		// open for the queued finish frame.
		if(listener != null){
			listener.onFileReceived(fileName);
		}
		release();
	}
}
