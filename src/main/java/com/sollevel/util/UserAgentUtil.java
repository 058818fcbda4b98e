/*
 * Supplies a User-Agent string, trying the http.agent property first, then one built from VM and
 * OS properties and Build fields, then a fixed default.
 */
package com.sollevel.util;

import android.os.Build;

/**
 * Util class to get the User-agent
 */
public class UserAgentUtil {

    private static String TAG = "SMC.UserAgentUtil";

    private static String buildUserAgent() {

        String userAgent = "";
        try {

            String javaVMName = System.getProperty("java.vm.name", "");

            String javaVMVersion = System.getProperty("java.vm.version", "");

            String osName = System.getProperty("os.name", "");

            // Empty properties still produce a string, so this returns empty only if formatting
            // throws.
            userAgent = String.format("%s/%s (%s;U;Android %s;%s;Build/%s)", javaVMName, javaVMVersion, osName, Build.VERSION.RELEASE, Build.MODEL, Build.ID);

        } catch (Exception e) {
            Logger.e(TAG, e.getMessage() );
        }

        return userAgent;
    }

   public static String getUserAgent() {

        String ua = "";
        try {

            ua = System.getProperty("http.agent");

        } catch (Exception e) {
            Logger.e(TAG, e.getMessage() );

        } finally {
            // Both checks run in finally, so the fallbacks apply whether the property read threw
            // or returned null or empty.
            if (StringUtils.isNullOrEmpty(ua)) {
                ua = buildUserAgent();
            }

            if (StringUtils.isNullOrEmpty(ua)) {
                ua = "Dalvik (Linux; U; Android)";
            }
        }

        return ua;
    }

}
