package com.sollevel.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json utilities
 */
public class JsonUtils {
    private static String logTag = "SMC.JsonUtils";

    /**
     * Putting key and value into JSONObject. If value is null or empty string then put it as JSONObject.NULL
     * @param json JSONObject instance
     * @param key key to be added to JSONObject
     * @param value value to be added to JSONObject
     * @return JSONObject
     */
    public static JSONObject setValue(JSONObject json, String key, Object value) {
        try {
            if (null != value) {
                if (value instanceof String) {
                    if (StringUtils.isNullOrEmpty((String) value)) {
                        value = JSONObject.NULL;
                    }
                }
            } else {
                value = JSONObject.NULL;
            }
            json.put(key, value);
        } catch (JSONException e) {
            Logger.e(logTag, e.getMessage());
        }
        return json;
    }
}
