/*
 * Loads a third-party bind page in a WebView and reads the outcome from its redirect. loadWebPage
 * builds the bind URL from bindType and the account set in onInitData, then installs
 * BindWebViewClient. When the page redirects to a URL containing /m/home, the client parses the
 * query into a BaseResult and handleBindResult acts on it. On code 0 it sets the matching bind
 * flag, saves the account, notifies AccountStore listeners and, if share parameters came with the
 * arguments, starts the Qzone or Sina share. Any other code shows the server message or a default
 * failure toast, and either way the page stops and the screen goes back.
 */
package com.evdavan.sdk.ui.setting;

import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.CoreInterface;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.bean.BindInfo;
import com.evdavan.sdk.net.ApiUrls;
import com.evdavan.sdk.ui.BaseWebFragment;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;

import java.net.URLDecoder;
import java.util.Map;

/**
 * Web page that binds the current account to a third-party service chosen by bindType: BIND_QZONE,
 * BIND_QQ_WEIBO or BIND_SINA. On success it updates the stored bind flags and may continue a pending
 * share.
 */
public class BindThirdPartyFragment extends BaseWebFragment {

    /**
     * Holds CoreInterface.BIND_QZONE, BIND_QQ_WEIBO or BIND_SINA; it picks the bind URL in
     * loadWebPage and the flag and follow-up share in handleBindResult.
     */
    private short              bindType;
    /**
     * Share fields passed under extra_bind_info; when non-null, a successful bind continues
     * straight into the share, reading keys such as share_title, share_content and share_pic_path.
     */
    private Map<String, String> shareParams;

    /**
     * Account captured in onInitData and used only to build the bind URL; handleBindResult reads
     * the current account again instead.
     */
    private Account            account;

    /**
     * Watches the bind page's redirects for the result and cancels any page load that hits an SSL
     * error.
     */
    final class BindWebViewClient extends BaseWebViewClient {

        BindWebViewClient() {
            super();
        }

        @Override
        public final boolean handleUrlLoading(WebView webView, String url) {
            Logger.log("WebViewBindThirdPartyFragment", "url:" + url);
            // Only a redirect to a /m/home URL carries the result; every other URL returns false
            // and loads normally.
            if (url.contains("/m/home")) {
                try {
                    // Decodes the whole URL and keeps what follows the first '?'. For example,
                    // .../m/home?error=0&msg=ok becomes error=0&msg=ok, which splits into error=0
                    // and msg=ok. With no '?', indexOf gives -1 and substring(0) keeps the whole
                    // URL.
                    String decodedUrl = URLDecoder.decode(url);
                    int index = decodedUrl.indexOf("?");
                    decodedUrl = decodedUrl.substring(index + 1);
                    String[] queryParams = decodedUrl.split("&");
                    if (queryParams != null && queryParams.length > 0) {
                        handleBindResult(webView, queryParams);
                    }
                    // Returning true stops the WebView from loading the redirect. If parsing
                    // throws, for example on a non-numeric error value, the failure is shown,
                    // control falls through to false and the page loads.
                    return true;
                } catch (Exception e) {
                    ToastUtil.show(mContext, "绑定失败");
                }
            }
            return false;
        }

