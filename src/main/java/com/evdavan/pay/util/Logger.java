/*
 * Static wrappers over android.util.Log that write only while enabled. It starts false, so nothing
 * is logged until setEnabled(true). Prefixing with "" turns a null message into the text null
 * before it reaches Log.
 */
package com.evdavan.pay.util;

import android.util.Log;

/**
 * android.util.Log behind one on/off switch; the sdk Logger writes through it too.
 */
public final class Logger {
    private static final String TAG = "EvdavanPay";
    private static boolean enabled = false;

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.i(tag, "" + msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, "" + msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            Log.w(tag, "" + msg);
        }
    }

    public static void error(String tag, String msg) {
        // Passes a null throwable, so Log.e prints the message with no stack trace.
        error(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable e) {
        if (enabled) {
            Log.e(tag, "" + msg, e);
        }
    }
}
