/*
 * Runs the first registration step on VerifyCodeFragment. It checks a phone captcha code for the
 * account, then opens setUserInfoFragment with the account and both type arguments. The same
 * screen serves plain registration and upgrading a temporary account, chosen by
 * extra_fragment_type and update_temp_account_type.
 */
package com.evdavan.sdk.ui.login;

import android.os.Bundle;

import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.ui.VerifyCodeFragment;

/**
 * 注册帐号步骤1，验证码校验
 */
public class RegisterFragment extends VerifyCodeFragment {
    /**
     * Read from extra_fragment_type. A value of 0 titles the screen for registration and 2 for an
     * account upgrade; any other value sets no title.
     */
    private int extraFragmentType;
    /**
     * Used only when extraFragmentType is 2: 0 gives the phone-upgrade title and 1 the email one.
     */
    private int updateTempAccountType;

    @Override
    protected final BaseResult verifyCode(String account, String code) {
        ApiService service = new ApiService(mContext);
        return service.verifyPhoneCaptchaCode(account, code);
    }

    @Override
    protected final void onVerified(String account) {
        Bundle args = new Bundle();
        args.putString("account", account);
        args.putInt("extra_fragment_type", extraFragmentType);
        args.putInt("update_temp_account_type", updateTempAccountType);
        switchFragment("setUserInfoFragment", args);
    }

    @Override
    protected final BaseResult sendCode(String account) {
        ApiService service = new ApiService(mContext);
        // The send step returns the result of checkUsernameTaken for the account.
        return service.checkUsernameTaken(account);
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        // Missing arguments leave both types at 0, which gives the plain registration title.
        if (getArguments() != null) {
            extraFragmentType =  getArguments().getInt("extra_fragment_type");
            updateTempAccountType = getArguments().getInt("update_temp_account_type");
        }
    }

    @Override
    protected void onInitTitle() {
        switch (extraFragmentType) {
        case 0:
            mTitleMiddleTextView.setText("注册账号");
            break;
        case 2:
            switch (updateTempAccountType) {
            case 0:
                mTitleMiddleTextView.setText("使用手机升级账号");
                break;

            case 1:
                mTitleMiddleTextView.setText("使用邮箱升级账号");
                break;

            default:
                break;
            }
            break;
            default:
                break;
        }
    }
}
