/*
 * Collects a nickname and a password (typed twice) for an account string passed in the arguments,
 * then either registers that account or upgrades the current temporary account on the server.
 * onInitData reads the arguments, and onInitTitle and onInitView use them to pick the title, the
 * account hint and the progress text. A click on confirm runs validateInput, checks the network
 * and starts AccountSubmitTask. Its doInBackground calls the API and stores the account, and its
 * onSuccess either finishes the screen or opens game activation. Typed text and focus survive
 * configuration changes through the saved fields.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.report.ReportManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.io.UnsupportedEncodingException;

public class AccountSetupFragment extends BaseFragment {

	/**
	 * 注册或完善账号类型
	 */
	private int fragmentType;
	/**
	 * 账号
	 */
	private String account;
	/**
	 * 昵称输入框
	 */
	@ResourceId(name = "lib_name", type = "id")
	EditText nameInput;
	/**
	 * 密码输入框
	 */
	@ResourceId(name = "lib_password", type = "id")
	EditText passwordInput;
	/**
	 * 再次密码输入框
	 */
	@ResourceId(name = "lib_password_again", type = "id")
	EditText passwordAgainInput;
	/**
	 * 账号提示
	 */
	@ResourceId(name = "lib_account", type = "id")
	private TextView accountHint;
	/**
	 * 完成按钮
	 */
	@ResourceId(name = "lib_confirm", type = "id")
	private Button confirmButton;
	/**
	 * 提交时的进度提示文字
	 */
	private String loadingMessage;
	
	/**
	 * 完善账号类型
	 */
	private int updateTempAccountType;
	
	/**
	 * These six fields are written by saveDataBeforeConfigurationChanged and read back by
	 * restoreDataFromLastConfiguration; empty text is stored as "".
	 */
	private String savedName;
	private String savedPassword;
	private String savedPasswordAgain;
	private boolean nameFocused;
	private boolean passwordFocused;
	private boolean passwordAgainFocused;

	@Override
	protected void onInitData() {
		setIsSameLayoutBetweenLandAndPort(false);
		
		// Without arguments both types stay 0, which selects the registration title, progress text
		// and request.
		if (getArguments() != null) {
			this.account = getArguments().getString("account");
			this.fragmentType = getArguments().getInt("extra_fragment_type");
			this.updateTempAccountType = getArguments().getInt("update_temp_account_type");
		}
	}

	@Override
	protected void onInitTitle() {
		// Only types 0 (register) and 2 (upgrade) are handled; any other value leaves the title as
		// the layout has it.
		switch (this.fragmentType) {
			case 0:
				mTitleMiddleTextView.setText("注册账号");
				break;
			case 2:
				// An upgrade type of 0 selects the phone title and 1 the email title; any other
				// value sets no title.
				switch (updateTempAccountType) {
					case 0:
						mTitleMiddleTextView.setText("使用手机升级账号");
						break;
					case 1:
						mTitleMiddleTextView.setText("使用邮箱升级账号");
						break;
				}
				break;	
		}
	}

	@Override
	protected View onInitView(View rootView) {
		View view = mActivity.getLayoutInflater().inflate(
				getResId("lib_fragment_set_user_info", "layout"), null);
		ViewInjector.inject(this, view);

		// An account that is neither email nor phone gets no kind word, so the hint reads "你填写的"
		// followed directly by the account.
		StringBuilder hint = new StringBuilder("你填写的");
		if(StringUtil.isEmail(account)) {
			hint.append("邮箱是");
		} else if(StringUtil.isPhoneNumber(account)) {
			hint.append("手机号是");
		}
		hint.append(account);
		hint.append("，其将与账号绑定，请确认后设置昵称密码。");
		// For an 11-digit phone number the prefix "你填写的手机号是" is 8 characters long, so start is 8,
		// end is 19, and only the number is coloured red.
		int start = hint.indexOf(account);
		int end = start + account.length();
		SpannableStringBuilder styledHint = new SpannableStringBuilder(hint);
		// SPAN_EXCLUSIVE_EXCLUSIVE: text inserted at either edge is not coloured.
		styledHint.setSpan(new ForegroundColorSpan(Color.RED),start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置指定位置文字的颜色
		accountHint.setText(styledHint);
		
		// Any type other than 0 or 2 leaves loadingMessage null when AccountSubmitTask is built.
		switch (this.fragmentType) {
			case 0:
				this.loadingMessage = "正在注册账号...";
				break;
			case 2:
				this.loadingMessage = "正在完善账号...";
				break;
		}

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 昵称
				String nick = nameInput.getText().toString().trim();

				// 密码
				String password = passwordInput.getText().toString().trim();

				// 再次密码
				String passwordAgain = passwordAgainInput.getText().toString().trim();
				// All three inputs are trimmed first, so leading and trailing spaces never count
				// toward the length limits.
				if (validateInput(nick, password, passwordAgain)) {
					// A network type of -1 is treated as no connection, and no request is started.
					if(NetworkHelper.getInstance(mContext).getNetworkType() == -1) {
						ToastUtil.showToast(mContext, "请检查网络连接");
					} else {
						new AccountSubmitTask(nick, password).execute();
					}
				}
			}
		});

		return view;
	}
	
	/**
	 * Returns true only when nick and password are non-empty, the nick is 4 to 16 bytes in GBK,
	 * both password entries match, and the password is 6 to 16 bytes in GBK. The checks run in
	 * that order, and the first one that fails shows its toast. GBK takes one byte per ASCII
	 * letter and two per Chinese character, so "ab" (2 bytes) is rejected while two Chinese
	 * characters (4 bytes) pass.
	 */
	final boolean validateInput(String nick,
			String password, String passwordAgain) {
		boolean isValid = false;
		if (StringUtil.isEmpty(nick) || StringUtil.isEmpty(password)) {
			ToastUtil.showToast(mContext, "昵称或者密码不能为空！");
		} else {
			try {
				if (nick.getBytes("GBK").length < 4 || nick.getBytes("GBK").length > 16) {
					ToastUtil.showToast(mContext, "昵称的长度必须为4-16个字符！");
					return isValid;
				} else if (!password.equals(passwordAgain)) {
					ToastUtil.showToast(mContext, "两次密码输入不正确！");
					return isValid;
				} else if (password.getBytes("GBK").length < 6 || password.getBytes("GBK").length > 16) {
					ToastUtil.showToast(mContext, "密码长度为6-16位！");
					return isValid;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			isValid = true;
		}
		return isValid;
	}
	
	/**
	 * Runs the server call for the current fragmentType and reacts to the result. It reads
	 * fragmentType, account, mCorePlatform and mContext from the enclosing fragment.
	 */
	final class AccountSubmitTask extends BaseResultTask {

		private String password;
		private String nick;

		public AccountSubmitTask(String nick, String password) {
			// loadingMessage is read when the task is built, so onInitView must have set it before
			// any click.
			super(mContext, loadingMessage);
			this.nick = nick;
			this.password = password;
		}

		@Override
		protected final void onSuccess(BaseResult result) {
			switch (fragmentType) {
				case 0:
					// After registration the login is finished only when the current account is
					// active. Otherwise GameActivateActivity is started for a result with request
					// code 26, and this screen stays open.
					if (mCorePlatform.getCurrentAccount(mContext)
							.getActiveState()) {
						// 成功, 游戏已激活，需要返回主界面
						// 统计游戏用户注册
						ReportManager.getInstance().sendReport(
								mContext, "reg");
						mCorePlatform.onLoginSuccess(mContext);
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					} else {
						// 游戏未激活, 跳转到游戏激活页面
						Intent intent = new Intent(mContext, GameActivateActivity.class);
						getActivity().startActivityForResult(intent, 26);
					}
					break;
				case 2:
					// The upgrade path skips both the active check and the "reg" report, and
					// closes the activity with result code 27.
					mCorePlatform.onLoginSuccess(mContext);
					getActivity().setResult(27);
					getActivity().finish();
					break;
			}
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			BaseResult result = null;
			ApiService apiService = new ApiService(mContext);
			switch (fragmentType) {
				case 0:
					// The same response text is parsed twice: once for the result code and, when
					// the code is 0, again for the account data.
					String response = apiService.register(account, nick, password);
					result = ForumJsonParser.parseBaseResult(response);
					if (result.getCode() == 0) {
						Account account = ForumJsonParser.parseAccount(response);
						account.setPlatform(Account.PLATFORM_173);
						AccountStore.getInstance().saveAccount(mContext, account);
					}
					break;
				case 2:
					// The local account shadows the field, so the entered account string is
					// reached as AccountSetupFragment.this.account. The current account object is
					// changed in place before the request but is saved locally only when the
					// server answers code 0.
					Account account = mCorePlatform.getCurrentAccount(mContext);
					// 设置账号
					account.setUserName(AccountSetupFragment.this.account);
					// 设置昵称，传到服务端
					account.setNick(nick);
					account.setPlatform(Account.PLATFORM_173);
					// An account that is neither email nor phone only sets the user name.
					if(StringUtil.isEmail(AccountSetupFragment.this.account)) {
						account.setEmail(AccountSetupFragment.this.account);
					}
					if(StringUtil.isPhoneNumber(AccountSetupFragment.this.account)) {
						account.setPhone(AccountSetupFragment.this.account);
					}
					result = apiService.upgradeAccount(account, password);
					
					// 成功修改账号，修改本地Account
					if(result.getCode() == 0) {
						AccountStore.getInstance().saveAccount(mContext, account);
					}
					break;
			}
			return result;
		}
	}
	
	@Override
	protected void restoreDataFromLastConfiguration() {
		super.restoreDataFromLastConfiguration();
		
		// Empty saved text is skipped, so those fields keep what the freshly inflated layout gives
		// them.
		if (!TextUtils.isEmpty(savedName)) {
			nameInput.setText(savedName);
		}
		// Only one view holds focus when the flags are saved, so at most one of these requestFocus
		// calls runs.
		if (nameFocused) {
			nameInput.requestFocus();
		}

		if (!TextUtils.isEmpty(savedPassword)) {
			passwordInput.setText(savedPassword);
		}
		if (passwordFocused) {
			passwordInput.requestFocus();
		}
		
		if (!TextUtils.isEmpty(savedPasswordAgain)) {
			passwordAgainInput.setText(savedPasswordAgain);
		}
		if (passwordAgainFocused) {
			passwordAgainInput.requestFocus();
		}
	}

	@Override
	protected void saveDataBeforeConfigurationChanged() {
		super.saveDataBeforeConfigurationChanged();
		if (!TextUtils.isEmpty(nameInput.getText().toString())) {
			savedName = nameInput.getText().toString();
		} else {
			savedName = "";
		}
		nameFocused = nameInput.isFocused();

		if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
			savedPassword = passwordInput.getText().toString();
		} else {
			savedPassword = "";
		}
		passwordFocused = passwordInput.isFocused();
		
		if (!TextUtils.isEmpty(passwordAgainInput.getText().toString())) {
			savedPasswordAgain = passwordAgainInput.getText().toString();
		} else {
			savedPasswordAgain = "";
		}
		passwordAgainFocused = passwordAgainInput.isFocused();
	}
}
