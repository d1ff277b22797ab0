/*
 * Receives broker login and request outcomes forwarded by BrokerManager: timeouts, disconnects,
 * busy or parameter errors, numeric result codes, the server IP the broker returns, and account,
 * credential, version or service rejections.
 */
package com.zalnolio.cchelper.sdk.offerhelp.broker;

public interface BrokerCallback {

    public void onConnectTimeout();

    public void onTimeout();

    public void onServerBusy();

    public void onParamError();

    public void onLoginDisconnected();

    public void onLoginConnectFailed();

    void onRequestResult(short result);

    public void onRequestFailed();

    public void onLoginResult(short result);

    public void onLoginServerIp(String serverIp);

    public void onRequestServerIp(String serverIp);

    void onVersionMismatch();

    void onAccountLocked();

    void onInvalidCredentials();

    void onServiceUnavailable();
}
