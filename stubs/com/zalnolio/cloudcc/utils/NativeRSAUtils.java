// Stand-in for the SDK's native crypto library (libnative RSA, no .so in the tree; JNI cannot load under
// Robolectric). It does the same job in Java with the server's RSA public key, the one the SDK downloads to
// filesDir/cc_rsa_public.cert and loads with RSAUtils_php.initRSAPublicKey:
//  - mode 2 encrypts a request body exactly as RSAUtils_php.encryptDataByPublicKey does: UTF-8 text cut into
//    blocks of (key bytes - 11), each RSA/ECB/PKCS1Padding-encrypted, joined and Base64-encoded (no line breaks).
//    A server undoes it with the matching private key: Base64-decode, decrypt each key-sized block, join.
//  - mode 3 makes a request's check_key: the same encryption of "<text>|<time>|<md5>", where time is the server
//    time from the last getCRIRSA reply (CommonUtils.setTime) and md5 the app's signing fingerprint
//    (CommonUtils.setMd5). A server decrypts it, splits it at the last two '|' and checks that text is the
//    value the request names and time the one it issued.
// Without a loaded key, or for another mode, the result is null.
package com.zalnolio.cloudcc.utils;

import com.zalnolio.cchelper.sdk.utils.CommonUtils;
import com.zalnolio.cchelper.sdk.utils.RSAUtils_php;

public class NativeRSAUtils {

    public static String native_encrypt(String text, int mode) {
        switch (mode) {
            case 2:
                return RSAUtils_php.encryptDataByPublicKey(text);
            case 3:
                return RSAUtils_php.encryptDataByPublicKey(text + "|" + CommonUtils.getTime() + "|" + CommonUtils.getMd5());
            default:
                return null;
        }
    }
}
