/*
 * A process-wide singleton that apps and games call to set up the SDK, log in, check the stored
 * account, pay, share and open account screens, handing most work to AccountManager, PaySdk,
 * ReportManager and activities. The login, share, pay and validation listeners are each kept in
 * one field; a call that stores a listener replaces the previous one, and later results go to
 * whatever listener is stored at that moment. Login runs as a LoginTask, which checks the stored
 * account's token through ApiService in the background. Its onPostExecute then either reports
 * success or opens a login or account screen chosen by mPlatformLoginType. initAppInfo must run
 * first: login, validation, payment and the account screens check for app info and only fail or
 * log without it, while isLogining stops loginForApp and loginForGame from starting a second
 * LoginTask.
 */
package com.evdavan.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdavan.pay.PaySdk;
import com.evdavan.pay.bean.Order;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.report.CrashHandler;
import com.evdavan.sdk.report.ReportManager;
import com.evdavan.sdk.ui.HomeTabActivity;
import com.evdavan.sdk.ui.cooperation.CooperationActivity;
import com.evdavan.sdk.ui.login.GameActivateActivity;
import com.evdavan.sdk.ui.login.LoginActivity;
import com.evdavan.sdk.ui.login.StartAccountActivity;
import com.evdavan.sdk.ui.login.TemporaryAccountTipsActivity;
import com.evdavan.sdk.ui.share.ShareActivity;
import com.evdavan.sdk.util.DensityUtils;
import com.evdavan.sdk.util.LoadingDialog;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util2.ResourceUtils;

import java.util.HashMap;
import java.util.List;

public class EvdavanPlatform implements CoreInterface,Proguard {

    private static final String TAG = "EvdavanPlatform";
	/**
	 * Each listener field holds only the most recent listener passed in; when the field is null,
	 * the result is logged (login, pay, validation) or dropped (share).
	 */
	private OnLoginListener mOnLoginListener;
	private OnShareListener mOnShareListener;
	private OnPayProcessListener mOnPayProcessListener;
	private OnValidAccountListener mOnValidAccountListener;
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and every caller
	 * shares the same listeners and flags.
	 */
	private static EvdavanPlatform INSTANCE = new EvdavanPlatform();
	/**
	 * Cleared by the first getValidAccount call so that path sends its start report once for the
	 * singleton; initAppInfo sends its own regardless.
	 */
	private boolean isFirstStart = true;
	/**
	 * Set by login and cleared by getValidAccount; switchAccount reuses it to repeat the last kind
	 * of login.
	 */
	private boolean isGame;
	/**
	 * True from LoginTask construction until its onPostExecute ends or the loading dialog cancels
	 * it; while set, loginForApp and loginForGame only reset the login type.
	 */
	private boolean isLogining;
	/**
	 * Values of mPlatformLoginType; in LoginTask the two unique types reopen their own login
	 * screen whether the status is 2 or 3.
	 */
	public static final short NORMAL_LOGIN = 0;
	public static final short EVDAVAN_LOGIN_UNIQUE = 1;
	public static final short TORTATIX_LOGIN_UNIQUE = 2;
	/**
	 * Read by LoginTask to pick the login screen when auto login does not finish the login. The
	 * do*Login methods set it, and loginForApp/loginForGame reset it to NORMAL_LOGIN.
	 */
	private short mPlatformLoginType = NORMAL_LOGIN;
	
	/**
	 * Private so INSTANCE stays the only instance.
	 */
	private EvdavanPlatform() {
		super();
	}
	
	/**
	 * Reached from PaySdk's PayStatusCallback in payment; the code is forwarded unchanged.
	 */
	private void finishPay(int code) {
		if(mOnPayProcessListener != null) {
			mOnPayProcessListener.finishPayProcess(code);
		} else {
			Logger.warn(TAG, "OnPayProcessListener is null");
		}
	}
	
	public static EvdavanPlatform getInstance() {
		return INSTANCE;
	}
	
	/**
	 * The LoginTask constructor sets isLogining before execute runs, so the guard in loginForApp
	 * and loginForGame applies at once.
	 */
	private void login(Context context, boolean isGame, boolean autoLogin) {
		this.isGame = isGame;
		new LoginTask(context, autoLogin).execute();
	}
	
