/*
 * Speaks the provider side of the forwarding protocol over a SocketClient: it decodes incoming
 * cancel and file-data frames and acknowledges a session with a frame, after which the connection
 * closes itself. Connection statuses and cancels reach the ProviderListener through mHandler on
 * its looper thread, while file data is delivered directly on the reading thread.
 */
package com.zalnolio.cchelper.sdk.apkforward;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import java.io.IOException;
import java.io.InputStream;

public class ApkProviderClient extends SocketClient {
	private final int msgTransferCancel = 5;
	
	private ProviderListener listener;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// connected
			case 0:
				if(listener != null){
					listener.onConnected();
				}
				break;
			// connection lost
			case 1:
				if (listener != null && !closed) {
					listener.onConnectionLost();
				}
				break;
			// connecting failed
			case 2:
				if(listener != null){
					listener.onConnectFailed();
				}
				break;
			case msgTransferCancel:
				if(listener != null){
					listener.onTransferCancel((String) msg.obj);
				}
				break;

			default:
				break;
			}
		}
	};
	
	private void sendCancel(String session){
		Message msg = Message.obtain(mHandler, msgTransferCancel);
		msg.obj = session;
		msg.sendToTarget();
	}
	
	public void setListener(ProviderListener l){
		if(listener != l){
			listener = l;
		}
	}
	
	public void sendSessionAck(String session){
		// Frame layout is type 0x00A4, big-endian length 32, then the session uuid turned into 32
		// bytes.
		byte[] bytes = new byte[38];
		bytes[0] = 0;
		bytes[1] = (byte) 0xA4;
		bytes[2] = 0;
		bytes[3] = 0;
		bytes[4] = 0;
		bytes[5] = 32;
		byte [] loginUuidBytes = new InfoUtil().stringToBytes(session, 32);
		System.arraycopy(loginUuidBytes, 0, bytes, 6, 32);
		sendBytes(bytes);
		// the transfer ends with it: the connection closes once it is sent
		if (sendHandler != null) {
			sendHandler.post(new Runnable() {
				public void run() {
					release();
				}
			});
		}
	}

	@Override
	protected boolean handleCommand(InputStream input) throws IOException {
		//do not allow to read from multi thread
		synchronized (input) {
			mLogger.d("Thread "+Thread.currentThread().getName() +" decodeServerMessage");
			//max header size is 2
			byte[] type = new byte[2];
			if(!readFully(input, type, 2)){
				return false;
			}
			InfoUtil infoUtil = new InfoUtil();
			short typeValue = infoUtil.bytesToShort(type, 0);
			// This four-byte buffer is shared by the frame-length and name-length reads below;
			// each value is decoded before the buffer is overwritten.
			byte[] aLenth = new byte[4];
			mLogger.d("Incoming ProviderMessage Type is:"+typeValue);
			switch (typeValue) {
			case 0xA5: {
				mLogger.d("TYPE_FILE_TRANSFER_CANCEL: 0xA5");
				if (!readFully(input, aLenth, 4)) {
					return false;
				}
				int aLenthValue = infoUtil.bytesToInt(aLenth, 0);
				// session uuid
				byte[] session = new byte[32];
				if (!readFully(input, session, 32)) {
					return false;
				}
				String sessionUuid = new String(session).trim();
				aLenthValue -= 32;
				// The cancel is posted before the remaining bytes are drained, so it is delivered
				// even if that drain fails.
				sendCancel(sessionUuid);
				if (aLenthValue > 0) {
					byte[] unread = new byte[aLenthValue];
					if (!readFully(input, unread, aLenthValue)) {
						return false;
					}
				}
				break;
			}
			case 0xE5: {
				mLogger.d("TYPE_APK_TCP_SEND_DATA: 0xE5");
				// Eight bytes so it can later hold the offset; here only the first four receive
				// the frame length.
				byte[] operToRead = new byte[8];
				if(!readFully(input, operToRead, 4)){
					return false;
				}
				int tmpLenth = infoUtil.bytesToInt(operToRead, 0);
				// user Id
				byte[] client = new byte[32];
				if(!readFully(input, client, 32)){
					return false;
				}
				// With a declared length of 60, the 32-byte client id leaves 28, the name-length
				// field 24, a 6-byte name 18, and the 8-byte offset 10 bytes of data.
				tmpLenth -= 32;
				String clientUuid = new String(client).trim();
				// file name length
				if(!readFully(input, aLenth, 4)){
					return false;
				}
				tmpLenth -= 4;
				//第二部取得实际长度
				int fileNameLenth = infoUtil.bytesToInt(aLenth, 0);
				// A negative or oversize name length drops the frame instead of allocating from an
				// unchecked value.
				if (fileNameLenth < 0 || fileNameLenth > tmpLenth) {
					return false;
				}
				byte[] fileName = new byte[fileNameLenth];
				if(!readFully(input, fileName, fileNameLenth)){
					return false;
				}
				tmpLenth -= fileNameLenth;
				String tmpfileName = new String(fileName,"UTF-8").trim();
				
				if(!readFully(input, operToRead, 8)){
					return false;
				}
				tmpLenth -= 8;
				// A declared length too small for the fixed fields gives a negative remainder, and
				// the frame is rejected.
				if (tmpLenth < 0) {
					return false;
				}
				long offset = infoUtil.bytesToLong(operToRead);
				byte[] data = new byte[tmpLenth];
				if(!readFully(input, data, tmpLenth)){
					return false;
				}
				if(listener != null){
					// The client uuid read from the frame is passed as the listener's last
					// argument, and this call runs on the reading thread.
					listener.onProviderData(tmpfileName, offset, data, clientUuid);
				}
				break;
			}
			default:
				mLogger.e("Receive Provider Message Type Error:"+typeValue);
				handleUnknownType(input);
				break;
			}
			return true;
		}
	}

	@Override
	protected void onConnectionError(int status) {
		// Status 0, 1 or 2 becomes the message code handled by the connected, lost and failed
		// cases.
		mHandler.sendEmptyMessage(status);
	}
	
	public interface ProviderListener{
		public void onConnected();
		public void onConnectionLost();
		public void onConnectFailed();
		public void onProviderData(String fileName, long offset, byte[] data, String sessionUuid);
		public void onTransferCancel(String uuid);
	}
}
