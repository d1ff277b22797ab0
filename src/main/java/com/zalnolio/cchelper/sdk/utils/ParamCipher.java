/*
 * Encrypts form values with AesCipher under a caller-supplied key and Base64-encodes the
 * ciphertext; generateKey makes a 16-character key that the caller passes to each encrypt call.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 表单参数加密：16 位随机密钥的 AesCipher，结果为 Base64
 */
public class ParamCipher {

    public static String generateKey() {
        // substring throws StringIndexOutOfBoundsException if getUUIDFileName returns fewer than
        // 16 characters.
        return InfoUtil.getUUIDFileName().substring(0, 16);
    }

    /**
     * @return 密文的 Base64，value 为 null 时为 ""
     */
    public static String encrypt(String key, String value) {
        if (value == null) {
            return "";
        }
        AesCipher cipher = new AesCipher();
        cipher.setKey(key);
        try {
            byte[] encrypted = cipher.encrypt(value.getBytes("UTF-8"));
            // Base64.DEFAULT wraps long output and ends it with a newline, unlike the NO_WRAP
            // output used for RSA.
            return encrypted == null ? "" : Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
