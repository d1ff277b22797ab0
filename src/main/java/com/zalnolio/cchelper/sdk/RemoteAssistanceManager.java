package com.zalnolio.cchelper.sdk;

import android.content.Context;
import android.util.Log;
import android.view.InputEvent;
import android.view.SurfaceView;

import com.zalnolio.cchelper.sdk.download.AutoRegisterThread;
import com.zalnolio.cchelper.sdk.download.RegisterUserThread;
import com.zalnolio.cchelper.sdk.download.RsaCertInitThread;
import com.zalnolio.cchelper.sdk.offerhelp.RemoteControlManager;
import com.zalnolio.cchelper.sdk.utils.CChelperToolUtil;
import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.RSAUtils_php;
import com.zalnolio.cchelper.sdk.utils.SharedPreferencesUtils;

import java.util.ArrayList;

/**
 * Process-wide singleton facade. Except for the static methods, init, isInitialized and
 * setDebugMode, each public method does nothing (or returns false) until init has succeeded.
 */
public final class RemoteAssistanceManager {
    private boolean initialized = false;
    private static RemoteAssistanceManager instance;
    private Logger mLogger = Logger.getInstance();
    private Thread initRsaThread = null;
    private Thread autoRegisterThread = null;
    private Thread registerThread = null;

    private RemoteAssistanceManager() {

    }


    public static String getCurrentVersion() {
        return "V1.0.58";
    }

    public static RemoteAssistanceManager getInstance() {
        synchronized (RemoteAssistanceManager.class) {
            if (instance == null) {
                instance = new RemoteAssistanceManager();
            }
            return instance;
        }
    }

    /**
     * A null context leaves the manager uninitialized. A second call after success is ignored
     * until release() runs.
     */
    public void init(Context context) {
        if (context == null) {
            mLogger.e("RemoteAssistanceManager initialized failed, because context is null.");
            return;
        }

        if (initialized) {
            mLogger.e("RemoteAssistanceManager already initialized");
            return;
        }

        // Set before the sub-managers are initialized, and setStart below receives true.
        initialized = true;
        // The preferences and both managers get the application context rather than the caller's,
        // so the application context is all they can retain.
        SharedPreferencesUtils.init(context.getApplicationContext());
        CCHelperManager.getInstance().init(context.getApplicationContext());
        RemoteControlManager.getInstance().init(context.getApplicationContext());
        CommonUtils.setMd5(CChelperToolUtil.getMd5FingerPrint(context, context.getPackageName()));
        CommonUtils.setStart(initialized);
        // RSA setup runs last on its own thread, so init returns before the certificate work
        // finishes.
        initRsa(context);
    }

    public void initRsa(final Context context) {
        // Only one RSA thread runs at a time; while one is alive this call does nothing.
        // registerUser shares the same field.
        if (initRsaThread == null || initRsaThread.isAlive() == false) {
            initRsaThread = new RsaCertInitThread(context).setCallback(new RsaCertInitThread.InitCertCallback() {
                @Override
                public void onSuccess() {
                    mLogger.d("initrsa success ");
                    RSAUtils_php.initRSAPublicKey(context);
                    // Auto-registration starts only after the public key is loaded, and never
                    // while an earlier AutoRegisterThread is alive.
                    if (autoRegisterThread == null || autoRegisterThread.isAlive() == false) {
                        autoRegisterThread = new AutoRegisterThread(context);
                        autoRegisterThread.start();
                    }
                }

                @Override
                public void onFailed() {
                    // On failure auto-registration does not start; AutoRegisterService calls this
                    // again when the network comes back.
                    mLogger.d("initrsa failed ");
                }
            });
            initRsaThread.start();
        }
    }

