/*
 * Lets the user edit the current account's nickname. onInitData copies the nick from the current
 * account, onInitView fills the box with it, and the confirm button, when connected and an account
 * exists, calls changeNick with the trimmed text and goes back once the callback reports code 0.
 * If the text is unchanged it goes straight back without a request. The nick and nickFocused
 * fields carry the box content and the focus across a configuration change.
 */
package com.evdavan.sdk.ui.setting;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.ViewInjector;

/**
 * 修改昵称页面
 */
public class ModifyNickFragment extends BaseFragment {

	// variables
	@ResourceId(name = "lib_nick", type = "id")
	private EditText nickInput;
	@ResourceId(name = "lib_confirm", type = "id")
	private Button confirmButton;
	
	private Account account;
	private int userId;
	private String nick;
	private boolean nickFocused;

	@Override
	protected void onInitData() {
		setIsSameLayoutBetweenLandAndPort(false);
		
		account = mCorePlatform.getCurrentAccount(mContext);
		if (account != null) {
			userId = account.getUserId();
			nick = account.getNick();
		}
	}

	@Override
	protected void onInitTitle() {
		mTitleMiddleTextView.setText("修改昵称");
	}

	@Override
	protected View onInitView(View inflatedView) {
		View view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_modifynick", "layout"), null);
		ViewInjector.inject(this, view);
		
		if (!TextUtils.isEmpty(nick)) {
			nickInput.setText(nick);
			// Puts the cursor after the prefilled text.
			nickInput.setSelection(nick.length());
		}

		confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (NetworkHelper.getInstance(mContext).isConnected()) {
					if (account != null) {
						String newNick = nickInput.getText().toString().trim();
						// The text is compared after trimming, so "Tom " against a stored "Tom"
						// counts as unchanged and sends no request.
						if (!newNick.equals(account.getNick())) {
							mCorePlatform.changeNick(mContext, newNick, new EvdavanPlatform.OnAccountListener() {
								public void onCallBack(int code) {
									switch (code) {
									case 0:
										goBack();
										break;
									// Any non-zero code keeps the screen open with the entered
									// text.
									default:
										break;
									}
								}
							});
						} else {
							goBack();
						}
						
					}
				}
			}
		});
		return view;
	}
	
	@Override
	protected void restoreDataFromLastConfiguration() {
		super.restoreDataFromLastConfiguration();
		if (!TextUtils.isEmpty(nick)) {
			nickInput.setText(nick);
		}
		if (nickFocused) {
			nickInput.requestFocus();
		}
	}

	@Override
	protected void saveDataBeforeConfigurationChanged() {
		super.saveDataBeforeConfigurationChanged();
		// Saves the box text untrimmed, so restore puts back exactly what was typed.
		if (!TextUtils.isEmpty(nickInput.getText().toString())) {
			nick = nickInput.getText().toString();
		} else {
			nick = "";
		}
		nickFocused = nickInput.isFocused();
	}

}
