/*
 * Holds the SDK's process-wide session state in one eagerly created singleton: the app identity,
 * the logged-in account, the forum login and some display settings. initAppInfo writes the app
 * identity to the "preference_app_info" preferences, and checkAppInfo reloads it when the
 * in-memory copy is gone, so the getters keep working after a process restart. The current account
 * is cached in memory and filled from DatabaseManager on first read. Forum credentials live in
 * per-user preferences named by AccountStorage. fetchForumAccount falls back to a network forum
 * login when those credentials are missing or expired. logout and switchAccount drop the cached
 * account and the forum login state.
 */
package com.evdavan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AppInfo;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.bean.BindInfo;
import com.evdavan.sdk.bean.ForumAccount;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.db.DbManager;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.report.ReportManager;
import com.evdavan.sdk.tencent.WeixinShareHelper;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.ui.login.LoginActivity;
import com.evdavan.sdk.ui.login.StartAccountActivity;
import com.evdavan.sdk.util.DeviceInfo;
import com.evdavan.sdk.util.FileUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util2.AccountStorage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * core handler
 */
public final class AccountManager implements CoreInterface {

    // account cache
    private Account currentAccount;
    /**
     * Null until initTencent runs, and returned unchanged by getTencent.
     */
    private WeixinShareHelper tencent;
    /**
     * Null until initAppInfo runs or checkAppInfo restores it from preferences; the getters below
     * depend on that restore.
     */
    private AppInfo appInfo;
    /**
     * Application context captured by initAppInfo. The getters pass it to checkAppInfo, which
     * returns false while it is still null, so before initAppInfo they yield 0 or an empty key.
     */
    private Context appContext;

    /**
     * Empty until fetchForumAccount sets it to a file URL for themedetail.js in the app's data
     * directory.
     */
    private String forumJsPath = "";

    /**
     * Cached forum login. clearLoginState drops it, and loadForumAccount drops it when the stored
     * entries are missing or the cookie is judged invalid.
     */
    private ForumAccount forumAccount;

    /**
     * This field and the two below are only stored and returned here, for other SDK code to read.
     */
    private int platformType;

    private int screenOrientation;

    private boolean fullScreen;
    // 是否支持debug模式
    private boolean debugEnabled = false;

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static AccountManager instance = new AccountManager();

    private AccountManager() {
    }

    public static AccountManager getInstance() {

        return instance;
    }

    public final void setPlatformType(int platformType) {
        this.platformType = platformType;
    }

    /**
     * Updates the existing AppInfo in place, or creates one, and persists all three values so
     * checkAppInfo can restore them in a later process.
     */
    public final void initAppInfo(Context context, int appId, String appKey, int channelId) {
        appContext = context.getApplicationContext();
        if (appInfo == null) {
            appInfo = new AppInfo();
        }
        appInfo.setAppId(appId);
        appInfo.setAppKey(appKey);
        appInfo.setChannelId(channelId);

        // commit writes synchronously, so a checkAppInfo that follows at once finds the keys.
        SharedPreferences.Editor prefsEditor = context.getApplicationContext().getSharedPreferences("preference_app_info", Context.MODE_PRIVATE).edit();
        prefsEditor.putInt("preference_app_id", appInfo.getAppId());
        prefsEditor.putString("preference_app_key", appInfo.getAppKey());
        prefsEditor.putInt("preference_app_channel_id", appInfo.getChannelId());
        prefsEditor.commit();
    }

    /**
     * Returns true when app info is in memory or can be restored. Whether the app id key exists
     * decides the restore. For example, after a restart with appInfo null and "preference_app_id"
     * stored, appInfo is rebuilt and true is returned. With no stored key it logs a warning and
     * returns false.
     */
    public final boolean checkAppInfo(Context context) {
        if (context == null) {
            Logger.w("CorePlatform", "context is null");
            return false;
        } else if (appInfo == null) {
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences("preference_app_info", Context.MODE_PRIVATE);
            if (sp.contains("preference_app_id")) {
                appInfo = new AppInfo();
                appInfo.setAppId(sp.getInt("preference_app_id", 0));
                appInfo.setAppKey(sp.getString("preference_app_key", null));
                appInfo.setChannelId(sp.getInt("preference_app_channel_id", 0));
            } else {
                Logger.w("CorePlatform", "appInfo is null");
                return false;
            }
        }

        return true;
    }

