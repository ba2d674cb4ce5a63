/*
 * Reads and writes typed values in one private SharedPreferences file. The get, put and set
 * variants are aliases for the same calls, so any of them reaches the same key. Every write uses
 * commit, which writes synchronously, so a read right after a put sees the new value.
 */
package com.quavalio.powerapp.smare8.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored values, all in one SharedPreferences file. Storing a null String removes the
 * key, so a later read gets the default back.
 */
public class PrefManager {

    private static final String PREF_NAME = "smare8_pref";

    private final SharedPreferences prefs;

    public PrefManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public String get(String key, String defValue) {
        return getString(key, defValue);
    }

    /**
     * Keys are shared across types: reading as an int a key that was stored with putString throws
     * ClassCastException.
     */
    public int get(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void set(String key, String value) {
        putString(key, value);
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public void put(String key, boolean value) {
        putBoolean(key, value);
    }
}
