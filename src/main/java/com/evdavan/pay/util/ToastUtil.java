/*
 * Shows a short toast right away. showToast only forwards to show, so both names give the same
 * toast.
 */
package com.evdavan.pay.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String msg) {
        show(context, msg);
    }
}
