/*
 * Generates RSA key pairs, turns a public key into Base64 modulus and exponent strings, and does
 * RSA/ECB/PKCS1Padding encryption and decryption of data longer than one RSA block. Encryption
 * rebuilds the public key from those two strings and encodes the text as UTF-8. It then encrypts
 * the text in pieces of at most k-11 bytes, where k is the modulus length in bytes, and joins the
 * k-byte outputs. Decryption reverses this by cutting the input into k-byte blocks and joining the
 * plaintexts. Both return null on any exception, and also on empty input, rather than throwing.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;

/**
 * 
 * RSA相关的类
 */
public class RsaUtils {

    /**
     * 生成密钥对 ,并将其存放在map里
     * 
     * @param keyLength 密钥位数
     * @return 生成的key pair
     * @throws NoSuchAlgorithmException 
     */
    public static HashMap<String, Object> generateRsaKeyPair(int keyLength) throws NoSuchAlgorithmException {
        // The values are stored under the keys "public" and "private" as Object, so callers must
        // cast them back to RSAPublicKey and RSAPrivateKey.
        HashMap<String, Object> map = new HashMap<String, Object>();
	      //创建密钥对生成器，生成的密钥是RSA类型
	      KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
	      //设置密钥长度
	      keyGen.initialize(keyLength);
	      //生成密钥对，存放到KeyPair类中。
        KeyPair keyPair = keyGen.generateKeyPair();

        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        map.put("public", publicKey);
        map.put("private", privateKey);
        return map;
   }

    public static String encodeModulus(RSAPublicKey publicKey) {
        // BigInteger.toByteArray is two's complement, so a modulus whose top bit is set gains a
        // leading zero byte. Base64.DEFAULT also wraps lines and adds a trailing newline; decoding
        // ignores both.
        return Base64.encodeToString(publicKey.getModulus().toByteArray(), Base64.DEFAULT);
    }
    public static String encodeExponent(RSAPublicKey publicKey) {
        // The usual exponent 65537 becomes the three bytes 01 00 01 before Base64.
        return Base64.encodeToString(publicKey.getPublicExponent().toByteArray(), Base64.DEFAULT);
    }

    public static byte[] encryptWithPublicKey(String strModulus, String strExponent, String srcData) {
        byte[] encryptedText = null;
        try {
            byte[] modulusByte = Base64.decode(strModulus, Base64.DEFAULT);
            byte[] exponentByte = Base64.decode(strExponent, Base64.DEFAULT);

            // Signum 1 keeps the value positive even when the first byte is 0x80 or above, and the
            // leading zero byte from encodeModulus changes nothing.
            BigInteger modulus = new BigInteger(1, modulusByte);
            BigInteger exponent = new BigInteger(1, exponentByte);

            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(rsaPublicKeySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // For a 2048-bit modulus, k is 256, so each plaintext block holds at most 245 bytes.
            int keyLength = publicKey.getModulus().bitLength() / 8;
            // PKCS1 padding takes 11 bytes of each block
            int keyBlockSize = keyLength - 11;

            byte[] srcDataByte = srcData.getBytes("UTF-8");
            int dataLen = srcDataByte.length;

            // This is ceiling division, e.g. 500 bytes with 245-byte blocks gives 2 full blocks
            // plus 10 bytes, so 3 blocks and 768 output bytes. An empty string gives 0 blocks, and
            // the method returns null.
            int blockCount = dataLen / keyBlockSize;
            if(dataLen % keyBlockSize > 0) {
                blockCount++;
            }

            for(int i = 0; i < blockCount; i++) {
                int offset = i * keyBlockSize;
                // Only the last block can be shorter than keyBlockSize; it takes whatever bytes
                // remain.
                int inputLen = (offset + keyBlockSize) > dataLen ? (dataLen - offset) : keyBlockSize;

                // doFinal resets the cipher to its initialised state, so the same instance serves
                // every block.
                byte[] out = cipher.doFinal(Arrays.copyOfRange(srcDataByte, offset, offset + inputLen));

                // Each pass copies the whole result so far into a new array with the new block
                // appended, keeping blocks in input order.
                if(encryptedText != null) {
                    byte[] bCat = new byte[out.length + encryptedText.length];
                    System.arraycopy(encryptedText , 0, bCat, 0, encryptedText.length);
                    System.arraycopy(out, 0, bCat, encryptedText.length, out.length);
                    encryptedText = bCat;
                } else {
                    encryptedText = out;
                }
            }
        }  catch(Exception e) {
            // Bad Base64, a null argument or a cipher error all end here, so null is the only
            // failure signal.
            e.printStackTrace();
            encryptedText = null;
        }
        return encryptedText;
    }

    // Also takes a public key, to undo the server's private-key encryption (RSAUtils_php).
    public static <K extends Key & RSAKey> byte[] decryptWithPrivateKey(byte[] encryptedText, K privateKey) {
        byte[] decryptedText = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            // Every ciphertext block is exactly k bytes; for a 2048-bit key, 512 bytes of input
            // split into 2 blocks.
            int keyLength = privateKey.getModulus().bitLength() / 8;
            int blockCount = encryptedText.length / keyLength;
            // Input whose length is not a multiple of k still gets one more block, and that
            // shorter piece is still passed to doFinal.
            if (encryptedText.length % keyLength > 0) {
                blockCount++;
            }

            for (int i = 0; i < blockCount; i++) {
                int offset = i * keyLength;
                int inputLen = (offset + keyLength) > encryptedText.length ? (encryptedText.length - offset) : keyLength;

                // Each k-byte block yields at most k-11 bytes of plaintext once the padding is
                // removed.
                byte[] out = cipher.doFinal(Arrays.copyOfRange(encryptedText, offset, offset + inputLen));

                if(decryptedText != null) {
                    byte[] bCat = new byte[out.length + decryptedText.length];
                    System.arraycopy(decryptedText , 0, bCat, 0, decryptedText.length);
                    System.arraycopy(out, 0, bCat, decryptedText.length, out.length);
                    decryptedText = bCat;
                } else {
                    decryptedText = out;
                }
            }
        }  catch(Exception e) {
            e.printStackTrace();
            // Any decryption failure, including bad padding or a wrong key, returns null, and so
            // does empty input, which yields zero blocks.
            decryptedText = null;
        }
        return decryptedText;
    }

}
