/*
 * Drives the helper (controlling) side of a remote-assistance session. A login or a request first
 * fetches the broker address with an encrypted HTTP POST, then hands the broker exchange to
 * BrokerManager; the server address the broker reports is passed on to the session singleton that
 * session() returns. Events from the broker, the server session and the graphic module come back
 * to this object as callbacks. They are mapped to numeric codes and posted through one main-thread
 * Handler, which passes each event to every registered MasterControlCallbacks. brokerIp, serverIp,
 * providerId and clientId are shared across these steps: a null clientId marks the login flow and
 * a non-null one marks the request flow. init must run before the other calls.
 */
package com.zalnolio.cchelper.sdk.offerhelp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.MasterControlCallbacks;
import com.zalnolio.cchelper.sdk.offerhelp.audio.AudioChannel;
import com.zalnolio.cchelper.sdk.offerhelp.audio.AudioController;
import com.zalnolio.cchelper.sdk.offerhelp.broker.BrokerCallback;
import com.zalnolio.cchelper.sdk.offerhelp.broker.BrokerManager;
import com.zalnolio.cchelper.sdk.offerhelp.graphic.GraphicManager;
import com.zalnolio.cchelper.sdk.offerhelp.graphic.RemoteDesktopListener;
import com.zalnolio.cchelper.sdk.offerhelp.impl.OfferHelpListener;
import com.zalnolio.cchelper.sdk.rtc.util.AsyncHttpURLConnection;
import com.zalnolio.cchelper.sdk.utils.RSAUtils_php;
import com.zalnolio.cchelper.sdk.utils.RequestParamParseUtil;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;
import com.zalnolio.cloudcc.utils.NativeRSAUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 帮助方(控制端)的RemoteControlApi实现：查询Broker、登录/请求、远程桌面，
 * 把各模块的回调转成MasterControlCallbacks，在主线程回调
 */
public class OfferHelpImpl implements RemoteControlApi, OfferHelpListener, BrokerCallback {
	private Logger mLogger = Logger.getInstance();
	private Context mContext;
	/**
	 * Guarded by its own monitor; handleMessage iterates over a copy, so callbacks may register or
	 * unregister while an event is being delivered.
	 */
	private ArrayList<MasterControlCallbacks> masterCallbacks = new ArrayList<MasterControlCallbacks>();

	/**
	 * Set by startLogin and cleared by stop or by any login-flow failure; while it is true, a
	 * second startLogin reports broker error 3.
	 */
	private boolean started = false;
	/**
	 * Set by stop and cleared only by queryBroker, so a broker query answer that arrives after
	 * stop does not start the broker.
	 */
	private boolean aborted = false;
	private String brokerIp;
	private int brokerPort;
	private String serverIp;
	private String providerId;
	private String password;
	private int protocolType;
	private String localIp;
	private short osType;
	/**
	 * Null during login and set by startRequest; brokerFailed and onLoginRejected use it to choose
	 * between a broker or server error and a request result.
	 */
	private String clientId;
	private short inputMethod;
	private short scaled;
	/**
	 * Set when the audio times out and cleared by onClientReconnect, so a resume is posted only
	 * after a pause.
	 */
	private boolean paused = false;

	// MasterControlCallbacks events, delivered on the main thread
	private static final int MSG_SERVER_ERROR = 1;
	private static final int MSG_BROKER_ERROR = 2;
	private static final int MSG_REQUEST_RESULT = 3;
	private static final int MSG_REQUEST_SUCCESS = 4;
	private static final int MSG_STRING = 5;
	private static final int MSG_FRAME_COUNT = 6;
	private static final int MSG_QUERY_SINGLE = 7;
	private static final int MSG_QUERY_MULTI = 8;
	private static final int MSG_RESPOND_TIMEOUT = 9;
	private static final int MSG_DESKTOP_CONNECTED = 10;
	private static final int MSG_OTHER_REQUEST = 11;
	private static final int MSG_OTHER_CANCEL_ACCEPTED = 12;
	private static final int MSG_OTHER_CANCEL = 13;
	private static final int MSG_LOGIN_SUCCESS = 14;
	private static final int MSG_DESKTOP_RESPOND = 15;
	private static final int MSG_DESKTOP_PAUSE = 16;
	private static final int MSG_DESKTOP_RESUME = 17;
	private static final int MSG_DESKTOP_START_FAILED = 18;
	private static final int MSG_H264 = 19;
	private static final int MSG_BUILD_CONNECT_SUCCESS = 20;
	private static final int MSG_DESKTOP_DISCONNECTED = 21;

