/*
 * Shows a semi-transparent tip over the screen asking a guest to complete their account. The tip
 * closes itself after 5 seconds, or, when the underlined text is tapped, closes and opens
 * HomeTabActivity with 0.
 */
package com.evdavan.sdk.ui.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.HomeTabActivity;
import com.evdavan.sdk.util.ViewInjector;

/**
 * 游客模式完善账号提示页面.
 */
public class TemporaryAccountFragment extends BaseFragment {
	/**
	 * 提示页面
	 */
	private View tipsView;

	/**
	 * "请完善账号" 按钮
	 */
	@ResourceId(name = "lib_complete_account", type = "id")
	private TextView completeAccountText;

	/**
	 * Created together with the fragment, so it posts to the looper of the thread that constructed
	 * it.
	 */
	Handler handler = new Handler();

	@Override
	protected void onInitData() {
		setHiddenTopTitle(true);
	}

	@Override
	protected View onInitView(View rootView) {
		setBackgroundTransparent();

		tipsView = mActivity.getLayoutInflater().inflate(
				getResId("lib_fragment_temporary_account_tips", "layout"), null);

		ViewInjector.inject(this, tipsView);

		// AA is the alpha byte (170 of 255), giving black that dims the screen behind the tip.
		mRootView.setBackgroundColor(Color
				.parseColor("#AA000000"));

		completeAccountText.setText(Html.fromHtml("<u>请完善账号</u>"));

		completeAccountText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// goBack runs before startActivity, so the tip closes first.
				goBack();
				Intent intent = HomeTabActivity.newIntent(mContext, 0);
				startActivity(intent);
			}
		});

		// 5秒后自动关闭提示
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				goBack();
			}
		}, 5000);

		return tipsView;
	}
}
