/*
 * Builds a web page for subclasses. It inflates the layout, turns JavaScript on and wraps the
 * close button before it hands control to loadWebPage. The inner client is the only route by which
 * URLs reach the subclass.
 */
package com.evdavan.sdk.ui;

import android.view.View;
import android.webkit.WebView;

/**
 * A page showing a WebView under a close button. onInitView builds it and then calls loadWebPage,
 * where the subclass sets its BaseWebViewClient and loads its URL.
 */
public abstract class BaseWebFragment extends BaseFragment {

	protected WebView webView;
	protected DeleteView deleteView;

	protected abstract void loadWebPage();

	@Override
	protected View onInitView(View view) {
		// Inflated with a null parent, so no parent applies the root's layout params here; the
		// inflated view is what onInitView returns.
		View content = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_webview"), null);
		webView = (WebView) content.findViewById(getResViewId("lib_webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		deleteView = new DeleteView(content.findViewById(getResViewId("lib_top_delete")));
		// Runs after webView and deleteView are assigned, so a subclass can use both inside
		// loadWebPage; called any earlier, it would see them null.
		loadWebPage();
		return content;
	}

	/** The close button above the page. */
	public static final class DeleteView {
		private final View view;

		DeleteView(View view) {
			this.view = view;
		}

		public void setDeleteListener(View.OnClickListener listener) {
			view.setOnClickListener(listener);
		}
	}

	/** Hands each URL the page goes to to handleUrlLoading. */
	public abstract class BaseWebViewClient extends com.evdavan.sdk.ui.BaseWebViewClient {

		public BaseWebViewClient() {
			// An inner class, so it needs an enclosing fragment instance; it hands that fragment's
			// mContext to the base client.
			super(mContext);
		}

		public abstract boolean handleUrlLoading(WebView view, String url);

		@Override
		public final boolean handleUrl(WebView view, String url) {
			return handleUrlLoading(view, url);
		}
	}
}
