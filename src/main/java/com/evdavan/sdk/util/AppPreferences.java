/*
 * Reads and writes booleans in one private preferences file that every caller shares. saveBoolean
 * uses apply, which returns before the write reaches disk.
 */
package com.evdavan.sdk.util;

import android.content.Context;

public final class AppPreferences {
    private static final String NAME = "evdavan_sdk_preferences";

    public static boolean loadBoolean(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    /**
     * Another name for saveBoolean.
     */
    public static void putBoolean(Context context, String key, boolean value) {
        saveBoolean(context, key, value);
    }
}
