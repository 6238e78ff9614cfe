/*
 * Two names for the same dp-to-pixel conversion, both delegating to the imported DensityUtil.
 */
package com.evdavan.sdk.util;

import android.content.Context;

import com.evdavan.pay.util.DensityUtil;

public final class DensityUtils {

    public static int dipToPx(Context context, int dip) {
        return DensityUtil.dipToPx(context, dip);
    }

    public static int dip2px(Context context, int dip) {
        return dipToPx(context, dip);
    }
}
