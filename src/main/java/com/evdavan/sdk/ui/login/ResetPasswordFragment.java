/*
 * Lets the user enter and confirm a new password, validates it, then resets it through ApiService
 * for the account passed in the arguments. The confirm handler stores the checked password in
 * newPassword, which ResetPasswordTask reads in the background. On a code of 0 the returned
 * account is saved through AccountStore, and onSuccess reports a login and finishes the activity
 * with RESULT_OK. Typed text and focus are carried across configuration changes in the saved
 * fields.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.report.ReportManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

/**
 * 重置密码界面
 */
public class ResetPasswordFragment extends BaseFragment {

    @ResourceId(name = "lib_new_pwd", type = "id")
    EditText newPasswordInput;
    @ResourceId(name = "lib_check_pwd", type = "id")
    EditText checkPasswordInput;
    @ResourceId(name = "lib_confirm", type = "id")
    private Button confirmButton;

    /**
     * Taken from the account argument. It decides between the email and phone reset calls and is
     * sent along with the new password.
     */
    private String account;
    /**
     * Set only after validation passes, just before ResetPasswordTask starts, and read by that
     * task in doInBackground.
     */
    String newPassword;
    private String savedNewPassword;
    private String savedCheckPassword;
    private boolean newPasswordFocused;
    private boolean checkPasswordFocused;

    @Override
    protected void onInitData() {
        if (getArguments() != null) {
            account = getArguments().getString("account");
        }
    }

    @Override
    protected void onInitTitle() {
        // 中间显示
        mTitleMiddleTextView.setText("重置密码");
    }

    @Override
    protected View onInitView(View parent) {
        // 获取重置密码界面
        View resetPasswordView = mActivity.getLayoutInflater().inflate(
                getResId("lib_fragment_reset_password", "layout"), null);
        // 注入资源
        ViewInjector.inject(this, resetPasswordView);

        // 设置点击事件监听
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each failing check clears this and shows its own toast, so a rejected click
                // shows exactly one message.
                boolean isCanNext = true;
                String newPassword = newPasswordInput.getText().toString().trim();
                String checkPassword = checkPasswordInput.getText().toString().trim();

                // 对密码非空的检测
                if (!StringUtil.isEmpty(newPassword) && !StringUtil.isEmpty(checkPassword)) {

                    // Only the confirmation's length is checked; the equality check below forces
                    // the new password to match it. After trimming, "abc12" (5 characters) or a
                    // 17-character entry fails, while "abcdef" (6) passes.
                    if (checkPassword.length() < 6 || checkPassword.length() > 16) {
                        // 提示密码必须6-16个字符
                        isCanNext = false;
                        ToastUtil.show(mContext, "密码过长或过短（6-16字符）");
                    } else {
                        if (!newPassword.equals(checkPassword)) {
                            //  提示两次输入的密码不一致
                            isCanNext = false;
                            ToastUtil.show(mContext, "两次输入的密码不一致");
                        }
                    }
                } else {
                    isCanNext = false;
                    ToastUtil.show(mContext, "密码不能为空！");
                }
                // 校验通过后提交
                if (isCanNext) {
                    // checkPassword equals the new password at this point, so either value gives
                    // the same result.
                    ResetPasswordFragment.this.newPassword = checkPassword;
                    // 没有网络提示
                    if (NetworkHelper.getInstance(mContext).getNetworkType() == -1) {

                        ToastUtil.show(mContext, "请检查网络连接");
                    } else {
                        new ResetPasswordTask().execute();
                    }
                }
            }
        });

        return resetPasswordView;
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        if (!TextUtils.isEmpty(savedNewPassword)) {
            newPasswordInput.setText(savedNewPassword);
        }
        if (newPasswordFocused) {
            newPasswordInput.requestFocus();
        }
        if (!TextUtils.isEmpty(savedCheckPassword)) {
            checkPasswordInput.setText(savedCheckPassword);
        }
        if (checkPasswordFocused) {
            checkPasswordInput.requestFocus();
        }
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // An empty field is stored as an empty string, so restoring leaves it as the layout made
        // it.
        if (!TextUtils.isEmpty(newPasswordInput.getText().toString())) {
            savedNewPassword = newPasswordInput.getText().toString();
        } else {
            savedNewPassword = "";
        }
        newPasswordFocused = newPasswordInput.isFocused();
        if (!TextUtils.isEmpty(checkPasswordInput.getText().toString())) {
            savedCheckPassword = checkPasswordInput.getText().toString();
        } else {
            savedCheckPassword = "";
        }
        checkPasswordFocused = checkPasswordInput.isFocused();
    }

    /**
     * 重置密码
     */
    final class ResetPasswordTask extends BaseResultTask {

        public ResetPasswordTask() {
            super(mContext, "正在修改密码");
        }

        @Override
        protected final Object doInBackground(Object... params) {
            String json = null;
            ApiService service = new ApiService(ResetPasswordFragment.this.mContext);
            // StringUtil.isEmail picks the route; any other account is treated as a phone number.
            if (StringUtil.isEmail(account)) {
                json = service.resetPasswordByEmail(account, newPassword);
            } else {
                json = service.resetPasswordByPhone(account, newPassword);
            }
            // Parsed whatever the call returned; the account is saved only when the code is 0.
            BaseResult result = ForumJsonParser.parseBaseResult(json);
            // 获取成功
            if (result.getCode() == 0) {
                Account storeAccount = ForumJsonParser.parseUserAccount(json);
                storeAccount.setPlatform(Account.PLATFORM_173);
                // Clears the cached current account before the new one is saved.
                mCorePlatform.setCurrentAccount(null);
                // 保存帐号信息
                AccountStore.saveAccount(ResetPasswordFragment.this.mContext, storeAccount);
            }
            return result;
        }

        @Override
        protected final void onSuccess(BaseResult result) {
            // 发送登录统计
            ReportManager.getInstance().sendReport(ResetPasswordFragment.this.mContext, "login");
            // Closes the whole activity rather than going back one screen.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

}
