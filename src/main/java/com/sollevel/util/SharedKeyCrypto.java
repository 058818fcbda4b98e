/*
 * Encrypts and decrypts with AES under one key held by the instance: the byte methods do the
 * cipher work and frame each output as the IV followed by the cipher body, while the String
 * methods only add UTF-8 and hex conversion around them. The key is set once, in a constructor. If
 * the key passed in is rejected, it stays null, and every later call then returns null.
 */
package com.sollevel.util;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with one shared secret key: the key handed in, or a new random
 * 256-bit key. Each cipher text carries its random IV in front; the String forms are hex.
 * Every failure returns null.
 */
public class SharedKeyCrypto {

    private static final String TAG = "OM.SharedKeyCrypto";
    /**
     * This is the AES block size. It is also the number of leading bytes that decrypt reads back
     * as the IV.
     */
    private static final int IV_LENGTH = 16;

    private byte[] secretKey;

    public SharedKeyCrypto() {
        byte[] key = new byte[32];
        // The 32 random bytes select AES-256.
        new SecureRandom().nextBytes(key);
        secretKey = key;
    }

    public SharedKeyCrypto(byte[] key) {
        // AES takes 16, 24 or 32 key bytes; any other key leaves the crypto without a key
        if (key != null && (key.length == 16 || key.length == 24 || key.length == 32)) {
            secretKey = key;
        }
    }

    /** The key itself (not a copy). */
    public byte[] getSecretKey() {
        return secretKey;
    }

    public byte[] encrypt(byte[] data) {
        if (secretKey == null || data == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on every call makes two encryptions of the same data differ.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            // Arrays.copyOf zero-fills past the IV up to the full length, and the body is then
            // copied in after it. For example, 5 bytes of data pad to a 16-byte body, giving 32
            // bytes in all.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, result, IV_LENGTH, body.length);
            return result;
        } catch (Exception e) {
            Logger.e(TAG, "encrypt: " + e.getMessage());
            return null;
        }
    }

    public byte[] decrypt(byte[] data) {
        // Input of 16 bytes or fewer holds at most the IV and no cipher body, so it is turned away
        // before the cipher is built.
        if (secretKey == null || data == null || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey, "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            // Only the bytes after the IV are deciphered. A wrong key or a damaged body usually
            // fails the padding check and lands in the catch.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            Logger.e(TAG, "decrypt: " + e.getMessage());
            return null;
        }
    }

    public String encrypt(String data) {
        byte[] result = data == null ? null : encrypt(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return result == null ? null : HexUtil.encode(result);
    }

    public String decrypt(String data) {
        byte[] result = null;
        try {
            result = data == null ? null : decrypt(HexUtil.decode(data));
        } catch (RuntimeException e) {
            Logger.e(TAG, "decrypt: " + e.getMessage());
        }
        return result == null ? null : new String(result, java.nio.charset.StandardCharsets.UTF_8);
    }
}
