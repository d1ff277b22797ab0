/*
 * Acts as the app-facing singleton for a remote assistance session: it starts a broker lookup,
 * turns internal EventBus events into ControlledCallbacks calls, and forwards user actions to
 * CCHelperService as Intents. The connect path runs from startConnect to RsaCertInitThread, whose
 * result comes back through the handler field to onRsaCertSuccess. That starts QueryBrokerThread,
 * whose HTTP reply supplies the broker address, optionally checked by ServiceUpdater, and
 * startConnectImpl then sends the start-connect Intent. The started flag, mirrored into
 * CommonUtils, gates most public calls and is cleared by stopConnection or by a certificate
 * failure. init must run with the Application context first, since it sets mContext and registers
 * this object on EventBus so the onEventMainThread handlers receive events.
 */
package com.zalnolio.cchelper.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.InputEvent;
import android.view.MotionEvent;

import com.zalnolio.cchelper.sdk.audio.AudioController;
import com.zalnolio.cchelper.sdk.connect.BrokerManager;
import com.zalnolio.cchelper.sdk.device.DeviceInfoCollector;
import com.zalnolio.cchelper.sdk.download.RsaCertInitThread;
import com.zalnolio.cchelper.sdk.download.UpdateServiceInfoThread;
import com.zalnolio.cchelper.sdk.event.ConnectionInfo;
import com.zalnolio.cchelper.sdk.event.ScreenFrame;
import com.zalnolio.cchelper.sdk.event.ServerInfo;
import com.zalnolio.cchelper.sdk.event.ServerPacket;
import com.zalnolio.cchelper.sdk.graphic.FrameListener;
import com.zalnolio.cchelper.sdk.graphic.MediaManager;
import com.zalnolio.cchelper.sdk.net.ConnectionController;
import com.zalnolio.cchelper.sdk.net.UdpServerManager;
import com.zalnolio.cchelper.sdk.provider.ProviderManager;
import com.zalnolio.cchelper.sdk.rtc.util.AsyncHttpURLConnection;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.ConfigReceiver;
import com.zalnolio.cchelper.sdk.utils.InfoUtil;
import com.zalnolio.cchelper.sdk.utils.RSAUtils_php;
import com.zalnolio.cchelper.sdk.utils.RequestParamParseUtil;
import com.zalnolio.cchelper.sdk.utils.ServerUrls;
import com.zalnolio.cchelper.sdk.utils.SystemProperty;
import com.zalnolio.cchelper.sdk.utils.ota.ServiceUpdater;
import com.zalnolio.cloudcc.utils.NativeRSAUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor is private, so getInstance is the only way to obtain the shared object that
 * EventBus delivers events to.
 */
public class CCHelperManager {

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static CCHelperManager instance;

    private Logger mLogger = Logger.getInstance();

    /**
     * Set true by startConnect before the broker lookup begins and again by startConnectImpl;
     * cleared by stopConnection and onRsaCertFailed, and read by isStart and hasActiveSession.
     */
    private boolean started;

    private Context mContext;

    private FrameListener graphicSender;

    /**
     * Holds a default until startConnectImpl overwrites it with the broker address, after which
     * startRequest and queryStatus use it as the server to talk to.
     */
    private String serverIp = "203.0.113.10";

    // server port
    private int serverPort = 8080;

    // broker ip、port
    private String brokerIp;

    private int brokerPort;

    /**
     * The credentials in zalnolioId, phone and password are saved by startConnect, copied into the
     * certificate callback's Bundle, and reused by downloadServiceResponse(false) to retry the
     * connection.
     */
    private String zalnolioId;

    private String phone;

    private String password;

    /**
     * passwordType and osType are only forwarded as extras in the start-connect Intent.
     */
    private int passwordType;

    private short osType;

    /**
     * Bound to the looper thread started in init, so it is only non-null once that thread has run;
     * QueryBrokerThread posts the ServiceUpdater check onto it.
     */
    private Handler mHandler;

    /**
     * Kept so hasActiveSession can tell whether a lookup is still running and stopConnection can
     * abort and join it.
     */
    private QueryBrokerThread queryBrokerThread;

    /**
     * When true, the broker reply is followed by a ServiceUpdater check before connecting.
     */
    private boolean needCheckService = false;

    private Thread workerThread = null;
    /**
     * Remembered so startQueryBroker does not start a second certificate thread while one is
     * alive.
     */
    private Thread certInitThread = null;

    /**
     * Sent unchanged as the "audio_mode" extra of the start-connect Intent.
     */
    private short audioMode = 1;

    private CCHelperManager() {
    }

    /**
     * The first call also constructs the handler field, which binds to the calling thread's
     * Looper; Android's Handler constructor throws on a thread without one, so the first call must
     * come from a looper thread such as the main thread.
     */
    public static CCHelperManager getInstance() {
        synchronized (CCHelperManager.class) {
            if (instance == null) {
                instance = new CCHelperManager();
            }
            return instance;
        }
    }

    /**
     * Posts type 6 instead of calling back directly, so the failure reaches onEventMainThread on
     * the main thread and becomes GET_ADDRESS_FAILED, which also stops the connection.
     */
    private void notifyBrokerFailed() {
        EventBus.getDefault().post(new ServerPacket(6));
    }