	/**
	 * Bound to the main looper, so every MasterControlCallbacks method runs on the UI thread,
	 * whichever thread the broker, HTTP or graphic code posted from.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Only multi-value events carry an Object[]; for single strings and byte arrays args
			// is null, and those cases read msg.obj directly.
			Object[] args = msg.obj instanceof Object[] ? (Object[]) msg.obj : null;
			for (MasterControlCallbacks c : getCallbacksSnapshot()) {
				switch (msg.what) {
				case MSG_SERVER_ERROR:
					c.onServerError(msg.arg1);
					break;
				case MSG_BROKER_ERROR:
					c.onBrokerError(msg.arg1);
					break;
				case MSG_REQUEST_RESULT:
					c.onRequestResult(msg.arg1);
					break;
				case MSG_REQUEST_SUCCESS:
					// Order set by onRequestSuccess: session id, then service id.
					c.onRequestSuccess((String) args[0], (String) args[1]);
					break;
				case MSG_STRING:
					c.onReceivedStringFromControlled((String) msg.obj);
					break;
				case MSG_FRAME_COUNT:
					c.onReceivedFrameCountFromControlled(msg.arg1);
					break;
				case MSG_QUERY_SINGLE:
					c.onQueryStatusSingleResult(msg.arg1, (String) args[0], (String) args[1]);
					break;
				case MSG_QUERY_MULTI:
					c.onQueryStatusMultiResult((String) msg.obj);
					break;
				case MSG_RESPOND_TIMEOUT:
					c.onRespondOtherRequestTimeout();
					break;
				case MSG_DESKTOP_CONNECTED:
					c.onRemoteDesktopConnected();
					break;
				case MSG_OTHER_REQUEST:
					// Order matches the array built in onClientInfo, where audioMode and osType
					// were boxed to Short.
					c.onOtherRequest((String) args[0], (String) args[1], (String) args[2],
							(Short) args[3], (Short) args[4]);
					break;
				case MSG_OTHER_CANCEL_ACCEPTED:
					c.onOtherCancelRequestAccepted();
					break;
				case MSG_OTHER_CANCEL:
					c.onOtherCancelRequest();
					break;
				case MSG_LOGIN_SUCCESS:
					c.onLoginSuccess();
					break;
				case MSG_DESKTOP_RESPOND:
					// Encoded by onRemoteDesktopRespond as 1 for true and 0 for false.
					c.onRemoteDesktopRespond(msg.arg1 == 1);
					break;
				case MSG_DESKTOP_PAUSE:
					c.onRemoteDesktopPause();
					break;
				case MSG_DESKTOP_RESUME:
					c.onRemoteDesktopResume();
					break;
				case MSG_DESKTOP_START_FAILED:
					c.onRemoteDesktopStartFailed();
					break;
				case MSG_H264:
					// arg1 holds the array length, taken from data.length when posted.
					c.onRemoteDesktopUpdateH264Data((byte[]) msg.obj, msg.arg1);
					break;
				case MSG_BUILD_CONNECT_SUCCESS:
					c.onBuildConnectSuccess();
					break;
				case MSG_DESKTOP_DISCONNECTED:
					c.onRemoteDesktopDisconnected();
					break;
				default:
					break;
				}
			}
		}
	};

	public OfferHelpImpl() {
	}

	/**
	 * arg2 is always 0; obj is null, a String, a byte array or an Object[], depending on what.
	 */
	private void post(int what, int arg, Object obj) {
		mHandler.obtainMessage(what, arg, 0, obj).sendToTarget();
	}

	/**
	 * Copying under the lock lets delivery run without holding it, so a callback that unregisters
	 * itself does not disturb the loop.
	 */
	private MasterControlCallbacks[] getCallbacksSnapshot() {
		synchronized (masterCallbacks) {
			return masterCallbacks.toArray(new MasterControlCallbacks[0]);
		}
	}

