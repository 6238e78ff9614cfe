/*
 * Shows a short toast by delegating to ToastUtil.show, so both utilities give the same toast.
 */
package com.evdavan.pay.util;

import android.content.Context;

public final class PayToastUtil {

    public static void showToast(Context context, String msg) {
        ToastUtil.show(context, msg);
    }
}
