package com.evdavan.sdk.ui.login;

import android.view.View;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ResourceId;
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
     * Platform 0 opens the local login page; any other value opens the third-party page. Both use
     * request code 1.
     */
    private void loginOtherPlatform(short platform) {
        Logger.debug("fxch", "BaseStartFragment loginOtherPlatform " + platform);
        if (platform == 0) {
            LoginActivity.startLoginForResult(mContext, "localLoginFragment", platform);
        } else {
            LoginActivity.startLoginForResult(mContext, "thirdLoginFragment", platform);
        }
    }

    /**
     * Call only after the annotated views are injected, because the button fields are read here.
     */
    protected final void bindLoginButtons() {
        // Platform codes: 0 local, 2 sina, 1 qq, 3 pwrd. They match the icons in
        // AccountListAdapter.
        localLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                short platform = 0;
                loginOtherPlatform(platform);
            }
        });

        sinaLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                short platform = 2;
                loginOtherPlatform(platform);
            }
        });

        qqLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                short platform = 1;
                loginOtherPlatform(platform);
            }
        });

        pwrdLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                short platform = 3;
                loginOtherPlatform(platform);
            }
        });
    }

    /**
     * The host must be StartAccountActivity, or the cast throws ClassCastException.
     */
    @Override
    public void onBackPressed() {
        ((StartAccountActivity) mActivity).handleBack();

    }
}
