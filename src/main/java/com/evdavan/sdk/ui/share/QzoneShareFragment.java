/*
 * Shows a form for sharing a link to QQ Zone and posts it through ApiService.shareContent.
 * onInitData copies the title, URL, content, summary and picture URL out of the fragment
 * arguments. onInitView then fills the title, summary, comment box and picture from those fields
 * and wires the publish button. Publishing checks the title, URL and comment, then starts a
 * QzoneShareTask whose callbacks report the outcome to EvdavanPlatform.finishShare. The sharing
 * flag is shared between the click handler and those callbacks, so a second tap cannot start
 * another request while one is pending.
 */
package com.evdavan.sdk.ui.share;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ResponseCode;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

public class QzoneShareFragment extends BaseFragment {
	/**
	 * Filled once from the arguments in onInitData. The task sends these values as they were read;
	 * only the comment is taken live from commentEdit.
	 */
	String shareTitle;
	String shareUrl;
	private String shareContent;
	private String shareSummary;
	private String sharePicUrl;
	
	@ResourceId(name = "lib_share_title", type = "id")
	private TextView titleView;
	@ResourceId(name = "lib_share_summary", type = "id")
	private TextView summaryView;
	@ResourceId(name = "lib_share_pic", type = "id")
	private ImageView picView;
	@ResourceId(name = "lib_share_comment", type = "id")
	EditText commentEdit;
	@ResourceId(name = "lib_publish", type = "id")
	private Button publishButton;

	// 分享请求进行中，防止重复提交
	boolean sharing;
	
	@Override
	public void onBackPressed() {
		// Back closes the whole hosting activity, so leaving here ends the share flow without any
		// finishShare report from this class.
		getActivity().finish();
	}

	@Override
	protected void onInitData() {
		// With no arguments every field stays null, and the publish check then rejects the share
		// because the title and URL are empty.
		Bundle bundle = getArguments();
		if (bundle != null) {
			shareTitle = bundle.getString("share_title");
			shareUrl = bundle.getString("share_url");
			shareContent = bundle.getString("share_content");
			shareSummary = bundle.getString("share_summary");
			sharePicUrl = bundle.getString("share_pic_url");
		}
	}

	@Override
	protected void onInitTitle() {
		mTitleMiddleTextView.setText("分享到QQ空间");
	}

	@Override
	protected View onInitView(View parent) {
		// The layout is inflated straight into mContentView with attachToRoot true, so the old
		// children are removed first to avoid stacking a second copy.
		mContentView.removeAllViews();
		View contentView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_share_to_qzone"), mContentView, true);
		// The @ResourceId fields are read right below, so this call has to come before any of them
		// is used.
		ViewInjector.inject(this, contentView);

		publishButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// Summary and picture are optional. The comment counts as given when the box holds
				// at least one character, including prefilled shareContent.
				if (TextUtils.isEmpty(shareTitle) || TextUtils.isEmpty(shareUrl) || TextUtils.isEmpty(commentEdit.getText())) {
					ToastUtil.show(mContext, "分享的标题、链接、评论内容不能为空！");
					return;
				}
				// The flag is raised after execute and lowered in onSuccess or onResultHandled, so
				// taps in between do nothing.
				if(!sharing) {
					new QzoneShareTask().execute();
					sharing = true;
				}
			}
		});
		if (!TextUtils.isEmpty(shareTitle)) {
			titleView.setText(shareTitle);
		}
		if (!TextUtils.isEmpty(shareSummary)) {
			summaryView.setText(shareSummary);
		} else {
			summaryView.setText("");
		}
		if (!TextUtils.isEmpty(shareContent)) {
			commentEdit.setText(shareContent);
			// Moves the cursor after the prefilled text, so typing appends to it.
			commentEdit.setSelection(shareContent.length());
		}
		if (!TextUtils.isEmpty(sharePicUrl)) {
			ImageLoader.getInstance(mContext).display(picView, sharePicUrl, null);
		}
		return null;
	}

	final class QzoneShareTask extends BaseResultTask {
		public QzoneShareTask() {
			super(QzoneShareFragment.this.mContext, "正在发送分享...");
		}

		@Override
		protected final void onSuccess(BaseResult<?> baseResult) {
			ToastUtil.show(QzoneShareFragment.this.mContext, "分享成功！");
			// PLATFORM_SHARE_SUCCESS is reported on success; onResultHandled reports PLATFORM_SHARE_FAIL.
			EvdavanPlatform.getInstance().finishShare(ResponseCode.PLATFORM_SHARE_SUCCESS);
			sharing = false;
			// The activity is closed only on success; on failure the form stays open for another
			// try.
			getActivity().finish();
		}

		@Override
		protected final void onResultHandled(BaseResult<?> baseResult) {
			EvdavanPlatform.getInstance().finishShare(ResponseCode.PLATFORM_SHARE_FAIL);
			sharing = false;
		}

		@Override
		protected final Object doInBackground(Object... params) {
			// Runs the request with the current account. The comment is read from the edit box
			// when the task runs, not when the button was tapped.
			return new ApiService(QzoneShareFragment.this.mContext).shareContent(
					QzoneShareFragment.this.mCorePlatform.getCurrentAccount(QzoneShareFragment.this.mContext), shareTitle, shareUrl, commentEdit.getText()
					.toString(), shareSummary, sharePicUrl);
		}
		
	}
}
