/*
 * Drives the forgot-password verification step through the hooks of VerifyCodeFragment: sending a
 * code, checking it, and moving on once it passes. After a passing check it switches to
 * passwordForgotResetPasswordFragment with the account as its "account" argument.
 */
package com.evdavan.sdk.ui.login;

import android.os.Bundle;
import android.text.TextUtils;

import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.ui.VerifyCodeFragment;
import com.evdavan.sdk.util.StringUtil;

public class ForgotPasswordFragment extends VerifyCodeFragment {

    @Override
    protected final BaseResult verifyCode(String account, String code) {
        ApiService service = new ApiService(mContext);
        if (StringUtil.isEmail(account)) {
            return service.verifyEmailCode(account, code);
        } else {
            return service.verifyPhoneCaptchaCode(account, code);
        }
    }

    @Override
    protected final void onVerified(String account) {
        Bundle args = new Bundle();
        args.putString("account", account);
        switchFragment("passwordForgotResetPasswordFragment", args);
    }

    @Override
    protected final BaseResult<?> sendCode(String account) {
        ApiService service = new ApiService(mContext);
        // An empty or null account returns null with no network call. Otherwise any "@" picks the
        // email route, so "a@b" gets an email code and anything else an SMS.
        if (TextUtils.isEmpty(account)) {
            return null;
        } else if (account.contains("@")) {
            // 发送email
            return service.sendEmailCode(account);
        } else {
            // 发送手机验证码
            return service.resendSmsCode(account);
        }
    }

    @Override
    protected void onInitTitle() {
        mTitleMiddleTextView.setText("忘记密码");
    }
}
