package com.sollevel.util;

import java.util.Locale;

public final class OmFormatUtils {

    /**
     * replace '-' with ':' and convert the string to lower case
     * @param string The string to be converted
     * @return the string formatted
     */
    public static String convertToOMFormat(String string) {
        if (string == null || string.length() == 0) {
            return "";
        }
        return string.replace('-', ':').toLowerCase(Locale.ENGLISH);
    }
}
