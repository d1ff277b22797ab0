/*
 * Drives one audio call over WebRTC for either the calling or the answering side, acting as the
 * observer of a PeerConnectionClient and reporting outcomes to a CallEventListener. The caller
 * side fetches ICE server settings through RoomConnector on a background LooperExecutor, while the
 * callee side parses a response string it is given. Both sides then post the resulting RoomParams
 * to mHandler, whose what codes route peer callbacks, incoming socket messages and audio errors
 * onto the handler's thread. Remote offers, answers and candidates that arrive before the peer
 * client exists are held back and applied once startPeerConnection runs. Outgoing SDP, candidates
 * and the hangup are wrapped as JSON and handed to the listener through sendSignal, and reported
 * errors, ICE loss, a remote bye or audio failures tear the call down through disconnect.
 */
package com.zalnolio.cchelper.sdk.rtc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.rtc.util.LooperExecutor;
import com.zalnolio.cchelper.sdk.utils.RequestParamParseUtil;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;
import com.zalnolio.cloudcc.utils.NativeRSAUtils;
import com.zalnolio.webrtc.IceCandidate;
import com.zalnolio.webrtc.PeerConnection;
import com.zalnolio.webrtc.SessionDescription;
import com.zalnolio.webrtc.StatsReport;
import com.zalnolio.webrtc.voiceengine.WebRtcAudioErrorCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each observer callback below only posts a message to mHandler, so its handling runs on
 * mHandler's thread rather than on whatever thread the peer client uses.
 */
public class RtcSession implements PeerConnectionClient.PeerConnectionObserver {
	/**
	 * sendCallerSignal and sendCalleeSignal carry the outgoing signaling JSON; which one is used
	 * depends on isCaller at the moment of sending.
	 */
	public interface CallEventListener {
		void onError(String message);

		void onLocalSdp(String sdp);

		void onStats(String connectionStats, String mediaStats);

		void onIceConnected();

		void onIceDisconnected();

		void onPeerConnectionClosed();

		void onRemoteHangup();

		void sendCallerSignal(String signal);

		void sendCalleeSignal(String signal);

		void onPermissionDenied(String permission);

		void onAudioError(int audioErrorValue, String errorMsg);

		void onAudioTrackError(int audioErrorValue);
	}

	/**
	 * Selects the envelope sendSignal builds: MESSAGE wraps a given payload, LEAVE sends a fixed
	 * bye.
	 */
	private enum SocketCommand {
		MESSAGE, LEAVE
	}

	/**
	 * checkPermissions tests these in this order and stops at the first one not granted.
	 */
	private static final String[] REQUIRED_PERMISSIONS = {
			"android.permission.MODIFY_AUDIO_SETTINGS",
			"android.permission.RECORD_AUDIO",
			"android.permission.INTERNET" };
	private Toast toast;
	private boolean iceConnected;
	/**
	 * Set from RoomParams in onCallConfigReady and false until then, so signals sent earlier go
	 * through sendCalleeSignal; handleSocketMessage uses it to accept only answers as caller or
	 * only offers as callee.
	 */
	private boolean isCaller;
	/**
	 * Latches on the first reportError and is never cleared here; once true, later errors are only
	 * logged, handleSocketMessage drops every message and stats stop being reported.
	 */
	private boolean hasError;
	private String localUsername;
	private String remoteUsername;
	/**
	 * Filled from the callee response; parseIceServers uses remoteUsername for every ICE server
	 * and this value as the default credential.
	 */
	private String remotePassword;
	private String roomName;
	private PeerConnectionClient.ConnectionConfig connectionConfig;
	private final CpuMonitor cpuMonitor = new CpuMonitor();
	private final Logger mLogger = Logger.getInstance();
	private RoomResponse.RoomParams callConfig;
	private PeerConnectionClient peerClient = null;
	private CallAudioManager audioManager = null;
	/**
	 * Reset by each connect call; every delay logged later is measured from it.
	 */
	private long connectStartTime = 0;
	/**
	 * Remote candidates that arrive before peerClient exists; added and cleared in
	 * startPeerConnection, on the callee side only.
	 */
	private List<IceCandidate> pendingCandidates = new ArrayList<IceCandidate>();
	/**
	 * Latest remote SDP received before peerClient exists; a newer one overwrites an older one.
	 */
	private SessionDescription pendingRemoteDescription;
	private final Context context;
	private CallEventListener listener;
	/**
	 * Started in the constructor; signaling setup and callee response parsing run on this looper,
	 * not on the thread that calls connect.
	 */
	private final LooperExecutor taskRunner;

