/*
 * Format checks and small string helpers; each validator returns false for null instead of
 * throwing. isMobile and isPhone both run the phone check.
 */
package com.evdavan.sdk.util;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtil {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * Exactly 11 digits starting with 1; spaces, dashes or a +86 prefix fail.
     */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    public static boolean isEmpty(String s) {
        return com.evdavan.pay.util.StringUtil.isEmpty(s);
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    /**
     * A mainland mobile number: 1 and ten more digits.
     */
    public static boolean isPhoneNumber(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    public static boolean isMobile(String s) {
        return isPhoneNumber(s);
    }

    public static boolean isPhone(String s) {
        return isPhoneNumber(s);
    }

    /**
     * The first match of regex in s, or null.
     */
    public static String findMatch(String regex, String s, boolean ignoreCase) {
        // Compiles the pattern on every call; unlike the validators, a null s is not checked here.
        Matcher m = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(s);
        return m.find() ? m.group() : null;
    }

    public static String findMatch(String regex, String s) {
        return findMatch(regex, s, false);
    }

    public static String getPath(Uri uri) {
        // Null in, null out.
        return uri == null ? null : uri.getPath();
    }
}
