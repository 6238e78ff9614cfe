/*
 * Binds an email address or a phone number to the current account through the verify-code steps of
 * VerifyCodeFragment. Every branch picks email or phone with StringUtil.isEmail on the entered
 * string.
 */
package com.evdavan.sdk.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;

import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.ui.VerifyCodeFragment;
import com.evdavan.sdk.util.StringUtil;

public class BindContactFragment extends VerifyCodeFragment {

	@Override
	protected final BaseResult<?> verifyCode(String account, String code) {
		ApiService service = new ApiService(mContext);
		return StringUtil.isEmail(account) ? 
				service.bindEmailWithCode(mCorePlatform.getCurrentAccount(mContext), account, code) : 
				service.bindMobileWithCode(mCorePlatform.getCurrentAccount(mContext), account, code);
	}

	@Override
	protected final void onVerified(String account) {
		// On success the in-memory current account, the matching database column and the
		// AccountStore listeners are all updated, so an open SettingFragment redraws. The screen
		// then moves to cancelBindFragment with bindEmailOrPhoneState set to true.
		Account currentAccount = mCorePlatform.getCurrentAccount(mContext);
		if (StringUtil.isEmail(account)) {
			currentAccount.setEmail(account);
			mCorePlatform.setCurrentAccount(currentAccount);
			DatabaseManager.getInstance(mContext).updateEmail(currentAccount);
		} else {
			currentAccount.setPhone(account);
			mCorePlatform.setCurrentAccount(currentAccount);
			DatabaseManager.getInstance(mContext).updatePhone(currentAccount);
		}
		AccountStore.getInstance().notifyListeners(currentAccount);
		Bundle args = new Bundle();
		args.putString("account", account);
		args.putBoolean("bindEmailOrPhoneState", true);
		switchFragment("cancelBindFragment", args);
	}

	@Override
	protected final BaseResult<?> sendCode(String account) {
		ApiService service = new ApiService(mContext);
		// Empty input returns null without calling the network; non-email input goes to
		// checkUsername.
		return TextUtils.isEmpty(account) ? null : 
				StringUtil.isEmail(account) ? 
				service.sendEmailCaptcha(mCorePlatform.getCurrentAccount(mContext), account) :
				service.checkUsername(account);
	}
	
	@Override
	protected void onInitTitle() {
		if (StringUtil.isEmail(account)) {
			mTitleMiddleTextView.setText("绑定邮箱");
		} else {
			mTitleMiddleTextView.setText("绑定手机");
		}
	}
	
}
