/*
 * Reads and writes app settings in one private SharedPreferences file. The file is always opened
 * through the application context, so callers with any Context share the same store. Each put or
 * remove opens its own editor and ends with apply(), which updates memory at once and writes to
 * disk in the background.
 */
package com.jieli.camera168.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具：所有键保存在同一个文件中
 */
public class PreferencesHelper {
    private static final String PREFERENCES_NAME = "camera168_preferences";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putIntValue(Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putStringValue(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        getSharedPreferences(context).edit().remove(key).apply();
    }
}