	/**
	 * Returns the session singleton from the impl package, a different class with the same simple
	 * name, which is why the name is fully qualified.
	 */
	private static com.zalnolio.cchelper.sdk.offerhelp.impl.OfferHelpImpl session() {
		return com.zalnolio.cchelper.sdk.offerhelp.impl.OfferHelpImpl.getInstance();
	}

	/**
	 * The singletons build their Handlers here, so this must run on the main thread.
	 */
	@Override
	public void init(Context context) {
		// Kept for queryBroker, which builds its request parameters and reads the phone number
		// from it.
		mContext = context;
		session().init(context);
		// This object becomes the session listener, so server events return through the
		// OfferHelpListener methods below.
		session().setListener(this);
		GraphicManager.getInstance().init(context);
		GraphicManager.getInstance().setListener(desktopListener);
		BrokerManager.getInstance().init(context);
		AudioChannel.getInstance().init(context);
	}

	@Override
	public void release() {
		// Modules are stopped through stop before each is released.
		stop();
		session().release();
		GraphicManager.getInstance().release();
		BrokerManager.getInstance().release();
		AudioChannel.getInstance().release();
		mContext = null;
	}

	@Override
	public void stop() {
		// aborted makes a startBroker that is still pending from a broker query return without
		// connecting.
		started = false;
		aborted = true;
		paused = false;
		BrokerManager.getInstance().stop();
		GraphicManager.getInstance().stop();
		AudioChannel.getInstance().stop();
		session().reset(false);
	}

	/**
	 * Helper login: the broker is found over HTTP, then the login goes to the broker and to the
	 * server address it returns.
	 */
	@Override
	public void startLogin(String providerId, String password, int port,
			int protocolType, String localIp, short osType) {
		// Broker error codes for a rejected call: 3 already started, 1 empty provider id, 2 empty
		// password; none of these sets started.
		if (started) {
			post(MSG_BROKER_ERROR, 3, null);
			return;
		}
		if (TextUtils.isEmpty(providerId)) {
			post(MSG_BROKER_ERROR, 1, null);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			post(MSG_BROKER_ERROR, 2, null);
			return;
		}
		// Set before the query, so repeated calls report 3 until a failure or stop clears it.
		started = true;
		this.providerId = providerId;
		this.password = password;
		this.protocolType = protocolType;
		this.localIp = localIp;
		this.osType = osType;
		// A null clientId selects the login branch in startBroker and in error routing.
		clientId = null;
		queryBroker();
	}

	/**
	 * Request a controlled user.
	 */
	@Override
	public void startRequest(String providerId, String password, int protocolType,
			String clientId) {
		this.providerId = providerId;
		this.password = password;
		this.protocolType = protocolType;
		this.clientId = clientId;
		// A broker address from an earlier successful query is reused; otherwise it is fetched
		// first.
		if (TextUtils.isEmpty(brokerIp)) {
			queryBroker();
		} else {
			startBroker();
		}
	}