        @Override
        public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            sslErrorHandler.cancel();
        }
    }

    /**
     * Shows the server's msg text when present, otherwise a generic bind-failure toast.
     */
    private void showBindError(BaseResult result) {
        if (TextUtils.isEmpty(result.getMsg())) {
            ToastUtil.show(mContext, "绑定失败");
        } else {
            ToastUtil.show(mContext, "" + result.getMsg());

        }
    }

    /**
     * Builds a result from the query pieces and acts on its code. A piece containing error= sets
     * the code through Integer.parseInt, which throws on non-numeric text and lands in the catch
     * of handleUrlLoading. A piece containing msg= sets the message. Values are taken after the
     * first '=', and a later duplicate key overwrites an earlier one. If no error= piece appears,
     * the code stays at whatever a new BaseResult starts with.
     */
    private void handleBindResult(WebView webView, String[] queryParams) {
        BaseResult result = new BaseResult<String>();
        for (String queryParam : queryParams) {
            if (queryParam.contains("error=")) {
                int index = queryParam.indexOf("=");
                String code = queryParam.substring(index + 1);
                result.setCode(Integer.parseInt(code));
            } else if (queryParam.contains("msg=")) {
                int index = queryParam.indexOf("=");
                String msg = queryParam.substring(index + 1);
                result.setMsg(msg);
            }
        }
        Logger.log("WebViewBindThirdPartyFragment", "code= " + result.getCode() + " msg=" + result.getMsg());
        // Code 0 is success; 1 and every other code go to showBindError.
        switch (result.getCode()) {
            case 0:
                ToastUtil.show(mContext, "绑定成功");
                // 更新用户绑定信息
                Account account = mCorePlatform.getCurrentAccount(mContext);
                if (account != null) {
                    BindInfo bindInfo = account.getBindInfo();
                    switch (bindType) {
                        case CoreInterface.BIND_QZONE:
                            bindInfo.setQzoneBind(true);
                            break;
                        case CoreInterface.BIND_QQ_WEIBO:
                            bindInfo.setQQWeiboBind(true);
                            break;
                        case CoreInterface.BIND_SINA:
                            bindInfo.setSinaBind(true);
                            break;
                        default:
                            break;
                    }
                    account.setBindInfo(bindInfo);
                    // 保存更新后绑定信息
                    mCorePlatform.setCurrentAccount(account);
                }
                // Listeners are notified even when there was no current account; they receive
                // whatever getCurrentAccount returns at this point.
                AccountStore.getInstance().notifyListeners(mCorePlatform.getCurrentAccount(mContext));
                // 启动分享
                if (shareParams != null) {
                    // Only Qzone and Sina have a follow-up share, so for BIND_QQ_WEIBO the share
                    // parameters are ignored.
                    switch (bindType) {
                        case CoreInterface.BIND_QZONE: {
                            String title = shareParams.get("share_title");
                            String url = shareParams.get("share_url");
                            String content = shareParams.get("share_content");
                            String summary = shareParams.get("share_summary");
                            String picUrl = shareParams.get("share_pic_url");
                            EvdavanPlatform.getInstance().shareToQzone(mContext, title, url, content, summary, picUrl);
                            break;
                        }
                        case CoreInterface.BIND_SINA: {
                            String content = shareParams.get("share_content");
                            String picPath = shareParams.get("share_pic_path");
                            EvdavanPlatform.getInstance().shareToSinaWeibo(mContext, content, picPath);
                            break;
                        }
                    }

                }
                break;
            case 1:
                showBindError(result);
                break;
            default:
                showBindError(result);
                break;
        }
        // Runs after every code, so the result page is never shown and the fragment closes after
        // both success and failure.
        webView.stopLoading();
        goBack();
    }

    @Override
    protected final void loadWebPage() {
        String bindUrl = null;
        // bindUrl stays null when there is no account or when bindType is none of the BIND_* types.
        if (account != null) {
            switch (bindType) {
                case CoreInterface.BIND_QZONE:
                    bindUrl = ApiUrls.getQzoneBindUrl(account.getUserId(), mCorePlatform.getAppId(), account.getToken());
                    break;
                case CoreInterface.BIND_QQ_WEIBO:
                    bindUrl = ApiUrls.getQQWeiboBindUrl(account.getUserId(), mCorePlatform.getAppId(), account.getToken());
                    break;
                case CoreInterface.BIND_SINA:
                    bindUrl = ApiUrls.getSinaWeiboBindUrl(account.getUserId(), mCorePlatform.getAppId(), account.getToken());
                    break;
            }
        }
        // The client is set before loadUrl so that the very first redirect is already intercepted.
        webView.setWebViewClient(new BindWebViewClient());
        webView.loadUrl(bindUrl);
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            // A missing type key defaults to BIND_SINA. With no arguments at all, bindType keeps
            // its field value of 0.
            bindType = getArguments().getShort("extra_bind_type", CoreInterface.BIND_SINA);
            // The value is null when the key is absent, which skips the follow-up share after
            // binding.
            shareParams = (Map<String, String>) getArguments().getSerializable("extra_bind_info");
        }
        // Read on each onInitData call, so loadWebPage uses the account that was current at init
        // time.
        account = mCorePlatform.getCurrentAccount(mContext);

    }

}