    /**
     * 初始化腾讯开放平台
     * 
     * @param context
     */
    public final void initTencent(Context context, String appId) {

        // Only the first call creates the helper; later calls, even with another appId, keep the
        // first one.
        if (null == tencent) {
            tencent = new WeixinShareHelper(context, appId);
        }
    }

    /**
     * 修改用户昵称
     * 
     * @param context
     *            context
     * @param nick
     *            nick
     */
    public final void changeNick(Context context, String nick, EvdavanPlatform.OnAccountListener listener) {

        // Returns without calling the listener when there is no account, when validateNick rejects
        // the nick (it shows its own toast), or when the network is down.
        Account account = getCurrentAccount(context);
        if (account == null) {
            return;
        }
        if (!AccountStore.validateNick(context, nick, account.getNick())) {
            return;
        }
        if (NetworkHelper.getInstance(context).isNetworkAvailable()) {
            new AccountStore.NickUpdateTask(context, nick, account, listener).execute();
        }
    }

    public static void bindThirdParty(Context context, short bindType, Map<String, String> map) {

        // The context must be an Activity because of the cast below. The result comes back through
        // onActivityResult with request code 34.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("extra_fragment_tag", "webViewBindThirdPartyFragment");
        intent.putExtra("extra_bind_type", bindType);
        intent.putExtra("extra_bind_info", (Serializable) map);
        ((Activity) context).startActivityForResult(intent, 34);
    }

    /**
     * Fetches the account detail in the background and parses it as bind info. A result with code
     * 0 is attached to the cached account, and the AccountStore listeners are told of the change.
     */
    private final class BindInfoTask extends BaseResultTask {

        private Context context;

        public BindInfoTask(Context context) {
            super(context, "", false);
            this.context = context;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            ApiService apiService = new ApiService(context);
            // The account is read when the background work runs, not when the task is created.
            return ForumJsonParser.parseBindInfo(apiService.getAccountDetailSecure(getCurrentAccount(context)));
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Routes through handleResult so that the base class handling in super.handleResult
            // runs before the account is updated.
            handleResult((BaseResult) result);
        }

        @Override
        protected final void handleResult(BaseResult result) {
            super.handleResult(result);
            // Writes to the cached field, not to a value returned by getCurrentAccount. The null
            // check covers a logout that cleared the cache while the request was running.
            if (currentAccount != null && result != null && result.getCode() == 0) {
                BindInfo bindInfo = (BindInfo) result;
                currentAccount.setBindInfo(bindInfo);
                AccountStore.getInstance().notifyListeners(currentAccount);
            }
        }
    }

    /**
     * Fetches the bind info of the account that just logged in (or was refreshed); the share
     * entries wait for it.
     */
    public final void onLoginSuccess(Context context) {
        // Fire and forget: the caller gets no result, and the bind info reaches the AccountStore
        // listeners when the task finishes.
        new BindInfoTask(context).execute();

    }

    /**
     * 设置debug模式启用
     * 
     * @param enabled
     */
    public final void setDebugEnabled(boolean enabled) {
        this.debugEnabled = enabled;
    }

    /**
     * 查询debug模式是否启用
     */
    public final boolean isDebugEnabled() {
        return debugEnabled;

    }

    /**
     * 上传头像
     * 
     * @param context
     *            context
     * 
     * @param path
     *            file
     */
    public final void uploadAvatar(Context context, String path, EvdavanPlatform.OnAccountListener listener) {

        // Like changeNick, this returns without calling the listener when there is no account or
        // no network.
        Account account = getCurrentAccount(context);
        if (account == null) {
            return;
        }
        if (NetworkHelper.getInstance(context).isNetworkAvailable()) {
            new AccountStore.AvatarUploadTask(context, path, account, listener).execute();
        }
    }

    /**
     * 切换账号
     * 
     * @param context
     *            context
     */
    public final void switchAccount(Context context) {

        Account account = getCurrentAccount(context);
        // Only a real account with a positive user id is switched. Otherwise nothing happens, not
        // even the logout callback.
        if (null == account || account.getUserId() <= 0) {
            return;
        }
        // Logging out first means the login screen opened next starts with no cached account and
        // with the forum login time reset.
        logout(context, account);
        // The login screen is chosen by the platform's login type. Any other value opens no
        // screen, but finishLogin below still runs.
        switch (EvdavanPlatform.getInstance().getPlatformLoginType()) {
        case EvdavanPlatform.NORMAL_LOGIN:
            StartAccountActivity.startAccount(context);
            break;
        case EvdavanPlatform.EVDAVAN_LOGIN_UNIQUE:
            LoginActivity.startEvdavanLogin(context, "localLoginFragment");
            break;
        case EvdavanPlatform.TORTATIX_LOGIN_UNIQUE:
            LoginActivity.startTortatixLogin(context, "thirdLoginFragment");
            break;
        }

        EvdavanPlatform.getInstance().finishLogin(context, ResponseCode.PLATFORM_LOGOUT);
    }

