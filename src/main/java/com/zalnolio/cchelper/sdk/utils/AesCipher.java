/*
 * Encrypts and decrypts byte arrays with AES in CBC mode without padding, using the bytes of a
 * settable string as the key. Each call creates its own Cipher, so the key is the only state the
 * two methods share. Both methods print any exception and return null instead of throwing.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.annotation.SuppressLint;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("TrulyRandom")
public class AesCipher {

	/**
	 * getBytes() uses the platform default charset, and AES accepts only 16, 24 or 32 key bytes,
	 * so a key of any other length makes init throw and both methods return null.
	 */
	private String key = "YOUR_AES_KEY_16B";
	private byte[] iv = null;

	public void setKey(String _key) {
		key = _key;
	}

	/**
	 * AES/CBC/NoPadding encryption with a zero IV; the input is zero-padded
	 * to a whole number of blocks.
	 */
	@SuppressLint("TrulyRandom")
	public byte[] encrypt(byte[] plain) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			int blockSize = cipher.getBlockSize();
			iv = new byte[blockSize];
			int plaintextLength = plain.length;
			// Round up to the next block multiple: with a 16-byte block, 20 bytes become 20 + (16
			// - 4) = 32, while 32 bytes or an empty input stay as they are.
			if (plaintextLength % blockSize != 0) {
				plaintextLength = plaintextLength
						+ (blockSize - (plaintextLength % blockSize));
			}
			byte[] plaintext = new byte[plaintextLength];
			// New arrays are zero-filled, so the bytes after the copied input form the padding.
			System.arraycopy(plain, 0, plaintext, 0, plain.length);
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(),
					"AES");
			IvParameterSpec ivp = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivp);
			return cipher.doFinal(plaintext);
		} catch (Exception error) {
			System.out.println(error.toString());
		}
		return null;
	}

	/**
	 * AES/CBC/NoPadding decryption with a zero IV.
	 */
	public byte[] decrypt(byte[] encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			iv = new byte[cipher.getBlockSize()];
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(),
					"AES");
			IvParameterSpec dsp = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, dsp);
			// With NoPadding, input whose length is not a block multiple makes doFinal throw,
			// which gives null here. The result keeps any zero bytes that encrypt appended.
			return cipher.doFinal(encrypted);
		} catch (Exception error) {
			System.out.println(error.toString());
		}
		return null;
	}
}
