/*
 * Receives WeChat callbacks and uses no fragment or view of its own. initData gets the WeChat
 * helper from sdkManager and passes it the launching intent with this activity as the event
 * handler. A request then reaches onReq, which shows it in a toast and closes the activity. A
 * response reaches onResp, which ignores it.
 */
package com.evdavan.sdk.tencent;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.ui.BaseFragmentActivity;
import com.evdavan.sdk.util.ToastUtil;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 该类主要用来处理微信的回调
 */
public class HandleWeixinActivity extends BaseFragmentActivity implements
		IWXAPIEventHandler {

	private WeixinShareHelper weixinHelper;

	@Override
	protected final Class<? extends Fragment> getFragmentClass(String tag) {
		// 此处不使用fragment
		return null;
	}

	@Override
	protected final void initView() {
		// 此处不使用fragment
	}

	@Override
	protected final void initData(Intent intent) {
		super.initData(intent);

		weixinHelper = sdkManager.getTencent();
		weixinHelper.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq request) {
		// 处理微信请求
		ToastUtil.show(this, "微信请求:" + request);
		close();
	}

	@Override
	public void onResp(BaseResp response) {
	}

}
