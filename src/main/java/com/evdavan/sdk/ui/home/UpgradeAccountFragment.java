/*
 * Runs the verify-code steps for upgrading the current account by phone or e-mail. sendCode and
 * verifyCode each pick the phone or e-mail API call by testing whether the entered account is a
 * phone number. After verification, onVerified passes the account and both type values on to
 * "setUserInfoFragment". onInitData reads those types from the arguments, and onInitTitle picks
 * the title from updateAccountType.
 */
package com.evdavan.sdk.ui.home;

import android.os.Bundle;
import android.text.TextUtils;

import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.ui.VerifyCodeFragment;
import com.evdavan.sdk.util.StringUtil;

public class UpgradeAccountFragment extends VerifyCodeFragment {

	private int fragmentType;
	private int updateAccountType;

	@Override
	protected final BaseResult<?> verifyCode(String account, String code) {
		ApiService mApiService = new ApiService(mContext);
		return StringUtil.isPhoneNumber(account) ? mApiService.verifyPhoneCaptcha(account, code)
				: mApiService.verifyEmailCode(account, code);
	}

	@Override
	protected final void onVerified(String account) {
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		bundle.putInt("extra_fragment_type", fragmentType);
		bundle.putInt("update_temp_account_type", updateAccountType);
		switchFragment("setUserInfoFragment", bundle);
	}

	@Override
	protected final BaseResult<?> sendCode(String account) {
		ApiService mApiService = new ApiService(mContext);
		// An empty account returns null without making a network call; otherwise the code is sent
		// for the platform's current account.
		return TextUtils.isEmpty(account) ? null : StringUtil.isPhoneNumber(account) ? mApiService
				.sendPhoneUpgradeCode(this.mCorePlatform.getCurrentAccount(this.mContext), account) : mApiService
				.sendEmailCaptcha(this.mCorePlatform.getCurrentAccount(this.mContext), account);
	}

	@Override
	protected void onInitData() {
		super.onInitData();
		// Without arguments both types stay 0, so the title shows the phone-upgrade text.
		if (getArguments() != null) {
			this.fragmentType = getArguments().getInt(
					"extra_fragment_type");
			this.updateAccountType = getArguments().getInt(
					"update_temp_account_type");
		}
	}

	@Override
	protected void onInitTitle() {
		// 0 = upgrade by phone, 1 = upgrade by e-mail
		switch (this.updateAccountType) {
		case 0:
			this.mTitleMiddleTextView.setText("使用手机升级账号");
			break;
		case 1:
			this.mTitleMiddleTextView.setText("使用邮箱升级账号");
			break;
		// Any other type leaves the title text as it already was.
		default:
			break;
		}
	}
}
