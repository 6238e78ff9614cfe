/*
 * Offers many alias names over four levels: debug, log, warn and error. Overloads without a tag
 * use TAG; d, info, i and print only forward to debug or log. setDebugEnabled sets the one switch
 * they all share.
 */
package com.evdavan.sdk.util;

/**
 * The sdk's log names; all write through pay.util.Logger and its one switch.
 */
public final class Logger {
    /**
     * Default tag for the overloads that take no tag.
     */
    private static final String TAG = "EvdavanSdk";

    public static void setDebugEnabled(boolean enabled) {
        com.evdavan.pay.util.Logger.setEnabled(enabled);
    }

    public static void debug(String tag, String msg) {
        com.evdavan.pay.util.Logger.debug(tag, msg);
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void d(String msg) {
        debug(TAG, msg);
    }

    public static void log(String tag, String msg) {
        com.evdavan.pay.util.Logger.log(tag, msg);
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void info(String tag, String msg) {
        log(tag, msg);
    }

    public static void i(String tag, String msg) {
        log(tag, msg);
    }

    public static void print(String msg) {
        log(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        com.evdavan.pay.util.Logger.warn(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        com.evdavan.pay.util.Logger.error(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        com.evdavan.pay.util.Logger.error(tag, msg, e);
    }
}