    /**
     * Releases both managers and clears the flag, so init can run again. The thread fields are
     * kept, so a still-alive RSA thread stops the next initRsa from starting another.
     */
    public void release() {
        if (initialized) {
            CCHelperManager.getInstance().release();
            RemoteControlManager.getInstance().release();
            initialized = false;
            CommonUtils.setStart(initialized);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setDebugMode(boolean isOpenDebug) {
        Logger.getInstance().setDebug(isOpenDebug);
    }

    /**
     * From here on, calls made before init or after release are dropped silently, and the caller
     * gets no error.
     */
    public void injectInputEventControlled(InputEvent inputEvent, int pointNumber) {
        if (isInitialized()) {
            CCHelperManager.getInstance().sendInputEvent(inputEvent, pointNumber);
        }
    }

    public void startConnectControlled(String zalnolioId, String phone,
                            String password, int passwordType,
                            short osType, boolean needCheckService) {
        if (isInitialized()) {
            CCHelperManager.getInstance().startConnect(zalnolioId, phone, password, passwordType, osType, needCheckService);
        }
    }

    public void downloadServiceResponse(boolean responseResult) {
        if (isInitialized()) {
            CCHelperManager.getInstance().downloadServiceResponse(responseResult);
        }
    }

    /**
     * Wraps the single id in a list. The true flag selects the single-id query; the multi-id
     * variant passes false.
     */
    public void requestStatusBySingleIdControlled(String id) {
        if (isInitialized()) {
            ArrayList<String> list = new ArrayList<>();
            list.clear();
            list.add(id);
            CCHelperManager.getInstance().queryStatus(list, true);
        }
    }

    public void requestStatusByMultiIdControlled(ArrayList<String> idList) {
        if (isInitialized()) {
            CCHelperManager.getInstance().queryStatus(idList, false);
        }
    }

    public void startRequestControlled(String clientId, String password, int passwordType, String providerId) {
        if (isInitialized()) {
            CCHelperManager.getInstance().startRequest(clientId, password, passwordType, providerId);
        }
    }

    public void cancelRequestControlled() {
        if (isInitialized()) {
            CCHelperManager.getInstance().cancelRequest();
        }
    }

    public void cancelRequestAcceptedControlled() {
        if (isInitialized()) {
            CCHelperManager.getInstance().cancelRequestAccepted();
        }
    }

    public void stopControlled() {
        if (isInitialized()) {
            CCHelperManager.getInstance().stop();
        }
    }

    public void exitControlled() {
        if (isInitialized()) {
            CCHelperManager.getInstance().exit();
        }
    }

    public void toggleVoice(boolean isOpen) {
        if (isInitialized()) {
            CCHelperManager.getInstance().toggleVoice(isOpen);
        }
    }

    public void toggleDesktopShared(boolean isOpen) {
        if (isInitialized()) {
            CCHelperManager.getInstance().toggleDesktopShared(isOpen);
        }
    }

    public void respondRemoteDesktopRequest(boolean isAllowed) {
        if (isInitialized()) {
            CCHelperManager.getInstance().respondRemoteDesktopRequest(isAllowed);
        }
    }

    /**
     * Reports false whenever the manager is not initialized, whatever the state of
     * CCHelperManager.
     */
    public boolean isStartControled() {
        if (isInitialized()) {
            return CCHelperManager.getInstance().isStart();
        } else {
            return false;
        }
    }

    public void toggleColorControlled(boolean isColor) {
        if (isInitialized()) {
            CCHelperManager.getInstance().sendColorToggle(isColor);
        }
    }

    public void toggleH264GraphicModeControlled(boolean isUsedH264) {
        if (isInitialized()) {
            CCHelperManager.getInstance().sendH264Mode(isUsedH264);
        }
    }

    public void sendH264DataControlled(byte[] data, int type) {
        if (isInitialized()) {
            CCHelperManager.getInstance().sendFrameData(data, type);
        }
    }

    public void removeMessageQueueControlled() {
        if (isInitialized()) {
            CCHelperManager.getInstance().clearMessageQueue();
        }
    }

    public void sendRespondOtherRequestControlled(boolean isAllowed) {
        if (isInitialized()) {
            CCHelperManager.getInstance().sendControlRequestRespond(isAllowed);
        }
    }

    public void comeBackForControlled() {
        if (isInitialized()) {
            CCHelperManager.getInstance().sendClientComeback();
        }
    }

    public void sendStringToMaster(String log) {
        if (isInitialized()) {
            CCHelperManager.getInstance().sendStringToMaster(log);
        }
    }

    /**
     * Callbacks registered before init are discarded, so init must come first. After release,
     * unregistering is skipped as well.
     */
    public void registerControlledCallbacks(ControlledCallbacks callbacks) {
        if (isInitialized()) {
            CCHelperManager.getInstance().registerControlledCallbacks(callbacks);
        }
    }

    public void unregisterControlledCallbacks(ControlledCallbacks callbacks) {
        if (isInitialized()) {
            CCHelperManager.getInstance().unregisterControlledCallbacks(callbacks);
        }
    }

    public void startLoginMaster(String providerId, String password, int port,
                                  int protocolType, String localIp, short osType) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().startLogin(providerId, password, port, protocolType, localIp, osType);
        }
    }

