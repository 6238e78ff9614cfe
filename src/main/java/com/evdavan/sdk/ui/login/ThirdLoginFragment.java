/*
 * Runs a web page for third-party sign-in, or for completing the current account's third-party
 * link, chosen by the fragment arguments read in onInitData. loadWebPage builds the start URL from
 * platform and actionType and installs LoginWebViewClient, which intercepts any URL containing
 * "/m/home" and parses its query string. In the completion flow the parsed code and message go
 * into result, the current account is updated and saved, and the message is shown as a toast when
 * the view is destroyed. In the sign-in flow the parsed Account is handed to AccountBindTask,
 * which checks and stores it in the background. Every ending path calls closeLoginPage.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ResponseCode;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ApiUrls;
import com.evdavan.sdk.report.ReportManager;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.ui.BaseWebFragment;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;

import java.net.URLDecoder;

public class ThirdLoginFragment extends BaseWebFragment {

	/**
	 * Read from the arguments, defaulting to PLATFORM_173; it picks the title and start URL and is
	 * written onto saved accounts.
	 */
	private short platform;
	/**
	 * Only the value "account_type_complete" matters: it switches both URL building and redirect
	 * parsing to the completion flow.
	 */
	private String actionType;
	/**
	 * When true, both success and dismissal are also reported to EvdavanPlatform.
	 */
	private boolean uniqueLogin;

	/** 登录回调结果对象 **/
	private BaseResult result = new BaseResult();

	/** 结束登录 **/
	private void closeLoginPage() {
		// Stops any load in progress so the client sees no further URLs while the host activity
		// finishes.
		webView.stopLoading();
		getActivity().finish();
	}

	/**
	 * Carries the Account parsed from the redirect; doInBackground sets the result code (0 or
	 * 10004), and onSuccess, onResultHandled and showUnknownError all end by closing the page.
	 */
	final class AccountBindTask extends BaseResultTask {

		private Account account;

		public AccountBindTask(Account account) {
			super(ThirdLoginFragment.this.mContext, "", false);
			this.account = account;
		}

		@Override
		protected final void showUnknownError() {
			super.showUnknownError();
			closeLoginPage();
		}

		@Override
		protected final void onSuccess(BaseResult<?> baseResult) {
			// 未激活的用户，先跳转到游戏激活页面
			if (!mCorePlatform.getCurrentAccount(mContext).getActiveState()) {
				// Because the activity starts this screen, its result returns to the host activity
				// under request code 26, not to this fragment.
				Intent intent = new Intent(mContext, GameActivateActivity.class);
				getActivity().startActivityForResult(intent, 26);
			} else {
				// 上报
				ReportManager.getInstance().sendReport(mContext, "login");
				//第三方平台登录成功后发送成功的消息
				if(uniqueLogin)
					EvdavanPlatform.getInstance().finishLogin(mContext, ResponseCode.PLATFORM_LOGIN_SUCCESS);
				// 回调
				mCorePlatform.onLoginSuccess(mContext);
			}
			// RESULT_OK is set on both branches, so the caller sees success even while activation
			// is still pending.
			getActivity().setResult(Activity.RESULT_OK);
			closeLoginPage();
		}

		@Override
		protected final void onResultHandled(BaseResult<?> baseResult) {
			ToastUtil.show(mContext, "登录失败，请稍后重试！");
			closeLoginPage();
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			final BaseResult rst = new BaseResult();
			final ApiService service = new ApiService(mContext);
			// Only status 0 saves anything; any other status returns code 10004 with the store
			// untouched.
			if (service.getUserStatus(account) == 0) {
				rst.setCode(0);
				// Overwrites any platform parsed from a "flag=" parameter, so the fragment's own
				// platform is what gets stored.
				account.setPlatform(platform);
				AccountStore.getInstance().saveAccount(mContext, account);
				// A null fetch leaves the account saved just above in place; a non-null one is
				// saved over it.
				final Account fetched = service.fetchAccount(mCorePlatform
						.getCurrentAccount(mContext));
				if (fetched != null) {
					AccountStore.getInstance().saveAccount(mContext, fetched);
				}
			} else {
				rst.setCode(10004);
			}
			return rst;
		}
	}

	final class LoginWebViewClient extends BaseWebViewClient {

		@Override
		public final boolean handleUrlLoading(WebView view,
				String url) {
			// 查询参数中带有 token，只记录问号之前的部分
			int queryStart = url.indexOf("?");
			// Only the part before "?" is logged, so tokens in the query never reach the log.
			Logger.d("ThirdLoginFragment", "url:" + (queryStart >= 0 ? url.substring(0, queryStart) : url));
			// Any other URL skips the block below and returns false.
			boolean isBackUrl = url.contains("/m/home");
			try {
				if (isBackUrl) {
					String decodedUrl = URLDecoder.decode(url);
					int start = decodedUrl.indexOf("?");
					int stop = decodedUrl.length();
					// If the URL has no "?", start is -1, substring(0) returns the whole URL, and
					// it becomes a single parameter.
					String[] queryParams = decodedUrl.substring(start+1, stop).split("&");
					if (queryParams != null && queryParams.length > 0) {
						if (!TextUtils.isEmpty(actionType)
								&& actionType.equals("account_type_complete")) {
							Account account = mCorePlatform
									.getCurrentAccount(mContext);
							// The completion flow reads the code and message by position, not by
							// name: "code=0&msg=ok&nickname=Tom" gives code 0 and message "ok". A
							// non-numeric code or a URL with fewer than two parameters throws, and
							// the catch below turns that into a false return.
							ThirdLoginFragment.this.result.setCode(Integer.parseInt(queryParams[0].substring(queryParams[0].indexOf("=") + 1)));
							ThirdLoginFragment.this.result.setMsg(queryParams[1].substring(queryParams[1].indexOf("=") + 1));
							// Code 0 copies the nickname, writes this fragment's platform, saves
							// the account and returns result 28 to the host activity.
							if (ThirdLoginFragment.this.result.getCode() == 0) {
								Logger.d("ThirdLoginFragment", "bind success");
								for (String queryParam : queryParams) {
									if (queryParam.contains("nickname=")) {
										account.setNick(queryParam.substring(queryParam.indexOf("=") + 1));
									}
								}
								account.setPlatform(platform);
								AccountStore.getInstance().saveAccount(mContext, account);
								getActivity().setResult(28);
							} else if (ThirdLoginFragment.this.result.getCode() == 1) {
								Logger.d("ThirdLoginFragment", "bind failure " + queryParams[0] + " " + queryParams[1]);
							} else if (ThirdLoginFragment.this.result.getCode() == 10010) {
								Logger.d("ThirdLoginFragment", "bind failure " + queryParams[0] + " " + queryParams[1]);
								for (String queryParam : queryParams) {
									if (queryParam.contains("nickname=")) {
										account.setNick(queryParam.substring(queryParam.indexOf("=") + 1));
									} else if (queryParam.contains("flag=")){
										account.setPlatform(Short.parseShort(queryParam.substring(queryParam.indexOf("=") + 1)));
									}
								}
								AccountStore.getInstance().saveAccount(mContext, account);
								mCorePlatform.onLoginSuccess(mContext);
							}
							// Every completion code, including ones not listed, closes the page
							// and consumes the URL; the message is shown later, in onDestroyView.
							closeLoginPage();
							return true;
						}

						// The keys are matched with contains, and the first matching branch wins.
						// "isActive" is matched without "=", and parseBoolean is true only for
						// "true" in any case, so "isActive=1" gives false.
						Account account = new Account();
						for (String queryParam : queryParams) {
							if (queryParam.contains("userId=")) {
								account.setUserId(Integer.parseInt(queryParam.substring(queryParam.indexOf("=") + 1)));
							} else if (queryParam.contains("username=")) {
								account.setUserName(queryParam.substring(queryParam.indexOf("=") + 1));
							} else if (queryParam.contains("nickname=")) {
								account.setNick(queryParam.substring(queryParam.indexOf("=") + 1));
							} else if (queryParam.contains("token=")) {
								account.setToken(queryParam.substring(queryParam.indexOf("=") + 1));
							} else if(queryParam.contains("flag=")){
								account.setPlatform(Short.parseShort(queryParam.substring(queryParam.indexOf("=") + 1)));
							}  else if(queryParam.contains("isActive")) {
								account.setActiveState(Boolean.parseBoolean(queryParam.substring(queryParam.indexOf("=") + 1)));
							}
						}
						// A userId that is missing or not above zero is treated as a failed login.
						if (account.getUserId() > 0) {
							new AccountBindTask(account).execute();
						} else {
							ToastUtil.show(mContext, "登录失败，请稍后重试！");
							closeLoginPage();
						}
					}

					return true;
				}
			} catch (Exception e) {
			}
			// URLs that don't match, and any exception thrown while parsing, return false.
			return false;
		}

		@Override
		public final void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			// Certificate errors always cancel the load; the page never proceeds past them.
			handler.cancel();
		}

	}

	@Override
	protected void onInitTitle() {
		// Any other platform leaves the title text unchanged.
		if (platform == Account.PLATFORM_SINA) {
			mTitleMiddleTextView.setText("新浪微博用户登录");
		} else if (platform == Account.PLATFORM_QQ) {
			mTitleMiddleTextView.setText("QQ用户登录");
		}else if (platform == Account.PLATFORM_PWRD) {
			mTitleMiddleTextView.setText("示例通行证登录");
		}
		
	}

	@Override
	protected void onInitRequest() {
	}

	@Override
	protected void onInitData() {
		super.onInitData();
		Logger.i("devtag", "ThirdLoginFragment onInitData ");
		if(this.getArguments() != null){
			// Every platform except PLATFORM_173 hides the top title bar.
			platform = getArguments().getShort("platform", Account.PLATFORM_173);
			actionType = this.getArguments().getString("action_type");
			if (platform != Account.PLATFORM_173) {
				setHiddenTopTitle(true);
			} else {
				setHiddenTopTitle(false);
			}
			uniqueLogin = this.getArguments().getBoolean("isTortatixLoginUnique");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.i("devtag", "ThirdLoginFragment onDestroyView ");
		// The toast is delayed until teardown and shown only in the completion flow when a message
		// was parsed.
		if(!TextUtils.isEmpty(actionType) && !TextUtils.isEmpty(result.getMsg()) && actionType.equals("account_type_complete")){
			ToastUtil.show(mContext,result.getMsg());//在fragment销毁之时再去显示Toast消息
		}
	}

	@Override
	protected final void loadWebPage() {
		String loadUrl = null;
		
		// Completion URLs need the current account's userId and token. With no current account, or
		// an unlisted platform, loadUrl stays null and is still passed to the WebView.
		if(!TextUtils.isEmpty(actionType) && actionType.equals("account_type_complete")){
			Account account = mCorePlatform.getCurrentAccount(mContext);
			if (account != null) {
				if (platform == Account.PLATFORM_SINA) {
					loadUrl = ApiUrls.weiboCompleteAuthUrl(
							account.getUserId(),
							mCorePlatform.getAppId(),
							account.getToken());
				} else if (platform == Account.PLATFORM_QQ) {
					loadUrl = ApiUrls.qqCompleteAuthUrl(
							account.getUserId(),
							mCorePlatform.getAppId(),
							account.getToken());
				} else if (platform == Account.PLATFORM_PWRD) {
					loadUrl = ApiUrls.moauthUserUrl(
							account.getUserId(),
							mCorePlatform.getAppId(),
							account.getToken());
				}
			}
		} else {
			if (platform == Account.PLATFORM_SINA) {
				loadUrl = ApiUrls.weiboAuthUrl(mCorePlatform.getAppId());
			} else if (platform == Account.PLATFORM_QQ) {
				loadUrl = ApiUrls.qqAuthUrl(mCorePlatform.getAppId());
			} else if (platform == Account.PLATFORM_PWRD) {
				loadUrl = ApiUrls.moauthUrl(mCorePlatform.getAppId());
			}
		}
		
		// The client is installed before loading, so even the first redirect goes through
		// handleUrlLoading.
		webView.setWebViewClient(new LoginWebViewClient());
		webView.loadUrl(loadUrl);
		
		deleteView.setDeleteListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				goBack();
				((LoginActivity)getActivity()).playExitAnimation(ThirdLoginFragment.this.platform);
				if(uniqueLogin)
					EvdavanPlatform.getInstance().platformHidden(mContext);
			}
		});
	}
	@Override
	public void onBackPressed() {
		// Back first walks the web history; only when none is left does it leave the fragment and,
		// for uniqueLogin, notify the platform.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
			if(uniqueLogin)
				EvdavanPlatform.getInstance().platformHidden(mContext);
		}
	}

}
