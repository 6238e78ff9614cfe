/*
 * Hosts one email/phone binding fragment, picked by a tag string passed through createIntent.
 * readIntentExtras closes the activity when no account is signed in; otherwise it keeps the tag
 * and passes the account string to the fragment as the "account" argument. showInitialFragment
 * then switches to that tag. The tag survives recreation through the saved instance state.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ui.BaseFragmentActivity;

public class BindActivity extends BaseFragmentActivity {

	private String fragmentTag;
	private String account;
	private Bundle args = new Bundle();

	/**
	 * account is the email or phone being changed or unbound; SettingFragment passes null when
	 * nothing is bound yet.
	 */
	public static Intent createIntent(Context context, String fragmentTag, String account) {
		Intent intent = new Intent(context, BindActivity.class);
		intent.putExtra("fragmentTag", fragmentTag);
		intent.putExtra("account", account);
		return intent;
	}
	
	@Override
	protected final Class<? extends Fragment> getFragmentClass(String fragmentTag) {
		Class<? extends Fragment> fragmentClass = null;
		// An empty tag closes the activity and returns null; an unknown non-empty tag also returns
		// null but leaves the activity open.
		if (TextUtils.isEmpty(fragmentTag)) {
			close();
		} else if (fragmentTag.equals("cancelBindFragment")) {
			fragmentClass = CancelBindFragment.class;
		} else if (fragmentTag.equals("bindPhoneFragment")) {
			fragmentClass = BindPhoneFragment.class;
		} else if (fragmentTag.equals("bindEmailFragment")) {
			fragmentClass = BindEmailFragment.class;
		} else if (fragmentTag.equals("cancelBindAuthFragment")) {
			// The tags map by this table rather than by class name: "cancelBindAuthFragment" opens
			// ChangeBindFragment and "bindAuthFragment" opens BindContactFragment.
			fragmentClass = ChangeBindFragment.class;
		} else if (fragmentTag.equals("bindAuthFragment")) {
			fragmentClass = BindContactFragment.class;
		}
		return fragmentClass;
	}

	@Override
	protected final void showInitialFragment() {
		switchFragment(fragmentTag, args);
	}

	@Override
	protected final void readIntentExtras(Intent intent) {
		if (EvdavanPlatform.getInstance().getCurrentAccount(mContext) == null) {
			close();
		} else {
			fragmentTag = intent.getStringExtra("fragmentTag");
			account = intent.getStringExtra("account");
			args.putString("account", account);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only the tag is restored here; args is neither saved nor restored by this class.
		fragmentTag = savedInstanceState.getString("fragmentTag");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fragmentTag", fragmentTag);
	}
	
}
