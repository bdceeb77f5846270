package com.torrelia.lrpg.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small string store kept across restarts of the app, backed by one SharedPreferences file that
 * every instance shares.
 */
public class Cache {
    private static final String PREFS_NAME = "lrpg_cache";
    private final SharedPreferences prefs;

    public Cache(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String get(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public boolean haskey(String key) {
        return prefs.contains(key);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
