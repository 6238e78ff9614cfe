/*
 * Single host activity that routes to one of several community fragments by a string tag carried
 * in the launching intent. Callers build the intent with createIntent or createIntentForTag.
 * readIntentExtras then stores the tag and copies the extras each fragment needs into a shared
 * arguments bundle, and showInitialFragment passes both to showFragment, which resolves the tag
 * through getFragmentClass. Only the tag is kept across saved instance state.
 */
package com.evdavan.sdk.ui.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.WindowManager;

import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.ui.BaseFragmentActivity;
import com.evdavan.sdk.util.Logger;

/**
 * Hosts the community fragments, chosen by a fragment tag.
 */
public class CommunityActivity extends BaseFragmentActivity {

	/** 标识不同Fragment的标记 */
	private String fragmentTag;
	/**
	 * Filled by readIntentExtras and handed as is to whichever fragment showInitialFragment shows;
	 * it is not written to the saved state.
	 */
	private Bundle arguments = new Bundle();

	/**
	 * Use this method to create an intent using the given parameters.
	 *
	 * @param context
	 *            the parent context.
	 * @param subject
	 *            the subject.
	 * @param theme
	 *            the theme.
	 * @return an intent used to start the subject's theme activity.
	 */
	public static Intent createIntent(Context context, Section subject, Theme theme) {
		// Preset for the theme detail screen: subject and theme travel under the same keys that
		// readIntentExtras later copies into the fragment arguments.
		Intent intent = new Intent(context, CommunityActivity.class);
		intent.putExtra("subject", subject);
		intent.putExtra("theme", theme);
		intent.putExtra("fragmentTag", "themeDetailFragment");
		return intent;
	}

	/** 跳转到对应的fragment界面 */
	public static Intent createIntentForTag(Context context, String tag) {
		// Only the tag is set, so any extra the target fragment reads (fid, uid, showDialog) must
		// be added to the returned intent by the caller.
		Intent intent = new Intent(context, CommunityActivity.class);
		intent.putExtra("fragmentTag", tag);
		return intent;
	}

	@Override
	protected final Class<? extends Fragment> getFragmentClass(String tag) {
		// An empty or null tag closes the activity and returns null; an unknown tag also yields
		// null because no branch matches. Tags do not always match class names, e.g.
		// "personSubjectFragment" resolves to ThemeListFragment.
		Class<? extends Fragment> result = null;
		if (TextUtils.isEmpty(tag)) {
			close();
		} else {
			if (tag.equals("themeDetailFragment")) {
				result = ThemeDetailFragment.class;
			}
			if (tag.equals("publishNewThemeFragment")) {
				result = PublishNewThemeFragment.class;
			}
			if (tag.equals("forumInfoFragment")) {
				result = ForumInfoFragment.class;
			}
			if (tag.equals("searchThemeFragment")) {
				result = ThemeSearchFragment.class;
			}
			if (tag.equals("personCollectionFragment")) {
				result = CollectionFragment.class;
			}
			if (tag.equals("personSubjectFragment")) {
				result = ThemeListFragment.class;
			}
		}
		return result;
	}

	@Override
	protected final void showInitialFragment() {
		showFragment(fragmentTag, arguments);
	}

	@Override
	protected final void readIntentExtras(Intent intent) {
		// Without a current account the activity closes before any tag is read, so fragmentTag and
		// arguments stay unset.
		if (sdkManager.getCurrentAccount(mContext) == null) {
			close();
		} else {
			fragmentTag = intent.getStringExtra("fragmentTag");
			if (fragmentTag.equals("themeDetailFragment")) {
				arguments.putParcelable("subject", intent.getParcelableExtra("subject"));
				arguments.putParcelable("theme", intent.getParcelableExtra("theme"));
				// The detail and publish screens both start with the keyboard hidden and let the
				// window resize when it opens.
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
								| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
			if (fragmentTag.equals("publishNewThemeFragment")) {
				// A missing fid or uid extra defaults to 0.
				arguments.putInt("fid", intent.getIntExtra("fid", 0));
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
								| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
			if (fragmentTag.equals("forumInfoFragment")) {
				arguments.putInt("uid", intent.getIntExtra("uid", 0));
			}

			// Added for every tag, defaulting to false.
			boolean showDialog = intent.getBooleanExtra("showDialog", false);
			arguments.putBoolean("showDialog", showDialog);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Album and camera request codes go straight to the fragment on screen; all other codes
		// take the default path.
		if (requestCode == ImagePicker.RESULT_ALBUM || requestCode == ImagePicker.RESULT_CAMERA) {
			getCurrentFragment().onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only the tag comes back from saved state; the arguments bundle is not part of it.
		fragmentTag = savedInstanceState.getString("fragmentTag");
		Logger.log("onRestoreInstanceState " + fragmentTag);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fragmentTag", fragmentTag);
		Logger.log("onSaveInstanceState " + fragmentTag);
	}

}
