/*
 * Every name forwards through show, so showError looks no different from the others.
 */
package com.evdavan.sdk.util;

import android.content.Context;

/**
 * The sdk's toast names; all show a short toast through pay.util.ToastUtil.
 */
public final class ToastUtil {

    public static void show(Context context, String msg) {
        com.evdavan.pay.util.ToastUtil.show(context, msg);
    }

    public static void showToast(Context context, String msg) {
        show(context, msg);
    }

    public static void showError(Context context, String msg) {
        show(context, msg);
    }

    public static void showShort(Context context, String msg) {
        show(context, msg);
    }
}
