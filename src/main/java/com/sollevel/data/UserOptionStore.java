package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollevel.util.HexUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.SharedKeyCrypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Extending the functionality of the Preferences.
 *
 * This utility local cache manager would provide facility to access store secret information
 * The secret information would be stored in a encrypted format in sharedPreferences.
 *
 */
public class UserOptionStore
{

    /**
     * All values are kept in the private "user_option_pref" file.
     */
    private SharedPreferences preferences = null;
    private static Context appContext = null;
    private static UserOptionStore instance = null;

    private UserOptionStore()
    {
        preferences = appContext.getSharedPreferences("user_option_pref", Context.MODE_PRIVATE);
    }

    /**
     * Returns the byte array representing the key, used for encrypting the user credentials.
     * If there is no key available in the shared preference then it will generate
     * the key, store in the shared preference and return the value
     */
    private byte[] getOrCreateKey()
    {
        // The hex-encoded key is stored in plain form next to the values it encrypts.
        String encoded = preferences.getString("last_user_option", null);

        if (encoded == null)
        {
            // SHA-256 of a random UUID gives a 32-byte key, stored as 64 hex characters.
            byte[] digest = sha256Digest(UUID.randomUUID().toString().toLowerCase(Locale.ENGLISH));
            if (digest != null)
            {
                encoded = HexUtil.encode(digest);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("last_user_option", encoded);
                editor.commit();
            }
        }

        // Null only when SHA-256 is unavailable; callers then fall back to the stored text or skip
        // writing.
        return (encoded != null) ? HexUtil.decode(encoded) : null;
    }

    /**
     * Helper function to generate the digest
     */
    private byte[] sha256Digest(String seed)
    {
        byte[] result = null;
        MessageDigest md = null;

        try
        {
            md = MessageDigest.getInstance("SHA-256");
            md.reset();
            // getBytes() uses the platform default charset; the seed is lowercase hex and dashes,
            // so the bytes are the same in any ASCII-compatible charset.
            result = md.digest(seed.getBytes());
        }
        catch (NoSuchAlgorithmException e)
        {
            Logger.error("PasswordPref", "getSHA256Digest: ", e.getMessage());
        }

        return result;
    }

    /**
     * Each call replaces the static context, but the instance is built only once, with the first
     * non-null context. Returns null until then.
     */
    public static synchronized UserOptionStore getInstance(Context applicationCtx)
    {
        appContext = applicationCtx;
        if (appContext != null && instance == null)
        {
            instance = new UserOptionStore();
        }

        return instance;
    }

    /**
     * Also removes the key, so existing values become unreadable and a new key is made on next
     * use.
     */
    public void clearPrefs()
    {
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Returns the stored ACA user auth token.
     */
    public String getACAUserAuthToken()
    {
        String encryptedCredentials = preferences.getString("aca_user_option2", null);
        byte[] raw = getOrCreateKey();
        String credentials = encryptedCredentials;

        // With no key, the stored value is returned as is. A failed decryption yields "", not
        // null, so callers can tell "stored but unreadable" from "never stored".
        if (encryptedCredentials != null && raw != null)
        {
            SharedKeyCrypto decrypt = new SharedKeyCrypto(raw);
            if (decrypt.getSecretKey() != null)
            {
                credentials = decrypt.decrypt(encryptedCredentials);
                if (credentials == null)
                {
                    credentials = "";
                }
            }
        }

        return credentials;
    }

    /**
     * Returns the ACA Secret stored in the shared preference
     * @return ACA Secret
     */
    public String getAcaSecret()
    {
        String encryptedPass = preferences.getString("aca_user_option1", null);
        byte[] raw = getOrCreateKey();
        String sPassword = encryptedPass;

        if (encryptedPass != null && raw != null)
        {
            SharedKeyCrypto decrypt = new SharedKeyCrypto(raw);
            if (decrypt.getSecretKey() != null)
            {
                sPassword = decrypt.decrypt(encryptedPass);
                if (sPassword == null)
                {
                    sPassword = "";
                }
            }
        }

        return sPassword;
    }
    
    /**
     * Returns the password of the authenticated user.
     */
    public String getPassword()
    {
        String encryptedPass = preferences.getString("counterValue", null);
        byte[] raw = getOrCreateKey();
        String sPassword = encryptedPass;

        if (encryptedPass != null && raw != null)
        {
            SharedKeyCrypto decrypt = new SharedKeyCrypto(raw);
            if (decrypt.getSecretKey() != null)
            {
                sPassword = decrypt.decrypt(encryptedPass);
                if (sPassword == null)
                {
                    sPassword = "";
                }
            }
        }

        return sPassword;
    }
    
    /**
     * Returns the unverified password.
     */
    public String getUnverifiedPassword()
    {
        String encryptedPass = preferences.getString("unverifiedcounterValue", null);
        byte[] raw = getOrCreateKey();
        String sPassword = encryptedPass;

        if (encryptedPass != null && raw != null)
        {
            SharedKeyCrypto decrypt = new SharedKeyCrypto(raw);
            if (decrypt.getSecretKey() != null)
            {
                sPassword = decrypt.decrypt(encryptedPass);
                if (sPassword == null)
                {
                    sPassword = "";
                }
            }
        }

        return sPassword;
    }

    /**
     * store ACA secret into shared preference
     * @param pass secret value to store
     */
    public void setACASecret(String pass)
    {
        // If encryption fails, nothing is written and the previous value stays.
        byte[] raw = getOrCreateKey();
        SharedKeyCrypto encrypt = new SharedKeyCrypto(raw);
        String encryptedPass = null;

        if (encrypt.getSecretKey() != null)
        {
            encryptedPass = encrypt.encrypt(pass);
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (encryptedPass != null)
        {
            editor.putString("aca_user_option1", encryptedPass);
            editor.commit();
        }
    }
    
    /**
     * store ACA user auth token into shared preference
     * @param pass user auth token value to store
     */
    public void setACAUserAuthToken(String pass)
    {
        byte[] raw = getOrCreateKey();
        SharedKeyCrypto encrypt = new SharedKeyCrypto(raw);
        String encryptedPass = null;

        if (encrypt.getSecretKey() != null)
        {
            encryptedPass = encrypt.encrypt(pass);
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (encryptedPass != null)
        {
            editor.putString("aca_user_option2", encryptedPass);
            editor.commit();
        }
    }

    /**
     * Saves the password into shared preference
     * @param pass
     */
    public void setPassword(String pass)
    {
        byte[] raw = getOrCreateKey();
        SharedKeyCrypto encrypt = new SharedKeyCrypto(raw);
        String encryptedPass = null;

        if (encrypt.getSecretKey() != null)
        {
            encryptedPass = encrypt.encrypt(pass);
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (encryptedPass != null)
        {
            editor.putString("counterValue", encryptedPass);
            editor.commit();
        }
    }

}
