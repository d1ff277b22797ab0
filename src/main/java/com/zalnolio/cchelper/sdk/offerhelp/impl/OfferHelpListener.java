/*
 * Events that OfferHelpImpl reports for login, requests, reconnects, cancels, audio detection and
 * WebRTC signalling. OfferHelpImpl calls each one only after checking that a listener is set.
 */
package com.zalnolio.cchelper.sdk.offerhelp.impl;

public interface OfferHelpListener {
    void onReconnecting();
    void onLoginTimeout();
    void onLoginSuccess();
    void onLoginRejected();
    /**
     * OfferHelpImpl passes serviceSessionId, then callerInfo from the request reply.
     */
    void onRequestSuccess(String sessionId, String serviceId);
    void onRequestRejected();
    void onRequestBusy();
    void onRequestStatus(short status);
    void onRequestCancelled();
    void onRequestTimeout();
    void onRespondOtherRequestTimeout();
    void onClientLeave();
    void onAudioTimeout();
    void onLogoutAck();
    void onProviderReconnect();
    void onReconnectLoginResult(int result);
    void onProviderReconnectAck();
    void onClientReconnect();
    void onServerPing();
    void onServerPong();
    void onIceServers(String value);
    void onRtcSignal(String value);
    void onReceivedStringFromControlled(String value);
    void onConnectFailedTooMany();
    void onRemoteDesktopRespond(boolean result);
    void onCancel();
    void onCancelAccepted();
    void onClientAddress(String address, int port);
    void onAudioDetect(int result, int errorCode);
    void onClientInfo(String clientId, String phone, String model, short audioMode, short osType);
    /**
     * Gets the login result when it is neither 0 nor 1, or 160 from onDetectTimeout and 162 from
     * onClientAudioModeDetectTimeout.
     */
    void onLoginError(short errorCode);
}
