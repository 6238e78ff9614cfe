/*
 * Writes the last logged-in uid to private shared preferences with apply, which saves it
 * asynchronously.
 */
package com.tortatix.sdk.core.store;

import android.content.Context;

import com.tortatix.sdk.core.LibCore;

/**
 * 保存最近一次登录的渠道账号uid
 */
public final class AccountStore {

    public static final String PREFERENCE_NAME = "tortatix_account";
    public static final String KEY_UID = "uid";

    private AccountStore() {
    }

    public static void save(String uid) {
        // Uses LibCore's context, so LibCore.init must have run; before that the context is null
        // and this call throws NullPointerException.
        LibCore.getInstance().getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_UID, uid).apply();
    }
}
