/*
 * Makes 32-character hex UUID strings without hyphens: one is cached in a static field and
 * replaced on demand, and another is made fresh on each call.
 */
package com.zalnolio.cchelper.sdk.utils;

import java.util.UUID;

/**
 * UUID 工具类
 */
public final class UuidUtils {
    
    /**
     * uuid
     */
    private static String uuid;
    
    /**
     * 刷新uuid
     */
    public static void refreshUuid() {
        // randomUUID gives 36 characters; removing the four hyphens leaves 32.
        uuid = UUID.randomUUID().toString().trim().replaceAll("-", "");
    }
    
    /**
     * 获取uuid
     * 
     * @return uuid
     */
    public static String getUuid() {
        // Returns null until refreshUuid has run at least once.
        return uuid;
    }
    
    /**
     * 创建uuid
     * @return uuid
     */
    public static String createUuid(){
    	return UUID.randomUUID().toString().trim().replaceAll("-", "");
    }
}
