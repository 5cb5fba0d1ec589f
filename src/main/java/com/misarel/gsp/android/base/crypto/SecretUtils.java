/*
 * Both cipher calls go through crypt, which makes a new AES cipher on each call, keyed by the
 * 16-byte md5 of the key text, so a key string of any length yields an AES-128 key. Cipher and
 * Base64 failures reach callers as GspException.
 */
package com.misarel.gsp.android.base.crypto;

import android.util.Base64;

import com.misarel.gsp.android.exception.GspException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The GSP REST protocol's cipher: bodies both ways are AES (ECB, PKCS#5 padding) under the MD5 of
 * the app secret, armoured as Base64 without line breaks.
 */
public class SecretUtils {

	private static final String CHARSET = "UTF-8";

	public static String encryptb64(String key, byte[] plain) throws GspException {
		return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, key, plain), Base64.NO_WRAP);
	}

	public static String decryptb64(String key, byte[] armoured) throws GspException {
		try {
			// DEFAULT also accepts line breaks in the body, and a malformed body makes
			// Base64.decode throw IllegalArgumentException, which is rethrown below.
			return new String(crypt(Cipher.DECRYPT_MODE, key, Base64.decode(armoured, Base64.DEFAULT)), CHARSET);
		} catch (IllegalArgumentException e) {
			throw new GspException("not a Base64 body: " + e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new GspException(e.getMessage(), e);
		}
	}

	/**
	 * Lower-case hex MD5 of the text's UTF-8 bytes, 32 characters.
	 */
	public static String getMD5Str(String text) {
		// Signum 1 keeps a digest whose first bit is set positive, and %032x restores leading
		// zeros, so a digest starting 0x0a gives text starting "0a".
		return String.format("%032x", new BigInteger(1, md5(text)));
	}

	private static byte[] crypt(int mode, String key, byte[] data) throws GspException {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// md5 always returns 16 bytes, which is the AES-128 key length.
			cipher.init(mode, new SecretKeySpec(md5(key), "AES"));
			// A wrong key or a cut body fails here on decrypt with a padding error, which is a
			// GeneralSecurityException.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new GspException("cipher failure: " + e.getMessage(), e);
		}
	}

	private static byte[] md5(String text) {
		try {
			return MessageDigest.getInstance("MD5").digest(text.getBytes(CHARSET));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
