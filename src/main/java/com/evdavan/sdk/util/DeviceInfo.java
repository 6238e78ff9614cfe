/*
 * Each getter looks up its service on every call and returns null when the service is absent. Most
 * also turn a SecurityException into null, so callers need no permission checks of their own;
 * getAndroidId and getOperatorName have no such catch.
 */
package com.evdavan.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device identifiers; each is null when the device has none or the app may not read it.
 */
@SuppressLint({"HardwareIds", "MissingPermission"})
@SuppressWarnings("deprecation")
public final class DeviceInfo {

    public static String getWifiMacAddress(Context context) {
        // Uses the application context for WiFi; the telephony lookups below use the given
        // context.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // getConnectionInfo is called twice; the first call only rules out null.
            return wifi == null || wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getMacAddress();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getImei(Context context) {
        TelephonyManager tm = telephony(context);
        try {
            return tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getImsi(Context context) {
        TelephonyManager tm = telephony(context);
        try {
            return tm == null ? null : tm.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getOperatorName(Context context) {
        TelephonyManager tm = telephony(context);
        // No SecurityException catch here, unlike the getters around it.
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = telephony(context);
        try {
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    // May return null when the device has no telephony service; every caller checks for that.
    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
