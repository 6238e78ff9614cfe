/*
 * Opens a fixed web page in the inherited webView, after installing a client whose
 * handleUrlLoading returns false for every URL.
 */
package com.evdavan.sdk.ui.cooperation;

import android.webkit.WebView;

import com.evdavan.sdk.ui.BaseWebFragment;

public class UnicomTrafficPacketFragment extends BaseWebFragment {

	@Override
	protected final void loadWebPage() {
		webView.setWebViewClient(new BaseWebViewClient() {
			@Override
			public boolean handleUrlLoading(WebView view,
					String url) {
				return false;
			}
		});
		webView.loadUrl("http://m.portal.example/m/jump2.html?target=05");
	}
}
