/*
 * Routes each navigated URL to the subclass's handleUrl. After HONEYCOMB_MR2 it is called from
 * shouldOverrideUrlLoading, and its result decides whether the WebView loads the URL; on older
 * versions it is called from onPageStarted and its result is ignored.
 */
package com.evdavan.pay.ui;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdavan.pay.util.NetworkUtil;
import com.evdavan.pay.util.ToastUtil;

public abstract class BaseWebViewClient extends WebViewClient {

	private static boolean isIcsOrLater() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2;
	}
    
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(isIcsOrLater()) {
			return handleUrl(view, url);
		} else {
			return super .shouldOverrideUrlLoading(view, url);
		}
    }

	public abstract boolean handleUrl(WebView view, String url);

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// When NetworkUtil reports type -1, a toast is shown and handleUrl is skipped for this
		// page.
		if (NetworkUtil.getInstance(view.getContext()).getNetworkType() == -1) {
            ToastUtil.showToast(view.getContext(), "请检查网络连接！");
		} else if(!isIcsOrLater()) {
			handleUrl(view, url);
        }
	}
}
