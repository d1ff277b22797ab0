package com.zalnolio.cchelper.sdk.connect;

/**
 * BrokerManager.stop() drops the listener, so after one outcome callback nothing more arrives
 * until the listener is set again.
 */
public interface BrokerListener {

    public void onLoginRefused();

    public void onLoginResult(short result);

    public void onRequestDisconnected();

    public void onNoProvider();

    public void onProviderOffline();

    public void onBrokerBusy();

    public void onTimeout();

    public void onBrokerAuthError();

    public void onBrokerVersionError();

    public void onBrokerRetry();

    public void onRequestResult(short result);

    public void onLoginServerIp(String ip);

    public void onRequestServerIp(String ip);

}
