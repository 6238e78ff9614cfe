/*
 * Shows the quick-start screen and, when the quick-start area is tapped, logs in with a guest
 * account in the background. GuestLoginTask shows a cancellable loading dialog in onPreExecute.
 * Its doInBackground reuses the stored temporary account when that account has a token and the
 * server reports status 0, and registers a new temporary account otherwise. The short result code
 * then drives onPostExecute: 0 shows a failure toast, and 1 either opens game activation or
 * completes the login and closes the activity.
 */
package com.evdavan.sdk.ui.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ResponseCode;
import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.report.ReportManager;
import com.evdavan.sdk.util.AppPreferences;
import com.evdavan.sdk.util.LoadingDialog;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

/**
 * 快速使用页面 .
 */
public class QuickStartFragment extends BaseStartFragment {

    /**
     * 快速开始页面
     */
    @ResourceId(name = "lib_quick_start_layout", type = "id")
    private View quickStartLayout;

    @Override
    protected void onInitData() {
        setHiddenTopTitle(true);
        setIsSameLayoutBetweenLandAndPort(false);
    }

    @Override
    protected View onInitView(View rootView) {
        setBackgroundTransparent();

        View view = mActivity.getLayoutInflater().inflate(
                getResId("lib_fragment_start_account", "layout"), null);
        // Views are injected before bindLoginButtons and the click listener are set up, because
        // both use injected fields.
        ViewInjector.injectIncludingSuper(this, view);

        // 绑定顶部登录模块
        bindLoginButtons();

        // 快速游戏的开始
        quickStartLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A network type of -1 is treated as offline; no task starts and the preference
                // flag is left unchanged.
                if (NetworkHelper.getInstance(mContext).getNetworkType() == -1) {
                    ToastUtil.showToast(mContext, "请检查网络连接");
                } else {
                    // 记录需要显示试玩账号提示
                    AppPreferences.putBoolean(mContext,
                            "is_temp_account_show", true);
                    new GuestLoginTask().execute();
                }
            }
        });


        return view;
    }

    /**
     * 试玩登录异步任务.
     */
    final class GuestLoginTask extends AsyncTask<Integer, Void, Short> {
        /**
         * Built lazily in onPreExecute and dismissed either in onPostExecute or by the dialog's
         * own cancel button.
         */
        private Dialog loadingDialog;
        protected final Short doInBackground(Integer... args) {
            // Stays 0 unless a path below replaces it; codes from registerTempAccount are returned
            // unchanged.
            Short code = 0;

            ApiService apiService = new ApiService(mContext);
            Account tempAccount = DatabaseManager.getInstance(mContext)
                    .getTempAccount();
            if (tempAccount == null) {
                code = AccountManager.getInstance().registerTempAccount();
            } else {
                String token = DatabaseManager.getInstance(mContext)
                        .getToken(tempAccount.getUserId());
                // A stored temporary account without a token cannot be checked with the server, so
                // a new one is registered instead.
                if(TextUtils.isEmpty(token)) {
                    code = AccountManager.getInstance().registerTempAccount();
                } else {
                    tempAccount.setToken(token);

                    // Any status other than 0 also leads to a fresh registration.
                    if(apiService.getUserStatus(tempAccount) == 0) {
                        // The reused temporary account is saved with PLATFORM_TEMP, unlike the
                        // PLATFORM_173 that AccountSetupFragment uses.
                        tempAccount.setPlatform(Account.PLATFORM_TEMP);
                        AccountStore.getInstance().saveAccount(mContext, tempAccount);

                        Account account = mCorePlatform
                                .getCurrentAccount(mContext);
                        // If fetchAccount returns null, code stays 0 even though the temporary
                        // account has already been saved above.
                        Account loginAccount = apiService.fetchAccount(account);
                        if (loginAccount != null) {
                            AccountStore.getInstance().saveAccount(mContext, loginAccount);
                            code = 1;
                        }
                    } else {
                        code = AccountManager.getInstance().registerTempAccount();
                    }
                }
            }
            return code;
        }

        @Override
        protected final void onPostExecute(Short code) {
            super.onPostExecute(code);

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // Codes other than 0 and 1 only dismiss the dialog.
            switch (code) {
                case 0:
                    ToastUtil.showToast(mContext, "登录失败");
                    break;
                case 1:
                    if (!mCorePlatform
                            .getCurrentAccount(mContext).getActiveState()) {
                        // 游戏未激活, 跳转到游戏激活页面
                        Intent intent = new Intent(mContext, GameActivateActivity.class);
                        getActivity().startActivityForResult(intent, 26);
                    } else {
                        // 发送统计
                        ReportManager.getInstance().sendReport(
                                mContext, "login");
                        // finishLogin is called with the success code before onLoginSuccess, and
                        // the activity is closed last.
                        EvdavanPlatform.getInstance().finishLogin(mContext, ResponseCode.PLATFORM_LOGIN_SUCCESS);
                        mCorePlatform.onLoginSuccess(mContext);
                        getActivity().finish();
                    }
                    break;
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // An AsyncTask instance can be executed only once, so this dialog is built at most
            // once per task.
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.createLoadingDialog(mContext,
                        "试玩账号正在登录...", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // cancel(true) may interrupt the background thread, and a
                                // cancelled AsyncTask gets onCancelled instead of onPostExecute,
                                // so the dialog is dismissed here.
                                loadingDialog.dismiss();
                                GuestLoginTask.this.cancel(true);
                            }
                        });
            }
            if(!loadingDialog.isShowing()){
                loadingDialog.show();
            }
        }
    }
}
