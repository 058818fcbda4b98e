/*
 * Provides AES encryption and decryption helpers that work on Base64 text, plus RSA key pair
 * generation whose public half is kept in a static field. The AES methods catch their own
 * exceptions and return null on failure, so callers must check the result. init() generates the
 * RSA pair and must run before getPublicKey() returns anything but null; each later call replaces
 * the stored key. getPrivateKey() is separate: it rebuilds an RSA private key from Base64 PKCS#8
 * text and lets its exceptions propagate.
 */
package com.sollevel.util;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {

    /**
     * Base64 of the X.509-encoded RSA public key; null until init() succeeds, and written with
     * Base64.DEFAULT, so it carries line breaks.
     */
    private static String publicKey;

    /* Encrypt string with the given key and IV using AES CBC algorithm */
    private static String encryptAesCbc(byte[] key, byte[] iv, String data) {
        // The key spec is built outside the try, so an argument that SecretKeySpec rejects reaches
        // the caller as an exception instead of a null result.
        final SecretKeySpec secret = new SecretKeySpec(key, "AES");
        final IvParameterSpec ivSpec = new IvParameterSpec(iv);

        try {
            // CBC needs a 16-byte IV; any other length makes init throw
            // InvalidAlgorithmParameterException, which is logged and turns into a null result.
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secret, ivSpec);
            // getBytes() uses the platform default charset, and NO_WRAP keeps the ciphertext on a
            // single line.
            return Base64.encodeToString(cipher.doFinal(data.getBytes()), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException ex) {
            Logger.i("EncryptionUtil", ex.getMessage());
        } catch (NoSuchPaddingException ex) {
            Logger.i("EncryptionUtil", ex.getMessage());
        } catch (InvalidKeyException ex) {
            Logger.i("EncryptionUtil", ex.getMessage());
        } catch (IllegalBlockSizeException ex) {
            Logger.i("EncryptionUtil", ex.getMessage());
        } catch (BadPaddingException ex) {
            Logger.i("EncryptionUtil", ex.getMessage());
        } catch (InvalidAlgorithmParameterException ex) {
            Logger.i("EncryptionUtil", ex.getMessage());
        } catch (Exception ex) {
            Logger.i("EncryptionUtil", ex.getMessage());
        }
        return null;
    }

    private static void generateRsaKeys() throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(1024);
        KeyPair keyPair = keyGen.generateKeyPair();

        PrivateKey privKey = keyPair.getPrivate();
        PublicKey pubKey = keyPair.getPublic();

        byte[] privateKeyPkcs8 = privKey.getEncoded();
        byte[] publicKeyX509 = pubKey.getEncoded();

        String privateKey = Base64.encodeToString(privateKeyPkcs8, Base64.DEFAULT);
        publicKey = Base64.encodeToString(publicKeyX509, Base64.DEFAULT);
    }

    /**
     * Decrypt data using AES
     * @param key key - raw AES key to decrypt with
     * @param data data - Base64 encoded data to decrypt
     * @return String - decrypted data, or null on error
     */
    public static String decryptDataUsingAES(byte[] key, String data) {
        final SecretKeySpec secret = new SecretKeySpec(key, "AES");
        Cipher cipher;
        String decryptDataStr = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secret);
            // Input that is not valid Base64 makes decode throw; that is caught below, so the
            // method returns null.
            byte[] decryptData = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            decryptDataStr = new String(decryptData);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptDataStr;
    }

    /**
     * Encrypt data using AES
     * @param key key - Base64 encode AES key to encrypt
     * @param data data - to encrypt
     * @return String - Base64 encode encrypted data
     */
    public static String encryptDataUsingAES(String key, String data) {
        // Expects text in the form getAESKey() produces; decoding with DEFAULT skips the trailing
        // line break that the encoder adds.
        byte[] bytePwd = Base64.decode(key, Base64.DEFAULT);
        SecretKeySpec secAesKeySpec = new SecretKeySpec(bytePwd, "AES");

        String encryptDataStr = null;
        Cipher cipher;
        try {
            // The bare "AES" transformation leaves mode and padding to the provider's defaults,
            // unlike the explicit ECB and CBC strings used elsewhere.
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secAesKeySpec);
            byte[] encryptData = cipher.doFinal(data.getBytes());
            // DEFAULT wraps long output and ends it with a newline, so the result is not a single
            // line as in encryptAesCbc.
            encryptDataStr = Base64.encodeToString(encryptData, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptDataStr;
    }

    public static String encryptDataUsingAESWithPasswordIV(String data) {
        // Uses the CBC path with the key and IV arrays written inline; the result is single-line
        // Base64 or null.
        return encryptAesCbc(new byte[]{ /* key placeholder */ },
                new byte[]{ /* IV placeholder */ }, data);
    }

    public static String encryptLogUsingAESWithPasswordIV(String data) {
        return encryptAesCbc(new byte[]{ /* key placeholder */ },
                new byte[]{ /* IV placeholder */ }, data);
    }

    /**
     * 128 bits give a 16-byte key, which encodes to 24 Base64 characters followed by a line break.
     */
    public static String getAESKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGen;
        keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(128);
        SecretKey key = keyGen.generateKey();
        byte[] bytePwd = key.getEncoded();
        return Base64.encodeToString(bytePwd, Base64.DEFAULT);
    }

    public static PrivateKey getPrivateKey(String encodedKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        byte[] privateKeyPkcs8 = Base64.decode(encodedKey.getBytes(), Base64.DEFAULT);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyPkcs8);
        // Exceptions from decoding or key parsing are not caught here; they go to the caller.
        RSAPrivateKey key = (RSAPrivateKey) keyFactory.generatePrivate (keySpec);
        return key;
    }

    public static String getPublicKey() {
        return publicKey;
    }

    /**
     * On failure only a log line is written, so publicKey keeps its previous value, which is null
     * on the first call.
     */
    public static void init() {
        try {
            generateRsaKeys();
        } catch (NoSuchAlgorithmException e) {
            Logger.e("", "NoSuchAlgorithmException: " + e.getMessage());
        }
    }
}
