/*
 * Entry page of the account flow. startAccount picks quick start when the database holds no
 * accounts and account selection otherwise, then finishes every open activity before starting this
 * one. startWithTag opens a chosen page without closing other activities. A RESULT_OK from a page
 * it started closes this page, and request codes 1 or 26 also complete the platform login. The
 * fragment tag is kept across saved instance state.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ResponseCode;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.ui.ActivityCollector;
import com.evdavan.sdk.ui.BaseFragmentActivity;

import java.util.List;

/**
 * <p>
 * The StartAccountActivity class is used to login the account.
 */
public class StartAccountActivity extends BaseFragmentActivity {

    private String fragmentTag;

    /**
     * Start a new instance of the StartAccountActivity.
     * <p>
     * Will clear all the opened Activity before opening a new instance of
     * StartAccountActivity
     * 
     * @param context
     *            the context calling this method
     */
    public static void startAccount(Context context) {
        // The stored account list decides the first page, so a freshly installed app with no saved
        // accounts lands on quick start.
        final List<Account> accounts = DatabaseManager.getInstance(context).getAccountList();

        String fragmentTag;
        // A null list is handled like an empty one.
        if (accounts == null || accounts.size() == 0) {
            fragmentTag = "startAccountFragment";
        } else {
            fragmentTag = "selectAccountFragment";
        }

        // Runs before the new activity starts, so only the new StartAccountActivity remains
        // afterwards.
        ActivityCollector.getInstance().finishAll();
        final Intent intent = new Intent(context, StartAccountActivity.class);
        intent.putExtra("extra_fragment_tag", fragmentTag);
        context.startActivity(intent);
    }

    public static void startWithTag(Context context, String startTag) {
        final Intent intent = new Intent(context, StartAccountActivity.class);
        intent.putExtra("extra_fragment_tag", startTag);
        // With SINGLE_TOP, an instance already on top of the task receives the intent instead of a
        // new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected final Class<? extends Fragment> getFragmentClass(String tag) {
        Class<? extends Fragment> fragmentClass = null;
        // An empty or missing tag is handled as a back press and maps to no fragment. An unknown
        // tag also yields null.
        if (TextUtils.isEmpty(tag)) {
            handleBack();
        } else {
            if (tag.equals("startAccountFragment")) {
                fragmentClass = QuickStartFragment.class;
            } else if (tag.equals("selectAccountFragment")) {
                fragmentClass = AccountSelectFragment.class;
            }
        }
        return fragmentClass;
    }

    @Override
    protected final void showInitialFragment() {
        // These pages take no arguments.
        showFragment(fragmentTag, null);
    }

    @Override
    protected final void readIntentExtras(Intent intent) {
        fragmentTag = intent.getStringExtra("extra_fragment_tag");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK leaves this page open.
        if (resultCode == Activity.RESULT_OK) {
            handleBack();
            // Request code 1 comes from BaseStartFragment's login buttons through
            // LoginActivity.startLoginForResult.
            if (requestCode == 1 || requestCode == 26) {
                EvdavanPlatform.getInstance().finishLogin(mContext, ResponseCode.PLATFORM_LOGIN_SUCCESS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the base back handling, so the platform is notified each time back is pressed
        // on this page.
        EvdavanPlatform.getInstance().platformHidden(mContext);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved key matches the intent extra key, and the tag restored here replaces the one
        // read from the intent.
        fragmentTag = savedInstanceState.getString("extra_fragment_tag");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("extra_fragment_tag", fragmentTag);
    }
}
