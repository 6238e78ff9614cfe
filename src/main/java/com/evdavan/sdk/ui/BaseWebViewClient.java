/*
 * Sends page navigations to the subclass's handleUrl. Above API 13 (HONEYCOMB_MR2) the call comes
 * from shouldOverrideUrlLoading, and its return value decides whether the WebView loads the URL
 * itself. On older versions it comes from onPageStarted and the return value is ignored. A network
 * type of -1 shows a toast instead.
 */
package com.evdavan.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.ToastUtil;

/**
 * 处理WebView跳转
 */
public abstract class BaseWebViewClient extends WebViewClient {

    private Context context;


    protected BaseWebViewClient(Context context) {
        this.context = context;
    }


    public abstract boolean handleUrl(WebView view, String url);

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (NetworkHelper.getInstance(context).getNetworkType() == -1) {
            ToastUtil.showToast(context, "请检查网络连接！");
        } else {
            Logger.d("Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
            if (!isModernWebView()) {
                handleUrl(view, url);
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return isModernWebView() ? handleUrl(view, url) : super.shouldOverrideUrlLoading(view, url);
    }


    private static boolean isModernWebView() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2;
    }

}
