/*
 * Checks utilities as the app uses them: RSAUtils_php encrypts with a public key read from a PEM
 * file in the app's files dir and decrypts replies made with the private key. InfoUtil writes ints
 * big-endian, and CommonUtils' Base64 helpers round-trip and give an empty string on bad input.
 * CommonUtils also finds where a JPEG's scan starts and where its frame header sits.
 */
package com.zalnolio.cchelper.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void rsaPhpTalksToTheHolderOfThePrivateKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With a 1024-bit key each block is 128 bytes, and PKCS#1 padding leaves 117 bytes of
        // plaintext per block.
        HashMap<String, Object> pair = RsaUtils.generateRsaKeyPair(1024);
        RSAPublicKey publicKey = (RSAPublicKey) pair.get("public");
        RSAPrivateKey privateKey = (RSAPrivateKey) pair.get("private");
        File cert = new File(context.getFilesDir(), "cc_rsa_public.cert");
        FileOutputStream out = new FileOutputStream(cert);
        // Base64.DEFAULT breaks lines and ends with a newline, so the END line can follow
        // directly.
        out.write(("-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----\n").getBytes("US-ASCII"));
        out.close();
        // Loads the key from the cc_rsa_public.cert written just above.
        RSAUtils_php.initRSAPublicKey(context);

        // longer than one 117-byte block, and not ASCII
        StringBuilder json = new StringBuilder("{\"user_id\":\"用户\",\"pad\":\"");
        // The request comes to 329 UTF-8 bytes: 27 before the pad (each of the two CJK characters
        // takes 3), 300 letters and 2 after.
        for (int i = 0; i < 300; i++) {
            json.append((char) ('a' + i % 26));
        }
        String request = json.append("\"}").toString();
        byte[] body = Base64.decode(RSAUtils_php.encryptDataByPublicKey(request), Base64.DEFAULT);
        // The ciphertext must consist of whole 128-byte blocks only.
        assertEquals(0, body.length % 128);
        // Comparing as UTF-8 text shows that the multibyte characters survive the round trip.
        assertEquals(request, new String(RsaUtils.decryptWithPrivateKey(body, privateKey), "UTF-8"));

        // the server's reply: blocks encrypted with the private key (PHP openssl_private_encrypt)
        byte[] reply = request.getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // Cut at 117 bytes, the 329 bytes give blocks of 117, 117 and 95, so 384 bytes of
        // ciphertext.
        for (int off = 0; off < reply.length; off += 117) {
            encrypted.write(cipher.doFinal(Arrays.copyOfRange(reply, off, Math.min(reply.length, off + 117))));
        }
        assertEquals(request, RSAUtils_php.decryptDataUsePublicKey(
                Base64.encodeToString(encrypted.toByteArray(), Base64.DEFAULT)));
        // Base64 input that does not decrypt under this key must give null.
        assertNull(RSAUtils_php.decryptDataUsePublicKey("bm90IGEgY2lwaGVy"));

        // without a certificate there is no key: nothing is sent in the clear
        cert.delete();
        // Reinitializing after the file is gone must drop the key loaded earlier.
        RSAUtils_php.initRSAPublicKey(context);
        assertNull(RSAUtils_php.encryptDataByPublicKey(request));
    }

    @Test
    public void intsAreWrittenBigEndianInAllFourBytes() {
        // The most significant byte comes first.
        assertArrayEquals(new byte[] { 0x12, 0x34, 0x56, 0x78 }, new InfoUtil().intToBytes(0x12345678));
        // -2 is 0xFFFFFFFE, so the sign bits must fill the top three bytes.
        assertArrayEquals(new byte[] { -1, -1, -1, -2 }, new InfoUtil().intToBytes(-2));
    }

    @Test
    public void base64StringsRoundTripAndBadInputGivesEmpty() {
        // The ID holds non-ASCII text and a space.
        String id = "8613800138000 号";
        assertEquals(id, CommonUtils.Base64DecodeToString(CommonUtils.Base64EncodeToString(id)));
        // Null, empty and non-Base64 input all give an empty string, not null.
        assertEquals("", CommonUtils.Base64DecodeToString(null));
        assertEquals("", CommonUtils.Base64DecodeToString(""));
        assertEquals("", CommonUtils.Base64DecodeToString("%%%"));
    }

    @Test
    public void jpegHeadEndsAtStartOfScanAndSizeSitsInStartOfFrame() {
        // SOI sits at 0, APP0 at 2 (its length 6 spans bytes 4 to 9), SOF0 at 10 and SOS at 20,
        // followed by scan data with a stuffed FF 00 and then EOI.
        byte[] jpeg = {
                (byte) 0xFF, (byte) 0xD8,
                (byte) 0xFF, (byte) 0xE0, 0x00, 0x06, 'J', 'F', (byte) 0xC0, 0x00, // APP0 holding a stray 0xC0
                (byte) 0xFF, (byte) 0xC0, 0x00, 0x11, 0x08, 0x01, 0x40, 0x00, (byte) 0xF0, 0x03, // SOF0 320 x 240
                (byte) 0xFF, (byte) 0xDA, 0x00, 0x0C, // SOS at 20
                0x12, (byte) 0xFF, 0x00, 0x34, (byte) 0xFF, (byte) 0xD9 };
        // The head is every byte before the FF DA start-of-scan marker.
        assertEquals(20, CommonUtils.getJpegHeadLength(jpeg));
        byte[] head = Arrays.copyOf(jpeg, 20);
        int sof = CommonUtils.getJpegHeadSizeIndex(head);
        // 10 is where the FF C0 pair starts, not the lone 0xC0 inside APP0 at 8.
        assertEquals(10, sof);
        // the receivers write height at +5 and width at +7
        assertEquals(0x0140, ((head[sof + 5] & 0xff) << 8) | (head[sof + 6] & 0xff));
        assertEquals(0x00F0, ((head[sof + 7] & 0xff) << 8) | (head[sof + 8] & 0xff));

        // no marker: 0, also when the data ends in 0xFF
        assertEquals(0, CommonUtils.getJpegHeadLength(new byte[] { 0x12, (byte) 0xFF }));
        assertEquals(0, CommonUtils.getJpegHeadLength(null));
    }
}
