/*
 * Stand-in for Baidu mobile statistics (an analytics service, not rebuilt here). Nothing is sent:
 * it keeps the settings and counts the calls so that a run can see them.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static String appKey;
    public static String appChannel;
    public static int on;
    public static int resumed;
    public static int paused;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void setOn(Context context, int flags) {
        on = flags;
    }

    public static void setAppChannel(Context context, String channel, boolean saveChannelWithCode) {
        appChannel = channel;
    }

    public static void onResume(Context context) {
        resumed++;
    }

    public static void onPause(Context context) {
        paused++;
    }
}
