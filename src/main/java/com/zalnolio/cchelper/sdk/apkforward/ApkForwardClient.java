/*
 * Speaks the receiving side of the APK forwarding protocol over a SocketClient connection: it
 * sends login and finish frames and decodes incoming frames for login results, transfer errors,
 * cancels and file data. Connection statuses and most decoded frames become Handler messages, so
 * the listener hears them on mHandler's looper thread, while file chunks go straight to the
 * listener on the reading thread. Each frame starts with a two-byte type and a four-byte length,
 * and the decoder uses that length to drain bytes it does not parse.
 */
package com.zalnolio.cchelper.sdk.apkforward;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;

import java.io.IOException;
import java.io.InputStream;

public class ApkForwardClient extends SocketClient {
	
	/**
	 * Codes 0 to 2 are the connection statuses passed to onConnectionError, so these start at 3 to
	 * stay distinct.
	 */
	private final int msgLoginResult = 3;
	private final int msgTransferError = 4;
	private final int msgTransferCancel = 5;
	
	private ApkForwardListener listener;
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
				// Losses are only reported while the inherited closed flag is false, so a
				// connection already marked closed stays silent.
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
			case msgLoginResult:
				if(listener != null){
					// The server's result code counts as success only when it equals 1; any other
					// value, including 0, is a failed login.
					listener.onLoginResult(msg.arg1 == 1);
				}
				break;
			case msgTransferError:
				if(listener != null){
					listener.onTransferLoginResponse((String)msg.obj, msg.arg1);
				}
				break;
			case msgTransferCancel:
				if(listener != null){
					listener.onTransferCancel((String) msg.obj );
				}
				break;

