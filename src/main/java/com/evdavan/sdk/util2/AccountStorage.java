/*
 * Builds per-user SharedPreferences file names and reads or writes the current account's cookie
 * values there. Both cookie methods ask AccountManager for the current account and open the file
 * named from its userId, so they act only while an account is current and always use that
 * account's file.
 */
package com.evdavan.sdk.util2;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.bean.Account;

import java.util.Map;
import java.util.Set;

/**
 * 账号存储。
 * 
 */
public final class AccountStorage {

    /**
     * 获取账号专属的sp名字
     * 
     * @param userId
     * @return
     */
    public static String getAccountPrefsName(int userId) {
        // For userId 42 this gives "forumAccount_42"; the cookie file name below adds a "_cookie"
        // suffix.
        return String.format("forumAccount_%d", userId);
    }

    /**
     * 获取账号专属的cookie sp名字
     * 
     * @param userId
     * @return
     */
    private static String getCookiePrefsName(int userId) {
        return String.format("forumAccount_%d_cookie", userId);
    }

    /**
     * 将当前账号的cookie sp内容拼接为 key=value;key=value 形式
     *
     * @param context
     * @return
     */
    public static String dumpCookiePrefs(final Context context) {
        Account account = AccountManager.getInstance().getCurrentAccount(context);
        // Stays empty when there is no current account.
        String cookie = "";
        if (account != null) {
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences(getCookiePrefsName(account.getUserId()),
                    Context.MODE_PRIVATE);
            Map<String, ?> spMap = sp.getAll();
            StringBuilder builder = new StringBuilder();
            // enumerating through keys
            for (String key : spMap.keySet()) {
                builder.append(key).append("=").append(spMap.get(key)).append(";");
            }
            // Removes the trailing ";" after the last pair: {a=1, b=2} builds "a=1;b=2;" and
            // becomes "a=1;b=2". With no entries the builder is empty and "" is returned. Pair
            // order follows the map's iteration order.
            if (builder.length() > 1) {
                builder.deleteCharAt(builder.length() - 1);
            }
            cookie = builder.toString();
        }
        return cookie;
    }

    /**
     * 保存cookie
     *
     * @param context
     * @param values
     */
    public static void saveCookiePrefs(final Context context, final Map<String, String> values) {
        // A null map or no current account leaves storage untouched.
        if (values != null) {
            Account curLoginAccount = AccountManager.getInstance().getCurrentAccount(context);
            if (curLoginAccount != null) {
                SharedPreferences.Editor editor = context.getApplicationContext()
                        .getSharedPreferences(getCookiePrefsName(curLoginAccount.getUserId()), Context.MODE_PRIVATE).edit();
                // 保存cookie参数
                Set<String> set = values.keySet();
                for (String key : set) {
                    // Adds or overwrites only the given keys; values already stored under other
                    // keys remain.
                    editor.putString(key, values.get(key));
                }
                // 提交本次修改
                editor.commit();
            }
        }
    }
}
