/*
 * Static helpers that read and write string and string-set values in one private SharedPreferences
 * file, which is fetched from the given Context on every call. Writes use apply, so memory is
 * updated at once and the disk write happens asynchronously.
 */
package com.beldavel.LLActivity.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * One SharedPreferences file for the whole app.
 */
public class LLCustomPreferences {
    private static final String PREFERENCES_NAME = "LLCustomPreferences";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * SharedPreferences documents that a set it returns must not be modified, so callers copy it
     * before changing it, as the tests do.
     */
    public static Set<String> getStringSet(Context context, String key, Set<String> defaultValue) {
        return getPreferences(context).getStringSet(key, defaultValue);
    }

    public static void putStringSet(Context context, String key, Set<String> value) {
        getPreferences(context).edit().putStringSet(key, value).apply();
    }

    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
