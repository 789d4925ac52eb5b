package com.zennora.dayeapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's small settings. Everything lives in the "Pin" preferences file, the
 * same file PinSetFragment.storePIN writes the PIN to.
 */
public class PreferencesUtil {
    private static final String FILE_NAME = "Pin";
    private static PreferencesUtil sInstance;
    private final Context mContext;
    private final SharedPreferences mPreferences;

    private PreferencesUtil(Context context) {
        mContext = context;
        // MODE_PRIVATE: only this app can read the file.
        mPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static PreferencesUtil getInstance(Context context) {
        // Keeps only the application context, so the instance never holds a screen.
        Context appContext = context.getApplicationContext();
        // A new application (a restarted app) gets its own instance.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new PreferencesUtil(appContext);
        }
        return sInstance;
    }

    /**
     * Every key shares the one file with the PIN and with names saved under a MAC, so a new key
     * must not equal one already in use.
     */
    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background. A read right after sees the new value from
        // memory.
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }
}
