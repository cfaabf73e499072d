/*
 * Routes each level through android.util.Log behind one static switch, so a single call can
 * silence every level at once.
 */
package com.dorraro.photovideoeditor.utils;

import android.util.Log;

/**
 * The app's log: each level writes to android.util.Log while logging is enabled.
 */
public class Logger {

    /**
     * Static and shared by the whole process; logging is on until setEnabled(false) is called.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void log(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        // Same level as log: both write debug entries.
        if (enabled) Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        if (enabled) Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        if (enabled) Log.w(tag, message);
    }

    /**
     * Writes at verbose level, the lowest of the five.
     */
    public static void print(String tag, String message) {
        if (enabled) Log.v(tag, message);
    }
}
