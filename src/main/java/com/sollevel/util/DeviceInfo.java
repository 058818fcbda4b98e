package com.sollevel.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebSettings;

import com.sollevel.data.ApplicationPrefs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Extract and generate Device information.
 */
public class DeviceInfo {
    private static String TAG = "DeviceInfo";
    private static String cachedDeviceId = "";

    // Android id value that is replaced by a random id
    private static final String BUGGY_ANDROID_ID_A = "9774d56d682e549c";

    /**
     * Return the {@link android.provider.Settings.Secure#ANDROID_ID}, or a random id
     * when it is missing or has the buggy value.
     */
    static String getAndroidId(Context context) {
        // May be missing or be the known shared value, in which case it cannot tell devices apart.
        String localDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (StringUtils.isNullOrEmpty(localDeviceId) || localDeviceId.equalsIgnoreCase(BUGGY_ANDROID_ID_A)) {
            // generate a random id instead
            return UUID.randomUUID().toString().replace("-", "");
        } else {
            return localDeviceId;
        }
    }

    /**
     * Return the string <code>secure</code> representation of the device-id
     */
    public static synchronized String getSecuredDeviceId(Context context) {
        if (StringUtils.isNullOrEmpty(cachedDeviceId)) {
            cachedDeviceId = ApplicationPrefs.getInstance(context).getDeviceId();
            if (StringUtils.isNullOrEmpty(cachedDeviceId)) {
                // Package name is mixed in so different apps on one device get different ids.
                String unique = getAndroidId(context) + "#SCA20170315r" + context.getPackageName();
                cachedDeviceId = hashSha256(unique);
                ApplicationPrefs.getInstance(context).setDeviceId(cachedDeviceId);
            }
        }
        return cachedDeviceId;
    }

    private static String hashSha256(String message) {
        String digestString = new String();
        byte[] digest = null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // Uses the platform default charset.
            digest = sha.digest(message.getBytes());
        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, "getSHA256Digest: ", e.getMessage());
        }

        // URL-safe Base64 without padding or line breaks; a 32-byte digest gives 43 characters.
        digestString = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return digestString;
    }

    /**
     * Get the user-agent string.
     */
    public static String getUserAgent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return WebSettings.getDefaultUserAgent(context);
        } else {
            //WebSettings.getDefaultUserAgent requires API 17
            return "";
        }
    }

    /**
     * Get the version of this Android device
     * 
     * @return the version number string - like "6.0.1" or "5.1.1"
     */
    public static String getAndroidRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return Android SDK version.
     */
    public static int getAndroidSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * @return true if the device runs API level 23 with release version "6.0"
     */
    public static boolean isFaultyMarshmallowReleaseVersion() {
        // Matches only the initial 6.0 release, not later 6.0.x versions.
        return getAndroidSdkVersion() == Build.VERSION_CODES.M && getAndroidRelease().equalsIgnoreCase("6.0");
    }

}