	/**
	 * Checks run in order (client installed, then network) and each failure only shows a toast; a
	 * getNetworkType result of -1 counts as a failure. The last argument to shareWebpage is true
	 * only for WEIXIN_SHARE_TO_FRIEND, and any other shareType does nothing.
	 */
	private void shareToWeixin(Context context, short shareType,
			String url, String title, String description, String imageUrl) {
		if(!AccountManager.getInstance().getTencent().isInstalled()) {
			Toast.makeText(context, "未安装微信，请安装微信客户端！", Toast.LENGTH_LONG).show();
		} else if (NetworkHelper.getInstance(context).getNetworkType() == -1) {
			Toast.makeText(context, "网络连接失败，请稍后再试！", Toast.LENGTH_LONG).show();
		} else {
			switch (shareType) {
			case WEIXIN_SHARE_TO_COMMUNITY:
				AccountManager.getInstance().getTencent().shareWebpage(url, title, description, imageUrl, false);
				break;
			case WEIXIN_SHARE_TO_FRIEND:
				AccountManager.getInstance().getTencent().shareWebpage(url, title, description, imageUrl, true);
				break;
			}
		}

	}
	
	/**
	 * Shows the account nickname in a cancelable dialog near the bottom of the screen for five
	 * seconds.
	 */
	private void showDialog(Context context, Account account) {
		String shownName = account.getNick();
		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(ResourceUtils.getResourceId(context, "lib_welcome_toast", "layout"), null);
		TextView usernameTextView = (TextView) view.findViewById(context.getResources().getIdentifier("lib_welcome", "id", context.getPackageName()));
		usernameTextView.setText("" + shownName);

		final Dialog dialog = new Dialog(context, ResourceUtils.getResourceId(context, "LibLoadingDialog", "style"));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(view);

		// Changes to these attributes only take effect once they are written back by setAttributes
		// below.
		android.view.WindowManager.LayoutParams lpWin = dialog.getWindow().getAttributes();
		lpWin.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// Lifts the dialog 20dp above the bottom edge.
		lpWin.y = DensityUtils.dipToPx(context, 20);

		lpWin.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Landscape uses a fixed 380dp width. In portrait on a 720x1280 screen where 380dp
		// converts to 760px, the width becomes min(720, 760) = 720px, so the dialog is never wider
		// than the short side.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			lpWin.width = DensityUtils.dipToPx(context, 380);
		} else {
			lpWin.width = Math.min(Math.min(dm.widthPixels, dm.heightPixels), DensityUtils.dipToPx(context, 380));
		}

		dialog.getWindow().setAttributes(lpWin);

		dialog.show();