			default:
				break;
			}
		}
	};
	
	public void setListener(ApkForwardListener l){
		if(listener != l){
			listener = l;
		}
	}
	
	private void sendCancel(String session){
		Message msg = Message.obtain(mHandler, msgTransferCancel);
		msg.obj = session;
		msg.sendToTarget();
	}
	
	private void sendTransferError(String uuid ,short reason){
		Message msg = Message.obtain(mHandler, msgTransferError);
		msg.obj = uuid;
		msg.arg1 = reason;
		msg.sendToTarget();
	}
	
	/*
	Size    Name             Description
	2   TYPE     0x0096
	4   LENGTH   38
	2   TYPE     0x00A4
	4   LENGTH   32
	32  SESSION ID   Unique session uuid

	 */
	public void sendFinish(String sessionUuid){
		// Builds a 44-byte frame: outer type 0x0096 with length 38, which covers an inner 0x00A4
		// record of six header bytes plus the session uuid turned into 32 bytes by stringToBytes;
		// types and lengths are written most significant byte first.
		byte[] bytes = new byte[38+6];
		bytes[0] = 0;
		bytes[1] = (byte) 0x96;
		bytes[2] = 0;
		bytes[3] = 0;
		bytes[4] = 0;
		bytes[5] = 38;
		bytes[6] = 0;
		bytes[7] = (byte) 0xA4;
		bytes[8] = 0;
		bytes[9] = 0;
		bytes[10] = 0;
		bytes[11] = 32;
		byte [] loginUuidBytes = new InfoUtil().stringToBytes(sessionUuid, 32);
		System.arraycopy(loginUuidBytes, 0, bytes, 12, 32);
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
	
	public void sendLogin(String clientUuid ,String providerUuid, String sessionUuid){
		mLogger.d("sendLoginMessage:"+clientUuid+"/"+providerUuid);
		// Each uuid must be non-empty; a missing one is reported as status 2, which mHandler
		// delivers as onConnectFailed, and no frame is sent.
		if (TextUtils.isEmpty(clientUuid)) {
			mLogger.d("client uuid is empty");
			onConnectionError(2);
			return;
		}
		if (TextUtils.isEmpty(providerUuid)) {
			mLogger.d("provider uuid is empty");
			onConnectionError(2);
			return;
		}
		if (TextUtils.isEmpty(sessionUuid)) {
			mLogger.d("sessionUUID uuid is empty");
			onConnectionError(2);
			return;
		}
		//apk forward login type 0x9D
		byte[] bytes = new byte[32+32+32+6];
		bytes[0] = 0;
		bytes[1] = (byte) 0x9D;
		bytes[2] = 0;
		bytes[3] = 0;
		bytes[4] = 0;
		// The payload is three 32-byte fields, 96 bytes, which fits in the low byte of the
		// big-endian length.
		bytes[5] = 32+32+32;
		InfoUtil infoUtil = new InfoUtil();
		// Fields go in the order session, client, provider at offsets 6, 38 and 70, which is not
		// the parameter order.
		byte [] bUuid = infoUtil.stringToBytes(sessionUuid, 32);
		System.arraycopy(bUuid, 0, bytes, 6, 32);
		bUuid = infoUtil.stringToBytes(clientUuid, 32);
		System.arraycopy(bUuid, 0, bytes, 6+32, 32);
		bUuid = infoUtil.stringToBytes(providerUuid, 32);
		System.arraycopy(bUuid, 0, bytes, 6+32+32, 32);
		sendBytes(bytes);
	}
	
	@Override
	protected boolean handleCommand(InputStream input) throws IOException {
		//do not allow to read from multi thread
		synchronized (input) {
			mLogger.d("Thread "+Thread.currentThread().getName() +" decodeServerMessage");
			//max header size is 2
			byte[] type = new byte[2];
			// Every failed readFully makes the method return false immediately.
			if(!readFully(input, type, 2)){
				return false;
			}
			InfoUtil infoUtil = new InfoUtil();
			short typeValue = infoUtil.bytesToShort(type, 0);
			mLogger.d("Incoming apk forward Message Type is:"+typeValue);
			switch (typeValue) {
				case 0xA5: {
					mLogger.d("TYPE_FILE_TRANSFER_CANCEL: 0xA5");
					byte[] aLenth = new byte[4];
					if(!readFully(input, aLenth, 4) ){
						return false;
					}
					int aLenthValue = infoUtil.bytesToInt(aLenth, 0);
					// session uuid
					byte[] session = new byte[32];
					if(!readFully(input, session, 32) ){
						return false;
					}
					String sessionUuid = new String(session).trim();
					// The declared length counts the payload after the six-byte header, so
					// whatever exceeds the 32-byte session is read and dropped below to keep the
					// stream aligned on the next frame's type field.
					aLenthValue -= 32;
					sendCancel(sessionUuid);
					if (aLenthValue > 0) {
						byte[] unread = new byte[aLenthValue];
						if(!readFully(input, unread, aLenthValue) ){
							return false;
						}
					}
					break;
				}
				case 0xEB: {
					//no log.
					byte[] aLenth = new byte[4];
					if (!readFully(input, aLenth, 4)) {
						return false;
					}
					int aLenthValue = infoUtil.bytesToInt(aLenth, 0);

					byte[] result = new byte[2];
					if(!readFully(input, result, 2)){
						return false;
					}
					short rType = infoUtil.bytesToShort(result, 0);
					aLenthValue -= 2;

					Message msg = Message.obtain(mHandler, msgLoginResult);
					msg.arg1 = rType;
					msg.sendToTarget();

					if(aLenthValue > 0){
						byte[] unRead = new byte[aLenthValue];
						if(!readFully(input, unRead, aLenthValue) ){
							return false;
						}
					}
					break;
				}
				case 0xA3: {
					mLogger.d("TYPE_FILE_TRANSFER_DATA");
					byte[] aLenth = new byte[4];
					if (!readFully(input, aLenth, 4)) {
						return false;
					}
					// With a declared length of 100, the fixed fields take 32+16+1+1+4 = 54 and
					// leave 46; a 10-byte name leaves 36, and the 8-byte offset leaves 28 bytes of
					// file content.
					int aLenthValue = infoUtil.bytesToInt(aLenth, 0);

// session uuid
					byte[] session = new byte[32];
					if (!readFully(input, session, 32)) {
						return false;
					}
					aLenthValue -= 32;
					String tmpSessionUuid = new String(session).trim();

// verify key
					byte[] verifyKey = new byte[16];
					if (!readFully(input, verifyKey, 16)) {
						return false;
					}
					aLenthValue -= 16;
// Encrypted
					byte[] encrypted = new byte[1];
					if (!readFully(input, encrypted, 1)) {
						return false;
					}
					aLenthValue -= 1;
					byte encryptValue = encrypted[0];
// Compressed
					byte[] compressed = new byte[1];
					if (!readFully(input, compressed, 1)) {
						return false;
					}
					aLenthValue -= 1;
					byte compressedValue = compressed[0];
// FileName
					byte[] fNameLenth = new byte[4];
					if (!readFully(input, fNameLenth, 4)) {
						return false;
					}
					int fileNameLenth = infoUtil.bytesToInt(fNameLenth, 0);
					aLenthValue -= 4;
					// Rejecting a negative name length, or one larger than what remains, keeps a
					// bad length field from driving the allocation below.
					if (fileNameLenth < 0 || fileNameLenth > aLenthValue) {
						return false;
					}
					byte[] fileName = new byte[fileNameLenth];
					if (!readFully(input, fileName, fileNameLenth)) {
						return false;
					}
					aLenthValue -= fileNameLenth;
					String tmpfileName = new String(fileName, "UTF-8").trim();

					byte[] dataOffset = new byte[8];
					if (!readFully(input, dataOffset, 8)) {
						return false;
					}
					aLenthValue -= 8;
					// A negative remainder means the declared length was too small for the fixed
					// fields, so the frame is rejected instead of allocating the content array.
					if (aLenthValue < 0) {
						return false;
					}
					long offset = infoUtil.bytesToLong(dataOffset);
// Content
					byte[] data = new byte[aLenthValue];
					if (!readFully(input, data, aLenthValue)) {
						return false;
					}
					// Unlike the other frames, file data reaches the listener directly on this
					// reading thread, not through mHandler, so the listener has to guard its own
					// state.
					if (listener != null) {
						listener.onApkData(tmpSessionUuid, verifyKey, tmpfileName, offset, data, encryptValue == 1, compressedValue == 1);
					}
					break;
				}
				case 0x9E: {
					mLogger.d("0x9E");
					byte[] aLenth = new byte[4];
					if (!readFully(input, aLenth, 4)) {
						return false;
					}
					int aLenthValue = infoUtil.bytesToInt(aLenth, 0);

					// session uuid
					byte[] session = new byte[32];
					if (!readFully(input, session, 32)) {
						return false;
					}
					String sessionId = new String(session).trim();
					aLenthValue -= 32;
					// reason
					byte[] bReason = new byte[2];
					if (!readFully(input, bReason, 2)) {
						return false;
					}
					short reason = infoUtil.bytesToShort(bReason, 0);
					aLenthValue -= 2;
					// The session and reason go through mHandler, which passes them to
					// onTransferLoginResponse.
					sendTransferError(sessionId, reason);
					if (aLenthValue > 0) {
						byte[] unread = new byte[aLenthValue];
						if (!readFully(input, unread, aLenthValue)) {
							return false;
						}
					}
					break;
				}

				default:
					mLogger.d("apk forward unknown type:"+typeValue);
					// Unrecognised types are handed to the inherited handleUnknownType with the
					// stream positioned just after the type field.
					handleUnknownType(input);
					break;
			}
			return true;
		}
	}

	@Override
	protected void onConnectionError(int status) {
		// The status number becomes the message code, so 0, 1 and 2 reach the connected, lost and
		// failed cases of mHandler.
		mHandler.sendEmptyMessage(status);
	}
	
	/**
	 * In this client every method except onApkData is called on mHandler's thread.
	 */
	public interface ApkForwardListener{
		public void onConnected();
		public void onConnectionLost();
		public void onConnectFailed();
		public void onLoginResult(boolean result);
		public void onApkData(String sessionUuid, byte[] verifyKey, String name, long offset, byte[] data, boolean encrypted, boolean compressed);
		public void onTransferLoginResponse(String sessionUuid, int reason);
		public void onTransferCancel(String uuid);
	}
}
