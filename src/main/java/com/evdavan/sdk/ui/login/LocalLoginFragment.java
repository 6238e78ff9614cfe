/*
 * Shows the account-and-password login screen, checks the input, and runs LoginTask to log in. A
 * login with a code of 0 and a user status of 0 is stored through AccountStore. onSuccess then
 * either completes the login and leaves the screen, or opens activation when the account is not
 * active. When opened with isEvdavanLoginUnique, both success and back report to
 * EvdavanPlatform.finishLogin. Landscape and portrait use different layouts, so field text and
 * focus are copied out in saveDataBeforeConfigurationChanged and put back in
 * restoreDataFromLastConfiguration.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ResponseCode;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.report.ReportManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

/**
 * 本地账号登陆界面
 */
public class LocalLoginFragment extends BaseFragment {

    /**
     * Filled by ViewInjector.inject in onInitView from the id named in the annotation, and null
     * before that runs.
     */
    @ResourceId(name = "lib_account", type = "id")
    EditText accountInput;
    @ResourceId(name = "lib_password", type = "id")
    EditText passwordInput;
    @ResourceId(name = "lib_forget_password", type = "id")
    private TextView forgetPasswordView;
    @ResourceId(name = "lib_register", type = "id")
    private Button registerButton;
    @ResourceId(name = "lib_login_button", type = "id")
    private Button loginButton;

    /**
     * Holds the account from the arguments, and later the account text saved across a
     * configuration change. It is written back into accountInput only when non-empty.
     */
    private String accountName;
    /**
     * Raw password text kept across a configuration change, separate from the trimmed password
     * LoginTask sends.
     */
    private String password;
    private boolean accountFocused;
    private boolean passwordFocused;
    /**
     * True when the arguments set isEvdavanLoginUnique. It makes both back and a successful login
     * call EvdavanPlatform.finishLogin.
     */
    private boolean uniqueLogin;

    /**
     * Calls super first. finishLogin with PLATFORM_HIDDEN is sent only when the screen was opened
     * as the unique login; otherwise back just goes back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(uniqueLogin){
            EvdavanPlatform.getInstance().finishLogin(mContext, ResponseCode.PLATFORM_HIDDEN);
        }
    }

    @Override
    protected void onInitData() {
        // 横竖屏使用不同布局
        setIsSameLayoutBetweenLandAndPort(false);

        // Without arguments the account stays null and uniqueLogin false, so nothing is prefilled
        // and no finish call is made.
        if (getArguments() != null) {
            accountName = getArguments().getString("account");
            uniqueLogin = getArguments().getBoolean("isEvdavanLoginUnique");
        }
    }

    @Override
    protected void onInitTitle() {
        // 中间显示
        mTitleMiddleTextView.setText("用户登录");
    }

    @Override
    protected View onInitView(View parent) {
        // 获取本地用户界面
        View localLoginView = mActivity.getLayoutInflater().inflate(
                getResId("lib_fragment_local_login", "layout"), null);
        // 注入资源
        ViewInjector.inject(this, localLoginView);

        if (!TextUtils.isEmpty(accountName)) {
            accountInput.setText(accountName);
        }

        forgetPasswordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same registration activity is started in mode 1 for a forgotten password and
                // in mode 0 for a new account.
                RegisterActivity.startRegister(mContext, 1);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RegisterActivity.startRegister(mContext, 0);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both values are trimmed, so input of only spaces counts as empty and gets the
                // empty-field toast.
                String account = accountInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();

                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    ToastUtil.show(mContext, "账号或密码不能为空！");
                } else {
                    // 没有网络提示
                    if (NetworkHelper.getInstance(mContext).getNetworkType() == -1) {

                        ToastUtil.show(mContext, "请检查网络连接");
                    } else {
                        new LoginTask(mContext, account, password).execute();
                    }
                }
            }
        });

        return localLoginView;
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        // Runs after the new layout is built. A value saved as an empty string leaves that field
        // as the layout made it.
        if (!TextUtils.isEmpty(accountName)) {
            accountInput.setText(accountName);
        }
        if (accountFocused) {
            accountInput.requestFocus();
        }
        if (!TextUtils.isEmpty(password)) {
            passwordInput.setText(password);
        }
        if (passwordFocused) {
            passwordInput.requestFocus();
        }
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        // Empty text is stored as an empty string instead of keeping an older value, so a cleared
        // field stays cleared after rotation.
        if (!TextUtils.isEmpty(accountInput.getText())) {
            accountName = accountInput.getText().toString();
        } else {
            accountName = "";
        }
        accountFocused = accountInput.isFocused();
        if (!TextUtils.isEmpty(passwordInput.getText())) {
            password = passwordInput.getText().toString();
        } else {
            password = "";
        }
        passwordFocused = passwordInput.isFocused();
    }

    /**
     * Logs in with the typed account and password. Only on a code of 0 and a user status of 0 does
     * it make the returned account the stored login.
     */
    final class LoginTask extends BaseResultTask {

        // 登录账号
        private String account;
        // 登录密码
        private String password;

        public LoginTask(Context context, String account, String password) {
            super(context, "正在验证账号和密码...");
            this.account = account;
            this.password = password;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            ApiService service = new ApiService(LocalLoginFragment.this.mContext);
            // 通过用户名和密码登录
            String json = service.loginWithPassword(account, password);
            BaseResult result = null;
            // No response text gives a null result without any parsing.
            if (TextUtils.isEmpty(json)) {
                result = null;
            } else {
                result = ForumJsonParser.parseBaseResult(json);
                if (result.getCode() == 0) {
                    Account user = ForumJsonParser.parseUserAccount(json);
                    // 获取用户的状态
                    int status = service.getUserStatus(user);
                    // Any status other than 0 turns the code from 0 into 10004 and skips saving,
                    // so such an account is never stored.
                    if (status == 0) {
                        user.setPlatform(Account.PLATFORM_173);
                        // The cached account is cleared first, in the same order as in ResetPasswordTask.
                        mCorePlatform.setCurrentAccount(null);
                        // 根据登陆成功保存账号
                        AccountStore.saveAccount(LocalLoginFragment.this.mContext, user);
                    } else {
                        result.setCode(10004);
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onSuccess(BaseResult result) {
            // 发送登录统计
            ReportManager.getInstance().sendReport(LocalLoginFragment.this.mContext, "login");
            // Reads the current account from the core platform rather than the parsed user;
            // doInBackground cleared the cached one before saving.
            Account user = mCorePlatform.getCurrentAccount(LocalLoginFragment.this.mContext);
            // 查询是否已激活
            if (user.getActiveState()) {
                mCorePlatform.onLoginSuccess(LocalLoginFragment.this.mContext);
                // 唯一登录时通知平台登录结束
                if(uniqueLogin){
                    EvdavanPlatform.getInstance().finishLogin(LocalLoginFragment.this.mContext, ResponseCode.PLATFORM_LOGIN_SUCCESS);
                }
                // RESULT_OK tells whoever started the hosting activity that login completed, and
                // goBack then leaves this screen.
                getActivity().setResult(Activity.RESULT_OK);
                goBack();
            } else {
                // 跳转到激活界面
                Intent intent = new Intent(LocalLoginFragment.this.mContext, GameActivateActivity.class);
                getActivity().startActivityForResult(intent, 26);
            }
        }
    }

}
