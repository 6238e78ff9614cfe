/*
 * Base for the start pages that offer one login button per platform. A subclass's layout supplies
 * the four buttons, which are filled in through the @ResourceId annotations. bindLoginButtons
 * wires each button to its Account.PLATFORM_* code, and loginOtherPlatform opens LoginActivity for
 * a result with request code 1. StartAccountActivity.onActivityResult treats RESULT_OK with
 * request code 1 as a finished login. Back is handed to the hosting StartAccountActivity, so a
 * subclass must be shown only inside that activity.
 */
package com.evdavan.sdk.ui.login;

import android.view.View;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.Logger;

/**
 * The BaseStartFragment class is the base of the start pages offering the
 * login buttons of each platform.
 */
public abstract class BaseStartFragment extends BaseFragment {

    @ResourceId(name = "lib_local_login", type = "id")
    protected TextView localLoginButton;

    @ResourceId(name = "lib_sina_login", type = "id")
    protected TextView sinaLoginButton;

    @ResourceId(name = "lib_qq_login", type = "id")
    protected TextView qqLoginButton;

    @ResourceId(name = "lib_pwrd_login", type = "id")
    protected TextView pwrdLoginButton;

    /**
     * PLATFORM_173 opens the local login page; any other value opens the third-party page. Both use
     * request code 1.
     */
    private void loginOtherPlatform(short platform) {
        Logger.debug("fxch", "BaseStartFragment loginOtherPlatform " + platform);
        if (platform == Account.PLATFORM_173) {
            LoginActivity.startLoginForResult(mContext, "localLoginFragment", platform);
        } else {
            LoginActivity.startLoginForResult(mContext, "thirdLoginFragment", platform);
        }
    }

    /**
     * Call only after the annotated button fields have been filled in. Otherwise the first
     * setOnClickListener call dereferences null.
     */
    protected final void bindLoginButtons() {
        // The Account.PLATFORM_* codes match the icons in AccountListAdapter.
        localLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                loginOtherPlatform(Account.PLATFORM_173);
            }
        });

        sinaLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                loginOtherPlatform(Account.PLATFORM_SINA);
            }
        });

        qqLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                loginOtherPlatform(Account.PLATFORM_QQ);
            }
        });

        pwrdLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                loginOtherPlatform(Account.PLATFORM_PWRD);
            }
        });
    }

    /**
     * mActivity is cast without a check, so hosting this fragment in any activity other than
     * StartAccountActivity throws ClassCastException here.
     */
    @Override
    public void onBackPressed() {
        ((StartAccountActivity) mActivity).handleBack();

    }
}
