/*
 * Hosts the registration, password recovery and account upgrade pages. Every flow opens on
 * "sendEmailOrPhoneFragment", which receives the fragment type and the upgrade type as arguments.
 * The later pages are reached by the tags that getFragmentClass maps. startRegister uses request
 * code 2, which LoginActivity's onActivityResult, in its unique login mode, treats with RESULT_OK
 * as a finished login. Both values are read from the intent and kept across saved instance state.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.evdavan.sdk.ui.BaseFragmentActivity;
import com.evdavan.sdk.ui.home.UpgradeAccountFragment;

/**
 * The RegisterActivity class hosts the registration and password recovery
 * pages.
 */
public class RegisterActivity extends BaseFragmentActivity {

    /**
     * Defaults to 0 when the extra is missing. createUpdateTempAccountIntent always sets it to 2.
     */
    private int fragmentType;

    /**
     * -1 when the extra is missing, so only intents built by createUpdateTempAccountIntent carry a
     * caller-supplied value.
     */
    private int updateTempAccountType;

    /**
     * Start a new instance of the RegisterActivity.
     * 
     * @param activity
     *            the activity calling this method
     * @param fragmentType
     *            the fragment type
     */
    public static void startRegister(Context activity, int fragmentType) {
        // The caller must be an Activity, because of the cast used for startActivityForResult.
        final Intent intent = new Intent(activity, RegisterActivity.class);
        intent.putExtra("extra_fragment_type", fragmentType);
        ((Activity) activity).startActivityForResult(intent, 2);
    }

    /**
     * Create an intent for the RegisterActivity to update a temporary account.
     * 
     * @param context
     *            the context calling this method
     * @param updateTempAccountType
     *            the update type of the temporary account
     * @return the intent for RegisterActivity.class
     */
    public static Intent createUpdateTempAccountIntent(Context context, int updateTempAccountType) {
        final Intent intent = new Intent(context, RegisterActivity.class);
        // Unlike startRegister, this returns the intent, so the caller chooses how to start it and
        // which request code to use.
        intent.putExtra("extra_fragment_type", 2);
        intent.putExtra("update_temp_account_type", updateTempAccountType);
        return intent;
    }

    @Override
    protected final Class<? extends Fragment> getFragmentClass(String tag) {
        Class<? extends Fragment> fragmentClass = null;
        // An empty tag is handled as a back press and maps to no fragment class.
        if (TextUtils.isEmpty(tag)) {
            handleBack();
        } else {

            // Each tag is distinct, so at most one of these checks matches. An unknown tag leaves
            // the result null.
            if (tag.equals("sendEmailOrPhoneFragment")) {
                fragmentClass = AccountInputFragment.class;
            }

            if (tag.equals("registerVerificationFragment")) {
                fragmentClass = RegisterFragment.class;
            }

            if (tag.equals("setUserInfoFragment")) {
                fragmentClass = AccountSetupFragment.class;
            }

            if (tag.equals("passwordForgotVerificationFragment")) {
                fragmentClass = ForgotPasswordFragment.class;
            }

            if (tag.equals("passwordForgotResetPasswordFragment")) {
                fragmentClass = ResetPasswordFragment.class;
            }

            if (tag.equals("tempAccountUpdateAuthFragment")) {
                fragmentClass = UpgradeAccountFragment.class;
            }
        }
        return fragmentClass;
    }

    @Override
    protected final void showInitialFragment() {
        Bundle args = new Bundle();
        args.putInt("extra_fragment_type", fragmentType);
        args.putInt("update_temp_account_type", updateTempAccountType);
        // The first page is always the same, and fragmentType and updateTempAccountType select
        // what it does.
        showFragment("sendEmailOrPhoneFragment", args);
    }

    @Override
    protected final void readIntentExtras(Intent intent) {
        fragmentType = intent.getIntExtra("extra_fragment_type", 0);
        updateTempAccountType = intent.getIntExtra("update_temp_account_type",
                -1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Bundle.getInt gives 0 for a missing key, so a missing update type comes back as 0 here
        // rather than the -1 intent default.
        fragmentType = savedInstanceState.getInt("extra_fragment_type");
        updateTempAccountType = savedInstanceState.getInt("update_temp_account_type");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_fragment_type", fragmentType);
        outState.putInt("update_temp_account_type", updateTempAccountType);
    }

}
