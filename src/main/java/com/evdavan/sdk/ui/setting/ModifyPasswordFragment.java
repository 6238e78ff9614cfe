/*
 * Lets a user change the account password. onInitView inflates the layout and injects the three
 * inputs and the confirm button. A click checks the account type, trims and validates the inputs,
 * checks network state and then runs ChangePasswordTask, which calls ApiService.changePassword
 * and, on success, shows a toast and leaves the screen. The account is read once in onInitData and
 * shared with the task. saveDataBeforeConfigurationChanged and restoreDataFromLastConfiguration
 * carry the typed text and the focused input across a configuration change through the saved and
 * focus fields.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

public class ModifyPasswordFragment extends BaseFragment {

    @ResourceId(name = "lib_oldpwd", type = "id")
    private EditText   oldPasswordInput;
    @ResourceId(name = "lib_newpwd", type = "id")
    private EditText   newPasswordInput;
    @ResourceId(name = "lib_checknewpwd", type = "id")
    private EditText   confirmPasswordInput;
    @ResourceId(name = "lib_confirm", type = "id")
    private Button     confirmButton;

    /**
     * Current account from init. It may be null, and then no password request is sent.
     */
    private Account    account;

    /**
     * Untrimmed input text kept across a configuration change; it is an empty string when the
     * field was empty.
     */
    private String     savedOldPassword;
    private String     savedNewPassword;
    private String     savedConfirmPassword;

    /**
     * Records which input had focus when the state was saved.
     */
    private boolean    oldPasswordFocused;
    private boolean    newPasswordFocused;
    private boolean    confirmPasswordFocused;

    // 检验输入密码是否正确
    private boolean verifyPasswords(String oldPassword, String newPassword, String confirmPassword) {
        // Checks emptiness, then length, then match, and shows only the first rule that fails. The
        // old and new passwords must be 6 to 16 characters; the confirmation's length follows from
        // having to equal the new one. For example, old 'abc' fails the length rule even if the
        // new pair matches, while new 'abcdef' with confirm 'abcdeg' passes length but fails the
        // match.
        boolean isValid = false;
        if (StringUtil.isEmpty(oldPassword) || StringUtil.isEmpty(newPassword) || StringUtil.isEmpty(confirmPassword)) {
            ToastUtil.show(mContext, "密码不能为空！");
        } else if (oldPassword.length() < 6
                || oldPassword.length() > 16
                || newPassword.length() < 6
                || newPassword.length() > 16) {
            ToastUtil.show(mContext, "密码过长或过短（6-16字符）");
        } else if (!newPassword.equals(confirmPassword)) {
            ToastUtil.show(mContext, "两次输入的密码不一致");
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    protected void onInitData() {
        account = mCorePlatform.getCurrentAccount(mContext);
    }

    @Override
    protected void onInitTitle() {
        mTitleMiddleTextView.setText("修改密码");
    }

    @Override
    protected View onInitView(View view) {
        view = mActivity.getLayoutInflater().inflate(
                getResId("lib_fragment_modifypwd", "layout"), null);
        ViewInjector.inject(this, view);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                boolean canModify = false;
                // A platform other than PLATFORM_173 marks a third-party login, which has no password
                // here, so the inputs are not read at all.
                if (account != null && account.getPlatform() != Account.PLATFORM_173) {
                    ToastUtil.show(mContext, "第三方账号不能修改密码！");
                } else {
                    // Inputs are trimmed, so leading or trailing spaces neither count toward the
                    // length nor reach the server.
                    String oldPassword = oldPasswordInput.getText().toString().trim();
                    String newPassword = newPasswordInput.getText().toString().trim();
                    String confirmPassword = confirmPasswordInput.getText().toString().trim();
                    canModify = verifyPasswords(oldPassword, newPassword, confirmPassword);
                    // With a null account, validation still runs and shows its toasts, but no
                    // request is sent.
                    if (canModify && account != null) {
                        NetworkHelper networkHelper = NetworkHelper.getInstance(mContext);
                        // A network type of -1 shows the connection toast instead of starting the
                        // task.
                        if (networkHelper.getNetworkType() == -1) {
                            ToastUtil.show(mContext, "请检查网络连接");
                        } else {
                            new ChangePasswordTask(mContext, oldPassword, newPassword).execute(new Object[0]);
                        }
                    }
                }
            }
        });
        return view;
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        // Text is restored only when non-empty. Focus is requested in field order, so if more than
        // one flag were set, the confirm input would end up holding focus.
        if (!TextUtils.isEmpty(savedOldPassword)) {
            oldPasswordInput.setText(savedOldPassword);
        }
        if (oldPasswordFocused) {
            oldPasswordInput.requestFocus();
        }
        if (!TextUtils.isEmpty(savedNewPassword)) {
            newPasswordInput.setText(savedNewPassword);
        }
        if (newPasswordFocused) {
            newPasswordInput.requestFocus();
        }
        if (!TextUtils.isEmpty(savedConfirmPassword)) {
            confirmPasswordInput.setText(savedConfirmPassword);
        }
        if (confirmPasswordFocused) {
            confirmPasswordInput.requestFocus();
        }
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        // Saves the untrimmed text; trimming happens only on submit.
        if (!TextUtils.isEmpty(oldPasswordInput.getText().toString())) {
            savedOldPassword = oldPasswordInput.getText().toString();
        } else {
            savedOldPassword = "";
        }
        oldPasswordFocused = oldPasswordInput.isFocused();

        if (!TextUtils.isEmpty(newPasswordInput.getText().toString())) {
            savedNewPassword = newPasswordInput.getText().toString();
        } else {
            savedNewPassword = "";
        }
        newPasswordFocused = newPasswordInput.isFocused();

        if (!TextUtils.isEmpty(confirmPasswordInput.getText().toString())) {
            savedConfirmPassword = confirmPasswordInput.getText().toString();
        } else {
            savedConfirmPassword = "";
        }
        confirmPasswordFocused = confirmPasswordInput.isFocused();
    }

    /**
     * Carries the trimmed passwords into the request and reads the fragment's account field when
     * the request is made.
     */
    final class ChangePasswordTask extends BaseResultTask {
        private String oldPassword;
        private String newPassword;

        public ChangePasswordTask(Context context, String oldPassword, String newPassword) {
            super(context, "正在验证密码...");
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        /**
         * Only the success outcome is handled in this class; it shows a toast and leaves the
         * screen.
         */
        @Override
        protected final void onSuccess(BaseResult<?> result) {
            ToastUtil.show(ModifyPasswordFragment.this.mContext, "密码修改成功！");
            goBack();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns ApiService.changePassword's result as the task's result.
            ApiService apiService = new ApiService(ModifyPasswordFragment.this.mContext);
            return apiService.changePassword(account, oldPassword, newPassword);
        }
    }
}
