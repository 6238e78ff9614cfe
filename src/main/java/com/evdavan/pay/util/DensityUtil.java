/*
 * Converts dip to pixels with rounding: 3 dip at density 2.625 gives 7.875 + 0.5, which the cast
 * makes 8.
 */
package com.evdavan.pay.util;

import android.content.Context;

public final class DensityUtil {

    public static int dipToPx(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