	private void queryBroker() {
		// Cleared so the answer to this query may start the broker; stop sets it again.
		aborted = false;
		String params = RequestParamParseUtil.paramsRequestQueryBroker(mContext, "C2C", providerId,
				SharedPreferencesUtils.getPhoneNumber(mContext));
		// The body is encrypted natively before posting, and the reply is decrypted with
		// RSAUtils_php below.
		new AsyncHttpURLConnection("POST", ServerUrls.brokerServerInfoUrl, NativeRSAUtils.native_encrypt(params, 2),
				new AsyncHttpURLConnection.AsyncHttpEvents() {
					@Override
					public void onHttpError(String errorMessage) {
						mLogger.d("queryBroker error message = " + errorMessage);
						// Failure to reach the query server is error type 0 in both flows.
						brokerFailed(0);
					}

					@Override
					public void onHttpComplete(String response) {
						try {
							JSONObject json = new JSONObject(RSAUtils_php.decryptDataUsePublicKey(response));
							// A missing broker_ip gives "" and takes the failure branch; a missing
							// or non-numeric port throws, and the catch nulls the ip that was
							// already set, so the failure branch runs as well.
							brokerIp = json.optString("broker_ip").trim();
							brokerPort = Integer.valueOf(json.optString("broker_port").trim());
						} catch (Exception e) {
							e.printStackTrace();
							brokerIp = null;
						}
						if (TextUtils.isEmpty(brokerIp)) {
							brokerFailed(0);
						} else {
							// startBroker is posted to the main handler, so BrokerManager is
							// driven from the main thread rather than from the thread the HTTP
							// callback ran on.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									startBroker();
								}
							});
						}
					}
				}).send();
	}

	private void startBroker() {
		if (aborted) {
			return;
		}
		// Set on every start so broker events come back here.
		BrokerManager.getInstance().setCallback(this);
		if (clientId == null) {
			BrokerManager.getInstance().startLogin(brokerIp, brokerPort, providerId, password, protocolType);
		} else {
			BrokerManager.getInstance().startRequest(brokerIp, brokerPort, providerId, password, protocolType, clientId);
		}
	}

	/**
	 * In the login flow, started is cleared and the code reaches onBrokerError. In the request
	 * flow the code is dropped and reported as request result 0. For example, onServerBusy gives
	 * onBrokerError(17) while logging in and onRequestResult(0) while requesting.
	 */
	private void brokerFailed(int errorType) {
		if (clientId == null) {
			started = false;
			post(MSG_BROKER_ERROR, errorType, null);
		} else {
			post(MSG_REQUEST_RESULT, 0, null);
		}
	}

	@Override
	public void requestStatus(final ArrayList<String> idList, final boolean singleId) {
		// Built from the brokerIp of the last successful query, with the fixed port 9090.
		String url = "http://" + brokerIp + ":9090/brokerserver/StatusQueryNew";
		String params = NativeRSAUtils.native_encrypt(RequestParamParseUtil.paramsQueryStatus(idList), 2);
		new AsyncHttpURLConnection("POST", url, params, new AsyncHttpURLConnection.AsyncHttpEvents() {
			@Override
			public void onHttpError(String errorMessage) {
				// On an HTTP error the single form reports status 0 with null id and phone, and
				// the multi form delivers a null string.
				if (singleId) {
					post(MSG_QUERY_SINGLE, 0, new Object[] { null, null });
				} else {
					post(MSG_QUERY_MULTI, 0, null);
				}
			}

			@Override
			public void onHttpComplete(String response) {
				String decryptStr = RSAUtils_php.decryptDataUsePublicKey(response);
				// Multi-id queries receive the whole decrypted JSON text unparsed.
				if (!singleId) {
					post(MSG_QUERY_MULTI, 0, decryptStr);
					return;
				}
				try {
					// Only the first entry of "results" is read; a missing array, a missing entry
					// or an empty or non-numeric status throws and falls to the catch, which
					// reports status 0.
					JSONArray results = new JSONObject(decryptStr).optJSONArray("results");
					JSONObject user = results.optJSONObject(0);
					post(MSG_QUERY_SINGLE, Integer.valueOf(user.optString("status")),
							new Object[] { user.optString("id"), user.optString("phone") });
				} catch (Exception e) {
					e.printStackTrace();
					post(MSG_QUERY_SINGLE, 0, new Object[] { null, null });
				}
			}
		}).send();
	}

	@Override
	public void cancelRequest(boolean isClose) {
		// The broker exchange is stopped before the session sends the cancel.
		BrokerManager.getInstance().stop();
		session().cancelRequest(isClose);
	}

	@Override
	public void cancelRequestAccepted(boolean isClose) {
		session().cancelRequestAccepted(isClose);
	}

	@Override
	public void respondRequest(boolean isAllowed) {
		// On acceptance, the local direct audio listener is opened, so the client can try the
		// direct path first.
		if (isAllowed) {
			AudioChannel.getInstance().listen();
		}
		session().setRequestAccepted(isAllowed);
	}

	@Override
	public void setRemoteDesktopPaused(boolean paused) {
		// The parameter shadows the paused field, which this call leaves unchanged.
		GraphicManager.getInstance().toggleRemoteDesktop(paused);
	}

	@Override
	public void setGraffitiMode(boolean enabled) {
		GraphicManager.getInstance().setGraffitiMode(enabled);
	}

	@Override
	public void comeBack() {
		session().sendRespondTimeoutConfirm();
	}

	/**
	 * Starts the remote desktop with the session token; inputMethod and scaled are sent once the local
	 * desktop size is known.
	 */
	@Override
	public void startRemoteDesktop(String token, short inputMethod, short scaled) {
		this.inputMethod = inputMethod;
		this.scaled = scaled;
		// serverIp and providerId come from the earlier broker login or request; inputMethod and
		// scaled are held until onDesktopSize sends them.
		GraphicManager.getInstance().startRemoteDesktop(serverIp, providerId, token);
	}

	@Override
	public void attachView(SurfaceView sView, int sWidth, int sHeight) {
		GraphicManager.getInstance().startDisplay(sView, sWidth, sHeight);
	}

	@Override
	public void setGraphicMode(boolean h264Mode) {
		GraphicManager.getInstance().setGraphicMode(h264Mode);
	}

	@Override
	public void setColorEnabled(boolean isColor) {
		// The graphic module takes the opposite flag, so isColor true passes false.
		GraphicManager.getInstance().setColorMode(!isColor);
	}

	@Override
	public void setSpeakerEnabled(boolean isEnabled) {
		// Mode 2 when the speaker is on and 1 when it is off; the session is then sent the
		// matching speak or listen command.
		AudioController.getInstance().setAudioMode(isEnabled ? 2 : 1);
		if (isEnabled) {
			session().sendSpeakCmd();
		} else {
			session().sendListenCmd();
		}
	}

	@Override
	public void sendKeyEvent(short keyCode) {
		GraphicManager.getInstance().sendKeyEvent(keyCode);
	}

	@Override
	public void sendStringToControlled(String inputData) {
		session().sendStringToControlled(inputData);
	}

	@Override
	public void requestClear() {
		GraphicManager.getInstance().requestClear();
	}

	@Override
	public void setQuality(int quality) {
		GraphicManager.getInstance().sendCompressQuality(quality);
	}

	@Override
	public void registerMasterControlCallbacks(MasterControlCallbacks callbacks) {
		// Uses the same lock as getCallbacksSnapshot; the same object registered twice receives
		// every event twice.
		synchronized (masterCallbacks) {
			masterCallbacks.add(callbacks);
		}
	}

	@Override
	public void unregisterMasterControlCallbacks(MasterControlCallbacks callbacks) {
		synchronized (masterCallbacks) {
			// ArrayList.remove drops only the first matching entry, so a callback registered twice
			// stays registered once.
			masterCallbacks.remove(callbacks);
		}
	}

	@Override
	public void rightRotate() {
		GraphicManager.getInstance().rightRotate();
	}

	@Override
	public void leftRotate() {
		GraphicManager.getInstance().leftRotate();
	}

	// =======================================
	// BrokerCallback
	// =======================================
	@Override
	public void onConnectTimeout() {
		// Broker codes: connect timeout 6, timeout 7, busy 17, parameter error 1, lost connection
		// 4, failed connect 6, unavailable 18; all of them become request result 0 in the request
		// flow.
		brokerFailed(6);
	}

	@Override
	public void onTimeout() {
		// Only the timeout stops the broker before the failure is reported.
		BrokerManager.getInstance().stop();
		brokerFailed(7);
	}

	@Override
	public void onServerBusy() {
		brokerFailed(17);
	}

	@Override
	public void onParamError() {
		brokerFailed(1);
	}

	// socket code 1: the broker connection was lost
	@Override
	public void onLoginDisconnected() {
		brokerFailed(4);
	}

	// socket code 2: connecting to the broker failed
	@Override
	public void onLoginConnectFailed() {
		brokerFailed(6);
	}

	@Override
	public void onRequestResult(short result) {
		// The short result widens into arg1 unchanged.
		post(MSG_REQUEST_RESULT, result, null);
	}

	@Override
	public void onRequestFailed() {
		post(MSG_REQUEST_RESULT, 0, null);
	}

	/**
	 * Any broker login result but success: 0 is a plain failure, others are the error codes.
	 */
	@Override
	public void onLoginResult(short result) {
		// For example, 0 becomes broker error 5 and 9 stays 9; in the request flow either becomes
		// request result 0.
		brokerFailed(result == 0 ? 5 : result);
	}

	@Override
	public void onLoginServerIp(String serverIp) {
		// Kept for startRemoteDesktop and for joining the audio relay in onClientAddress.
		this.serverIp = serverIp;
		session().startLoginServer(serverIp, providerId, password, protocolType, 0, localIp, (short) 1, osType);
	}

	@Override
	public void onRequestServerIp(String serverIp) {
		this.serverIp = serverIp;
		// Reached only in the request flow, so clientId is non-null here.
		session().startRequestServer(serverIp, providerId, password, protocolType, clientId);
	}

	// The broker's request results 18, 19 and 6 mean, as the controlled side reads them, no such
	// user, busy and not logged in: request results 3, 2 and 1 of the app.
	@Override
	public void onVersionMismatch() {
		post(MSG_REQUEST_RESULT, 3, null);
	}

	@Override
	public void onAccountLocked() {
		post(MSG_REQUEST_RESULT, 2, null);
	}

	@Override
	public void onInvalidCredentials() {
		post(MSG_REQUEST_RESULT, 1, null);
	}

	@Override
	public void onServiceUnavailable() {
		brokerFailed(18);
	}

	// =======================================
	// OfferHelpListener (server session)
	// =======================================
	private void serverError(int errorType) {
		// Any server error ends the login state, so startLogin can run again; the code reaches
		// onServerError.
		started = false;
		post(MSG_SERVER_ERROR, errorType, null);
	}

	@Override
	public void onReconnecting() {
		mLogger.d("OfferHelpImpl onReconnecting");
	}

	@Override
	public void onLoginTimeout() {
		// Server codes: login timeout 1, rejected login 0, too many failed connects 2, client left
		// 3, voice-detect timeouts 12 and 13, and any other code passed through.
		serverError(1);
	}

	@Override
	public void onLoginSuccess() {
		post(MSG_LOGIN_SUCCESS, 0, null);
	}

	@Override
	public void onLoginRejected() {
		// In the request flow a rejection is reported as request result 0 and started is left as
		// is.
		if (clientId == null) {
			serverError(0);
		} else {
			post(MSG_REQUEST_RESULT, 0, null);
		}
	}

	@Override
	public void onRequestSuccess(String sessionId, String serviceId) {
		// Opens the same direct audio listener that respondRequest opens on acceptance.
		AudioChannel.getInstance().listen();
		post(MSG_REQUEST_SUCCESS, 0, new Object[] { sessionId, serviceId });
	}

	@Override
	public void onRequestRejected() {
		// Request results from the session: rejected 5, busy 2, raw status passed through,
		// cancelled and timed out 0.
		post(MSG_REQUEST_RESULT, 5, null);
	}

	@Override
	public void onRequestBusy() {
		post(MSG_REQUEST_RESULT, 2, null);
	}

	@Override
	public void onRequestStatus(short status) {
		post(MSG_REQUEST_RESULT, status, null);
	}

	@Override
	public void onRequestCancelled() {
		post(MSG_REQUEST_RESULT, 0, null);
	}

	@Override
	public void onRequestTimeout() {
		post(MSG_REQUEST_RESULT, 0, null);
	}

	@Override
	public void onRespondOtherRequestTimeout() {
		post(MSG_RESPOND_TIMEOUT, 0, null);
	}

	@Override
	public void onClientLeave() {
		// stopping the desktop here silences its own socket's end, so the end is told here
		GraphicManager.getInstance().stop();
		// Posted before server error 3, so callbacks see the desktop end before the session error.
		post(MSG_DESKTOP_DISCONNECTED, 0, null);
		serverError(3);
	}

	@Override
	public void onAudioTimeout() {
		// Lets onClientReconnect post a single resume for this pause.
		paused = true;
		post(MSG_DESKTOP_PAUSE, 0, null);
	}

	@Override
	public void onLogoutAck() {
		mLogger.d("OfferHelpImpl onLogoutAck");
	}

	@Override
	public void onProviderReconnect() {
		mLogger.d("OfferHelpImpl onProviderReconnect");
	}

	@Override
	public void onReconnectLoginResult(int result) {
		mLogger.d("OfferHelpImpl onReconnectLoginResult " + result);
	}

	@Override
	public void onProviderReconnectAck() {
		mLogger.d("OfferHelpImpl onProviderReconnectAck");
	}

	/**
	 * Also raised when a pair is first made, so it resumes only what a client's exception leave
	 * paused.
	 */
	@Override
	public void onClientReconnect() {
		if (paused) {
			paused = false;
			post(MSG_DESKTOP_RESUME, 0, null);
		}
	}

	@Override
	public void onServerPing() {
		mLogger.d("OfferHelpImpl onServerPing");
	}

	@Override
	public void onServerPong() {
		mLogger.d("OfferHelpImpl onServerPong");
	}

	@Override
	public void onIceServers(String value) {
		mLogger.d("OfferHelpImpl ice servers " + value);
	}

	@Override
	public void onRtcSignal(String value) {
		mLogger.d("OfferHelpImpl rtc signal " + value);
	}

	@Override
	public void onReceivedStringFromControlled(String value) {
		post(MSG_STRING, 0, value);
	}

	@Override
	public void onConnectFailedTooMany() {
		serverError(2);
	}

	@Override
	public void onRemoteDesktopRespond(boolean result) {
		post(MSG_DESKTOP_RESPOND, result ? 1 : 0, null);
	}

	@Override
	public void onCancel() {
		post(MSG_OTHER_CANCEL, 0, null);
	}

	@Override
	public void onCancelAccepted() {
		post(MSG_OTHER_CANCEL_ACCEPTED, 0, null);
	}

	@Override
	public void onClientAddress(String address, int port) {
		mLogger.d("OfferHelpImpl onClientAddress " + address + ":" + port);
		// Joins the UDP relay on the server address the broker reported, using the client's
		// address and port.
		AudioChannel.getInstance().joinRelay(serverIp, address, port);
	}

	/**
	 * The audio path the server chose is confirmed back, and the connection is then ready.
	 */
	@Override
	public void onAudioDetect(int result, int errorCode) {
		// The audio starts on the chosen path and the choice is echoed back before the app is told
		// the connection is built; both values are cast to byte, so only their low 8 bits are
		// sent.
		AudioChannel.getInstance().start(result);
		session().sendBytePair((byte) result, (byte) errorCode);
		post(MSG_BUILD_CONNECT_SUCCESS, 0, null);
	}

	@Override
	public void onClientInfo(String clientId, String phone, String model, short audioMode,
			short osType) {
		// The array order here must match the casts in handleMessage for MSG_OTHER_REQUEST.
		post(MSG_OTHER_REQUEST, 0, new Object[] { clientId, phone, model, audioMode, osType });
	}

	/**
	 * 160 and 162 are the local and remote voice-detect timeouts; other codes are the server's.
	 */
	@Override
	public void onLoginError(short errorCode) {
		// For example, 160 becomes 12, 162 becomes 13, and 5 stays 5.
		serverError(errorCode == 160 ? 12 : errorCode == 162 ? 13 : errorCode);
	}

	// =======================================
	// RemoteDesktopListener
	// =======================================
	private RemoteDesktopListener desktopListener = new RemoteDesktopListener() {
		@Override
		public void onUpdateBitmap(UpdateBitmap bitmap) {
		}

		@Override
		public void onInitialRequest() {
			post(MSG_DESKTOP_CONNECTED, 0, null);
		}

		@Override
		public void onRemoteDesktopUpdateH264Data(byte[] data, int stream_id) {
			// The length goes in arg1 and the array itself in obj.
			post(MSG_H264, data.length, data);
		}

		@Override
		public void onDesktopSize(int size, int localPort) {
			// Sends the inputMethod and scaled saved by startRemoteDesktop together with the
			// reported size and local port; the fourth value is fixed at 0.
			session().sendRequestParams(inputMethod, scaled, size, (short) 0, localPort);
		}

		@Override
		public void onConnectFailed() {
			post(MSG_DESKTOP_START_FAILED, 0, null);
		}

		@Override
		public void onClientLeave() {
			// Both a client leave and a socket disconnect on the desktop reach the app as the same
			// disconnected event.
			post(MSG_DESKTOP_DISCONNECTED, 0, null);
		}

		@Override
		public void onDisconnected() {
			post(MSG_DESKTOP_DISCONNECTED, 0, null);
		}

		@Override
		public void onReceivedFrameCountFromControlled(int frameCountPerSecond) {
			// The per-second frame count travels in arg1.
			post(MSG_FRAME_COUNT, frameCountPerSecond, null);
		}
	};
}
