/*
 * Account settings screen that always opens on the "settingFragment" tag. readIntentExtras closes
 * it when no account is signed in; otherwise it turns the showDialog extra into a fragment
 * argument. Tags switched from SettingFragment map to their fragment classes in getFragmentClass.
 * Image-picker results are passed to the current fragment so the pick, crop and upload steps can
 * continue there.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ui.BaseFragmentActivity;
import com.evdavan.sdk.ui.community.ImagePicker;
import com.evdavan.sdk.util.Logger;

public class SettingActivity extends BaseFragmentActivity {

	private String fragmentTag = "settingFragment";
	private Bundle args = new Bundle();

	/**
	 * isShowDialog becomes the "showDialog" argument, which makes SettingFragment open the photo
	 * picker dialog as soon as its view is built.
	 */
	public static Intent createIntent(Context context, boolean isShowDialog) {
		Intent intent = new Intent(context, SettingActivity.class);
		intent.putExtra("showDialog", isShowDialog);
		return intent;
	}

	@Override
	protected final Class<? extends Fragment> getFragmentClass(
			String fragmentTag) {
		Class<? extends Fragment> fragmentClass = null;
		// An empty tag closes the activity; an unknown tag returns null without closing.
		if (TextUtils.isEmpty(fragmentTag)) {
			close();
		} else if (fragmentTag.equals("settingFragment")) {
			fragmentClass = SettingFragment.class;
		} else if (fragmentTag.equals("modifyNickFragment")) {
			fragmentClass = ModifyNickFragment.class;
		} else if (fragmentTag.equals("modifyPwdFragment")) {
			fragmentClass = ModifyPasswordFragment.class;
		} else if (fragmentTag
				.equals("bindThirdPlatformFragment")) {
			fragmentClass = BindThirdPlatformFragment.class;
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
			boolean showDialog = intent.getBooleanExtra("showDialog", false);
			args.putBoolean("showDialog", showDialog);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("requestCode = " + requestCode + ", resultCode = " 
				+ resultCode + ", data = " + data);
		// Only the three ImagePicker request codes are forwarded to the current fragment; all
		// other results go to the base class.
		if (requestCode == ImagePicker.RESULT_ALBUM 
				|| requestCode == ImagePicker.RESULT_CAMERA 
				|| requestCode == ImagePicker.RESULT_CROP) {
			// 图片返回回调  
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);    
        } else {
        	super.onActivityResult(requestCode, resultCode, data);
        }
	}

}
