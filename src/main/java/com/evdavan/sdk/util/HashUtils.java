/*
 * Delegates to SignUtil.sign, so this hash and the sign always give the same digest.
 */
package com.evdavan.sdk.util;

import com.evdavan.pay.util.SignUtil;

public final class HashUtils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, the same function as the pay sign.
     */
    public static String hash(String s) {
        return SignUtil.sign(s);
    }
}
