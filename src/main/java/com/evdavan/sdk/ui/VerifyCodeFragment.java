/*
 * Base screen for checking a code sent to a phone number or an email address. Subclasses supply
 * sendCode, verifyCode and onVerified, and this class handles the view, a 60-second resend
 * countdown and the background tasks. onInitData reads the account from the "account" argument.
 * onInitView builds the view, labels the change button for email or phone, starts the countdown at
 * once and wires the buttons. Confirm runs VerifyCodeTask, which calls onVerified on success and
 * uses a fixed toast as its message.
 */
package com.evdavan.sdk.ui;

import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

public abstract class VerifyCodeFragment extends BaseFragment {

	/**
	 * 手机号码或邮箱
	 */
	protected String account;

	@ResourceId(name ="lib_verification_code",type = "id")
	EditText codeInput;
	@ResourceId(name ="lib_phonenum",type = "id")
	private TextView phoneText;
	@ResourceId(name ="lib_confirm",type = "id")
	private Button confirmButton;
	@ResourceId(name ="lib_again_send",type = "id")
	Button resendButton;
	@ResourceId(name ="lib_change_phone",type = "id")
	private Button changePhoneButton;

	/**
	 * 定时器
	 */
	private int countdown = 60;
	Handler timerHandler = new Handler();

	Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			// Each tick shows the count and then lowers it, so 60 down to 0 each appear for a
			// second, and the following tick re-enables the button. Losing the network sets the
			// count to -1, so the next tick ends the countdown early.
			if (countdown >= 0) {
				resendButton.setText(countdown + "秒");
				if (NetworkHelper.getInstance(mContext).isNetworkAvailable()) {
					countdown--;
				} else {
					countdown = -1;
				}
				// The task posts itself again every second until the count drops below zero.
				timerHandler.postDelayed(this, 1000);
			} else {
				countdown = 60;
				resendButton.setEnabled(true);
				resendButton.setText("重新发送");
			}
		}
	};

	protected abstract BaseResult<?> verifyCode(String account, String code);

	protected abstract BaseResult<?> sendCode(String account);

	protected abstract void onVerified(String account);

	@Override
	protected void onInitData() {
		if (getArguments() != null) {
			account = getArguments().getString("account");
		}
	}

	@Override
	protected View onInitView(View view) {
		view = mActivity.getLayoutInflater().inflate(
				getResId("lib_fragment_verification", "layout"), null);
		ViewInjector.injectFragment(this, view);

		// Depends on account having been read in onInitData.
		if (StringUtil.isEmail(account)) {
			changePhoneButton.setText(getResString("lib_change_email"));
		} else {
			changePhoneButton.setText(getResString("lib_change_phone"));
		}

		// The account is shown in red after the localized tip, filled in through %s.
		phoneText.setText(Html
				.fromHtml(String.format(getResString("lib_send_authcode_tips")
						+ "<font color = '#d45c51'>%s</font>", account)));

		changePhoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBack();
			}
		});

		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without network nothing happens: the button stays enabled and no code is sent.
				if (NetworkHelper.getInstance(mContext).isNetworkAvailable()) {
					resendButton.setEnabled(false);
					// The button is disabled first so it can't be pressed again until the
					// countdown re-enables it.
					timerHandler.postDelayed(countdownTask, 0);
					new SendCodeTask().execute();
				}
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The trimmed input must be non-empty. Without network, a non-empty code is not
				// checked and no message appears.
				if (!StringUtil.isEmpty(codeInput.getText().toString().trim())) {
					if (NetworkHelper.getInstance(mContext).isNetworkAvailable()) {
						new VerifyCodeTask(codeInput.getText().toString().trim())
								.execute();
					}
				} else {
					ToastUtil.show(mContext, "您输入的验证码为空");
				}
			}
		});

		// The countdown starts as soon as the view is built, without calling sendCode here.
		resendButton.setEnabled(false);
		timerHandler.postDelayed(countdownTask, 0);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The countdown runs on this view's button; the next view built starts it again.
		timerHandler.removeCallbacks(countdownTask);
	}

	final class SendCodeTask extends BaseResultTask {
		public SendCodeTask() {
			super(mContext, "", false);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs in the task's background step and returns the subclass's result.
			return sendCode(account);
		}
	}

	final class VerifyCodeTask extends BaseResultTask {
		private String code;

		public VerifyCodeTask(String code) {
			super(mContext, "正在验证验证码...");
			this.code = code;
		}

		@Override
		protected final void onSuccess(BaseResult<?> result) {
			// Receives the account read from the arguments, not the code that was entered.
			onVerified(account);
		}

		@Override
		protected final void showMessage(BaseResult<?> result) {
			ToastUtil.show(mContext, "验证失败，请检查验证码！");
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			return verifyCode(account, code);
		}
	}
}
