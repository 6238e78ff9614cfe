/*
 * Shows the signed-in account's avatar, nickname, email, phone, password and third-party binding
 * rows. It registers as an AccountStore listener in onInitData and unregisters in onDetach, and
 * while registered onUpdate redraws with any account pushed by other screens, such as
 * BindContactFragment. The rows either switch to another SettingActivity tag or start
 * BindActivity. Changing the avatar goes through the ImagePicker dialog, then activity results
 * forwarded by SettingActivity, then the crop result, then uploadAvatar.
 */
package com.evdavan.sdk.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.community.ImagePicker;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ViewInjector;

public class SettingFragment extends BaseFragment implements AccountStore.AccountListener {

	@ResourceId(name = "lib_setting_avatar", type = "id")
	private ImageView mAvatarImageView;
	@ResourceId(name = "lib_nickname", type = "id")
	private TextView mNicknameTextView;
	@ResourceId(name = "lib_rl_avatar", type = "id")
	private RelativeLayout mAvatarLayout;
	@ResourceId(name = "lib_rl_name", type = "id")
	private RelativeLayout mNameLayout;
	@ResourceId(name = "lib_rl_phonenum", type = "id")
	private RelativeLayout mPhoneNumLayout;
	@ResourceId(name = "lib_rl_email", type = "id")
	private RelativeLayout mEmailLayout;
	@ResourceId(name = "lib_rl_modifypwd", type = "id")
	private RelativeLayout mModifyPwdLayout;
	@ResourceId(name = "lib_bind_layout", type = "id")
	private RelativeLayout mBindLayout;
	@ResourceId(name = "lib_phonenum", type = "id")
	private TextView mPhoneTextView;
	@ResourceId(name = "lib_email", type = "id")
	private TextView mEmailTextView;
	
	
	/**
	 * Replaced on every non-null setViewData, so the click handlers always read the latest email
	 * and phone.
	 */
	private Account mAccount;
	
	private boolean isShowDialog = false;
	
	private ImagePicker mPhotoSelect;
	
	@Override
	protected void onInitTitle() {
		mTitleMiddleTextView.setText("账号设置");
	}

	@Override
	protected void onInitData() {
		AccountStore.getInstance().addListener(this);
		mAccount = mCorePlatform.getCurrentAccount(mContext);
		// getArguments must not be null here; SettingActivity always passes its args bundle.
		isShowDialog = getArguments().getBoolean("showDialog", false);
		mPhotoSelect = new ImagePicker(mContext);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		AccountStore.getInstance().removeListener(this);
	}

	@Override
	protected View onInitView(View rootView) {
		View contentView = mActivity.getLayoutInflater().inflate(
				getResId("lib_fragment_setting", "layout"), null);
		ViewInjector.inject(this, contentView);
		// The password row is hidden for every platform except PLATFORM_173; a null account leaves
		// it visible.
		if(mAccount != null && mAccount.getPlatform() != Account.PLATFORM_173) {
			mModifyPwdLayout.setVisibility(View.GONE);
		}
		
		// When the screen is opened with showDialog true, the picker opens while the view is being
		// built.
		if (this.isShowDialog) {
			mPhotoSelect.showDialog();
		}
		
		setViewData(mAccount);
		setViewActions();
		return contentView;
	}

	@Override
	public void onUpdate(Account account) {
		setViewData(account);
	}

	private void setViewActions() {
		mAvatarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				mPhotoSelect.showDialog();
			}
		});
		mNameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				switchFragment("modifyNickFragment", null);
			}
		});
		mEmailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// An empty email opens the bind flow with no account; otherwise the cancel flow
				// gets the current email as its "account" argument.
				if (StringUtil.isEmpty(mAccount.getEmail())) {
					Intent intent = BindActivity.createIntent(mContext, "bindEmailFragment", null);
					startActivity(intent);
				} else {
					Intent intent = BindActivity.createIntent(mContext, "cancelBindFragment", mAccount.getEmail());
					startActivity(intent);
				}
			}
		});
		mPhoneNumLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Phone follows the same rule as email: empty opens the bind flow, otherwise the
				// cancel flow gets the current phone.
				if (StringUtil.isEmpty(mAccount.getPhone())) {
					Intent intent = BindActivity.createIntent(mContext, "bindPhoneFragment", null);
					startActivity(intent);
				} else {
					Intent intent = BindActivity.createIntent(mContext, "cancelBindFragment", mAccount.getPhone());
					startActivity(intent);
				}
			}
		});
		mModifyPwdLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				switchFragment("modifyPwdFragment", null);
			}
		});
		mBindLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				switchFragment("bindThirdPlatformFragment", null);
			}
		});
	}

	private void setViewData(Account account) {
		// A null account is ignored, so the previous values stay on screen.
		if (account != null) {
			mAccount = account;
			mNicknameTextView.setText(account.getNick());
			if (!StringUtil.isEmpty(account.getEmail())) {
				mEmailTextView.setText(account.getEmail());
			} else {
				mEmailTextView.setText("未绑定");
			}
			if (!StringUtil.isEmpty(account.getPhone())) {
				mPhoneTextView.setText(account.getPhone());
			} else {
				mPhoneTextView.setText("未绑定");
			}
			// The avatar loads only when a URL is present, with the "lib_account_avatar" drawable
			// as the placeholder; with no URL the image view is left as it is.
			if(!StringUtil.isEmpty(account.getAvatar())) {
				ImageLoader
				.getInstance(mContext)
				.display(
						mAvatarImageView,
						account.getAvatar(),
						getResources()
								.getDrawable(
										getResId(
												"lib_account_avatar",
												"drawable")));
			}
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Results other than RESULT_OK are ignored. The crop result uploads the image, and album
		// or camera results go to handleCropResult.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == ImagePicker.RESULT_CROP) {
				uploadAvatar(data);
			} else {
				mPhotoSelect.handleCropResult(requestCode, data);
			}
		}
    }
	
	private void uploadAvatar(Intent data) {
		// The cropped file's path comes from the "save-path" extra and is uploaded with a null
		// callback.
		String filePath = data.getStringExtra("save-path");
		Logger.d("filePath:" + filePath);
		mCorePlatform.uploadAvatar(mContext, filePath, null);
	}
	
}
