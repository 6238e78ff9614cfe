/*
 * Shows the email or phone number bound to the current account and offers to change it. onInitData
 * reads the current account, plus the bound name and a success flag from the fragment arguments.
 * The flag shows or hides a reminder block, and StringUtil.isEmail on the name picks the email or
 * phone texts for the title, the labels and the button. When a network is available, the change
 * button runs SendCancelBindCodeTask. The back key finishes the activity, while goBack defers to
 * the hosting BaseFragmentActivity.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseFragmentActivity;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

/**
 * 解绑提示页面
 */
public class CancelBindFragment extends BaseFragment {
	// variables
	
	@ResourceId(name = "bind_remind_info_layout", type = "id")
	private View remindInfoLayout;
	@ResourceId(name = "lib_nickname", type = "id")
	private TextView nicknameText; // 昵称
	@ResourceId(name = "lib_bind_account", type = "id")
	private TextView accountText; // 邮箱或手机
	@ResourceId(name = "lib_bind_tips", type = "id")
	private TextView tipsText; // 提示语
	@ResourceId(name = "lib_change_bind", type = "id")
	private Button changeButton; // 更换绑定

	private Account account;
	/**
	 * Holds the bound email or phone from the "account" argument; any value that fails isEmail is
	 * treated as a phone number.
	 */
	private String accountName;
	/**
	 * Read from "bindEmailOrPhoneState"; true shows the reminder layout.
	 */
	private boolean bindSucceeded;

	/**
	 * Casts the activity, so this fragment has to be hosted by a BaseFragmentActivity.
	 */
	@Override
	public void goBack() {
		((BaseFragmentActivity)mActivity).goBack();
	};

	@Override
	public void onBackPressed() {
		// The back key closes the whole activity instead of returning to an earlier fragment.
		mActivity.finish();
	}

	@Override
	protected void onInitData() {
		setIsSameLayoutBetweenLandAndPort(false);
		account = mCorePlatform.getCurrentAccount(mContext);
		// Without arguments, accountName stays null and bindSucceeded stays false, so the reminder
		// layout is hidden.
		if (getArguments() != null) {
			accountName = getArguments().getString("account");
			bindSucceeded = getArguments().getBoolean("bindEmailOrPhoneState");
		}
	}

	@Override
	protected void onInitTitle() {
		if (StringUtil.isEmail(accountName)) {
			mTitleMiddleTextView.setText("绑定邮箱");
		} else {
			mTitleMiddleTextView.setText("绑定手机");
		}

	}

	@Override
	protected View onInitView(View inflatedView) {
		View view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_cancel_bind", "layout"), null);
		ViewInjector.inject(this, view);
		
		if (bindSucceeded) {
			remindInfoLayout.setVisibility(View.VISIBLE);
		} else {
			remindInfoLayout.setVisibility(View.GONE);
		}

		// When there is no current account, the nickname line keeps whatever the layout gives it.
		if (account != null) {
			// Each label is built from a resource string, then "：", then the value in a colored
			// font tag, and rendered through Html.fromHtml.
			nicknameText.setText(Html.fromHtml(String.format(getResString("lib_bind_account") + "：<font color = '#d45c51'>%s</font>", account.getNick())));
		}

		// The same isEmail test decides the title, these texts and the task's request, so all
		// three agree for a given name.
		if (StringUtil.isEmail(accountName)) {
			accountText.setText(Html.fromHtml(String.format(getResString("lib_bind_email") + "：<font color = '#d45c51'>%s</font>", accountName)));
			tipsText.setText(getResString("lib_bind_email_tips"));
			changeButton.setText(getResString("lib_change_email"));
		} else {
			accountText.setText(Html.fromHtml(String.format(getResString("lib_bind_phone") + "：<font color = '#d45c51'>%s</font>", accountName)));
			tipsText.setText(getResString("lib_bind_phone_tips"));
			changeButton.setText(getResString("lib_change_phone"));
		}

		changeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// -1: no network available
				if (NetworkHelper.getInstance(mContext).getNetworkType() == -1) {
					ToastUtil.show(mContext, "请检查网络连接");
				} else {
					// No input is validated here; the task uses the name from the arguments as it
					// is.
					new SendCancelBindCodeTask(mContext).execute();
				}
			}
		});
		return view;
	}

	/**
	 * Requests a code for the bound address (sendEmailCaptcha with the current account for email,
	 * sendSmsCode otherwise). On success it opens cancelBindAuthFragment with the name under
	 * "account".
	 */
	final class SendCancelBindCodeTask extends BaseResultTask {

		public SendCancelBindCodeTask(Context context) {
			super(context, "正在发送验证码...");
		}

		@Override
		protected final void onSuccess(BaseResult<?> result) {
			Bundle bundle = new Bundle();
			bundle.putString("account", accountName);
			switchFragment("cancelBindAuthFragment", bundle);
		}

		@Override
		protected final Object doInBackground(Object... params) {
			ApiService apiService = new ApiService(mContext);
			return StringUtil.isEmail(accountName) ? apiService.sendEmailCaptcha(account, accountName) : apiService.sendSmsCode(accountName);
		}
	}

}