	/**
	 * Registers with the shared WebRtcAudioErrorCallBack instance so audio errors reach mHandler
	 * as messages 11 and 12.
	 */
	public RtcSession(final Context context, final CallEventListener listener) {
		this.context = context;
		this.listener = listener;
		taskRunner = new LooperExecutor();
		taskRunner.startLooper();
		this.registerAudioErrorListener();
	}

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				handleError((String) msg.obj);
				break;
			case 1:
				startPeerConnection((RoomResponse.RoomParams) msg.obj);
				break;
			case 2:
				sendLocalDescription((SessionDescription) msg.obj);
				break;
			case 3:
				sendLocalCandidate((IceCandidate) msg.obj);
				break;
			case 4:
				handleIceConnected();
				break;
			case 5:
				handleIceDisconnected();
				break;
			case 6:
				handleStats((StatsReport[]) msg.obj);
				break;
			case 7:
				handleRemoteDescription((SessionDescription) msg.obj);
				break;
			case 8:
				handleRemoteCandidate((IceCandidate) msg.obj);
				break;
			case 9:
				onRemoteHangup();
				break;
			case 10:
				if (listener != null) {
					listener.onPeerConnectionClosed();
				}
				break;
			case 11:
				onAudioError(msg.arg1, (String) msg.obj);
				break;
			case 12:
				onAudioTrackError(msg.arg1);
				break;
			}
		}
	};

	/**
	 * Reached only through message 0 from reportError; the call is torn down, sending LEAVE if a
	 * peer client exists, before the listener hears of the error.
	 */
	private void handleError(String message) {
		disconnect();
		listener.onError(message);
	}

	/**
	 * The type comes from callConfig.isCaller, not sdp.type, so a caller always labels its SDP
	 * offer and a callee answer, matching the checks in handleSocketMessage.
	 */
	private void sendLocalDescription(final SessionDescription sdp) {
		final long delta = System.currentTimeMillis() - connectStartTime;
		mLogger.d("Sending " + sdp.type + ", delay=" + delta + "ms");
		final JSONObject json = new JSONObject();
		putJson(json, "sdp", sdp.description);
		if (callConfig.isCaller) {
			putJson(json, "type", "offer");
		} else {
			putJson(json, "type", "answer");
		}
		final String message = json.toString();
		sendSignal(SocketCommand.MESSAGE, message);
	}

	/**
	 * Uses the keys label, id and candidate that handleSocketMessage reads back; e.g. index 0 with
	 * mid "audio" gives {"type":"candidate","label":0,"id":"audio","candidate":"..."}.
	 */
	private void sendLocalCandidate(final IceCandidate candidate) {
		final JSONObject json = new JSONObject();
		putJson(json, "type", "candidate");
		putJson(json, "label", candidate.sdpMLineIndex);
		putJson(json, "id", candidate.sdpMid);
		putJson(json, "candidate", candidate.sdp);
		final String message = json.toString();
		sendSignal(SocketCommand.MESSAGE, message);
	}

	/**
	 * iceConnected is set before the stats timer starts, because handleStats drops reports while
	 * it is false.
	 */
	private void handleIceConnected() {
		final long delta = System.currentTimeMillis() - connectStartTime;
		mLogger.d("ICE connected, delay=" + delta + "ms");
		iceConnected = true;
		onCallConnected();
		listener.onIceConnected();
	}

	private void handleIceDisconnected() {
		mLogger.d("ICE disconnected");
		disconnect();
		listener.onIceDisconnected();
	}

	/**
	 * Reports are dropped once an error has latched or after disconnect has cleared iceConnected.
	 */
	private void handleStats(StatsReport[] reports) {
		if (!hasError && iceConnected) {
			reportStats(reports);
		}
	}

	/**
	 * Before startPeerConnection creates peerClient the SDP is only stored. Once a client exists,
	 * a callee answers right after applying the offer, while a caller only applies the answer.
	 */
	private void handleRemoteDescription(SessionDescription sdp) {
		final long delta = System.currentTimeMillis() - connectStartTime;
		if (peerClient == null) {
			mLogger.e("Received remote SDP for non-initilized peer connection.");
			pendingRemoteDescription = sdp;
		} else {
			mLogger.d("Received remote " + sdp.type + ", delay="
					+ delta + "ms");
			peerClient.setRemoteDescription(sdp);
			if (!callConfig.isCaller) {
				mLogger.d("Creating ANSWER...");
				peerClient.createAnswer();
			}
		}
	}

	/**
	 * Buffered candidates keep their arrival order and are replayed by startPeerConnection.
	 */
	private void handleRemoteCandidate(IceCandidate candidate) {
		if (peerClient == null) {
			mLogger.e("Received ICE candidate for non-initilized peer connection.");
			pendingCandidates.add(candidate);
		} else {
			peerClient.addRemoteCandidate(candidate);
		}
	}

	private void onRemoteHangup() {
		mLogger.d("Remote end hung up; dropping PeerConnection");
		disconnect();
		listener.onRemoteHangup();
	}

	/**
	 * Records the local name and uses the callee id as room. Only when every permission is granted
	 * does it queue the ICE server fetch on taskRunner and set up audio on the current thread;
	 * otherwise the listener only gets onPermissionDenied.
	 */
	public void connectCaller(final String callerId, final String calleeId,
			final boolean loopback, final int videoWidth, final String videoCodec,
			final boolean useDtls, final boolean useRelay) {
		connectStartTime = System.currentTimeMillis();
		localUsername = callerId;
		roomName = calleeId;
		if (checkPermissions(loopback, videoWidth, videoCodec, useDtls, useRelay)) {
			taskRunner.execute(new Runnable() {
				@Override
				public void run() {
					connectToSignaling();
				}
			});
			initAudioManager();
		}

	}

	/**
	 * Same flow as connectCaller, except the ICE configuration comes from the given response
	 * string instead of a server fetch.
	 */
	public void connectCallee(final String callerId, final String calleeId,
			final boolean loopback, final int videoWidth, final String videoCodec,
			final boolean useDtls, final boolean useRelay, final String response) {
		connectStartTime = System.currentTimeMillis();
		localUsername = callerId;
		roomName = calleeId;
		if (checkPermissions(loopback, videoWidth, videoCodec, useDtls, useRelay)) {
			taskRunner.execute(new Runnable() {
				@Override
				public void run() {
					handleCalleeResponse(response);
				}
			});
			initAudioManager();
		}
	}

	/**
	 * Stops taskRunner, then, while the call is up, sends the leave/bye signal while isCaller still
	 * picks its channel and releases peerClient (so the peer's bye back is not answered again), then
	 * audioManager. hasError and isCaller are left unchanged.
	 */
	public void disconnect() {
		if (taskRunner != null) {
			taskRunner.requestStop();
		}

		if (peerClient != null) {
			sendSignal(SocketCommand.LEAVE, null);
			peerClient.close();
			peerClient = null;
		}
		if (audioManager != null) {
			audioManager.close();
			audioManager = null;
		}
		// Cleared so handleStats ignores reports from here on; a later handleIceConnected sets it
		// again.
		iceConnected = false;
	}

	/**
	 * Has no effect before startPeerConnection creates peerClient or after disconnect releases it.
	 */
	public void setVideoEnabled(boolean enable) {
		if (peerClient != null) {
			peerClient.setVideoEnabled(enable);
		}
	}

	/**
	 * audioManager is only read to log its mode; the mute is applied through peerClient and
	 * skipped when no peer client exists.
	 */
	public void setAudioMuted(boolean mute) {
		if (audioManager != null) {
			int mode = audioManager.getAudioMode();

			mLogger.d("jdoe setAudioStreamMute getcurrentmode = "
					+ mode);
		}
		if (peerClient != null) {
			peerClient.setAudioMuted(mute);
		}
	}

	/**
	 * Expects an envelope whose msg field is itself a JSON string; e.g.
	 * {"msg":"{\"type\":\"bye\"}"} posts a hangup. A missing msg key or bad JSON becomes one
	 * reportError, and an empty msg reports the error field if present.
	 */
	public void handleSocketMessage(String message) {
		if (hasError) {
			mLogger.e("Ice was disconnected or occur error.");
			return;
		}
		mLogger.d("Parse message : " + message);
		try {
			final JSONObject json = new JSONObject(message);
			// getString throws when msg is absent, which lands in the JSONException branch below.
			final String msg = json.getString("msg");
			String error = json.optString("error");
			if (msg.length() > 0) {
				final JSONObject payload = new JSONObject(msg);
				final String type = payload.optString("type");
				// label must parse as an int and id and candidate must be present, otherwise the
				// parse error is reported.
				if (type.equals("candidate")) {
					final IceCandidate candidate = new IceCandidate(
							payload.getString("id"), payload.getInt("label"),
							payload.getString("candidate"));
					postRemoteCandidate(candidate);
				} else if (type.equals("answer")) {
					// A caller accepts only answers and a callee only offers; the wrong kind is a
					// session error, which ends the call through handleError.
					if (isCaller) {
						final SessionDescription sdp = new SessionDescription(
								SessionDescription.Type.fromCanonicalForm(type),
								payload.getString("sdp"));

						postRemoteDescription(sdp);
					} else {
						reportError("Received answer for call initiator: "
								+ message);
					}
				} else if (type.equals("offer")) {
					if (!isCaller) {
						final SessionDescription sdp = new SessionDescription(
								SessionDescription.Type.fromCanonicalForm(type),
								payload.getString("sdp"));
						postRemoteDescription(sdp);
					} else {
						reportError("Received offer for call receiver: " + message);
					}
				} else if (type.equals("bye")) {
					postRemoteHangup();
				} else {
					reportError("Unexpected WebSocket message: " + message);
				}
			} else {
				if (error != null && error.length() > 0) {
					reportError("WebSocket error message: " + error);
				} else {
					reportError("Unexpected WebSocket message: " + message);
				}
			}
		} catch (final JSONException e) {
			reportError("WebSocket message JSON parsing error: "
					+ e.toString());
		}
	}

	/**
	 * connectionConfig was built by checkPermissions, which always runs before a connection can
	 * exist; the stats interval comes from it.
	 */
	private void onCallConnected() {
		final long delta = System.currentTimeMillis() - connectStartTime;
		mLogger.i("Call connected: delay=" + delta + "ms");
		if (peerClient != null) {
			peerClient.startStatsTimer(connectionConfig.statsIntervalMs,
					1000);
		}
	}

	private void onAudioManagerReady() {
	}

	/**
	 * Runs on taskRunner. The request parameters are encrypted natively before RoomConnector is
	 * created, and the ready callback is re-queued on taskRunner so onCallConfigReady runs there;
	 * errors go straight to reportError.
	 */
	private void connectToSignaling() {
		final String url = getServerAddress();
		mLogger.d("Connect to : " + url);
		RoomConnector.RoomCallback roomCallback = new RoomConnector.RoomCallback() {
			@Override
			public void onRoomReady(final RoomResponse.RoomParams params) {
				taskRunner.execute(new Runnable() {
					@Override
					public void run() {
						onCallConfigReady(params);
					}
				});
			}

			@Override
			public void onError(final String error) {
				reportError(error);
			}
		};
		String paramsEncrypt = NativeRSAUtils
				.native_encrypt(RequestParamParseUtil.paramsICEServerFetcher(), 2);
		new RoomConnector(localUsername, roomName, url,
				paramsEncrypt, roomCallback).connect();
	}

	/**
	 * Any result other than "SUCCESS" is an error. remoteusername and remotepassword must be
	 * stored before parseIceServers reads them, and missing keys leave empty strings. pc_config
	 * holds a JSON string, not a nested object.
	 */
	private void handleCalleeResponse(String response) {
		mLogger.d("Callee connect to : " + response);
		try {
			final JSONObject json = new JSONObject(response);
			final String responseResult = json.getString("result");
			if (!responseResult.equals("SUCCESS")) {
				reportError("Request response error: " + responseResult);
				return;
			}
			remoteUsername = json.optString("remoteusername");
			remotePassword = json.optString("remotepassword");
			LinkedList<PeerConnection.IceServer> iceServerList = parseIceServers(json
					.getString("pc_config"));
			onCallConfigReady(new RoomResponse.RoomParams(iceServerList, response,
					false));
		} catch (final JSONException e) {
			reportError("Respond JSON parsing error: " + e.toString());
		}
	}

	/**
	 * Builds one IceServer per entry with its urls string, remoteUsername, and its own credential
	 * or else remotePassword; e.g. [{"urls":"turn:a"},{"urls":"turn:b","credential":"x"}] gives
	 * (turn:a, user, remotePassword) and (turn:b, user, x). An entry without urls throws.
	 */
	private LinkedList<PeerConnection.IceServer> parseIceServers(
			final String pcConfig) throws JSONException {
		final JSONObject json = new JSONObject(pcConfig);
		final JSONArray iceServers = json.getJSONArray("iceServers");
		final LinkedList<PeerConnection.IceServer> iceServerList = new LinkedList<PeerConnection.IceServer>();
		for (int i = 0; i < iceServers.length(); ++i) {
			final JSONObject iceServer = iceServers.getJSONObject(i);
			final String url = iceServer.getString("urls");
			final String username = remoteUsername;
			String credential = remotePassword;
			if (iceServer.has("credential")) {
				credential = iceServer.getString("credential");
			}
			final PeerConnection.IceServer peerIceServer = new PeerConnection.IceServer(
					url, username, credential);
			iceServerList.add(peerIceServer);
		}
		return iceServerList;
	}

	/**
	 * Runs on mHandler's thread from message 1. A caller first hands the room response to
	 * onLocalSdp, then makes an offer. A callee applies any buffered remote SDP and answers, then
	 * adds buffered candidates, so signals that arrived early are not lost.
	 */
	private void startPeerConnection(final RoomResponse.RoomParams callConfig) {
		final long delta = System.currentTimeMillis() - connectStartTime;
		this.callConfig = callConfig;
		if (this.callConfig.isCaller) {
			listener.onLocalSdp(this.callConfig.response);
		}
		if (peerClient == null) {
			mLogger.d("Creating peer connection factory, delay="
					+ delta + "ms");
			peerClient = PeerConnectionClient.create();
			// The client is created once and reused; setRoomParams below runs on every call.
			peerClient.initialize(context, connectionConfig, this);
		}
		peerClient.setRoomParams(this.callConfig);
		if (this.callConfig.isCaller) {
			mLogger.d("AA Creating OFFER...");
			peerClient.createOffer();
		} else {
			if (pendingRemoteDescription != null) {
				peerClient.setRemoteDescription(pendingRemoteDescription);
				mLogger.d("AA Creating ANSWER...");
				peerClient.createAnswer();
				pendingRemoteDescription = null;
			}
			if (pendingCandidates != null && pendingCandidates.size() > 0) {
				for (final IceCandidate candidate : pendingCandidates) {
					peerClient.addRemoteCandidate(candidate);
				}
				pendingCandidates.clear();
			}
		}
	}

	/**
	 * The five settings are reordered below for ConnectionConfig. Returns at the first missing
	 * permission, so only that one is toasted and
	 * reported. connectionConfig is built only when all are granted.
	 */
	private boolean checkPermissions(boolean loopback, int videoWidth, String videoCodec,
			boolean useDtls, boolean useRelay) {
		boolean permissionsOK = false;
		for (final String permission : REQUIRED_PERMISSIONS) {
			// 0 is PackageManager.PERMISSION_GRANTED, so any other result counts as denied.
			if (context.checkCallingOrSelfPermission(permission) != 0) {
				showToast("Permission " + permission + " is not granted");
				listener.onPermissionDenied(permission);
				return permissionsOK;
			}
		}
		connectionConfig = new PeerConnectionClient.ConnectionConfig(videoWidth, videoCodec,
				loopback, useDtls, useRelay);
		permissionsOK = true;
		return permissionsOK;
	}

	/**
	 * Runs right after the signaling task is queued, so audio setup does not wait for the ICE
	 * configuration; the Runnable is handed to CallAudioManager as its ready callback.
	 */
	private void initAudioManager() {
		final Runnable listener = new Runnable() {
			@Override
			public void run() {
				onAudioManagerReady();
			}
		};
		audioManager = CallAudioManager.create(context, listener);
		mLogger.d("Initializing the audio manager...");
		audioManager.init();
	}

	/**
	 * isCaller is set before the message is posted, so sendSignal and handleSocketMessage use the
	 * right role from here on.
	 */
	private void onCallConfigReady(RoomResponse.RoomParams params) {
		mLogger.d("Request ice server address connection completed.");
		isCaller = params.isCaller;
		postCallConfig(params);
	}

	/**
	 * Can be called from any thread since it only posts message 0. Only the first call posts; e.g.
	 * a parse error followed by a peer error yields a single onError.
	 */
	private void reportError(String error) {
		mLogger.e(error);
		if (!hasError) {
			hasError = true;
			final Message message = Message.obtain(mHandler);
			message.what = 0;
			message.obj = error;
			message.sendToTarget();
		}
	}

	private String getServerAddress() {
		return ServerUrls.iceServerUrl;
	}

	/**
	 * Cancelling the previous toast keeps only the newest message on screen.
	 */
	private void showToast(final String message) {
		mLogger.d(message);
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void postCallConfig(final RoomResponse.RoomParams params) {
		final Message message = Message.obtain(mHandler);
		message.what = 1;
		message.obj = params;
		message.sendToTarget();
	}

	/**
	 * Turns the checked JSONException into an unchecked RuntimeException so payloads can be built
	 * inline.
	 */
	private static void putJson(final JSONObject json, final String key,
			final Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Wraps the payload in an envelope. MESSAGE gives {"cmd":"send","msg":<payload>}. LEAVE
	 * ignores message and gives {"cmd":"leave","msg":"{\"type\": \"bye\"}"}. msg is itself a JSON
	 * string, the same shape handleSocketMessage parses.
	 */
	private void sendSignal(SocketCommand command, String message) {
		// Logs the payload before wrapping; for LEAVE it is null.
		mLogger.d("C->GAE: " + message);
		if (command == SocketCommand.LEAVE) {
			final JSONObject json = new JSONObject();
			try {
				json.put("cmd", "leave");
				json.put("msg", "{\"type\": \"bye\"}");
				message = json.toString();
				mLogger.d("C->WSS: " + message);
			} catch (JSONException e) {
				reportError("Socket send JSON error: " + e.getMessage());
				return;
			}

		} else if (command == SocketCommand.MESSAGE) {
			final JSONObject json = new JSONObject();
			try {
				json.put("cmd", "send");
				json.put("msg", message);
				message = json.toString();
				mLogger.d("C->WSS: " + message);
			} catch (JSONException e) {
				reportError("Socket send JSON error: " + e.getMessage());
				return;
			}
		}
		if (isCaller) {
			listener.sendCallerSignal(message);
		} else {
			listener.sendCalleeSignal(message);
		}
	}

	/**
	 * A name repeated within one report keeps its last value.
	 */
	private Map<String, String> statsToMap(final StatsReport report) {
		final Map<String, String> reportMap = new HashMap<String, String>();
		for (final StatsReport.Value value : report.values) {
			reportMap.put(value.name, value.value);
		}
		return reportMap;
	}

	/**
	 * mediaStats lists, for each candidate pair whose googActiveConnection is "true", its id and
	 * every value with "goog" removed from the name, e.g. googRtt=40 becomes Rtt=40.
	 * connectionStats holds only CPU usage as current/average/peak, e.g. "CPU%: 12/10/30", and
	 * stays empty until cpuMonitor has data.
	 */
	public void reportStats(final StatsReport[] reports) {
		final StringBuilder connectionStats = new StringBuilder(128);
		final StringBuilder mediaStats = new StringBuilder();
		for (final StatsReport report : reports) {
			if (report.type.equals("googCandidatePair")) {
				final Map<String, String> reportMap = statsToMap(report);
				final String activeConnection = reportMap
						.get("googActiveConnection");
				if (activeConnection != null && activeConnection.equals("true")) {
					mediaStats.append(report.id).append("\n");
					for (final StatsReport.Value value : report.values) {
						final String name = value.name.replace("goog", "");
						mediaStats.append(name).append("=")
								.append(value.value).append("\n");
					}
				}
			}
		}
		if (cpuMonitor.hasData()) {
			connectionStats.append("CPU%: ")
					.append(cpuMonitor.getCurrentUsage()).append("/")
					.append(cpuMonitor.getAverageUsage()).append("/")
					.append(cpuMonitor.getPeakUsage());
		}
		listener.onStats(connectionStats.toString(), mediaStats.toString());
	}

	@Override
	public void onLocalDescription(final SessionDescription sdp) {
		final Message message = Message.obtain(mHandler);
		message.what = 2;
		message.obj = sdp;
		message.sendToTarget();
	}

	@Override
	public void onIceCandidate(final IceCandidate candidate) {
		final Message message = Message.obtain(mHandler);
		message.what = 3;
		message.obj = candidate;
		message.sendToTarget();
	}

	@Override
	public void onIceConnected() {
		final Message message = Message.obtain(mHandler);
		message.what = 4;
		message.sendToTarget();
	}

	@Override
	public void onIceDisconnected() {
		final Message message = Message.obtain(mHandler);
		message.what = 5;
		message.sendToTarget();
	}

	@Override
	public void onPeerConnectionClosed() {
		mLogger.d("onPeerConnectionClosed ");
		final Message message = Message.obtain(mHandler);
		message.what = 10;
		message.sendToTarget();
	}

	@Override
	public void onStatsReport(final StatsReport[] reports) {
		final Message message = Message.obtain(mHandler);
		message.what = 6;
		message.obj = reports;
		message.sendToTarget();
	}

	@Override
	public void onPeerError(String description) {
		reportError(description);
	}

	/**
	 * Called from handleSocketMessage; the remote SDP joins the same handler queue as the peer
	 * callbacks, keeping one order of handling.
	 */
	private void postRemoteDescription(final SessionDescription sdp) {
		final Message message = Message.obtain(mHandler);
		message.what = 7;
		message.obj = sdp;
		message.sendToTarget();
	}

	private void postRemoteCandidate(final IceCandidate candidate) {
		final Message message = Message.obtain(mHandler);
		message.what = 8;
		message.obj = candidate;
		message.sendToTarget();
	}

	private void postRemoteHangup() {
		final Message message = Message.obtain(mHandler);
		message.what = 9;
		message.sendToTarget();
	}

	/**
	 * The code travels in arg1 and the built text in obj, matching how case 11 unpacks them.
	 */
	private void postAudioError(final int audioErrorValue, final String errorText) {
		final Message message = Message.obtain(mHandler);
		message.what = 11;
		message.arg1 = audioErrorValue;
		message.obj = errorText;
		message.sendToTarget();
	}

	private void postAudioTrackError(final int audioErrorValue) {
		final Message message = Message.obtain(mHandler);
		message.what = 12;
		message.arg1 = audioErrorValue;
		message.sendToTarget();
	}

	/**
	 * Runs on mHandler's thread; the call is torn down before the listener is told.
	 */
	private void onAudioError(final int audioErrorValue, final String errorMsg) {
		mLogger.d("audioError");
		disconnect();
		listener.onAudioError(audioErrorValue, errorMsg);
	}

	private void onAudioTrackError(final int audioErrorValue) {
		mLogger.d("audiotrackError");
		disconnect();
		listener.onAudioTrackError(audioErrorValue);
	}

	/**
	 * Formats text such as "[WebRTC]<name>:<code>,ErrorMsg:<msg>" and posts it, so both audio
	 * error paths run disconnect on mHandler's thread rather than on the audio callback's thread.
	 */
	private void registerAudioErrorListener() {
		WebRtcAudioErrorCallBack.getInstance().setAudioErrorListener(
				new WebRtcAudioErrorCallBack.OnAudioErrorListener() {

					@Override
					public void onError(final int audioErrorValue,
							final String errorMsg) {
						final StringBuffer errorText = new StringBuffer();
						errorText.append("[WebRTC]").append(
								WebRtcAudioErrorCallBack
										.getErrorName(audioErrorValue));
						errorText.append(":").append(audioErrorValue)
								.append(",ErrorMsg:").append(errorMsg);
						mLogger.e("  WebRtcAudioErrorCallBack===>>"
								+ errorText.toString());
						postAudioError(audioErrorValue, errorText.toString());
					}

					@Override
					public void onAudioTrackError(final int audioErrorValue) {
						mLogger.e("  onAudioTrackError===>>"
								+ audioErrorValue);
						postAudioTrackError(audioErrorValue);

					}
				});
	}
}
