/*
 * Loads one RSA public key from the app's files directory into a static field and uses it both to
 * encrypt outgoing text and to decrypt server replies. initRSAPublicKey must succeed before the
 * other two methods return anything but null, and a failed reload clears the key. Each of them
 * reads the field once, so the null check and the use see the same key.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.content.Context;
import android.util.Base64;

import com.zalnolio.cchelper.sdk.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * 与服务端（PHP openssl）交互的 RSA 加解密：请求用服务端下发的公钥证书 cc_rsa_public.cert 加密，
 * 服务端用私钥加密（openssl_private_encrypt）的应答用同一公钥解密。
 * 密文为按密钥长度分块的 PKCS#1 v1.5 数据拼接后的 Base64。
 */
public class RSAUtils_php {

    private static final String CERT_NAME = "cc_rsa_public.cert";
    private static RSAPublicKey publicKey;

    /**
     * 从 filesDir/cc_rsa_public.cert 加载公钥（X.509 证书，PEM 或 DER；或 PEM 格式的 PUBLIC KEY）。
     * 文件不存在或无法解析时不再持有公钥。
     */
    public static synchronized void initRSAPublicKey(Context context) {
        File file = new File(context.getFilesDir(), CERT_NAME);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            // read may return fewer bytes than asked, so the loop goes on until the buffer is full
            // or the stream reports end of file with -1.
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            // A key that is not RSA fails this cast, and the ClassCastException lands in the catch
            // below like any parse error.
            publicKey = (RSAPublicKey) readKey(data);
        } catch (Exception e) {
            Logger.getInstance().d("initRSAPublicKey failed: " + e);
            publicKey = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static PublicKey readKey(byte[] data) throws Exception {
        String text = new String(data, "US-ASCII");
        // PEM text holding a bare public key is decoded after stripping its BEGIN/END markers;
        // anything else, including a BEGIN CERTIFICATE block or raw DER, goes to the X.509
        // certificate parser.
        if (text.contains("PUBLIC KEY-----")) {
            String body = text.replaceAll("-----[A-Z ]+-----", "");
            return KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
        }
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(data)).getPublicKey();
    }

    /**
     * @return 密文的 Base64，没有公钥或出错时为 null
     */
    public static String encryptDataByPublicKey(String data) {
        RSAPublicKey key = publicKey;
        if (key == null || data == null) {
            return null;
        }
        byte[] encrypted = RsaUtils.encryptWithPublicKey(RsaUtils.encodeModulus(key),
                RsaUtils.encodeExponent(key), data);
        return encrypted == null ? null : Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * @return 解密后的文本，没有公钥或出错时为 null
     */
    public static String decryptDataUsePublicKey(String data) {
        RSAPublicKey key = publicKey;
        if (key == null || data == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed first; bad Base64 throws IllegalArgumentException,
            // which the catch turns into null.
            byte[] decrypted = RsaUtils.decryptWithPrivateKey(Base64.decode(data.trim(), Base64.DEFAULT), key);
            return decrypted == null ? null : new String(decrypted, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
