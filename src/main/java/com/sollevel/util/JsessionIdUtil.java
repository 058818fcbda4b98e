/*
 * Keeps the most recent cookie header text in a static field and extracts the JSESSIONID value
 * from it on each get; a null cookie passed to the setter is ignored.
 */
package com.sollevel.util;

/**
 * Utility function to get/set session id
 *
 */
public class JsessionIdUtil {

    private static String cookieString = "";

    private static String extractJsessionId(String cookieString) {
        try {
            String cookies[] = cookieString.split(";");
            for (String cookieElement : cookies) {
                if (cookieElement.toLowerCase().contains("jsessionid=")) {
                    // Matches the name in any case but keeps the value's case, e.g. "path=/;
                    // JSESSIONID=Ab12" splits into " JSESSIONID=Ab12" and yields "Ab12".
                    return cookieElement.substring(cookieElement.toLowerCase().indexOf("jsessionid=") + "jsessionid=".length(), cookieElement.length());
                }
            }
        } catch (Exception e) {
            Logger.e("OM.JsessionIdUtil", e.getMessage());
        }
        return "";
    }

    public static String getJsessionId() {
        if (cookieString != "") {
            return extractJsessionId(cookieString);
        }
        return cookieString;
    }

    public static void setCookieString(String cookie) {
        if (null != cookie) {
            cookieString = cookie;
        }
    }
}
