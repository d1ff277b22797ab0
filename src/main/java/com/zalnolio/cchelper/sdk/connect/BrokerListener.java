/*
 * Callbacks through which BrokerManager reports how a broker login or request ended. BrokerManager
 * calls at most one of them per listener it is given, then drops its reference.
 */
package com.zalnolio.cchelper.sdk.connect;

public interface BrokerListener {

    public void onLoginConnectFailed();

    public void onLoginResult(short result);

    public void onLoginDisconnected();

    public void onNoProvider();

    public void onProviderOffline();

    public void onBrokerBusy();

    public void onTimeout();

    public void onBrokerAuthError();

    public void onLoginParamsEmpty();

    public void onRequestFailed();

    public void onRequestResult(short result);

    public void onLoginServerIp(String ip);

    public void onRequestServerIp(String ip);

}
