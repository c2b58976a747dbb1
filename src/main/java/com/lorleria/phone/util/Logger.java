/*
 * Forwards each message unchanged to android.util.Log at the level its method names.
 */
package com.lorleria.phone.util;

import android.util.Log;

/**
 * Log wrapper; every call takes a tag and a message.
 */
public class Logger {

    /**
     * Writes at the same debug level as debug, so the two are interchangeable.
     */
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
