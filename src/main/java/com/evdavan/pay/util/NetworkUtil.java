/*
 * Process-wide connectivity helper. getInstance builds one instance from the first context it
 * receives and returns it on every later call, ignoring their contexts. getNetworkType asks
 * ConnectivityManager about the active network, isNetworkAvailable builds on it, and
 * getProxyAddress reads the system default proxy.
 */
package com.evdavan.pay.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.net.InetSocketAddress;

/**
 * The connection state; the sdk NetworkHelper extends it.
 */
public class NetworkUtil {
    private static NetworkUtil instance;
    protected final Context context;

    protected NetworkUtil(Context context) {
        // Keeps the application context when there is one, so the long-lived instance holds no
        // activity.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static synchronized NetworkUtil getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkUtil(context);
        }
        return instance;
    }

    /**
     * The ConnectivityManager type of the connected network (0 mobile, 1 wifi), or -1 with none.
     */
    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is only connecting counts as none.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    public boolean isNetworkAvailable() {
        return getNetworkType() != -1;
    }

    /**
     * The mobile network's (APN) proxy, or null when there is none.
     */
    @SuppressWarnings("deprecation")
    public InetSocketAddress getProxyAddress() {
        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        // With no proxy set, the host is empty or the port is 0 or below, so the result is null
        // and callers connect directly.
        if (host == null || host.length() == 0 || port <= 0) {
            return null;
        }
        return new InetSocketAddress(host, port);
    }
}
