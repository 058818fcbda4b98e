package com.sollevel.analytics.helpers;

import java.util.Map;

/**
 * Packs analytics parameters into one custom-dimension value: "key=value" pairs joined by '&',
 * in the map's order.
 */
public class CustomParamHelper {

    /**
     * Keys and values go in as they are: {a=1, b=2} gives "a=1&b=2", an empty map gives "" and a
     * null value is written as "null".
     */
    public static String getCustomParam(Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return result.toString();
    }
}
