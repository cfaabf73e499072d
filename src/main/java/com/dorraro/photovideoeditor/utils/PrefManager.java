/*
 * Wraps one private SharedPreferences file behind a static instance that the most recent
 * constructor call installs. getInstance() returns null until a PrefManager has been made, so the
 * app must construct one before other code calls it.
 */
package com.dorraro.photovideoeditor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    private static PrefManager instance;
    public SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public PrefManager(Context mContext) {
        instance = this;
        preferences = mContext.getSharedPreferences("QuickenLoan", Context.MODE_PRIVATE);
    }
    public static PrefManager getInstance() {
        return instance;
    }
    /**
     * Commits the removal at once; a missing key does nothing.
     */
    public void remove(String key) {
        if(preferences.contains(key)) {
            if (editor == null)
                editor = preferences.edit();
            editor.remove(key).commit();
        }
    }

    /**
     * Removes and commits the old value first, then writes the new one on the same editor. A null
     * DATA leaves the key deleted, and an unsupported type throws after the old value is already
     * gone. An Enum is stored as its toString() text, so get returns a String for it.
     */
    public void put(final String KEY, final Object DATA) {
        editor = preferences.edit();
        remove(KEY);
        if(DATA instanceof Boolean)
            editor.putBoolean(KEY, (boolean)DATA);
        else if(DATA instanceof Integer)
            editor.putInt(KEY, (int)DATA);
        else if(DATA instanceof Float)
            editor.putFloat(KEY, (float)DATA);
        else if(DATA instanceof Long)
            editor.putLong(KEY, (long)DATA);
        else if(DATA instanceof String)
            editor.putString(KEY, (String)DATA);
        else if(DATA instanceof Enum)
            editor.putString(KEY, DATA.toString());
        else if(DATA != null)
            throw new RuntimeException("Attempting to save non-primitive preference");
        editor.commit();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String KEY) {
        // The cast is unchecked, so a stored type that differs from what the caller assigns it to
        // fails with ClassCastException at the call site.
        return (T) preferences.getAll().get(KEY);
    }

    public <T> T getWithDefault(String KEY, T DEFAULT_VALUE) {
        T r = (T) preferences.getAll().get(KEY);
        return r != null ? r : DEFAULT_VALUE;
    }

}
