package com.pelberix.wifi.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app keeps all its settings in one preferences file; every caller reads and writes it here.
 */
public class PreferencesHelper {
    private static final String PREFERENCES_NAME = "pelberix_wifi_preferences";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key.
     */
    public static void putStringValue(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