    public void startRequestMaster(String providerId, String password, int protocolType, String clientId) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().startRequest(providerId, password, protocolType, clientId);
        }
    }

    public void cancelRequestMaster() {
        if (isInitialized()) {
            RemoteControlManager.getInstance().cancelRequest();
        }
    }

    public void cancelRequestAcceptedMaster() {
        if (isInitialized()) {
            RemoteControlManager.getInstance().cancelRequestAccepted();
        }
    }

    /**
     * Uses the same single-id wrapping as the controlled side, with true marking the single-id
     * query.
     */
    public void requestStatusBySingleIdMaster(String id) {
        if (isInitialized()) {
            ArrayList<String> list = new ArrayList<>();
            list.clear();
            list.add(id);
            RemoteControlManager.getInstance().requestStatus(list, true);
        }
    }

    public void requestStatusByMultiIdMaster(ArrayList<String> idList) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().requestStatus(idList, false);
        }
    }

    public void respondRequestMaster(boolean isAllowed) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().respondRequest(isAllowed);
        }
    }

    public void comeBackMaster() {
        if (isInitialized()) {
            RemoteControlManager.getInstance().comeBack();
        }
    }

    public void startRemoteDesktopMaster(String token, short inputMethod, short scaled) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().startRemoteDesktop(token, inputMethod, scaled);
        }
    }

    public void setSurfaceViewMaster(SurfaceView surfaceView) {
        if (isInitialized()) {
            // The view is attached with both extra arguments fixed at 0.
            RemoteControlManager.getInstance().attachView(surfaceView, 0, 0);
        }
    }

    public void toggleVoiceMaster(boolean isOpen) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().setSpeakerEnabled(isOpen);
        }
    }

    public void sendStringToControlled(String log) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().sendStringToControlled(log);
        }
    }

    public void sendKeyEventMaster(short keyCode) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().sendKeyEvent(keyCode);
        }
    }

    public void moreClearMaster() {
        if (isInitialized()) {
            RemoteControlManager.getInstance().requestClear();
        }
    }

    public void sendCompressQualityMaster(int quality) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().setQuality(quality);
        }
    }

    public void toggleGraffitiModeMaster(boolean isOpen) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().setGraffitiMode(isOpen);
        }
    }

    public void toggleColorMaster(boolean isColor) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().setColorEnabled(isColor);
        }
    }

    public void toggleH264GraphicModeMaster(boolean isH264) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().setGraphicMode(isH264);
        }
    }

    public void stopMaster() {
        if (isInitialized()) {
            RemoteControlManager.getInstance().stop();
        }
    }

    public void rightRotate() {
        if (isInitialized()) {
            RemoteControlManager.getInstance().rightRotate();
        }
    }

    public void leftRotate() {
        if (isInitialized()) {
            RemoteControlManager.getInstance().leftRotate();
        }
    }

    public void registerMasterControlCallbacks(MasterControlCallbacks callbacks) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().registerMasterControlCallbacks(callbacks);
        }
    }

    public void unregisterMasterControlCallbacks(MasterControlCallbacks callbacks) {
        if (isInitialized()) {
            RemoteControlManager.getInstance().unregisterMasterControlCallbacks(callbacks);
        }
    }

    /**
     * onFailed receives 1 from registerUser when the RSA certificate step fails.
     */
    public interface RegisterCallback {
        void onSuccess(String userId, String password, String nickname, String zalnolioId);

        void onFailed(int reason);
    }


    /**
     * Does nothing, and never calls the callback, if the manager is not initialized or if an RSA
     * thread from init or an earlier call is still alive.
     */
    public void registerUser(final Context context, final String userId, final String userPassword,
                             final String userNickname, final String deviceToken, final RegisterCallback callback) {
        if (!isInitialized()) {
            return;
        }
        if (initRsaThread == null || initRsaThread.isAlive() == false) {
            Log.d("devuser", "start check rsa");
            initRsaThread = new RsaCertInitThread(context).setCallback(new RsaCertInitThread.InitCertCallback() {
                @Override
                public void onSuccess() {
                    Log.d("devuser", "start check rsa success ");
                    RSAUtils_php.initRSAPublicKey(context);
                    // Any previous register thread is closed first. A new one starts only if the
                    // old one is no longer alive at the next check; otherwise this call produces
                    // no callback.
                    if (registerThread != null) {
                        ( (RegisterUserThread) registerThread).close();
                    }
                    if (registerThread == null || registerThread.isAlive() == false) {
                        registerThread = new RegisterUserThread(userId, userPassword,
                                userNickname, deviceToken, context, callback);
                        registerThread.start();
                    }

                }

                @Override
                public void onFailed() {
                    Log.d("devuser", "start check rsa failed ");
                    // Reason 1 is the only failure code produced in this method.
                    callback.onFailed(1);
                }
            });
            initRsaThread.start();
        }
    }


}