    /**
     * 清除登录状态
     * 
     * @param context
     *            context
     */
    public final void clearLoginState(Context context) {
        // Resets lastLoginTime, the value loadForumAccount passes to ForumAccount as the cookie
        // time, and drops the in-memory forum login. Nothing happens when no account is cached or
        // stored.
        Account account = getCurrentAccount(context);
        if (null != account) {
            SharedPreferences.Editor prefs = context.getApplicationContext()
                    .getSharedPreferences(AccountStorage.getAccountPrefsName(account.getUserId()), Context.MODE_PRIVATE).edit();
            prefs.putLong("lastLoginTime", 0);
            prefs.commit();
            forumAccount = null;
        }
    }

    /**
     * 获取登录状态
     * 
     * @param context
     *            context
     * @return 0未登陆 1登陆 2游客登录
     */
    public final int getLoginType(Context context) {
        // Guest accounts map to GUEST_LOGIN and the four listed platforms map to ACCOUNT_LOGIN.
        // Any other platform value, or no account, stays NOT_LOGIN.
        int result = Account.NOT_LOGIN;
        Account account = getCurrentAccount(context);
        if (null != account) {
            switch (account.getPlatform()) {
            case Account.PLATFORM_TEMP:
                // 游客
                result = Account.GUEST_LOGIN;
                break;
            case Account.PLATFORM_173:
            case Account.PLATFORM_QQ:
            case Account.PLATFORM_SINA:
            case Account.PLATFORM_PWRD:
                // 登陆
                result = Account.ACCOUNT_LOGIN;
                break;
            }
        }
        return result;
    }

    /**
     * 获取当前用户对象
     * 
     * @return Account
     */
    public final synchronized Account getCurrentAccount(Context context) {
        // Synchronized, so concurrent first callers query the database only once. If the database
        // has no current login, the field stays null and the query is repeated on the next call.
        if (currentAccount == null) {
            currentAccount = DatabaseManager.getInstance(context).getCurrentLoginAccount();
        }
        // Callers get the value built by Account.newAccount, not the cached field itself; code
        // that changes an account must store it again through setCurrentAccount.
        return Account.newAccount(currentAccount);
    }

    /**
     * 获取SDK版本
     * 
     * @return String
     */
    public static String getSdkVersion() {
        // Fixed SDK version string.
        return "2.0.0";
    }

    public static void initStorage() {
        // Runs only when external storage is mounted. Otherwise FileUtils.basePath keeps whatever
        // value it had, and no directory, cache or database is set up.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                FileUtils.basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/laohulib/";
            }

