/*
 * Reports connectivity as -1 for none, 0 for mobile and 1 for wifi; each get builds a new checker,
 * and getStatus asks the system again on every call.
 */
package com.tortatix.sdk.core.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态检查：-1 无网络，0 移动网络，1 wifi
 */
public final class NetworkChecker {

    private final ConnectivityManager manager;

    private NetworkChecker(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkChecker get(Context context) {
        return new NetworkChecker(context);
    }

    public int getStatus() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        // Any connected network that is not wifi, ethernet included, counts as 0.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
    }
}
