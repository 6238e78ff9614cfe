/*
 * Answers whether the Alipay app is installed: getPackageInfo returns normally for an installed
 * package and throws NameNotFoundException otherwise, which becomes false.
 */
package com.evdavan.pay.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AlipayChecker {
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    public static boolean isAlipayClientInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
