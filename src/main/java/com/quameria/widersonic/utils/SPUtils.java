/*
 * Stores and reads string values by key in one private SharedPreferences file; put uses apply,
 * which updates the in-memory values at once and writes to disk in the background, so a following
 * get sees the new value.
 */
package com.quameria.widersonic.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored preferences, kept in one SharedPreferences file.
 */
public class SPUtils {
    private static final String FILE_NAME = "widersonic";

    public static void put(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static String get(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
