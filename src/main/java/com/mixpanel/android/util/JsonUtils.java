package com.mixpanel.android.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Gets the string that is stored in the given key of the object.
     * If the given key has no value, or is null, it will return null.
     *
     * @return string or null if value is null
     */
    public static String optionalStringKey(JSONObject jsonObject, String key) throws JSONException {
    	String value = null;
        // A present key holding JSON null also yields null here, not the string "null" that
        // getString would return.
        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            value = jsonObject.getString(key);
        }
        return value;
    }

}
