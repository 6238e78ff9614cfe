/*
 * A process-wide singleton over NetworkUtil. It adds short names for the connection check, a check
 * that shows a toast when offline, and a WiFi lock. Two flags feed updateWifiLock: wifiLockWanted
 * from setWifiPowerLock and loggedIn from the login callbacks. The lock is held only while both
 * are true, and every setter re-evaluates, so the order of calls does not matter.
 * getLocalIpAddress is static and needs no instance.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.evdavan.pay.util.NetworkUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The pay NetworkUtil's connection state with the sdk's names, the offline toast and the WiFi lock,
 * which is held while an account is logged in and the game has asked for it.
 */
public final class NetworkHelper extends NetworkUtil {
    /**
     * Created from the context given on the first getInstance; contexts passed later are ignored.
     */
    private static NetworkHelper instance;
    private WifiManager.WifiLock wifiLock;
    private boolean wifiLockWanted;
    private boolean loggedIn;

    private NetworkHelper(Context context) {
        super(context);
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized NetworkHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkHelper(context);
        }
        return instance;
    }

    public boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    public boolean isConnected() {
        return isNetworkAvailable();
    }

    /**
     * Shows "请检查网络连接" when there is no connection.
     */
    public boolean checkNetwork() {
        boolean available = isNetworkAvailable();
        if (!available) {
            ToastUtil.show(context, "请检查网络连接");
        }
        return available;
    }

    public void setWifiPowerLock(boolean open) {
        wifiLockWanted = open;
        updateWifiLock();
    }

    public void onLoginSuccess() {
        loggedIn = true;
        updateWifiLock();
    }

    public void onLogout() {
        loggedIn = false;
        updateWifiLock();
    }

    private synchronized void updateWifiLock() {
        if (wifiLock == null) {
            // context is the field inherited from NetworkUtil.
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                return;
            }
            // Created on the first update and then kept; WIFI_MODE_FULL keeps the WiFi radio
            // active.
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "EvdavanSdk");
            // Not reference counted, so the acquire repeated on every update needs only one
            // release.
            wifiLock.setReferenceCounted(false);
        }
        if (wifiLockWanted && loggedIn) {
            wifiLock.acquire();
        } else if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * The first IPv4 address of this device that is not a loopback one, or null.
     */
    public static String getLocalIpAddress() {
        try {
            // Returns the first match in the order the system lists interfaces, so with several
            // networks up, that order decides which address is returned.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Logger.warn("NetworkHelper", "cannot list network interfaces: " + e.getMessage());
        }
        return null;
    }
}