    /**
     * Receives ServerPacket events on the main thread. Cases routed to onBrokerError also tear
     * down the connection, while cases routed to dispatchRequestResult only report a result and
     * leave the session running.
     */
    public void onEventMainThread(ServerPacket packet) {
        int eventType = packet.getType();
        switch (eventType) {
            case 0:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_LOGIN_FAILED);
                break;
            case 1:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_SOCKET_DISCONNECT);
                break;
            case 2:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_LOGIN_TIMEOUT);
                break;
            case 4:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_CONNECT_FAILED);
                break;
            case 5:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_FAILED);
                break;
            case 6:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_GET_ADDRESS_FAILED);
                break;
            case 7:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_OTHER_OFFLINE);
                break;
            case 8:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_OTHER_UNREGISTER);
                break;
            case 9:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_OTHER_BUSYING);
                break;
            case 10:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_UNREGISTER);
                break;
            case 11:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_LOGIN_INVALID_NUMBER);
                break;
            // Type 12 is what exit() posts, so exit leads here and to onCancelConnection.
            case 12:
                onCancelConnection();
                break;
            case 13:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_LOGIN_CAPTCHA_FAILED);
                break;
            case 14:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_LOGIN_SECURITY_FAILED);
                break;
            case 15:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_LOGIN_OTHER_FAILED);
                break;
            case 16:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_LOGIN_GET_SERVER_ADDRESS_FAILED);
                break;
            case 17:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_LOGIN_CLIENT_ALREADY);
                break;
            case 18:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_APPKEY_INVALID);
                break;
            case 19:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_APP_DISABLED);
                break;
            case 20:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_LOGIN_PROVIDER_ALREADY);
                break;
            case 21:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_NO_LOGIN);
                break;
            case 22:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_INVALID_NUMBER);
                break;
            case 23:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_CAPTCHA_FAILED);
                break;
            case 24:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_SECURITY_FAILED);
                break;
            case 25:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_OTHER_FAILED);
                break;
            case 26:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_APPKEY_INVALID);
                break;
            case 27:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_APP_DISABLED);
                break;
            case 28:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_REMOTE_LOGIN);
                break;
            case 29:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_ONESELF_REQUEST_ONESELF);
                break;
            case 30:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_GET_SERVER_ADDRESS_FAILED);
                break;
            case 31:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_SERVER_IS_FULL);
                break;
            case 32:
                dispatchRequestResult(ControlledCallbacks.RESULT_REQUEST_RETURN_SERVER_IS_FULL);
                break;
            case 41:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_SERVER_DISABLE);
                break;
            case 42:
                onBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_SERVER_NOT_PAY);
                break;
            // Type 43 is posted by QueryBrokerThread when ServiceUpdater reports status 2 or 3;
            // the app is expected to answer through downloadServiceResponse.
            case 43:
                onCheckServiceDownload();
                break;
            // Unknown types are passed on as raw broker error codes; for example, ServerPacket(3)
            // has no case and reaches callbacks as onBrokerError(3), stopping the connection
            // first.
            default:
                onBrokerError(eventType);
                break;
        }
    }

    /**
     * Receives ConnectionInfo events on the main thread. Several types share an outcome: 0 and 7
     * both mean CONNECTED_FAILED, and 1, 14 and 15 all mean SOCKET_DISCONNECTED. Unlisted types
     * such as 13, 17 or 18 are silently ignored.
     */
    public void onEventMainThread(ConnectionInfo connectionInfo) {
        switch (connectionInfo.getType()) {
            case 0:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_CONNECTED_FAILED);
                break;
            case 1:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_SOCKET_DISCONNECTED);
                break;
            case 2:
                sendRequestResultCode(ControlledCallbacks.RESULT_REQUEST_OTHER_BUSYING);
                break;
            case 3:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_OTHER_EXIT);
                break;
            case 4:
                sendRequestResultCode(ControlledCallbacks.RESULT_REQUEST_OTHER_REJECT);
                break;
            case 5:
                onLoginSuccess();
                break;
            case 6:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_LOGIN_FAILED);
                break;
            case 7:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_CONNECTED_FAILED);
                break;
            case 8:
                sendRequestResultCode(ControlledCallbacks.RESULT_REQUEST_OTHER_OFFLINE);
                break;
            case 9:
                sendRequestResultCode(ControlledCallbacks.RESULT_REQUEST_OTHER_UNREGISTER);
                break;
            case 10:
                // Type 10 carries the requesting peer's id and phone, which are passed straight to
                // the callbacks.
                dispatchOtherRequestConnect(connectionInfo.getId(), connectionInfo.getPhone());
                break;
            case 11:
                dispatchOtherRequestTimeout();
                break;
            case 12:
                dispatchConnectSuccess();
                break;
            case 14:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_SOCKET_DISCONNECTED);
                break;
            case 15:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_SOCKET_DISCONNECTED);
                break;
            case 16:
                dispatchHideFloatingWindow();
                break;
            case 19:
                dispatchOtherCancelRequest();
                break;
            case 20:
                dispatchOtherCancelRequestAccepted();
                break;
            case 21:
                // Type 21 reuses the same id and phone fields for the paired party.
                onRequestPairSuccess(connectionInfo.getId(), connectionInfo.getPhone());
                break;
            case 22:
                onReceivedStringFromMaster(connectionInfo.getString());
                break;
            case 23:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_LOGIN_CLIENT_ALREADY);
                break;
            case 24:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_LOGIN_CAPTCHA_FAILED);
                break;
            case 25:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_LOGIN_SECURITY_FAILED);
                break;
            case 26:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_LOGIN_ZALNOLIO_ID_INVALID);
                break;
            case 27:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_LOGIN_APPKEY_INVALID);
                break;
            case 28:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_LOGIN_APP_DISABLED);
                break;
            case 29:
                onServerError(ControlledCallbacks.TYPE_SERVER_ERROR_LOGIN_PROVIDER_ALREADY);
                break;
            case 30:
                sendRequestResultCode(ControlledCallbacks.RESULT_REQUEST_RETURN_NOT_LOGIN);
                break;
            case 31:
                sendRequestResultCode(ControlledCallbacks.RESULT_REQUEST_RETURN_APP_NOT_SAME_GROUP);
                break;
            case 32:
                onServerError(ControlledCallbacks.TYPE_AUDIO_DETECT_TIMEOUT);
                break;
            case 33:
                onServerError(ControlledCallbacks.TYPE_PROVIDER_AUDIO_DETECT_TIMEOUT);
                break;
            case 34:
                onServerError(ControlledCallbacks.TYPE_LOGIN_SERVER_SERVER_IS_FULL);
                break;
            case 35:
                sendRequestResultCode(ControlledCallbacks.RESULT_REQUEST_RETURN_SERVER_IS_FULL);
                break;
            case 36:
                onServerError(ControlledCallbacks.TYPE_LOGIN_SERVER_REMOTE_LOGIN);
                break;
            case 37:
                onServerError(ControlledCallbacks.TYPE_LOGIN_SERVER_SERVER_DISABLE);
                break;
            case 38:
                onServerError(ControlledCallbacks.TYPE_LOGIN_SERVER_SERVER_NOT_PAY);
                break;
            default:
                break;
        }
    }

    /**
     * Receives ScreenFrame events on the main thread; types 2, 3 and 4 go to hooks that are empty
     * in this class.
     */
    public void onEventMainThread(ScreenFrame screenFrame) {
        switch (screenFrame.getType()) {
            case 0:
                dispatchRemoteDesktopConnectResult(screenFrame.isSuccess());
                break;
            case 1:
                dispatchRemoteDesktopDisconnected();
                break;
            case 2:
                onIdleEvent();
                break;
            case 3:
                onBitmapReceived(screenFrame.getBitmap());
                break;
            case 4:
                onSessionReset();
                break;
            case 5:
                onRemoteDesktopRequest();
                break;
            case 6:
                onSendFrameCountPerSecond(screenFrame.getCount());
                break;
            case 7:
                // For type 7 the frame's count field is reused as the H.264 level argument.
                onGraphicH264ModeUpdateRequest(screenFrame.isH264Enabled(), screenFrame.getCount());
                break;
            case 8:
                onReceiverMotionEventFromMaster(screenFrame.getMotionEvent());
                break;
            case 9:
                onGraffitiModeToggle(screenFrame.isGraffitiMode());
                break;
            default:
                break;
        }
    }

    /**
     * Only ServerInfo type 12 is acted on; every other type is dropped.
     */
    public void onEventMainThread(ServerInfo serverInfo) {
        switch (serverInfo.getType()) {
            case 12:
                onStringSent(serverInfo.getText());
                break;
            default:
                break;
        }
    }


    /**
     * Every broker error from the event handlers stops the connection before callbacks hear about
     * it.
     */
    protected void onBrokerError(int errorCode) {
        dispatchBrokerError(errorCode, true);
    }

    /**
     * Stopping first means callbacks already see isStart() false when notified; with shouldStopNow
     * false, as for ALREADY_START, the running session is left intact. A null snapshot means no
     * callbacks are registered, so nothing is called.
     */
    protected void dispatchBrokerError(int errorCode, boolean shouldStopNow) {
        if (shouldStopNow) {
            stopConnection(false);
        }
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onBrokerError(errorCode);
                }
            }
        }
    }

    /**
     * Reports a request outcome without touching the connection state.
     */
    protected void dispatchRequestResult(int requestResult) {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onRequestResult(requestResult);
                }
            }
        }
    }

    /**
     * The session is not stopped here; it stays started until the app calls
     * downloadServiceResponse.
     */
    protected void onCheckServiceDownload() {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onCheckServiceDownload();
                }
            }
        }
    }

    /**
     * stop() runs before the callbacks, so they are told of the cancellation only after the stop
     * Intent has been sent and started cleared.
     */
    protected void onCancelConnection() {
        stop();
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onCancelConnection();
                }
            }
        }
    }

    /**
     * Like onBrokerError, each server error tears the connection down before notifying.
     */
    protected void onServerError(int errorCode) {
        dispatchServerError(errorCode, true);
    }

    protected void dispatchServerError(int errorCode, boolean shouldStopNow) {
        if (shouldStopNow) {
            stopConnection(false);
        }
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onServerError(errorCode);
                }
            }
        }
    }

    /**
     * Behaves the same as dispatchRequestResult; the ConnectionInfo path uses this one, the
     * ServerPacket path the other.
     */
    protected void sendRequestResultCode(int requestResultCode) {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onRequestResult(requestResultCode);
                }
            }
        }
    }

    /**
     * Fired for ConnectionInfo type 5; it changes no local state.
     */
    protected void onLoginSuccess() {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onLoginSuccess();
                }
            }
        }
    }

    protected void dispatchOtherRequestConnect(String other_id, String other_phone) {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onOtherRequestConnect(other_id, other_phone);
                }
            }
        }
    }

    protected void onReceivedStringFromMaster(String received) {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onReceivedStringFromMaster(received);
                }
            }
        }
    }

    protected void onSendFrameCountPerSecond(int count) {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onSendFrameCountPerSecond(count);
                }
            }
        }
    }

    protected void onGraphicH264ModeUpdateRequest(boolean h264_enable, int h264_level) {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onGraphicH264ModeUpdateRequest(h264_enable, h264_level);
                }
            }
        }
    }

    protected void onReceiverMotionEventFromMaster(MotionEvent event) {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onReceiverMotionEventFromMaster(event);
                }
            }
        }
    }

    protected void onGraffitiModeToggle(boolean isGraffiti) {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onGraffitiModeToggle(isGraffiti);
                }
            }
        }
    }

    protected void dispatchOtherRequestTimeout() {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onRespondOtherRequestTimeout();
                }
            }
        }
    }

    /**
     * Each callback gets onBuildConnectSuccess and then showFloatingControlWindow, in that order,
     * before the next callback is visited.
     */
    protected void dispatchConnectSuccess() {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onBuildConnectSuccess();
                    c.showFloatingControlWindow();
                }
            }
        }
    }

    protected void dispatchOtherCancelRequest() {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onOtherCancelRequest();
                }
            }
        }
    }

    protected void dispatchOtherCancelRequestAccepted() {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onOtherCancelRequestAccepted();
                }
            }
        }
    }

    protected void onRequestPairSuccess(String zalnolioId, String phone) {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onRequestPairSuccess(zalnolioId, phone);
                }
            }
        }
    }

    /**
     * Reached from ConnectionInfo type 16.
     */
    protected void dispatchHideFloatingWindow() {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.hideFloatingControlWindow();
                }
            }
        }
    }

    protected void dispatchRemoteDesktopConnectResult(boolean success) {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onRemoteDesktopConnectResult(success);
                }
            }
        }
    }

    protected void dispatchRemoteDesktopDisconnected() {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onRemoteDesktopDisconnected();
                }
            }
        }
    }

    /**
     * Does nothing here; being protected, a subclass can override it to act on ScreenFrame type 2.
     */
    protected void onIdleEvent() {

    }

    /**
     * Empty hook for ScreenFrame type 3; the bitmap is otherwise discarded.
     */
    protected void onBitmapReceived(Bitmap bitmap) {

    }

    /**
     * Empty hook for ScreenFrame type 4.
     */
    protected void onSessionReset() {

    }

    protected void onRemoteDesktopRequest() {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onRemoteDesktopRequest();
                }
            }
        }
    }

    /**
     * Empty hook for ServerInfo type 12.
     */
    protected void onStringSent(String sentString) {

    }

    /**
     * status is either the server's status parsed from the reply or
     * RESULT_ZALNOLIO_ID_STATUS_ERROR, in which case clientid and phone are null.
     */
    protected void onQueryStatusSingleResult(int status, String clientid, String phone) {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onQueryStatusSingleResult(status, clientid, phone);
                }
            }
        }
    }

    /**
     * results is the decrypted reply text as received, or null when the HTTP request failed.
     */
    protected void onQueryStatusMultiResult(String results) {
        final Object[] callbacks = getCallbacksSnapshot();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Object cb = callbacks[i];
                if (cb instanceof ControlledCallbacks) {
                    ControlledCallbacks c = ((ControlledCallbacks) cb);
                    c.onQueryStatusMultiResult(results);
                }
            }
        }
    }

    /**
     * Returns quietly before init or after release, when mContext is null; it does not require a
     * started session.
     */
    public void sendControlRequestRespond(boolean accepted) {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent("com.zalnolio.cloudcc.action_control_request_respond");
        intent.setComponent(new ComponentName(mContext, CCHelperService.class));
        intent.putExtra("accepted", accepted);
        if (mContext != null) {
            mContext.startService(intent);
        }
    }

    public void sendClientComeback() {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent("com.zalnolio.cloudcc.action_client_comeback");
        intent.setComponent(new ComponentName(mContext, CCHelperService.class));
        if (mContext != null) {
            mContext.startService(intent);
        }
    }

    /**
     * A null or non-Application context only logs an error and leaves everything uninitialized, so
     * later calls that use mContext depend on this succeeding.
     */
    public void init(Context context) {
        if (context == null) {
            mLogger.ee("init failed: application context is null");
            return;
        }
        if (!(context instanceof Application)) {
            mLogger.ee("init failed: context is not application context");
            return;
        }
        mContext = context;

        // Gives mHandler its own looper thread; Looper.loop keeps the thread alive, and mHandler
        // is assigned from inside it, so it can still be null just after init returns.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mHandler = new Handler();
                Looper.loop();
            }
        }.start();

        BrokerManager.getInstance().init(mContext);
        ConnectionController.getInstance().init(mContext);
        ProviderManager.getInstance().init(mContext);
        UdpServerManager.getInstance().init(mContext);
        MediaManager.getInstance().init(mContext);
        AudioController.getInstance().init();
        DeviceInfoCollector.getInstance().collectDeviceInfo(mContext);
        // Registration is what makes the onEventMainThread methods receive events; it happens
        // after the components are initialized.
        EventBus.getDefault().register(this);
        ConfigReceiver.registerLogReceiver(mContext, configReceiver);
    }

    /**
     * Unregisters from EventBus first so no further events arrive during teardown; stopConnection
     * still needs mContext, so mContext is cleared only at the end.
     */
    public void release() {
        EventBus.getDefault().unregister(this);
        ConfigReceiver.unregisterLogReceiver(mContext, configReceiver);
        stopConnection(false);
        AudioController.getInstance().release();
        BrokerManager.getInstance().release();
        ConnectionController.getInstance().release();
        ProviderManager.getInstance().release();
        UdpServerManager.getInstance().release();
        MediaManager.getInstance().release();
        mContext = null;
        graphicSender = null;
    }

    /**
     * Input events are dropped unless a session is started.
     */
    public void sendInputEvent(InputEvent event, int param) {
        if (!isStart()) {
            return;
        }
        MediaManager.getInstance().postInputEvent(event, param);
    }

    /**
     * true stops the session and starts the service download; false connects using brokerIp and
     * brokerPort stored by QueryBrokerThread and the credentials saved by startConnect.
     */
    public void downloadServiceResponse(boolean needDownload) {
        mLogger.d("downloadServiceResponse " + needDownload);
        if (needDownload) {
            stopConnection(false);
            ServiceUpdater.getInstance().startDownload();
        } else {
            startConnectImpl(brokerIp, brokerPort, zalnolioId, phone, password);
        }
    }

    /**
     * Refuses to start twice by reporting ALREADY_START without stopping the existing session.
     * started is set before the lookup begins, so a second call during the certificate or broker
     * phase is refused too. The parameter needCheckService shadows the field, hence the explicit
     * this.
     */
    public void startConnect(String useZalnolioId, String usePhone, String usePassword,
                             int usePasswordType, short useOsType, boolean needCheckService) {
        if (hasActiveSession()) {
            dispatchBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_ALREADY_START, false);
            return;
        }
        mLogger.d("startConnect: usecutecommId->" + useZalnolioId + ", phone->" + usePhone);
        passwordType = usePasswordType;
        osType = useOsType;
        started = true;
        this.needCheckService = needCheckService;
        CommonUtils.setStart(started);
        this.zalnolioId = useZalnolioId;
        this.phone = usePhone;
        this.password = usePassword;
        startQueryBroker();
    }

    /**
     * Message codes the certificate callbacks send to the handler field.
     */
    private final int MSG_CERT_SUCCESS = 0;
    private final int MSG_CERT_FAILED = 1;

    /**
     * Bound to the Looper of the thread that created this singleton, so results from the
     * certificate thread are handled there rather than on the worker thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            switch (what) {
                case MSG_CERT_SUCCESS: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        String mUseZalnolioId = data.getString("cutecommid");
                        String mPhone = data.getString("phone");
                        String mPassword = data.getString("password");
                        onRsaCertSuccess(mUseZalnolioId, mPhone, mPassword);
                    }
                }
                break;
                case MSG_CERT_FAILED: {
                    onRsaCertFailed();
                }
                break;
            }
        }
    };

    /**
     * The certificate callbacks run on RsaCertInitThread's thread and only post messages; the real
     * work continues in onRsaCertSuccess or onRsaCertFailed on the handler's thread.
     */
    private void startQueryBroker() {
        if (certInitThread != null && certInitThread.isAlive()) {
            return;
        }
        certInitThread = new RsaCertInitThread(mContext)
                .setCallback(new RsaCertInitThread.InitCertCallback() {
                    @Override
                    public void onSuccess() {
                        Message message = Message.obtain(handler, MSG_CERT_SUCCESS);
                        Bundle data = new Bundle();
                        // The credential fields are read when onSuccess runs, so the Bundle holds
                        // whatever startConnect last stored.
                        data.putString("cutecommid", zalnolioId);
                        data.putString("phone", phone);
                        data.putString("password", password);
                        message.setData(data);
                        message.sendToTarget();
                    }

                    @Override
                    public void onFailed() {
                        Message message = Message.obtain(handler, MSG_CERT_FAILED);
                        message.sendToTarget();
                    }
                });
        certInitThread.start();
    }

    /**
     * 初始化证书成功，开始查询服务器信息
     */
    private void onRsaCertSuccess(String useZalnolioId, String usePhone, String usePassword) {
        // Loads the RSA public key before QueryBrokerThread starts, since that thread decrypts its
        // reply with RSAUtils_php.decryptDataUsePublicKey; UpdateServiceInfoThread runs alongside
        // the broker query.
        mLogger.d("checkRsaCertSuccess " + useZalnolioId + ", phone->" + usePhone);
        CommonUtils.setStart(started);
        RSAUtils_php.initRSAPublicKey(mContext);
        queryBrokerThread = new QueryBrokerThread(useZalnolioId, usePhone, usePassword);
        queryBrokerThread.start();
        new UpdateServiceInfoThread(mContext).start();
    }

    /**
     * 初始化证书失败
     */
    private void onRsaCertFailed() {
        // Clears started directly instead of calling stopConnection, because neither the broker
        // lookup nor the service connection has begun; the error is dispatched with shouldStopNow
        // false for the same reason.
        mLogger.d("checkRsaCertFailed ");
        started = false;
        CommonUtils.setStart(started);
        dispatchBrokerError(ControlledCallbacks.TYPE_BROKER_ERROR_LOGIN_FAILED, false);
    }


    /**
     * Only works inside an active session; it targets serverIp and serverPort, which
     * startConnectImpl set to the broker address.
     */
    public void startRequest(String useClientId, String usePassword, int usePasswordType, String useProviderid) {
        if (!hasActiveSession()) {
            return;
        }
        mLogger.d("startRequest: clientId->" + useClientId + " passwordType->" + usePasswordType + " providerId->" + useProviderid);
        startRequestImpl(serverIp, serverPort, useClientId, usePassword, usePasswordType, useProviderid);
    }

    /**
     * Registered in init and unregistered in release.
     */
    private ConfigReceiver configReceiver = new ConfigReceiver();

    /**
     * Needs an active session. The id list is encrypted and posted, and the reply is decrypted;
     * isOneByOne chooses between a single parsed result and the raw text for the callbacks.
     */
    public void queryStatus(ArrayList<String> ids, final boolean isOneByOne) {
        if (!hasActiveSession()) {
            return;
        }
        // The target host is serverIp, so before startConnectImpl has run this uses the default
        // value.
        String url = "http://" + serverIp + ":9090/brokerserver/StatusQueryNew";
        String encryptParams = RequestParamParseUtil.paramsQueryStatus(ids);
        String params = NativeRSAUtils.native_encrypt(encryptParams, 2);
        new AsyncHttpURLConnection("POST", url, params, new AsyncHttpURLConnection.AsyncHttpEvents() {

            @Override
            public void onHttpError(String errorMessage) {
                mLogger.d("requestStatusById onHttpError error message = " + errorMessage);
                if (isOneByOne) {
                    onQueryStatusSingleResult(ControlledCallbacks.RESULT_ZALNOLIO_ID_STATUS_ERROR, null, null);
                } else {
                    onQueryStatusMultiResult(null);
                }
            }

            @Override
            public void onHttpComplete(String response) {
                String decryptStr = RSAUtils_php.decryptDataUsePublicKey(response);
                // In one-by-one mode exactly one entry is accepted; for example, results
                // [{"id":"a","phone":"p","status":"1"}] gives onQueryStatusSingleResult(1, "a",
                // "p").
                if (isOneByOne) {
                    try {
                        JSONObject json = new JSONObject(decryptStr);
                        JSONArray jsonArray = json.optJSONArray("results");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject userJson = jsonArray.optJSONObject(i);
                            String id = userJson.optString("id");
                            String phone = userJson.optString("phone");
                            String statusStr = userJson.optString("status");
                            // The status is reported only when the array has exactly one entry;
                            // the loop stops after that report.
                            if (jsonArray.length() == 1) {
                                onQueryStatusSingleResult(Integer.valueOf(statusStr), id, phone);
                                break;
                            }
                        }
                        // Two or more entries, or none, are reported as
                        // RESULT_ZALNOLIO_ID_STATUS_ERROR.
                        if (jsonArray.length() != 1) {
                            onQueryStatusSingleResult(ControlledCallbacks.RESULT_ZALNOLIO_ID_STATUS_ERROR, null, null);
                        }
                    } catch (Exception e) {
                        // Reached when the reply is not JSON, has no "results" array, or has a
                        // non-numeric status; each is reported as RESULT_ZALNOLIO_ID_STATUS_ERROR.
                        e.printStackTrace();
                        onQueryStatusSingleResult(ControlledCallbacks.RESULT_ZALNOLIO_ID_STATUS_ERROR, null, null);
                        mLogger.d("requestStatusById onHttpError json exception = " + e.getMessage());
                    }
                } else {
                    // In multi mode the decrypted text is passed on without parsing.
                    onQueryStatusMultiResult(decryptStr);
                }
            }
        }).send();
    }

    /**
     * Ignored unless started, because the service action needs a running session.
     */
    public void cancelRequest() {
        if (isStart()) {
            mLogger.d("cancel request");
            Intent intent = new Intent("com.zalnolio.cloudcc.action_cancel_request");
            intent.setClass(mContext, CCHelperService.class);
            mContext.startService(intent);
        }
    }

    public void cancelRequestAccepted() {
        if (isStart()) {
            mLogger.d("cancel request accepted");
            Intent intent = new Intent("com.zalnolio.cloudcc.action_cancel_request_accepted");
            intent.setClass(mContext, CCHelperService.class);
            mContext.startService(intent);
        }
    }

    public void sendStringToMaster(String sendString) {
        if (isStart()) {
            mLogger.d("sendStringToProvider string =" + sendString);
            Intent intent = new Intent("com.zalnolio.cloudcc.action_send_string");
            intent.setClass(mContext, CCHelperService.class);
            intent.putExtra("string", sendString);
            mContext.startService(intent);
        }
    }

    public void sendColorToggle(boolean isColor) {
        if (isStart()) {
            mLogger.d("toggleColor on = " + isColor);
            Intent intent = new Intent("com.zalnolio.cloudcc.action_send_color");
            intent.setClass(mContext, CCHelperService.class);
            intent.putExtra("color", isColor);
            mContext.startService(intent);
        }
    }

    public void sendH264Mode(boolean isH264) {
        if (isStart()) {
            // The log label says toggleColor, but this sends the H.264 mode extra.
            mLogger.d("toggleColor on = " + isH264);
            Intent intent = new Intent("com.zalnolio.cloudcc.action_send_h264");
            intent.setClass(mContext, CCHelperService.class);
            intent.putExtra("mode", isH264);
            mContext.startService(intent);
        }
    }

    /**
     * Frames are dropped when no session is started or no FrameListener has been set.
     */
    public void sendFrameData(byte[] data, int length) {
        if (!isStart()) {
            return;
        }
        if (graphicSender != null) {
            graphicSender.onFrameData(data, length);
        }
    }

    /**
     * The listener is cleared by release.
     */
    public void setGraphicSender(FrameListener sender) {
        graphicSender = sender;
    }

    /**
     * Tells the frame listener to end only while started.
     */
    public void clearMessageQueue() {
        if (isStart()) {
            mLogger.d("removeMessageQueue");
            if (graphicSender != null) {
                graphicSender.onEnd();
            }
        }
    }

    /**
     * Passes clientClosed true, unlike the error paths, which pass false.
     */
    public void stop() {
        stopConnection(true);
    }

    /**
     * Goes through EventBus as ServerPacket(12), so the stop happens in onCancelConnection on the
     * main thread and the callbacks also receive onCancelConnection.
     */
    public void exit() {
        EventBus.getDefault().post(new ServerPacket(12));
    }

    /**
     * Unlike the send methods above, this has no started check; it only needs init to have set
     * mContext.
     */
    public void toggleVoice(boolean voiceOn) {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_toggle_voice");
        intent.setClass(mContext, CCHelperService.class);
        intent.putExtra("voice_on", voiceOn);
        mContext.startService(intent);
    }

    public void toggleDesktopShared(boolean desktopPaused) {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_toggle_desktop");
        intent.setClass(mContext, CCHelperService.class);
        intent.putExtra("desktop_paused", desktopPaused);
        mContext.startService(intent);
    }

    public void respondRemoteDesktopRequest(boolean acceptted) {
        Intent intent = new Intent("com.zalnolio.cloudcc.action_respond_remote_desktop_request");
        intent.setClass(mContext, CCHelperService.class);
        intent.putExtra("accepted", acceptted);
        mContext.startService(intent);
    }

    // container of control callbacks
    private ArrayList<ControlledCallbacks> controlledCallbacks = new ArrayList<ControlledCallbacks>();

    /**
     * The list allows duplicates, so a callback registered twice is called twice per event, and
     * each unregister call removes only one occurrence.
     */
    public void registerControlledCallbacks(ControlledCallbacks callbacks) {
        synchronized (controlledCallbacks) {
            controlledCallbacks.add(callbacks);
        }
    }

    public void unregisterControlledCallbacks(ControlledCallbacks callbacks) {
        synchronized (controlledCallbacks) {
            controlledCallbacks.remove(callbacks);
        }
    }

    /**
     * Copies the list under its lock so dispatch loops can run while callbacks register or
     * unregister; returns null instead of an empty array when none are registered.
     */
    private Object[] getCallbacksSnapshot() {
        synchronized (controlledCallbacks) {
            Object[] cbs = null;
            if (controlledCallbacks.size() > 0) {
                cbs = controlledCallbacks.toArray();
            }
            return cbs;
        }
    }

    /**
     * Each validation failure posts ServerPacket(0), which becomes TYPE_BROKER_ERROR_LOGIN_FAILED
     * and stops the connection through onEventMainThread.
     */
    private void startConnectImpl(String bs_ip, int bs_port, String useZalnolioId, String usePhone,
                                  String usePassword) {
        if (TextUtils.isEmpty(useZalnolioId) || TextUtils.isEmpty(usePhone) || TextUtils.isEmpty(usePassword)) {
            mLogger.d("params are empty");
            EventBus.getDefault().post(new ServerPacket(0));
            return;
        }
        if (TextUtils.isEmpty(bs_ip)) {
            mLogger.e("serverIp is empty!");
            EventBus.getDefault().post(new ServerPacket(0));
            return;
        }

        InfoUtil ipUtil = new InfoUtil();
        if (!ipUtil.isAvailableIp(bs_ip)) {
            mLogger.e("serverIp is invalid!");
            EventBus.getDefault().post(new ServerPacket(0));
            return;
        }

        // Ports 0 through 65535 are accepted; for example, -1 or 65536 fail here.
        if (bs_port < 0 || bs_port > 65535) {
            mLogger.e(bs_port + " is invalid!");
            EventBus.getDefault().post(new ServerPacket(0));
            return;
        }
        // From here on serverIp and serverPort hold the broker address used by startRequest and
        // queryStatus.
        serverIp = bs_ip;
        serverPort = bs_port;
        mLogger.i("startConnectImpl");
        Intent intent = new Intent("com.zalnolio.cloudcc.action_start_connect");
        intent.setClass(mContext, CCHelperService.class);
        intent.putExtra("broker_ip", serverIp);
        intent.putExtra("broker_port", serverPort);
        intent.putExtra("zalnolio_id", useZalnolioId);
        intent.putExtra("phone", usePhone);
        intent.putExtra("password", usePassword);
        intent.putExtra("password_type", passwordType);
        intent.putExtra("audio_mode", audioMode);
        intent.putExtra("os_type", osType);
        mContext.startService(intent);
        // started is already true from startConnect; setting it again keeps CommonUtils in step
        // when this is reached through downloadServiceResponse.
        started = true;
        CommonUtils.setStart(started);
    }

    /**
     * Failures post ServerPacket(5), which is reported as RESULT_REQUEST_FAILED without stopping
     * the session. startRequest passes serverIp and serverPort, so the values checked here match
     * the extras.
     */
    private void startRequestImpl(String s_ip, int s_port, String useClientId, String usePassword,
                                 int usePasswordType, String useProviderid) {
        if (TextUtils.isEmpty(useClientId) || TextUtils.isEmpty(useProviderid) || TextUtils.isEmpty(usePassword)) {
            mLogger.d("request params are empty");
            EventBus.getDefault().post(new ServerPacket(5));
            return;
        }
        if (TextUtils.isEmpty(s_ip)) {
            mLogger.e("serverIp is empty!");
            EventBus.getDefault().post(new ServerPacket(5));
            return;
        }

        InfoUtil ipUtil = new InfoUtil();
        if (!ipUtil.isAvailableIp(s_ip)) {
            mLogger.e("serverIp is invalid!");
            EventBus.getDefault().post(new ServerPacket(5));
            return;
        }

        if (s_port < 0 || s_port > 65535) {
            mLogger.e(s_port + " is invalid!");
            EventBus.getDefault().post(new ServerPacket(5));
            return;
        }
        mLogger.i(" startRequestImpl");
        Intent intent = new Intent("com.zalnolio.cloudcc.action_start_request");
        intent.setClass(mContext, CCHelperService.class);
        intent.putExtra("broker_ip", serverIp);
        intent.putExtra("broker_port", serverPort);
        intent.putExtra("client_id", useClientId);
        intent.putExtra("provider_id", useProviderid);
        intent.putExtra("password", usePassword);
        intent.putExtra("password_type", usePasswordType);
        mContext.startService(intent);
    }

    /**
     * Counts a session as active while started is set or a broker lookup thread is still alive.
     */
    private boolean hasActiveSession() {
        if (started || (queryBrokerThread != null && queryBrokerThread.isAlive())) {
            mLogger.d("Already start");
            return true;
        }
        return false;
    }

    /**
     * Runs the broker address lookup for one startConnect attempt and, on success, continues into
     * startConnectImpl; its HTTP callbacks write brokerIp and brokerPort on the outer object.
     */
    private class QueryBrokerThread extends Thread {
        private String clientId;
        private String clientPhone;
        private String clientPassword;
        private String projectName = "C2C";
        private HttpPost request;
        /**
         * volatile because stopConnection sets it from another thread while the HTTP callbacks
         * read it.
         */
        private volatile boolean aborted = false;

        public QueryBrokerThread(String useClientId, String usePhone, String usePassword) {
            clientId = useClientId;
            clientPhone = usePhone;
            clientPassword = usePassword;
        }

        /**
         * After abort, pending HTTP callbacks neither report failures nor start the connection.
         */
        public void abort() {
            aborted = true;
            if (request != null) {
                if (!request.isAborted()) {
                    request.abort();
                }
            }
        }

        /**
         * Any failure (HTTP error, missing keys, bad JSON or a bad port) leads to
         * notifyBrokerFailed unless the thread was aborted.
         */
        private void queryBroker(String params) {
            new AsyncHttpURLConnection("POST", ServerUrls.brokerServerInfoUrl, params, new AsyncHttpURLConnection.AsyncHttpEvents() {

                @Override
                public void onHttpError(String errorMessage) {
                    mLogger.d("QueryBrokerThread error message = " + errorMessage);
                    if (!aborted) {
                        notifyBrokerFailed();
                    }
                }

                @Override
                public void onHttpComplete(String response) {
                    try {
                        String data = RSAUtils_php.decryptDataUsePublicKey(response);
                        final JSONObject json = new JSONObject(data);
                        mLogger.d("QueryBrokerThread json is " + json.toString() + "/ " + needCheckService);

                        // Both keys must be present; otherwise the lookup counts as failed.
                        if (json.has("broker_ip") && json.has("broker_port")) {
                            brokerIp = json.optString("broker_ip").trim();
                            // The port arrives as text and is trimmed before parsing; "8081 "
                            // gives 8081, while a non-numeric value throws and lands in the catch
                            // below.
                            brokerPort = Integer.valueOf(json.optString("broker_port").trim());
                            SystemProperty.init(json);

                            // Continues only if the lookup was not aborted and the session was not
                            // stopped in the meantime.
                            if (!aborted && started) {
                                if (needCheckService) {
                                    // The update check runs on mHandler's looper thread rather
                                    // than on the HTTP callback thread.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ServiceUpdater.getInstance()
                                                    .requestUpdate(mContext, null, new ServiceUpdater.UpdateListener() {
                                                        @Override
                                                        public void onStatusChanged(int status) {
                                                            mLogger.d("checkServiceComponent onSuccess " + status);
                                                            // Any status other than 2 or 3 proceeds to connect;
                                                            // 2 or 3 hands the decision to the app through
                                                            // ServerPacket(43).
                                                            if (status != 2 && status != 3) {
                                                                mLogger.d("checkServiceComponent " + brokerIp + "/" + brokerPort + "/" + clientId + "/" + clientPhone);
                                                                startConnectImpl(brokerIp, brokerPort, clientId, clientPhone, clientPassword);
                                                            } else {
                                                                EventBus.getDefault().post(new ServerPacket(43));
                                                            }
                                                        }
                                                    });
                                        }
                                    });
                                } else {
                                    startConnectImpl(brokerIp, brokerPort, clientId, clientPhone, clientPassword);
                                }
                            }
                        } else {
                            if (!aborted) {
                                notifyBrokerFailed();
                            }
                        }
                    } catch (Exception e) {
                        // A failure inside the update check path is not caught here, since that
                        // code runs later on mHandler's thread.
                        e.printStackTrace();
                        if (!aborted) {
                            notifyBrokerFailed();
                        }
                        mLogger.d("QueryBrokerThread request user failed");
                    }

                }
            }).send();
        }

        /**
         * Builds and encrypts the request parameters on this thread, then hands them to
         * queryBroker.
         */
        @Override
        public void run() {
            String params = RequestParamParseUtil.paramsRequestQueryBroker(mContext, projectName, clientId, clientPhone);
            String encryptParams = NativeRSAUtils.native_encrypt(params, 2);
            queryBroker(encryptParams);
        }
    }

    /**
     * Does nothing unless started, so repeated stops send only one stop Intent. The lookup thread
     * is aborted and joined before the stop Intent is sent; a reply arriving after join returns is
     * muted by the aborted flag.
     */
    private void stopConnection(boolean clientClosed) {
        mLogger.d("stop  mstart=" + started);
        if (!started) {
            return;
        }
        if (queryBrokerThread != null) {
            queryBrokerThread.abort();
            try {
                queryBrokerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        queryBrokerThread = null;
        mLogger.d("stop query broker thread!");
        Intent intent = new Intent("com.zalnolio.cloudcc.action_stop_connect");
        intent.setClass(mContext, CCHelperService.class);
        intent.putExtra("client_closed", clientClosed);
        mContext.startService(intent);
        started = false;
        CommonUtils.setStart(started);
    }

    /**
     * Reports started, which is true from startConnect until a stop or certificate failure.
     */
    public boolean isStart() {
        return started;
    }
}