		// new Handler() binds to the calling thread's Looper, so showDialog must be called on a
		// thread that has one, normally the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		}, 5000);
	}
	
	/**
	 * Does nothing but log unless an account exists and the app info is set (initAppInfo). Callers
	 * pass tab 0 for home and 1 for forums.
	 */
	private void startAccount(Context context, int defaultTab, String showType) {
		Account acct = getCurrentAccount(context);
		
		if (acct == null || !AccountManager.getInstance().checkAppInfo(context)) {
			Logger.warn(TAG, "no Account or no AppInfo");
		} else {
			Intent intent = HomeTabActivity.newIntent(context, defaultTab);
			// The showType string is passed on as the forum_show_type extra; the callers here pass
			// forum_show_normal or forum_show_customer.
			intent.putExtra("forum_show_type", showType);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Single exit for validation results; a null account means no app info or no valid stored
	 * login.
	 */
	private void validAccount(Account account) {
		if(mOnValidAccountListener != null) {
			mOnValidAccountListener.onValidAccount(account);
		} else {
			Logger.warn(TAG, "OnValidAccountListener is null");
		}
	}
	
	/**
	 * Passes null params, so no share data travels with the bind, unlike the binds started by
	 * shareToQzone and shareToSinaWeibo.
	 */
	public void bindThirdParty(Context context, short type) {
		AccountManager.getInstance().bindThirdParty(context, type, null);
	}

	/**
	 * The listener goes straight to AccountManager and is not stored in this class.
	 */
	public void changeAccountHeadPhoto(Context context, String localPhotoFilePath, OnAccountListener onAccountListener) {
	    AccountManager.getInstance().uploadAvatar(context, localPhotoFilePath, onAccountListener);
	}
	
	public void changeAccountNickname(Context context, String newNickname, OnAccountListener onAccountListener) {
	    AccountManager.getInstance().changeNick(context, newNickname, onAccountListener);
	}
	
	public void chargeTrafficPacket(Context context) {
        context.startActivity(CooperationActivity.createIntent(context, "unicomTrafficPacketChargeFragment"));
    }

	/**
	 * Shows the welcome dialog for any current account, and for a PLATFORM_TEMP account also asks
	 * the server in the background whether to show the temporary-account tips. A null context or
	 * no current account does nothing.
	 */
	public void checkGuestAccount(Context context) {
		if(context != null) {
			Account account = getCurrentAccount(context);
			if(account != null) {
				showDialog(context, account);
				if(account.getPlatform() == Account.PLATFORM_TEMP) {
					new GuestAccountCheckTask(context, account).execute();
				}
			}
		}
	}
	
	/**
	 * Replaces the login listener and sets the login type, so a later LoginTask that cannot
	 * auto-login reopens this same Evdavan screen.
	 */
	public void doEvdavanLogin(Context context, OnLoginListener onLoginListener) {
        mPlatformLoginType = EVDAVAN_LOGIN_UNIQUE;
        mOnLoginListener = onLoginListener;
        LoginActivity.startEvdavanLogin(context, "localLoginFragment");
	}
	
	/**
	 * Like doEvdavanLogin but for the Tortatix screen; neither method checks isLogining or app
	 * info.
	 */
	public void doTortatixLogin(Context context, OnLoginListener onLoginListener) {
	    mPlatformLoginType = TORTATIX_LOGIN_UNIQUE;
	    mOnLoginListener = onLoginListener;
	    LoginActivity.startTortatixLogin(context, "thirdLoginFragment");
	}
	
	/**
	 * Every login outcome passes through here. NetworkHelper is told about success and logout
	 * only, then the same code goes to the stored login listener. Example: logoutAccount passes
	 * PLATFORM_LOGOUT (5), which calls NetworkHelper.onLogout and then finishLoginProgress(5).
	 */
	public void finishLogin(Context context, int code) {
		switch (code) {
		case ResponseCode.PLATFORM_LOGIN_SUCCESS:
			Logger.info(TAG, "ResponseCode.PLATFORM_LOGIN_SUCCES");
			NetworkHelper.getInstance(context).onLoginSuccess();
			break;
		case ResponseCode.PLATFORM_LOGOUT:
			Logger.info(TAG, "ResponseCode.PLATFORM_LOGOUT");
			NetworkHelper.getInstance(context).onLogout();
			break;
		default:
			Logger.info(TAG, "Default");
			break;
		}

		if (mOnLoginListener != null) {
			mOnLoginListener.finishLoginProgress(code);
		} else {
			Logger.warn(TAG, "OnLoginListener is null");
		}
	}
	
	/**
	 * Unlike the other result methods, a missing share listener drops the code without a log.
	 */
	public void finishShare(int code) {
		if (mOnShareListener != null) {
			mOnShareListener.onShareCallBack(code);
		}
	}
	
	public int getAppId() {
		return AccountManager.getInstance().getAppId();
	}
	
	public int getChannelId() {
		return AccountManager.getInstance().getChannelId();
	}

	public Account getCurrentAccount(Context context) {
		return AccountManager.getInstance().getCurrentAccount(context);
	}

	public int getLoginStatus(Context context) {
		return AccountManager.getInstance().getLoginType(context);
	}

	/**
	 * Read by LoginTask.onPostExecute through getInstance() when it picks a screen.
	 */
	public short getPlatformLoginType() {
        return mPlatformLoginType;
    }
	
	public int getScreenOrientation() {
		return AccountManager.getInstance().getScreenOrientation();
	}
	
	/**
	 * The "start" report goes out only on the first call for this instance. If the app info is not set, the
	 * listener is called with null immediately, on the caller's thread.
	 */
	public void getValidAccount(Context context, OnValidAccountListener validAccountListener) {
		// Stored before the checks so both the immediate null result and the task's later result
		// reach this listener.
		mOnValidAccountListener = validAccountListener;
		if(isFirstStart) {
			isFirstStart = false;
			ReportManager.getInstance().sendReport(context, "start");
		}
		
		if(!AccountManager.getInstance().checkAppInfo(context)) {
			validAccount(null);
		} else {
			// Clears isGame, so a later switchAccount logs in as an app unless a game login runs
			// in between.
			isGame = false;
			// ValidAccountTask checks the stored token like LoginTask but never opens UI or
			// fetches the full account.
			new ValidAccountTask(context).execute();
		}
		
	}
	
	/**
	 * Initializes the SDK with the application's info.
	 * @param context
	 * @param appId App ID
	 * @param appKey App Key
	 * @param channelId Channel ID
	 */
	public void initAppInfo(Context context, int appId, String appKey, int channelId) {
		if(context == null) {
			Logger.warn(TAG, "context is null");
		} else {
		    // The application context is passed, so an Activity given by the caller is not the
		    // context handed to AccountManager.
		    AccountManager.getInstance().initAppInfo(context.getApplicationContext(), appId, appKey, channelId);
			PaySdk.getInstance().setAppInfo(appId, appKey, channelId);
			ReportManager.getInstance().init(context);
			// Sends a start report on every call, separate from the once-only report in
			// getValidAccount.
			ReportManager.getInstance().sendReport(context, "start");
			ReportManager.getInstance().sendDeviceInfo(context);
			CrashHandler.getInstance().init(context);
			AccountManager.initStorage();

		}
	}
	
	public void initUnicomPayParams(String softCode, String keys, String company, String gameName) {
        PaySdk.getInstance().setUnicomPayParams(softCode, keys, company, gameName);
    }
	
	public void initWeixin(Context context, String appId) {
		AccountManager.getInstance().initTencent(context, appId);
	}
	
	public boolean isFullScreen() {
	    return AccountManager.getInstance().isFullScreen();
	}
	
	/**
	 * Auto login is on by default.
	 */
	public void loginForApp(Context context, OnLoginListener loginListener) {
		loginForApp(context, loginListener, true);
	}
	
	public void loginForApp(Context context, OnLoginListener loginListener, boolean isAutoLogin) {
	    // The login type is reset even when a login is already running. In that case the new
	    // listener is ignored, the running task reports to the old one, and it picks its screen
	    // with NORMAL_LOGIN.
	    mPlatformLoginType = NORMAL_LOGIN;
		if(!isLogining) {
			// Stored before the app info check so the PLATFORM_LOGIN_FAIL below reaches this
			// listener.
			mOnLoginListener = loginListener;
			// If the app info is not set (initAppInfo), the listener gets PLATFORM_LOGIN_FAIL without
			// any UI.
			if(!AccountManager.getInstance().checkAppInfo(context)) {
				finishLogin(context, ResponseCode.PLATFORM_LOGIN_FAIL);
			} else {
				login(context, false, isAutoLogin);
			}
		}
	}
	
	public void loginForGame(Context context, OnLoginListener loginListener) {
		loginForGame(context, loginListener, true);
	}
	
	/**
	 * Same as loginForApp, except the login is marked as a game login.
	 */
	public void loginForGame(Context context, OnLoginListener loginListener, boolean isAutoLogin) {
	    mPlatformLoginType = NORMAL_LOGIN;
		if(!isLogining) {
			mOnLoginListener = loginListener;
			if(!AccountManager.getInstance().checkAppInfo(context)) {
				finishLogin(context, ResponseCode.PLATFORM_LOGIN_FAIL);
			} else {
				login(context, true, isAutoLogin);
			}
		}
	}
	
	/**
	 * With no current account nothing happens and no listener is called.
	 */
	public void logoutAccount(Context context) {
		Account acct = getCurrentAccount(context);
		if (acct != null) {
			AccountManager.getInstance().logout(context, acct);
			finishLogin(context, ResponseCode.PLATFORM_LOGOUT);
		}
	}
	
	/**
	 * This overload leaves the share listener unchanged, so results go to whichever listener an
	 * earlier share call stored. SINGLE_TOP reuses a picker already on top of the stack instead of
	 * starting a second one.
	 */
	public void openPickerToShare(Context context, String title, String shareUrl, String content, String pictureLinkUrl, String localPicturePath) {
		Intent intent = ShareActivity.createIntent(context, "shareMethodPickerFragment");
        intent.putExtra("share_title", title);
        intent.putExtra("share_url", shareUrl);
        intent.putExtra("share_content", content);
        intent.putExtra("share_pic_url", pictureLinkUrl);
        intent.putExtra("share_pic_path", localPicturePath);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
	}
	
	public void openPickerToShare(Context context, String title, String shareUrl, String content, String pictureLinkUrl, String localPicturePath, OnShareListener onShareListener) {
		mOnShareListener = onShareListener;
		openPickerToShare(context, title, shareUrl, content, pictureLinkUrl, localPicturePath);
	}
	
	/**
	 * Needs a current account, the app info (initAppInfo) and an order. Otherwise it only logs, and the listener
	 * is neither stored nor called.
	 */
	public void payment(final Order order, final Context context, OnPayProcessListener onPayProcessListener) {
		Account acct = getCurrentAccount(context);
        if (acct != null && AccountManager.getInstance().getAppInfo() != null && order != null) {
            mOnPayProcessListener = onPayProcessListener;
            // If PaySdk reports a logout during payment, the stored login state is cleared using
            // the context that started the payment.
            PaySdk.getInstance().setUserInfo(acct.getUserId(), acct.getToken(), new PaySdk.LogoutCallback() {

                @Override
                public void onLogout() {
                   AccountManager.getInstance().clearLoginState(context);
                }
            });
            PaySdk.getInstance().setOrder(order);
            // The pay result comes back through finishPay to the listener stored above.
            PaySdk.getInstance().startPay(context, new PaySdk.PayStatusCallback() {

                @Override
                public void onPayResult(int code) {
                    finishPay(code);
                }
            });
        } else {
            Logger.warn(TAG, "not login or no AppInfo or no Order");
        }
	}
	
	/**
	 * Sends PLATFORM_HIDDEN (4) through the login listener; finishLogin leaves NetworkHelper
	 * untouched for this code.
	 */
	public void platformHidden(Context context) {
		Logger.debug(TAG, "platformHidden");
		finishLogin(context, ResponseCode.PLATFORM_HIDDEN);
	}
	
	/**
	 * Logger and PaySdk get the same flag, so SDK and payment logging switch together.
	 */
	public void setDebugMode(boolean useDebugLog) {
	    Logger.setDebugEnabled(useDebugLog);
	    PaySdk.getInstance().setLogEnabled(useDebugLog);
	}
	
	/**
	 * Mirrored into PaySdk so the payment screens follow the same full-screen setting.
	 */
	public void setFullScreen(boolean isFullScreen) {
	    AccountManager.getInstance().setFullScreen(isFullScreen);
	    PaySdk.getInstance().setFullScreen(isFullScreen);
	}
	
	/**
     * Turns the WiFi power lock on or off.
     * @param context
     * @param isOpen true open WiFi lock or false close WiFi lock
     */
    public void setOpenWifiPowerLock(Context context, boolean isOpen) {
        NetworkHelper.getInstance(context).setWifiPowerLock(isOpen);
    }
    
	/**
	 * PaySdk receives the same int as its mode, so the orientation values must mean the same thing
	 * to both.
	 */
	public void setScreenOrientation(int screenOrientation) {
		AccountManager.getInstance().setScreenOrientation(screenOrientation);
		PaySdk.getInstance().setMode(screenOrientation);
	}
	
    /**
     * Requires a current account, whose bind info is read without a null check. If the bind info
     * is not loaded yet, a toast is shown. If Qzone is not bound, the bind starts with the share
     * fields in a map. If it is bound, ShareActivity opens at shareToQzoneFragment with the same
     * fields as extras.
     */
    public void shareToQzone(Context context, String title, String shareUrl, String content, String summary, String pictureLinkUrl) {
		Account currentAcount = getCurrentAccount(context);
		if(currentAcount.getBindInfo() == null) {
			Toast.makeText(context, "暂未获取到用户绑定信息，请稍候再试...", Toast.LENGTH_LONG).show();
		} else if(!getCurrentAccount(context).getBindInfo().isQzoneBind()) {
		    // The map keys are the same names used as intent extras in the bound branch.
		    HashMap<String, String> params = new HashMap<String, String>();
		    params.put("share_title", title);
		    params.put("share_url", shareUrl);
		    params.put("share_content", content);
		    params.put("share_summary", summary);
		    params.put("share_pic_url", pictureLinkUrl);
			AccountManager.getInstance().bindThirdParty(context, BIND_QZONE, params);
		} else {
			Intent intent = ShareActivity.createIntent(context, "shareToQzoneFragment");
	        intent.putExtra("share_title", title);
	        intent.putExtra("share_url", shareUrl);
	        intent.putExtra("share_content", content);
	        intent.putExtra("share_summary", summary);
	        intent.putExtra("share_pic_url", pictureLinkUrl);
			context.startActivity(intent);
		}
	}
	
	public void shareToQzone(Context context, String title, String shareUrl, String content, String summary, String pictureLinkUrl, OnShareListener onShareListener) {
		mOnShareListener = onShareListener;
		shareToQzone(context, title, shareUrl, content, summary, pictureLinkUrl);
	}
	
	/**
	 * Same three-way flow as shareToQzone, keyed on isSinaBind and carrying only the content and
	 * picture path.
	 */
	public void shareToSinaWeibo (Context context, String content,
			String localPicturePath) {
		Account currentAcount = getCurrentAccount(context);
		if(currentAcount.getBindInfo() == null) {
			Toast.makeText(context, "暂未获取到用户绑定信息，请稍候再试...", Toast.LENGTH_LONG).show();
		} else if(!getCurrentAccount(context).getBindInfo().isSinaBind()) {
		    HashMap<String, String> params = new HashMap<String, String>();
		    params.put("share_content", content);
		    params.put("share_pic_path", localPicturePath);
			AccountManager.getInstance().bindThirdParty(context, BIND_SINA, params);
		} else {
			Intent intent = ShareActivity.createIntent(context, "shareToWeiboFragment");
			intent.putExtra("share_content", content);
			intent.putExtra("share_pic_path", localPicturePath);
			context.startActivity(intent);
		}
	}
	
	public void shareToSinaWeibo(Context context, String content,
			String localPicturePath, OnShareListener onShareListener) {
		mOnShareListener = onShareListener;
		shareToSinaWeibo(context, content, localPicturePath);
	}
	
	/**
	 * The two Weixin methods differ only in the share target constant they pass.
	 */
	public void shareToWeixinCommunity(Context context, String shareUrl,
			String title, String content, String iconUrl) {
		shareToWeixin(context, WEIXIN_SHARE_TO_COMMUNITY, shareUrl, title, content, iconUrl);
	}
	
	public void shareToWeixinFriend(Context context, String shareUrl,
			String title, String content, String iconUrl) {
		shareToWeixin(context, WEIXIN_SHARE_TO_FRIEND, shareUrl, title, content, iconUrl);
	}
	
	/**
	 * Gated on the Qzone binding. When it is not bound, bindThirdParty passes no params, so
	 * content and picPath are not handed to the bind flow.
	 */
	public void shareWithQQ(Context context, String content, String picPath) {
		if(getCurrentAccount(context).getBindInfo() == null) {
			Toast.makeText(context, "暂未获取到用户绑定信息，请稍候再试...", Toast.LENGTH_LONG).show();
		} else if(!getCurrentAccount(context).getBindInfo().isQzoneBind()) {
			bindThirdParty(context, BIND_QZONE);
		} else {
			// The upload runs in QqShareTask, and its result is not passed to finishShare.
			new QqShareTask(context, content, picPath).execute();
		}
	}
	
	public void startAccountForum(Context context) {
		startAccount(context, 1, "forum_show_normal");
	}
	
	public void startAccountHome(Context context) {
		startAccount(context, 0, "forum_show_normal");
	}
	
	public void startCustomerForum(Context context) {
		startAccount(context, 1, "forum_show_customer");
	}
	
	/**
	 * Always skips auto login, so LoginTask ends with status 2 or 3 and opens a login screen.
	 */
	public void switchAccount(Context context) {
		// Does not check isLogining or app info, and keeps the current login type and listener.
		login(context, isGame, false);
	}
	
    /**
     * Shows the temporary-account tips only when isRemindNeeded returns true for the account.
     */
    @SuppressWarnings("rawtypes")
    private final class GuestAccountCheckTask extends AsyncTask {
        
        private Context context;
        private Account account;
        
        public GuestAccountCheckTask(Context c, Account a) {
            super();
            context = c;
            account = a;
        }

        protected Object doInBackground(Object... params) {
            // A network call made on the worker thread; onPostExecute unboxes the Boolean it
            // returns.
            ApiService service = new ApiService(context);
            return service.isRemindNeeded(account);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            Boolean rst = (Boolean) result;
            super.onPostExecute(rst);

			if (rst) {
				Intent intent = new Intent(context,
						TemporaryAccountTipsActivity.class);
				context.startActivity(intent);
			}
        }
        
    }
    
	/**
	 * doInBackground returns a status: 1 means auto login finished, 2 means show an account choice
	 * or login screen, and 3 means no saved account exists. The value is a short autoboxed to
	 * Short, which onPostExecute casts back, so changing its type would break that cast.
	 */
	@SuppressWarnings("rawtypes")
	private final class LoginTask extends AsyncTask {

		private Context context;
		private Dialog dialog;
		private boolean autoLogin;

		public LoginTask(Context context, boolean autoLogin) {
			this.context = context;
			this.autoLogin = autoLogin;
			// Set on the caller's thread before execute, so a second login call made right after
			// is already blocked.
			isLogining = true;
		}

		@Override
		protected Object doInBackground(Object... params) {
			DatabaseManager dbm = DatabaseManager.getInstance(context);
			short status;
			// Starts true and is cleared on any failure below, so status 1 requires every check to
			// pass.
			boolean isLastLogined = true;
			
			if (autoLogin) {
				Account acct = dbm.getCurrentLoginAccount();
				ApiService service = new ApiService(context);

	            // An account without a token skips the server check and ends at status 2.
	            if (acct != null && !TextUtils.isEmpty(acct.getToken())) {
	                int rst = service.getUserStatus(acct);
	                // For code 0 the account becomes current before fetchAccount runs. A refreshed
	                // account is then saved through AccountStore and the in-memory current account
	                // is cleared, while a null fetch result fails the auto login.
	                if (rst == 0) {
	                    AccountManager.getInstance().setCurrentAccount(acct);
	                    acct = service.fetchAccount(acct);
	                    if(acct != null) {
	                    	AccountManager.getInstance().setCurrentAccount(null);
		                    AccountStore.saveAccount(context, acct);
	                    } else {
	                    	isLastLogined = false;
	                    }
	                } else if(rst != 10010) {
	                    AccountManager.getInstance().setCurrentAccount(null);
	                    AccountStore.removeOtherTempAccounts(context, acct);
	                    isLastLogined = false;
	                } else {
	                    isLastLogined = false;
	                }

	                if(isLastLogined) {
	                	status = 1;
	                } else {
	                	status = 2;
	                }
	            } else {
	            	status = 2;
	            }
			} else {
				status = 2;
			}
			
			// When auto login did not finish, the saved list decides between 2 and 3. Example:
			// autoLogin false with a null or empty list gives 3, and with one saved account gives
			// 2.
			List<Account> accountList = dbm.getAccountList();
			if(accountList !=null) {
			    Logger.debug("platform", "accountList.size() == " + accountList.size());
			}
			
            // 自动登录，且已自动登录成功，直接报本次登录成功
            if (status == 1) {
                return status;
            }
            
			// 没有已保存的账号时改为展示开始页
			if (status != 1) {
				if(accountList == null || accountList.isEmpty()) {
					status = 3;
				}
			}
			
			return status;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading dialog appears only for auto login. Tapping it cancels the task, and
			// because AsyncTask then skips onPostExecute, the handler resets isLogining itself and
			// the login listener gets no result.
			if(autoLogin) {
				if (dialog == null) {
					dialog = LoadingDialog.createLoadingDialog(this.context, "正在自动登录...", new View.OnClickListener() {

						public void onClick(View paramView) {
							dialog.dismiss();
							cancel(true);
							isLogining = false;
						}
					});
				}

				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
		}

		@Override
		protected void onPostExecute(Object object) {
			Short state = (Short) object;
			
			super.onPostExecute(state);
			
			// Only auto login creates the dialog, so the autoLogin check guards the dismiss.
			if (autoLogin && dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			switch (state) {
				case 1:
					// An inactive account opens GameActivateActivity instead; this path sends no
					// login report and calls no listener.
					if(!getCurrentAccount(context).getActiveState()) {
						Intent intent = new Intent(context, GameActivateActivity.class);
						intent.putExtra("isAutoLogin", true);
						context.startActivity(intent);
						break;
					}
					// On success: the login report is sent, the listener gets
					// PLATFORM_LOGIN_SUCCESS, then AccountManager.onLoginSuccess runs.
					ReportManager.getInstance().sendReport(context, "login");
					finishLogin(context, ResponseCode.PLATFORM_LOGIN_SUCCESS);
					AccountManager.getInstance().onLoginSuccess(context);
					break;
				case 2:
				    // The login type is read now, not when the task started. NORMAL_LOGIN opens
				    // the account picker, and the unique types open their own login screen.
				    switch (getInstance().getPlatformLoginType()) {
                    case NORMAL_LOGIN:
                        StartAccountActivity.startWithTag(context, "selectAccountFragment");
                        break;
                    case EVDAVAN_LOGIN_UNIQUE:
                        LoginActivity.startEvdavanLogin(context, "localLoginFragment");
                        break;
                    case TORTATIX_LOGIN_UNIQUE:
                        LoginActivity.startTortatixLogin(context, "thirdLoginFragment");
                        break;
                    }
					break;
				case 3:
				    // Same as status 2, except NORMAL_LOGIN opens the start page instead of the
				    // account picker.
				    switch (getInstance().getPlatformLoginType()) {
                    case NORMAL_LOGIN:
                        StartAccountActivity.startWithTag(context, "startAccountFragment");
                        break;
                    case EVDAVAN_LOGIN_UNIQUE:
                        LoginActivity.startEvdavanLogin(context, "localLoginFragment");
                        break;
                    case TORTATIX_LOGIN_UNIQUE:
                        LoginActivity.startTortatixLogin(context, "thirdLoginFragment");
                        break;
				    }
					break;
				default:
					break;
			}
			
			// Reset after every status, including those that only open a screen, so a new
			// loginForApp or loginForGame can start while that screen is up.
			isLogining = false;
		}

	}
	
	/**
	 * Uploads with the current account read on the worker thread; onPostExecute does nothing with
	 * the result.
	 */
	@SuppressWarnings("rawtypes")
	final class QqShareTask extends AsyncTask{
	    private Context context;
	    private String content, picPath;
	    
	    public QqShareTask(Context context, String content, String picPath) {
	        this.context = context;
	        this.content = content;
	        this.picPath = picPath;
	    }
	    
        @Override
        protected Object doInBackground(Object... params) {
            ApiService service = new ApiService(context);
            return service.uploadQqPicPost(getCurrentAccount(context), content, picPath);
        }
        protected void onPostExecute(Object obj) {
            super.onPostExecute(obj);
        }
	}
	
	/**
	 * Returns 1 when the stored token passes getUserStatus with code 0, and 0 otherwise; state is
	 * a short so the Short cast in onPostExecute holds.
	 */
	@SuppressWarnings("rawtypes")
	private final class ValidAccountTask extends AsyncTask {
		
		private Context context;
		
		public ValidAccountTask(Context c) {
			super();
			context = c;
		}

		protected Object doInBackground(Object... params) {
			DatabaseManager dbm = DatabaseManager.getInstance(context);
			boolean isLastLogined = true;
			Account acct = dbm.getCurrentLoginAccount();
			ApiService service = new ApiService(context);
			short state = 0;

            if (acct != null && !StringUtil.isEmpty(acct.getToken())) {
                int rst = service.getUserStatus(acct);
                // Status codes are handled as in LoginTask, except that 0 only sets the current
                // account and does not fetch or save it.
                if (rst == 0) {
                    AccountManager.getInstance().setCurrentAccount(acct);
                    state = 1;
                } else if(rst != 10010) {
                    AccountManager.getInstance().setCurrentAccount(null);
                    AccountStore.removeOtherTempAccounts(context, acct);
                    isLastLogined = false;
                } else {
                    isLastLogined = false;
                }

				if (isLastLogined) {
					state = 1;
				}
			}
			
			return state;
		}

		@Override
		protected void onPostExecute(Object result) {
			Short state = (Short) result;
			
			super.onPostExecute(state);
			
			// Status 1 reports the account made current in doInBackground; any other value reports
			// null.
			switch (state) {
			case 1:
				validAccount(getCurrentAccount(context));
				break;
			default:
				validAccount(null);
			}
		}
		
		

	}

    public interface OnAccountListener {
        public void onCallBack(int result);
    }
    
	public interface OnShareListener {
		public void onShareCallBack(int code);
	}
	
	/**
	 * Receives the PaySdk result code unchanged.
	 */
	public interface OnPayProcessListener {
		public void finishPayProcess(int code);
	}
	
	/**
	 * Receives every code passed to finishLogin, including PLATFORM_HIDDEN and PLATFORM_LOGOUT,
	 * not only login results.
	 */
	public interface OnLoginListener {
		public void finishLoginProgress(int code);
	}
	
	/**
	 * Gets null when app info is missing or the stored login is not valid.
	 */
	public interface OnValidAccountListener {
		public void onValidAccount(Account acct);
	}
	
}
