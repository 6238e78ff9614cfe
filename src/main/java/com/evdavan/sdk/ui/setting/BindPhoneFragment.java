/*
 * Works like the email binding screen, but for a phone number. The confirm click trims the input,
 * rejects it if it is empty or fails StringUtil.isPhone, checks for a network, then runs
 * SendPhoneCodeTask. The task makes a single checkUsername request with the number, and on success
 * switches to bindAuthFragment with the number under "account". The phone and phoneFocused fields
 * carry the input and the focus across a configuration change through the save and restore hooks.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
 * 绑定手机
 */
public class BindPhoneFragment extends BaseFragment {

	// variables
	@ResourceId(name = "lib_bind_account", type = "id")
	private EditText phoneInput;
	@ResourceId(name = "lib_confirm", type = "id")
	private Button confirmButton;

	/**
	 * Stored trimmed on confirm, stored untrimmed on save, and set to "" when the box was empty.
	 */
	private String phone;
	private boolean phoneFocused;

	@Override
	protected void onInitData() {
		setIsSameLayoutBetweenLandAndPort(false);
	}

	@Override
	protected void onInitTitle() {
		mTitleMiddleTextView.setText("绑定手机");
	}

	@Override
	protected View onInitView(View inflatedView) {
		// inflatedView is ignored. The layout shared with email binding is inflated and
		// ViewInjector binds the annotated fields, which has to happen before the hint and
		// listener lines below.
		View view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_bind", "layout"), null);
		ViewInjector.inject(this, view);
		
		phoneInput.setHint(getResString("lib_input_phone"));

		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				phone = phoneInput.getText().toString().trim();
				boolean isValid = false;

				if (StringUtil.isEmpty(phone)) {
					ToastUtil.show(mContext, "手机号不能为空！");
				} else if (!StringUtil.isPhone(phone)) {
					ToastUtil.show(mContext, "手机号格式不正确！");
				} else {
					isValid = true;
				}
				if (isValid) {
					// -1: no network available
					if (NetworkHelper.getInstance(mContext).getNetworkType() == -1) {
						ToastUtil.show(mContext, "请检查网络连接");
						return;
					}
					// Only a number that passed both checks, with a network available, reaches
					// this task.
					new SendPhoneCodeTask(mContext, phone).execute();
				}
			}
		});
		return view;
	}
	
	@Override
	protected void restoreDataFromLastConfiguration() {
		super.restoreDataFromLastConfiguration();
		// An empty saved value writes nothing, so the fresh view keeps its own text.
		if (!TextUtils.isEmpty(phone)) {
			phoneInput.setText(phone);
		}
		if (phoneFocused) {
			phoneInput.requestFocus();
		}
	}

	@Override
	protected void saveDataBeforeConfigurationChanged() {
		super.saveDataBeforeConfigurationChanged();
		if (!TextUtils.isEmpty(phoneInput.getText().toString())) {
			phone = phoneInput.getText().toString();
		} else {
			phone = "";
		}
		phoneFocused = phoneInput.isFocused();
	}

	final class SendPhoneCodeTask extends BaseResultTask {

		private String phone;

		public SendPhoneCodeTask(Context context, String phone) {
			super(context, "正在发送验证码...");
			this.phone = phone;
		}

		@Override
		protected final void onSuccess(BaseResult<?> result) {
			Bundle bundle = new Bundle();
			// bindAuthFragment gets the number under the same "account" key that the email flow
			// uses.
			bundle.putString("account", phone);
			switchFragment("bindAuthFragment", bundle);
		}

		@Override
		protected final Object doInBackground(Object... params) {
			ApiService apiService = new ApiService(mContext);
			// checkUsername is the send step: for a free phone number the server also sends the SMS code
			// (registration's send step relies on the same answer).
			return apiService.checkUsername(phone);
		}
	}

}
