/*
 * Shows a form for posting text, with an optional picture, to Sina Weibo through
 * ApiService.uploadPicPost. onInitData reads the text and picture path from the arguments.
 * onInitView prefills the edit box, adds a live 140-character counter and wires the publish
 * button. Publishing rejects empty text or text over 140 characters, then starts a WeiboShareTask
 * that reports success or failure to EvdavanPlatform.finishShare. The sending flag blocks a second
 * request while one is pending, and the save/restore pair carries the typed text and focus across
 * a configuration change.
 */
package com.evdavan.sdk.ui.share;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ResponseCode;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

public class WeiboShareFragment extends BaseFragment {
	private String shareContent;
	/**
	 * Path of the picture handed to uploadPicPost. It is never shown in this form and stays null
	 * when the arguments lack it.
	 */
	private String picPath;
	
	@ResourceId(name = "lib_content", type = "id")
	EditText contentEdit;
	@ResourceId(name = "lib_remind", type = "id")
	TextView remindView;
	@ResourceId(name = "lib_publish", type = "id")
	private Button publishButton;
	
	/**
	 * Written in saveDataBeforeConfigurationChanged and read in restoreDataFromLastConfiguration
	 * to give focus back to the edit box.
	 */
	private boolean contentFocused;
	// 分享请求进行中，防止重复提交
	boolean sending;
	
	@Override
	public void onBackPressed() {
		getActivity().finish();
	}

	@Override
	protected void onInitData() {
		setIsSameLayoutBetweenLandAndPort(false);
		Bundle bundle = getArguments();
		if (bundle != null) {
			shareContent = bundle.getString("share_content");
			picPath = bundle.getString("share_pic_path");
		}
	}

	@Override
	protected void onInitTitle() {
		mTitleMiddleTextView.setText("分享到新浪微博");
	}

	@Override
	protected View onInitView(View parent) {
		// Inflated without a parent and returned, so the caller places the view.
		View contentView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_share_to_weibo"), null);
		ViewInjector.inject(this, contentView);
		
		publishButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (TextUtils.isEmpty(contentEdit.getText())) {
					ToastUtil.show(mContext, "分享内容不能为空！");
					return;
				}
				// The limit counts chars from getText().length(), the same count the reminder
				// uses. For example, 141 chars are refused here.
				if (contentEdit.getText().length() > 140) {
					ToastUtil.show(mContext, "分享内容不能超过140字符！");
					return;
				}
				// Raised after execute and lowered by either task callback, so a double tap sends
				// only one post.
				if(!sending) {
					new WeiboShareTask().execute();
					sending = true;
				}
			}
		});
		// The text is set before the watcher is added below, so prefilling does not reveal the
		// counter. It stays hidden until the first edit.
		if (!TextUtils.isEmpty(shareContent)) {
			contentEdit.setText(shareContent);
		}
		
		remindView.setVisibility(View.INVISIBLE);
		
		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Shows the remaining count, which goes negative past the limit. For example, 150
				// chars give -10 in red and 140 chars give 0 in black.
				if (s.length() > 140) {
					remindView.setTextColor(Color.RED);
				} else {
					remindView.setTextColor(Color.BLACK);
				}
				remindView.setText((140 - s.length()) + "");
				remindView.setVisibility(View.VISIBLE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
		});
		
		return contentView;
	}
	
	@Override
	protected void restoreDataFromLastConfiguration() {
		if (!TextUtils.isEmpty(shareContent)) {
			contentEdit.setText(shareContent);
		}
		if (contentFocused) {
			contentEdit.requestFocus();
		}
	}
	
	@Override
	protected void saveDataBeforeConfigurationChanged() {
		// An empty box leaves the previous shareContent in place, so the restore step may put back
		// the text that came from the arguments.
		if (!TextUtils.isEmpty(contentEdit.getText())) {
			shareContent = contentEdit.getText().toString();
		}
		contentFocused = contentEdit.isFocused();
	}

	final class WeiboShareTask extends BaseResultTask {
		public WeiboShareTask() {
			super(WeiboShareFragment.this.mContext, "正在发送分享...");
		}

		@Override
		protected final void onSuccess(BaseResult<?> baseResult) {
			ToastUtil.show(WeiboShareFragment.this.mContext, "分享成功！");
			// PLATFORM_SHARE_SUCCESS is reported on success; onResultHandled reports PLATFORM_SHARE_FAIL.
			EvdavanPlatform.getInstance().finishShare(ResponseCode.PLATFORM_SHARE_SUCCESS);
			sending = false;
			getActivity().finish();
		}

		
		
		@Override
		protected final void onResultHandled(BaseResult<?> baseResult) {
			EvdavanPlatform.getInstance().finishShare(ResponseCode.PLATFORM_SHARE_FAIL);
			// Only the flag is reset here. The form stays open, so the user can edit and publish
			// again.
			sending = false;
		}



		@Override
		protected final Object doInBackground(Object... params) {
			// Sends the current account, the text as it is in the box when the task runs, and
			// picPath, which may be null.
			return new ApiService(WeiboShareFragment.this.mContext).uploadPicPost(
					WeiboShareFragment.this.mCorePlatform.getCurrentAccount(WeiboShareFragment.this.mContext), contentEdit.getText().toString(), picPath);
		}
		
	}
}
