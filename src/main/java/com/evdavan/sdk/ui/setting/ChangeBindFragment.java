package com.evdavan.sdk.ui.setting;

import android.text.TextUtils;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.ui.VerifyCodeFragment;
import com.evdavan.sdk.util.StringUtil;

/**
 * 设置修改绑定页面
 */
public class ChangeBindFragment extends VerifyCodeFragment {

	/**
	 * Anything that is not an email address is treated as a phone number here and in the methods
	 * below.
	 */
	@Override
	protected final BaseResult<?> verifyCode(String account, String code) {
		ApiService apiService = new ApiService(mContext);
		return StringUtil.isEmail(account) ? apiService.verifyEmailCode(account, code) : apiService.verifyPhoneCaptcha(account,
				code);
	}

	@Override
	protected final void onVerified(String account) {
		if (StringUtil.isEmail(account)) {
			// The bind pages are opened without arguments, so they start with an empty input.
			switchFragment("bindEmailFragment", null);
		} else {
			switchFragment("bindPhoneFragment", null);
		}
	}

	@Override
	protected final BaseResult<?> sendCode(String account) {
		ApiService apiService = new ApiService(mContext);
		// An empty account returns null and makes no request. For email the request goes through
		// sendEmailCaptcha with the current account, and for a phone an SMS code is sent.
		return TextUtils.isEmpty(account) ? null : (StringUtil.isEmail(account) ? apiService.sendEmailCaptcha(EvdavanPlatform.getInstance().getCurrentAccount(mContext), account)
				: apiService.sendSmsCode(account));
	}

	@Override
	protected void onInitTitle() {
		// account is inherited from VerifyCodeFragment.
		if (StringUtil.isEmail(account)) {
			mTitleMiddleTextView.setText("更换邮箱");
		} else {
			mTitleMiddleTextView.setText("更换手机");
		}
	}
}
