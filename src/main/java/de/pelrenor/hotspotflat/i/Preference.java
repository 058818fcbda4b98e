package de.pelrenor.hotspotflat.i;

import android.content.SharedPreferences;

/**
 * One typed value in the shared preferences; initialize must run before any value is read.
 * Setting null removes the key, so the default is read again.
 */
public class Preference<T> {
    /**
     * Shared by every instance and null until initialize runs, so any get, set or delete before
     * that throws a NullPointerException.
     */
    private static SharedPreferences preferences;

    private final String name;
    private final T defaultValue;
    private final Class<T> type;

    public static void initialize(SharedPreferences sharedPreferences) {
        preferences = sharedPreferences;
    }

    public Preference(String name, T defaultValue, Class<T> type) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    public Preference(String name, Class<T> type) {
        this(name, null, type);
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        // A missing key returns the default, so the fallbacks passed to the typed getters below
        // are never returned.
        if (!preferences.contains(name)) return defaultValue;
        Object value;
        if (type == Boolean.class) value = preferences.getBoolean(name, false);
        else if (type == Integer.class) value = preferences.getInt(name, 0);
        else if (type == Long.class) value = preferences.getLong(name, 0L);
        else if (type == Float.class) value = preferences.getFloat(name, 0f);
        // SharedPreferences has no double, so doubles are kept as their long bits.
        else if (type == Double.class) value = Double.longBitsToDouble(preferences.getLong(name, 0L));
        else value = preferences.getString(name, null);
        // Any type not listed is read as a String, so for such a type the cast throws a
        // ClassCastException.
        return type.cast(value);
    }

    public void setValue(T value) {
        if (value == null) {
            delete();
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Raw long bits keep a double exact. Any other unlisted type is stored as its
        // String.valueOf text, which getValue reads back only for String.
        if (value instanceof Boolean) editor.putBoolean(name, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(name, (Integer) value);
        else if (value instanceof Long) editor.putLong(name, (Long) value);
        else if (value instanceof Float) editor.putFloat(name, (Float) value);
        else if (value instanceof Double) editor.putLong(name, Double.doubleToRawLongBits((Double) value));
        else editor.putString(name, String.valueOf(value));
        // apply writes to disk in the background, but a getValue right after it already sees the
        // new value.
        editor.apply();
    }

    public void delete() {
        preferences.edit().remove(name).apply();
    }
}
