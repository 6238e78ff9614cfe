/*
 * Lets the user enter an email address to bind to the current account. The confirm click trims and
 * validates the input, checks for a network, then runs SendEmailCodeTask, which checks the name
 * with the server and, when that passes, requests an email captcha. On success the screen switches
 * to bindAuthFragment and passes the address under "account". The email field also serves as saved
 * state: the click handler and saveDataBeforeConfigurationChanged both write it, and
 * restoreDataFromLastConfiguration puts it and the focus flag back into the rebuilt view.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

/**
 * 绑定邮箱
 */
public class BindEmailFragment extends BaseFragment {

	// variables
	@ResourceId(name = "lib_bind_account", type = "id")
	private EditText emailInput;
	@ResourceId(name = "lib_confirm", type = "id")
	private Button confirmButton;

	/**
	 * Holds the last entered address. It is stored trimmed on confirm, stored untrimmed when saved
	 * before a configuration change, and set to "" when the box was empty.
	 */
	private String email;
	private boolean emailFocused;

	@Override
	protected void onInitData() {
		// Passes false to the base class; the save and restore hooks below keep the typed address
		// and focus across a configuration change.
		setIsSameLayoutBetweenLandAndPort(false);
	}

	@Override
	protected void onInitTitle() {
		mTitleMiddleTextView.setText("绑定邮箱");
	}

	@Override
	protected View onInitView(View inflatedView) {
		// The passed inflatedView is not used. The bind layout is inflated here and ViewInjector
		// fills the annotated fields, so emailInput and confirmButton are only usable after inject
		// runs.
		View view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_bind", "layout"), null);
		ViewInjector.inject(this, view);
		
		// The phone binding screen inflates the same layout, so the hint is set separately for
		// each screen.
		emailInput.setHint(getResString("lib_input_email"));

		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				email = emailInput.getText().toString().trim();
				boolean isValid = false;

				// Empty input and a malformed address each show their own message; only an address
				// that passes StringUtil.isEmail reaches the network check.
				if (StringUtil.isEmpty(email)) {
					ToastUtil.show(mContext, "邮箱不能为空！");
				} else if (!StringUtil.isEmail(email)) {
					ToastUtil.show(mContext, "邮箱格式不正确！");
				} else {
					isValid = true;
				}
				if (isValid) {
					// -1: no network available
					if (NetworkHelper.getInstance(mContext).getNetworkType() == -1) {
						ToastUtil.show(mContext, "请检查网络连接");
						return;
					}
					new SendEmailCodeTask(mContext, email).execute();
				}
			}
		});
		return view;
	}
	
	@Override
	protected void restoreDataFromLastConfiguration() {
		super.restoreDataFromLastConfiguration();
		// Only a non-empty saved address is written back, so an empty save leaves the new view's
		// text as it is.
		if (!TextUtils.isEmpty(email)) {
			emailInput.setText(email);
		}
		if (emailFocused) {
			emailInput.requestFocus();
		}
	}

	@Override
	protected void saveDataBeforeConfigurationChanged() {
		super.saveDataBeforeConfigurationChanged();
		if (!TextUtils.isEmpty(emailInput.getText().toString())) {
			email = emailInput.getText().toString();
		} else {
			email = "";
		}
		emailFocused = emailInput.isFocused();
	}

	final class SendEmailCodeTask extends BaseResultTask {

		private String email;

		public SendEmailCodeTask(Context context, String email) {
			super(context, "正在发送验证码...");
			this.email = email;
		}

		@Override
		protected final void onSuccess(BaseResult<?> result) {
			Bundle bundle = new Bundle();
			// The next fragment receives only the address, under the key "account".
			bundle.putString("account", email);
			switchFragment("bindAuthFragment", bundle);
		}

		@Override
		protected final Object doInBackground(Object... params) {
			ApiService apiService = new ApiService(mContext);
			BaseResult<?> ret = apiService.checkUsername(email);
			// sendEmailCaptcha runs only when checkUsername returns code 0. Otherwise the checkUsername
			// result is returned as it is.
			if (ret.getCode() == 0) {
				// The account is looked up from the platform when the task runs, not taken from a
				// field of the fragment.
				ret = apiService.sendEmailCaptcha(EvdavanPlatform.getInstance().getCurrentAccount(mContext), email);
			}
			return ret;
		}
	}

}
