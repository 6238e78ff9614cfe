/*
 * Hosts TemporaryAccountFragment under its single tag, with no arguments, and maps any other tag
 * to null.
 */
package com.evdavan.sdk.ui.login;

import android.support.v4.app.Fragment;

import com.evdavan.sdk.ui.BaseFragmentActivity;

/**
 * <p>
 * The TemporaryAccountTipsActivity class shows the tips for a temporary
 * account.
 */
public class TemporaryAccountTipsActivity extends BaseFragmentActivity {
    @Override
    protected final Class<? extends Fragment> getFragmentClass(String tag) {
        return tag.equals("temporary_account_tips_fragment") ? TemporaryAccountFragment.class : null;
    }

    @Override
    protected final void showInitialFragment() {
        // The fragment is shown with null arguments, so it must not rely on getArguments().
        showFragment("temporary_account_tips_fragment", null);
    }
}
