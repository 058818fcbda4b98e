/*
 * RSA helpers. They parse a PEM-style public key from a string or a stream, encrypt bytes with
 * OAEP padding and generate key pairs. readPublicKey reads the whole stream into a string and
 * passes it to getPublicKeyFromString, which Base64-decodes the body and builds an X.509-encoded
 * RSA key.
 */
package com.ixvirio.hotspot.core;

import android.util.Base64;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Scanner;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Crypto {
	private static final String TAG = "Crypto";

	/**
	 * Null arguments are logged and give null instead of an exception. OAEP with SHA-1 limits the
	 * input to the key size minus 42 bytes, so 86 bytes for a 1024-bit key; longer input throws
	 * IllegalBlockSizeException.
	 */
	public static byte[] RSAEncrypt(final byte[] plain, final PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		
		if(plain == null || publicKey == null) {
			Hotspot.hotspotLog(TAG, "Neither plain nor publicKey should be null");
			return null;
		}
		
		final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING");

		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(plain);
	}

	private static String convertStreamToString(final InputStream is) {
		// The "\\A" delimiter makes the whole stream a single token; an empty stream gives "".
		final Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	public static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
		final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(1024);
		return keyGen.genKeyPair();
	}

	public static RSAPublicKey getPublicKeyFromString(final String keyString) throws NoSuchAlgorithmException, InvalidKeySpecException {
		
		// The header is removed only when followed by "\n"; what remains is Base64-decoded as DER.
		String publicKeyPEM = keyString.replace("-----BEGIN PUBLIC KEY-----\n", "");
		publicKeyPEM = publicKeyPEM.replace("-----END PUBLIC KEY-----", "");
		
		final byte[] der = Base64.decode(publicKeyPEM, Base64.DEFAULT);
		final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return (RSAPublicKey)keyFactory.generatePublic(new X509EncodedKeySpec(der));
	}

	public static PublicKey readPublicKey(final String algorithm, final InputStream input) throws NoSuchAlgorithmException, InvalidKeySpecException {
		return getPublicKeyFromString(convertStreamToString(input));
	}
}
