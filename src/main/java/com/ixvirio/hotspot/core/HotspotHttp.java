/*
 * Routes every HTTP GET or POST through one lazily created IHotspotHttp instance, chosen by
 * Android API level, and turns any exception into a null result after logging it. Callers get back
 * the implementation's four-element string array of status code, body text, final URL and redirect
 * location. The same instance also holds the alive-check header list, so headers added through
 * addAliveCheckHeader stay in force across later requests until cleared. Small regex parsers pull
 * numeric fields out of an alive header value. httpInitCookies installs a process-wide cookie
 * manager that affects every URLConnection made afterwards.
 */
package com.ixvirio.hotspot.core;

import android.os.Build;
import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides methods to make HTTP GET and POST calls.
 *
 */
public class HotspotHttp {

    /**
     * Initializes HTTP cookies by setting cookie policy to accept original server.
     */
    public static void httpInitCookies () {
        Hotspot.hotspotLog(TAG,Log.INFO, "Setting up cookie support");
        CookieManager cookieManager = new CookieManager();
        // ACCEPT_ORIGINAL_SERVER stores only cookies whose domain matches the host that sent them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        // Setting the default replaces any handler already installed and applies to all URL
        // connections made later in the process, not only those from this class.
        CookieHandler.setDefault(cookieManager);
    }