            if (!TextUtils.isEmpty(FileUtils.basePath)) {
                FileUtils.createDirs(FileUtils.basePath);
                ImageLoader.setCacheDir(FileUtils.basePath + "images/");
                FileUtils.createDirs(ImageLoader.getCacheDir());
                // The .nomedia marker keeps media scanners out of the image cache.
                FileUtils.createFile(ImageLoader.getCacheDir() + ".nomedia");
                // The database is placed under the same base path as the image cache.
                DbManager.init(FileUtils.basePath);
            }

        }
    }

    /**
     * Rebuilds the forum login from the current user's preferences. Both "formhash" and "fid" must
     * be present. getCurrentAccount fills currentAccount first, which is why the field can be read
     * directly below.
     */
    private ForumAccount loadForumAccount(Context context) {
        if (null != getCurrentAccount(context)) {
            SharedPreferences settings = context.getApplicationContext()
                    .getSharedPreferences(AccountStorage.getAccountPrefsName(currentAccount.getUserId()), Context.MODE_PRIVATE);
            if (settings.contains("formhash") && settings.contains("fid")) {
                forumAccount = new ForumAccount();
                forumAccount.setLastCookieTime(settings.getLong("lastLoginTime", 0));
                // The cookie time comes from lastLoginTime, which fetchForumAccount stamps and
                // clearLoginState resets to 0. An invalid cookie clears the cache and yields null,
                // so the caller logs in again.
                if (forumAccount.isCookieInvalid()) {
                    forumAccount = null;
                    return null;
                }
                // The cookie comes from AccountStorage's cookie preferences, not from the "cookie"
                // key that fetchForumAccount writes.
                forumAccount.setCookie(AccountStorage.dumpCookiePrefs(context));
                forumAccount.setGameIcon(settings.getString("gameIcon", ""));
                forumAccount.setfId(settings.getInt("fid", 0));
                forumAccount.setAppFid(settings.getInt("appfid", 0));
                forumAccount.setCustomerFid(settings.getInt("customer_fid", 0));
                forumAccount.setFormHash(settings.getString("formhash", ""));
                forumAccount.setMemberUid(settings.getString("memberId", ""));
                forumAccount.setMemberUserName(settings.getString("memberName", ""));

                return forumAccount;
            } else {
                forumAccount = null;
            }
        }
        return null;
    }

    /**
     * 获取论坛登陆信息
     * 
     * @param context
     *            context
     * @return ForumAccount
     */
    public final ForumAccount fetchForumAccount(Context context) {
        // Uses the stored forum login when it is still valid. Otherwise it calls forumLogin and
        // getThreadScript directly and waits for their results on the calling thread. It returns
        // null when there is no account or the forum login yields nothing.
        Account account = getCurrentAccount(context);
        if (null == account) {
            return null;
        }
        ForumAccount localForumAccount = loadForumAccount(context);
        // The script lives next to the files directory in the app's data directory, and the path
        // is set on every call, including a cache hit.
        String threadJSPath = context.getFilesDir().getParent() + File.separator + "themedetail.js";
        forumJsPath = "file://" + threadJSPath;
        if (null == localForumAccount) {
            ApiService apiService = new ApiService(context);
            currentAccount.getToken();
            // Replaces the cache with the server result, which may be null; in that case nothing
            // is persisted.
            forumAccount = apiService.forumLogin();
            if (null != forumAccount) {
                SharedPreferences.Editor editor = context.getApplicationContext()
                        .getSharedPreferences(AccountStorage.getAccountPrefsName(currentAccount.getUserId()), Context.MODE_PRIVATE).edit();
                editor.putString("cookie", forumAccount.getCookie());
                editor.putString("gameIcon", forumAccount.getGameIcon());
                editor.putInt("fid", forumAccount.getfId());
                editor.putInt("appfid", forumAccount.getAppFid());
                editor.putInt("customer_fid", forumAccount.getCustomerFid());
                editor.putString("formhash", forumAccount.getFormHash());
                editor.putString("memberId", forumAccount.getMemberUid());
                editor.putString("memberName", forumAccount.getMemberUserName());
                // Stamping the current time here starts the cookie age that loadForumAccount
                // checks later.
                editor.putLong("lastLoginTime", System.currentTimeMillis());
                editor.commit();
            }
            Logger.d("CorePlatform", "mForumJSPath = " + forumJsPath);
            try {
                // An empty script file is created so the URL in forumJsPath points at an existing
                // file even when no script is downloaded.
                File file = new File(threadJSPath);
                if (!file.exists()) {
                    file.createNewFile();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // The script is refreshed only when the login result carries no message.
            if (null != forumAccount && TextUtils.isEmpty(forumAccount.getMsg())) {
                ForumAccount fa = forumAccount;
                SharedPreferences sp = context.getApplicationContext()
                        .getSharedPreferences(AccountStorage.getAccountPrefsName(currentAccount.getUserId()), Context.MODE_PRIVATE);
                String oldCode = sp.getString("js_temp_code", "");
                int oldVer = sp.getInt("js_temp_version", 0);
                // A download happens when the server's template code is non-empty and differs from
                // the stored one, or when the versions differ. For example, stored "a"/3 against
                // server "a"/4 downloads; stored "a"/3 against server ""/3 does not.
                if ((!TextUtils.isEmpty(fa.getTempCode()) && !oldCode.equals(fa.getTempCode())) || oldVer != fa.getTempVersion()) {
                    String script = new ApiService(context).getThreadScript(fa.getTempCode(), fa.getTempVersion());
                    if (!TextUtils.isEmpty(script)) {
                        File file = new File(threadJSPath);
                        try (FileWriter writer = new FileWriter(file)) {
                            writer.write(script.toCharArray());
                            writer.flush();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            // On a write failure or an empty script, the code and version are not
                            // saved, so the next fetch tries the download again.
                            return forumAccount;
                        }
                    } else {
                        return forumAccount;
                    }

                    // The code and version are recorded only after the script file was written.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("js_temp_code", fa.getTempCode());
                    editor.putInt("js_temp_version", fa.getTempVersion());
                    editor.commit();
                }
            }

        } else {
            // Cache hit: no network call is made.
            forumAccount = localForumAccount;
        }
        return forumAccount;
    }

    /**
     * 获取论坛登陆缓存数据
     * 
     * @param context
     *            context
     * @return ForumAccount
     */
    public final ForumAccount getForumAccount(Context context) {

        // Never goes to the network; the forum login comes only from memory or preferences.
        if (null == forumAccount) {
            forumAccount = loadForumAccount(context);
        }
        return forumAccount;
    }

    public final void setCurrentAccount(Account account) {
        this.currentAccount = account;
    }

    public final void setCookie(String cookie) {
        // Changes only the in-memory cookie; nothing is persisted.
        if (null != forumAccount) {
            forumAccount.setCookie(cookie);
        }
    }

    /**
     * 更新论坛formhash
     * 
     * @param context
     *            context
     * @param formHash
     *            formHash
     */
    public final void setFormHash(Context context, String formHash) {
        // Needs both a cached forum login and a cached account, and writes only when the hash
        // actually changed.
        if (null != forumAccount && null != currentAccount) {
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences(AccountStorage.getAccountPrefsName(currentAccount.getUserId()), Context.MODE_PRIVATE);
            if (!sp.getString("formhash", "").equals(formHash)) {
                sp.edit().putString("formhash", formHash).commit();
                forumAccount.setFormHash(formHash);
            }
        }
    }

    /**
     * Registers a guest account keyed by the Wi-Fi MAC address, or by the Android ID when the MAC
     * is empty or reading it throws. Returns 1 when the server reports status 0 and the account
     * was stored as the current guest; otherwise it returns 0.
     */
    public final Short registerTempAccount() {
        ApiService api = new ApiService(appContext);
        String mac = null;
        try {
            mac = DeviceInfo.getWifiMacAddress(appContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Account account = api.fetchAccountByMac(TextUtils.isEmpty(mac) ? DeviceInfo.getAndroidId(appContext) : mac);
        if (null == account) {
            return (short) 0;
        }
        if (api.getUserStatus(account) == 0) {
            account.setPlatform(Account.PLATFORM_TEMP);
            AccountStore.getInstance().addAccount(appContext, account);
            // Once this guest is stored as current, every other temporary account is deleted, so
            // only one guest remains.
            AccountStore.getInstance().removeOtherTempAccounts(appContext, account);
            return (short) 1;
        } else {
            return (short) 0;
        }
    }

    /**
     * 注销帐号
     * 
     * @param context
     *            context
     */
    public final void logout(Context context, Account account) {

        // The exit report runs while the account is still cached. clearLoginState must come before
        // the cache is nulled, because it reads the current account to find the preferences to
        // reset.
        ReportManager.getInstance().submitReport(context, "exit", account);
        clearLoginState(context);
        DatabaseManager.getInstance(context).setAccountLogout(account);
        // Nulling the cache makes the next getCurrentAccount query the database again.
        instance.currentAccount = null;
    }

    public final AppInfo getAppInfo() {

        // May return null when nothing was ever stored.
        checkAppInfo(appContext);
        return appInfo;
    }

    public final int getChannelId() {

        // These getters fall back to 0, or to an empty key, when the app info cannot be restored.
        if (!checkAppInfo(appContext)) {
            return 0;
        }

        return appInfo.getChannelId();
    }

    public final int getAppId() {

        if (!checkAppInfo(appContext)) {
            return 0;
        }

        return appInfo.getAppId();
    }

    public final String getAppKey() {

        if (!checkAppInfo(appContext)) {
            return "";
        }

        return appInfo.getAppKey();
    }

    public final String getForumJsPath() {
        return forumJsPath;
    }

    public final WeixinShareHelper getTencent() {

        return tencent;
    }

    public final int getScreenOrientation() {
        return screenOrientation;
    }

    public final void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public final boolean isFullScreen() {
        return fullScreen;
    }

    public final void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public final int getPlatformType() {
        return platformType;
    }

}
