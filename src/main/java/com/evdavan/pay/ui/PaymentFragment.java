/*
 * Shows the order page in a WebView and tracks in payStatus whether payment finished, where 0
 * means done and any other value means not yet. The status comes from three places: a "code="
 * parameter in navigated URLs, a page class read by injected JavaScript after each load, and the
 * Alipay plug-in result sent to the handler. Back and the title-bar button check it to either
 * close at once or ask for confirmation. A JavaScript bridge named "pay" lets the page start the
 * plug-in or log out, but only while a page with the order URL's scheme and host is shown.
 */
package com.evdavan.pay.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evdavan.pay.PaySdk;
import com.evdavan.pay.alipayplugin.MobileSecurePayer;
import com.evdavan.pay.util.Logger;
import com.evdavan.pay.ui.view.ResizeLayout;

import java.net.URLDecoder;

public class PaymentFragment extends BasePaymentFragment implements ResizeLayout.OnResizeListener{
	private int payStatus = 1;
	private String orderForwardUrl;
	private String shownUrl;
	private WebView webView;
	private ProgressDialog progressDialog;
	private MobileSecurePayer securePayer = new MobileSecurePayer();
	/**
	 * Built without a Looper argument, so it handles messages on the thread that created the
	 * fragment, where topLayout can be changed.
	 */
	private Handler handler = new Handler(){
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			// keyboard shown
			case 0:
				topLayout.setVisibility(View.GONE);
				break;
			// keyboard hidden
			case 1:
				topLayout.setVisibility(View.VISIBLE);
				break;
			// Alipay plug-in result; 9000 means paid
			case 1000:
				// Only this substring marks success; any other plug-in result leaves payStatus as
				// it was rather than resetting it.
				if(String.valueOf(msg.obj).contains("resultStatus={9000}")) {
					payStatus = 0;
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected final void readArguments() {
		if(getArguments() != null) {
			orderForwardUrl = getArguments().getString("order_forward_url");
		}
	}

	@Override
	protected final View createContentView() {
		// Each call recreates the WebView and progress dialog, registers the listener again and
		// starts loading from orderForwardUrl.
		rootLayout.setOnResizeListener(this);
		View view = activity.getLayoutInflater().inflate(this.getResourceId("pay_webview", "layout"), null);
		webView = (WebView)view.findViewById(this.getResourceId("lib_pay_webview", "id"));
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在打开网页");
		webView.setWebViewClient(new PaymentWebViewClient());
		webView.setWebChromeClient(new PaymentChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new ObjectForJS(), "pay");
		webView.loadUrl(orderForwardUrl);
		return view;
	}

	@Override
	protected final void initViews() {
		titleView.setText("支付");
		backButton.setText("返回游戏");
		// Replacing the base class's click listener makes this button skip WebView history and go
		// straight to the payment check.
		backButton.setCompoundDrawables(null, null, null, null);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// 0 means the payment is complete
				if(payStatus != 0){
					showConfirmDialog("支付还未完成，确定要返回游戏？");
				} else {
					closeActivity();
				}
			}
		});
	}
	@Override
	public final void onBackPressed() {
		// WebView history is walked back first; the payment check applies only when there is no
		// page to go back to.
		if(webView.canGoBack()) {
			webView.goBack();
		} else if(payStatus != 0) {
			showConfirmDialog("支付还未完成，确定要返回游戏？");
		} else {
			closeActivity();
		}
	}
	
	@Override
	public void onDestroyView() {
		Logger.log("PaymentFragment", "onDestroyView");
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroyView();
	}

	final class PaymentChromeClient extends WebChromeClient{
		@Override
		public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setMessage(message).setPositiveButton("确定", null);
			AlertDialog dialog = b.create();
			dialog.show();
			result.confirm();
			return true;
		}
		@Override
		public final boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			new AlertDialog.Builder(context).setMessage(message).setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							result.cancel();
						}
					}).create().show();
			return true;
		}
	}
	/***
	 *响应键盘弹出事件，切换topbar显示
	 */
	@Override
	public void onResize(int w, int h, int oldw, int oldh) {
		// Only a height change with an unchanged width counts as a keyboard event; for example
		// 1080x1920 to 1080x1100 sends 0 and hides the title bar, and the change back sends 1. A
		// rotation changes the width and is ignored.
		if(w == oldw) {
			Message msg = new Message();
			if(h < oldh) {
				msg.what = 0;
			} else {
				msg.what = 1;
			}
			handler.sendMessage(msg);
		}
	}
	final class PaymentWebViewClient extends BaseWebViewClient{
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}
		@Override
		public final boolean handleUrl(WebView view, String url) {
			String decodedUrl = url;
			try{
				// Example: a URL ending "?order=5&code=0" splits into "order=5" and "code=0", so
				// payStatus becomes 0. Only the first parameter containing "code=" is used; a
				// non-numeric value throws, is caught, and leaves payStatus unchanged.
				decodedUrl = URLDecoder.decode(decodedUrl);
				String paras[] = decodedUrl.substring(decodedUrl.indexOf("?")+1).split("\\&");
				if(paras != null && paras.length > 0) {
					for(String para : paras) {
						if(para.contains("code=")) {
							payStatus = Integer.parseInt(para.substring(para.indexOf("=") + 1));
							break;
						}
					}
				}
			}catch(Exception e){
                e.printStackTrace();
			}

			// Reaching the return page ends the activity with RESULT_OK, and returning true keeps
			// the WebView from loading it.
			if(decodedUrl.contains("/m/charge/ret")) {
				view.stopLoading();
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
				return true;
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			shownUrl = url;
			//获取支付结果
			view.loadUrl("javascript:window.pay.readEvdavanPayState(document.getElementsByTagName('section')[0].getAttribute('class'));");
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			shownUrl = url;
			Logger.log("PaymentFragment", url);
			if(progressDialog != null && !progressDialog.isShowing()){
				progressDialog.show();
			}
		}
	}
	/**
	 * Whether the page shown now, as the WebView reports it to the client while it navigates, is on the
	 * payment page's own site (scheme, host and port).
	 */
	private boolean isPaySiteShown() {
		// String.valueOf turns a null shownUrl into "null", which has no scheme, so the check
		// fails until a page has started.
		Uri shown = Uri.parse(String.valueOf(shownUrl));
		Uri paySite = Uri.parse(orderForwardUrl);
		return TextUtils.equals(shown.getScheme(), paySite.getScheme()) && TextUtils.equals(shown.getAuthority(), paySite.getAuthority());
	}
	/*
	 * javascript调用java; only the payment page's own site may pay or log out through it
	 */
	class ObjectForJS {
		@JavascriptInterface
		public void callAlipayPlugin(final String orderInfo) {
			Logger.log(orderInfo);
			// Bridge methods are not called on the UI thread, so the site check and the payment
			// are posted to the handler, on the same thread where the WebView client writes
			// shownUrl.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					if(isPaySiteShown()) {
						securePayer.pay(orderInfo, handler, 1000, getActivity());
					}
				}
			});
		}
		@JavascriptInterface
		public void readEvdavanPayState(final String payState) {
			Logger.log(payState);
			if("notice success".equals(payState)) {
				payStatus = 0;
			} else if("notice".equals(payState)) {
				payStatus = 1;
			}
		}

		@JavascriptInterface
		public void callbackOnTokenInvalid(){
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(isPaySiteShown()) {
						PaySdk.getInstance().logout();
					}
				}
			});
		}
	}
}