    /**
     * Perform HTTP request for the given URL.
     *
     * @param url URL to fetch.
     * @param followRedirects If true, follow HTTP redirects by re-requesting URL.
     * @param disconnect is disconnected after the request completes
     * @param ignoreCertificate If true, ignore HTTPS certificate validation errors.
     * @return String four-element array containing status code, response text, URL and redirect location.
     */
    public static String[] httpFetchUrl (String url, boolean followRedirects, boolean disconnect,
            boolean ignoreCertificate,String[] headerNames,String[] headerValues) {
        String[] rspsData = null;
        try {
            Hotspot.hotspotLog(TAG,Log.INFO,"httpFetchUrl url: " + url);
            Hotspot.hotspotLog(TAG,Log.INFO,"httpFetchUrl redir: " + followRedirects);
            Hotspot.hotspotLog(TAG,Log.INFO,"httpFetchUrl ignore: " + ignoreCertificate);
            // The index i walks headerValues in step with headerNames, so headerValues must be at
            // least as long as headerNames; a null headerNames also makes the for-each throw, and
            // the catch then returns null.
            int i = 0;
            for (String name : headerNames) {
                Hotspot.hotspotLog(TAG, Log.INFO,"httpFetchUrl " +
                        headerNames[i] + "=" + headerValues[i]);
                i++;
            }
            // HotspotHttpUrl.httpTransaction treats a null postData as a GET.
            rspsData = getHttpManager().httpTransaction(url, followRedirects, disconnect, ignoreCertificate, headerNames, headerValues, null);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG,"httpFetchUrl failed: " + e);
            Hotspot.hotspotLogStackTrace(TAG,e);
            // Any exception, including one from header logging, yields null rather than a status
            // array, so callers must check for null before reading elements.
            rspsData = null;
        }
        return rspsData;
    }

    /**
     * Perform HTTP POST with the provided data to the given URL.
     *
     * @param url URL to fetch.
     * @param data POST data.
     * @param followRedirects If true, follow HTTP redirects by re-requesting URL.
     * @param ignoreCertificate If true, ignore HTTPS certificate validation errors.
     * @return String four-element array containing status code, response text, URL and redirect location.
     */
    public static String[] httpPostForm (String url, String data, boolean followRedirects,
            boolean ignoreCertificate,String[] headerNames,String[] headerValues) {
        String[] rspsData = null;
        try {
            Hotspot.hotspotLog(TAG,Log.INFO,"httpPostForm url: " + url);
            // Only the body length is logged, never its contents.
            Hotspot.hotspotLog(TAG,Log.INFO,"httpPostForm data length: " + (data == null ? 0 : data.length()));
            Hotspot.hotspotLog(TAG,Log.INFO,"httpPostForm redir: " + followRedirects);
            Hotspot.hotspotLog(TAG,Log.INFO,"httpPostForm ignore: " + ignoreCertificate);
            int i = 0;
            for (String name : headerNames) {
                Hotspot.hotspotLog(TAG, Log.INFO,"httpPostForm " +
                        headerNames[i] + "=" + headerValues[i]);
                i++;
            }
           // Disconnect is always true here, so the connection is closed after each form post; a
           // null data makes the transaction a GET instead of a POST.
           rspsData = getHttpManager().httpTransaction(url, followRedirects, true, ignoreCertificate, headerNames, headerValues, data);
       } catch (Exception e) {
           Hotspot.hotspotLog(TAG,"httpPostForm failed: " + e);
           Hotspot.hotspotLogStackTrace(TAG,e);
           rspsData = null;
       }
       return rspsData;
    }

    /**
     * In HotspotHttpUrl, stored headers are only sent on GETs whose own headers include a
     * non-empty X-DS-ALIVE, and they stay in the list until clearAliveCheckHeaders runs.
     */
    public static void addAliveCheckHeader(String name, String value) {
        Hotspot.hotspotLog(TAG,"addAliveCheckHeader name= " + name + " value=" + value);
        getHttpManager().addAliveCheckHeader(name, value);
    }

    public static void clearAliveCheckHeaders() {
        getHttpManager().clearAliveCheckHeaders();
    }

    /**
     * Returns the digits after the first "b=" found anywhere in headerValue, or null if there is
     * none; for "x=1;b=17" it returns "17". headerValue must not be null.
     */
    public static String getAliveBssid(String headerValue) {
        String bssid = null;
        Pattern p = Pattern.compile("b=(\\d+)");
        Matcher m = p.matcher(headerValue);
        if (m.find()) {
            bssid = m.group(1);
        }
        return bssid;
    }

    /**
     * Same scheme as getAliveBssid with the key "s=", returned as a string of digits, or null when
     * absent.
     */
    public static String getAliveSsid(String headerValue) {
        String ssid = null;
        Pattern p = Pattern.compile("s=(\\d+)");
        Matcher m = p.matcher(headerValue);
        if (m.find()) {
            ssid = m.group(1);
        }
        return ssid;
    }

    /**
     * Returns -1 when no "unique=" followed by digits is found; "unique=1234" gives 1234, and
     * digits beyond the long range make parseLong throw NumberFormatException.
     */
    public static long getAliveTimestamp(String headerValue) {
        long timestamp = -1;
        Pattern p = Pattern.compile("unique=(\\d+)");
        Matcher m = p.matcher(headerValue);
        if (m.find()) {
            timestamp = Long.parseLong(m.group(1));
        }
        return timestamp;
    }

    /**
     * Returns -1 when no "a=" followed by digits is found; "a=3" gives 3.
     */
    public static long getAliveAttempt(String headerValue) {
        long attempt = -1;
        Pattern p = Pattern.compile("a=(\\d+)");
        Matcher m = p.matcher(headerValue);
        if (m.find()) {
            attempt = Long.parseLong(m.group(1));
        }
        return attempt;
    }

    /**
     * Created on first use by getHttpManager and never replaced, so all callers share its
     * alive-check header list and its transaction lock.
     */
    private static IHotspotHttp sHttpManager = null;

    private static final String TAG = "HotspotHttp";

    /**
     * KITKAT is API level 19; on that level and newer HotspotHttpAutoCloseableUrl is created,
     * otherwise HotspotHttpUrl, and the choice then holds for the rest of the process.
     */
    private static IHotspotHttp getHttpManager() {
        if (null == sHttpManager) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                sHttpManager = new HotspotHttpAutoCloseableUrl();
            } else {
                sHttpManager = new HotspotHttpUrl();
            }
        }
        return sHttpManager;
    }

}
