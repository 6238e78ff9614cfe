/*
 * Keeps the account data in DatabaseManager, the AccountManager cache and the registered listeners
 * consistent with each other. Static helpers write an account to the database and make it the
 * current one; the listener list lets other code refresh when the bind info, nick or avatar
 * changes. Two background tasks change the nick and the avatar through ApiService. On success they
 * update the database, the cached account and the listeners, and report a success or failure code
 * to the caller's OnAccountListener.
 */
package com.evdavan.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AvatarUploadResult;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户缓存
 */
public final class AccountStore {

    /**
     * Listeners are notified in registration order. They must not add or remove listeners inside
     * onUpdate, because notifyListeners iterates this list directly.
     */
    private List<AccountListener> listeners;

    private static AccountStore instance = new AccountStore();

    private AccountStore() {
        listeners = new ArrayList<AccountListener>();
    }

    public static AccountStore getInstance() {
        return instance;
    }

    /**
     * 获取最后登录的账号
     * 
     * @return Account
     */
    public static Account getLastAccount(Context context) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        return dbManager.getLastLoginAccount();
    }

    /**
     * 保存用户
     * 
     * @param account
     *            account
     */
    public static void saveAccount(Context context, Account account) {
        // The account is marked as the current login before it is cached and saved, so the stored
        // row carries that flag.
        account.setIsCurrentLoginAccount(Account.IS_CURRENT_LOGIN_ACCOUNT_TRUE);
        AccountManager.getInstance().setCurrentAccount(account);
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        dbManager.saveAccount(account);
    }

    /**
     * 校验昵称
     * 
     * @param context
     *            context
     * @param nick
     *            nick
     * @return boolean
     */
    public static boolean validateNick(Context context, String nick, String currentNick) {

        // Shows a toast for the first rule that fails and returns false. Length is counted in GBK
        // bytes, so each Chinese character counts as two: "张三" (4 bytes) passes, "ab" (2) fails,
        // and nine Chinese characters (18) fail. If GBK is unsupported, the length check is
        // skipped and the nick passes.
        boolean valid = true;
        if (StringUtil.isEmpty(nick)) {
            valid = false;
            ToastUtil.show(context, "昵称不能为空！");
        } else if (nick.equals(currentNick)) {
            valid = false;
            ToastUtil.show(context, "请修改昵称！");
        } else {
            try {
                if (nick.getBytes("GBK").length < 4 || nick.getBytes("GBK").length > 16) {
                    ToastUtil.show(context, "昵称的长度必须为4-16个字符！");
                    valid = false;
                }
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }

        }
        return valid;
    }

    /**
     * 重置账号token
     * 
     * @param context
     * @param account
     */
    public static void resetToken(Context context, Account account) {

        // Clears the token on the given object. It replaces the cached current account only when
        // that user is the database's current login, then marks the token as failed in the
        // database.
        if (account != null) {
            account.setToken("");
            Account current = DatabaseManager.getInstance(context).getCurrentLoginAccount();
            if (current != null && account.getUserId() == current.getUserId()) {
                AccountManager.getInstance().setCurrentAccount(account);
            }
            DatabaseManager.getInstance(context).setTokenError(account);
        }
    }

    /**
     * 添加用户
     * 
     * @param context
     *            context
     * @param account
     *            account
     */
    public static void addAccount(Context context, Account account) {

        // Same steps as saveAccount: mark the account current, cache it and save it.
        account.setIsCurrentLoginAccount(Account.IS_CURRENT_LOGIN_ACCOUNT_TRUE);
        AccountManager.getInstance().setCurrentAccount(account);
        DatabaseManager.getInstance(context).saveAccount(account);
    }

    public static void removeOtherTempAccounts(Context context, Account account) {
        // Deletes every temporary account except the one with this user id.
        DatabaseManager.getInstance(context).deleteOtherTempAccounts(account.getUserId());
    }

    public final void addListener(AccountListener listener) {
        // Null and duplicate registrations are ignored.
        if (null == listener) {
            return;
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void notifyListeners(Account account) {

        for (AccountListener listener : listeners) {
            listener.onUpdate(account);
        }
    }

    public final void removeListener(AccountListener listener) {
        // Removing a listener that was never added does nothing.
        if (null == listener) {
            return;
        }
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public static final class NickUpdateTask extends BaseResultTask {

        private String nick;

        private Account account;

        private Context context;

        private EvdavanPlatform.OnAccountListener listener;

        public NickUpdateTask(Context context, String nick, Account account, EvdavanPlatform.OnAccountListener listener) {
            // The message is passed to BaseResultTask, which shows it while the request runs.
            super(context, "正在修改昵称...");
            this.context = context;
            this.nick = nick;
            this.account = account;
            this.listener = listener;
            // With no account the task is cancelled before it starts.
            if (null == account) {
                this.cancel(true);
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            ApiService apiService = new ApiService(context);
            return apiService.updateNickName(account.getUserId(), nick, account.getToken());
        }

        private void notifyResult(int code) {
            if (listener != null) {
                listener.onCallBack(code);
            }
        }

        @Override
        protected final void onSuccess(BaseResult<?> result) {
            ToastUtil.show(context, "昵称修改成功！");
            // The database is updated first. clearLoginState then resets the stored lastLoginTime,
            // and only after that are the listeners and the caller told of the success.
            DatabaseManager.getInstance(context).updateNickName(account.getUserId(), nick);
            if (account != null) {
                account.setNick(nick);
                AccountManager.getInstance().setCurrentAccount(account);
                AccountManager.getInstance().clearLoginState(context);
                AccountStore.getInstance().notifyListeners(account);
                notifyResult(ResponseCode.PLATFORM_ACCOUNT_UPDATE_SUCCESS);
            } else {
                notifyResult(ResponseCode.PLATFORM_ACCOUNT_UPDATE_FAIL);
            }
        }

        @Override
        protected final void onResultHandled(BaseResult<?> result) {

            notifyResult(ResponseCode.PLATFORM_ACCOUNT_UPDATE_FAIL);
        }
    }

    public static final class AvatarUploadTask extends BaseResultTask {

        private Context context;

        private Account account;

        private String avatarPath;

        private EvdavanPlatform.OnAccountListener listener;

        public AvatarUploadTask(Context context, String avatarPath, Account account, EvdavanPlatform.OnAccountListener listener) {
            super(context, "正在上传头像...");
            this.context = context;
            this.account = account;
            this.avatarPath = avatarPath;
            this.listener = listener;
            if (null == account) {
                this.cancel(true);
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            ApiService apiService = new ApiService(context);
            return apiService.uploadAvatar(account, avatarPath);
        }

        private void notifyResult(int code) {
            if (listener != null) {
                listener.onCallBack(code);
            }
        }

        @Override
        protected final void onSuccess(BaseResult<?> result) {
            // The cast relies on ApiService.uploadAvatar returning an AvatarUploadResult.
            AvatarUploadResult rs = (AvatarUploadResult) result;
            if (!StringUtil.isEmpty(rs.getAvatar())) {
                // move the uploaded file into the image cache under the new avatar's key
                File file = new File(avatarPath);
                String cachePath = ImageLoader.getCachePath(rs.getAvatar());
                // File.renameTo returns false, for example when the source is missing or the move
                // crosses file systems. Failure is then reported and the database is left
                // unchanged.
                boolean success = file.renameTo(new File(cachePath));
                if (success) {
                    if (account != null) {
                        DatabaseManager.getInstance(context).updateAvatar(account.getUserId(), rs.getAvatar());
                        account.setAvatar(rs.getAvatar());
                        AccountManager.getInstance().setCurrentAccount(account);
                        AccountStore.getInstance().notifyListeners(account);
                        ToastUtil.show(context, "头像上传成功！");
                        notifyResult(ResponseCode.PLATFORM_ACCOUNT_UPDATE_SUCCESS);
                    } else {
                        notifyResult(ResponseCode.PLATFORM_ACCOUNT_UPDATE_FAIL);
                    }
                } else {
                    notifyResult(ResponseCode.PLATFORM_ACCOUNT_UPDATE_FAIL);
                }

            } else {
                notifyResult(ResponseCode.PLATFORM_ACCOUNT_UPDATE_FAIL);
            }
        }

        @Override
        protected final void onResultHandled(BaseResult<?> result) {
            // The generic toast is shown only when the result carries no message of its own;
            // failure is always reported.
            if (result != null && TextUtils.isEmpty(result.getMsg())) {
                ToastUtil.show(context, "头像上传失败，请稍后再试！");
            }
            notifyResult(ResponseCode.PLATFORM_ACCOUNT_UPDATE_FAIL);
        }
    }

    public interface AccountListener {

        void onUpdate(Account account);

    }
}
