/*
 * Holds the server endpoints as mutable static strings shared across the process. The first group
 * is built at class load by appending fixed paths to baseUrl. setBaseUrl rebuilds them by swapping
 * the old prefix for the new one. The two update-query URLs start on separate hosts and move under
 * the new base only once setBaseUrl runs. Nothing synchronises these fields, so readers on other
 * threads may see a partly updated set.
 */
package com.zalnolio.cchelper.sdk.utils;

/**
 * 
 * 服务器链接集合类
 */
public class ServerUrls {

    // Rel服务器地址
	public static String baseUrl = "https://service.example/C2C";

    // 获取C2C代理服务器配置信息
    public static String brokerServerInfoUrl = baseUrl + "/index.php/home/server/query_broker_server_info";
    // 自动登录注册
    public static String autoRegisterUrl = baseUrl + "/index.php/home/server/auto_register";
    // app 版本信息获取
    public static String appDistributeUrl = baseUrl + "/index.php/Home/App/app_distribute";
    // 更新服务app端的在线状态
    public static String updateServiceAppStatusUrl = baseUrl + "/index.php/home/server/updateServiceAppStatus";
    // 获取ice服务器地址
    public static String iceServerUrl = baseUrl + "/Home/server/c2c_ice_server";
    // 注册
    public static String userRegisterUrl = baseUrl + "/index.php/home/server/user_register";
    
    /**
     * 注册
     */
    public static String userRegisterV2Url = baseUrl + "/index.php/home/server/userRegister";
    
    /**
     * 获取rsa公钥和uuid
     */
    public static String criRsaUrl = baseUrl + "/index.php/home/server/getCRIRSA";

    // 应用新版本查询（OTAManager）与服务组件更新查询（ServiceUpdater），在各自的服务器上
    public static String appVersionUrl = "http://updates.example/cchelper/ota/findNewVersion?";
    /**
     * These two URLs are not built from baseUrl, so setBaseUrl rewrites them from fixed paths
     * instead of stripping a prefix.
     */
    public static String serviceUpdateUrl = "http://ota.example/ota/updateService";

    /**
     * 设置baseurl地址
     * 
     * @param baseUrl 服务器地址
     */
    public static void setBaseUrl(String baseUrl) {
        // The old base is kept because its length says how many leading characters to cut from
        // each derived URL.
        String oldBaseUrl = ServerUrls.baseUrl;
        ServerUrls.baseUrl = baseUrl;
        // 各地址随之换成新的服务器地址
        brokerServerInfoUrl = baseUrl + brokerServerInfoUrl.substring(oldBaseUrl.length());
        autoRegisterUrl = baseUrl + autoRegisterUrl.substring(oldBaseUrl.length());
        appDistributeUrl = baseUrl + appDistributeUrl.substring(oldBaseUrl.length());
        updateServiceAppStatusUrl = baseUrl + updateServiceAppStatusUrl.substring(oldBaseUrl.length());
        iceServerUrl = baseUrl + iceServerUrl.substring(oldBaseUrl.length());
        userRegisterUrl = baseUrl + userRegisterUrl.substring(oldBaseUrl.length());
        userRegisterV2Url = baseUrl + userRegisterV2Url.substring(oldBaseUrl.length());
        criRsaUrl = baseUrl + criRsaUrl.substring(oldBaseUrl.length());
        // 测试服务器也应答两个更新查询
        appVersionUrl = baseUrl + "/cchelper/ota/findNewVersion?";
        serviceUpdateUrl = baseUrl + "/ota/updateService";
    }
}
