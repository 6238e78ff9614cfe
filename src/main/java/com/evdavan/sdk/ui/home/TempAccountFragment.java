/*
 * Shows the signed-in temporary account's nickname and offers ways to upgrade or leave it. The
 * account is read in onInitData, and onInitView inflates the layout, binds the annotated views and
 * wires each button. Phone and e-mail open RegisterActivity for a result. The three third-party
 * buttons open LoginActivity on its third-login screen. Logout ends the session and restarts the
 * account flow. onActivityResult swaps in "person_or_temp_fragment" once an upgrade reports back.
 */
package com.evdavan.sdk.ui.home;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.login.LoginActivity;
import com.evdavan.sdk.ui.login.RegisterActivity;
import com.evdavan.sdk.ui.login.StartAccountActivity;
import com.evdavan.sdk.util.ViewInjector;

public class TempAccountFragment extends BaseFragment {

	@ResourceId(name = "lib_acount_exit", type = "id")
	private Button logoutButton;
	@ResourceId(name = "lib_account_username", type = "id")
	private TextView usernameView;
	@ResourceId(name = "lib_perfect_by_phone", type = "id")
	private ImageButton phoneButton;
	@ResourceId(name = "lib_perfect_by_email", type = "id")
	private ImageButton emailButton;
	@ResourceId(name = "lib_perfect_by_sina", type = "id")
	private ImageButton sinaButton;
	@ResourceId(name = "lib_perfect_by_qq", type = "id")
	private ImageButton qqButton;
	@ResourceId(name = "lib_perfect_by_pwrd", type = "id")
	private ImageButton pwrdButton;
	private Account account;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// request codes 12 (phone) and 11 (email) come from the upgrade screens
		if (resultCode == 27
				&& (requestCode == 12
						|| requestCode == 11)) {
			// A result code of 27 from either the phone or the e-mail screen replaces this
			// fragment with "person_or_temp_fragment", with no arguments.
			switchFragment("person_or_temp_fragment", null);
		}

		// No button here uses request code 3, yet a result code of 28 for it still leads to the
		// same fragment switch.
		if (resultCode == 28
				&& requestCode == 3) {
			switchFragment("person_or_temp_fragment", null);
		}

		// The base class is still called after any switch, so its own result handling runs for
		// every result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onInitData() {
		setHiddenTopTitle(true);
		// The account can be null, so onInitView sets the nickname only when one was found.
		account = mCorePlatform.getCurrentAccount(mContext);
	}

	@Override
	protected View onInitView(View parent) {
		View content = mActivity.getLayoutInflater().inflate(
				getResLayoutId("lib_fragment_temp_account"), null);
		// Binding must happen before the fields below are used, because every annotated view is
		// null until ViewInjector fills it from the inflated layout.
		ViewInjector.inject(this, content);
		if (account != null) {
			usernameView.setText(account.getNick());
		}
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				EvdavanPlatform.getInstance().logoutAccount(mContext);
				StartAccountActivity.startAccount(mContext);
				// The host activity is finished after the start-account screen is launched, so
				// Back cannot return to this signed-out screen.
				getActivity().finish();
			}
		});
		phoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent intent = RegisterActivity.createUpdateTempAccountIntent(
						mContext,
						0);
				// The request is started on the host activity, so this fragment's onActivityResult
				// only sees the result if that activity passes it on.
				getActivity().startActivityForResult(
						intent,
						12);
			}
		});
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				Intent intent = RegisterActivity.createUpdateTempAccountIntent(
						mContext,
						1);
				getActivity().startActivityForResult(
						intent,
						11);
			}
		});
		sinaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				LoginActivity.startAccountTypeComplete(mContext,
						"thirdLoginFragment",
						Account.PLATFORM_SINA);
			}
		});
		qqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				LoginActivity.startAccountTypeComplete(mContext,
						"thirdLoginFragment",
						Account.PLATFORM_QQ);
			}
		});
		pwrdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				LoginActivity.startAccountTypeComplete(mContext,
						"thirdLoginFragment",
						Account.PLATFORM_PWRD);
			}
		});
		return content;
	}

}
