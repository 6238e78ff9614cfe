/*
 * Asks for an activation code for the current account. The code shows which account is inactive,
 * with its nick in red bold, and sends the trimmed, non-empty code on a background ActivateTask.
 * On success the account is marked active and saved, a "login" report is sent, the platform is
 * told of the login, and the activity finishes with RESULT_OK. When auto-login was requested, the
 * platform login is also completed. Back and "change account" both log out and route by login
 * type. The input text and its focus survive a configuration change through the saved fields.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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
import com.evdavan.sdk.report.ReportManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

public class GameActivateFragment extends BaseFragment {

    /**
     * Both saved fields are written by saveDataBeforeConfigurationChanged and read back by
     * restoreDataFromLastConfiguration.
     */
    private boolean savedInputFocused;
    private String savedInput;
    /**
     * Stays false when the fragment has no arguments. When true, a successful activation also
     * completes the platform login.
     */
    private boolean autoLogin;

    @ResourceId(name = "lib_input_activation_num", type = "id")
    EditText activationInput;

    @ResourceId(name = "lib_submit", type = "id")
    private Button submitButton;

    @ResourceId(name = "lib_change_other_account", type = "id")
    private Button changeAccountButton;

    @ResourceId(name = "lib_activation_desc", type = "id")
    private TextView activationDesc;

    @Override
    public void onBackPressed() {
        // The account is logged out first. NORMAL_LOGIN returns to the start page,
        // EVDAVAN_LOGIN_UNIQUE to local login and TORTATIX_LOGIN_UNIQUE to third-party login.
        EvdavanPlatform.getInstance().logoutAccount(mContext);
        switch (EvdavanPlatform.getInstance().getPlatformLoginType()) {
            case EvdavanPlatform.NORMAL_LOGIN:
                StartAccountActivity.startAccount(mContext);
                break;
            case EvdavanPlatform.EVDAVAN_LOGIN_UNIQUE:
                LoginActivity.startEvdavanLogin(mContext, "localLoginFragment");
                break;
            case EvdavanPlatform.TORTATIX_LOGIN_UNIQUE:
                LoginActivity.startTortatixLogin(mContext, "thirdLoginFragment");
                break;
        }
        // A login type outside the three cases only logs out and finishes, without opening another
        // page.
        getActivity().finish();
    }

    @Override
    protected void onInitData() {
        setHiddenTopTitle(true);
        if (getArguments() != null) {
            autoLogin = getArguments().getBoolean("isAutoLogin");
        }
    }

    @Override
    protected View onInitView(View rootView) {
        setBackgroundTransparent();
        final View contentView = mActivity.getLayoutInflater().inflate(
                getResId("lib_fragment_game_activate", "layout"), null);
        // Must run before any annotated field is used, because the fields stay null until the
        // inflated view is injected.
        ViewInjector.inject(this, contentView);

        final Account account = mCorePlatform.getCurrentAccount(mContext);
        final String activateDesc = "账号" + account.getNick() + "尚未激活本游戏";
        // indexOf finds the first place the nick occurs. For example, with nick "abc" the
        // two-character prefix puts it at 2, so bold red covers 2 to 5. An empty nick gives an
        // empty span at index 0.
        final int startIndex = activateDesc.indexOf(account.getNick());
        final int endIndex = startIndex + account.getNick().length();
        final SpannableStringBuilder style = new SpannableStringBuilder(activateDesc);
        style.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startIndex, endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        activationDesc.setText(style);

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are stripped, so input of only spaces counts as
                // empty and is rejected below.
                final String verifyCode = activationInput.getText().toString().trim();
                boolean isParamFine = true;
                if (TextUtils.isEmpty(verifyCode)) {
                    isParamFine = false;
                    ToastUtil.show(mContext, "激活码输入不能为空");
                }
                if (isParamFine) {
                    new ActivateTask(verifyCode).execute();
                }
            }
        });

        changeAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switching accounts reuses the back path, so it also logs out and routes by login
                // type.
                onBackPressed();
            }
        });

        return contentView;
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        // An empty saved value leaves the field untouched, and the saved focus is restored
        // separately below.
        if (!TextUtils.isEmpty(savedInput)) {
            activationInput.setText(savedInput);
        }

        if (savedInputFocused) {
            activationInput.requestFocus();
        }
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        // An empty field is stored as "" rather than null, which the restore step then skips.
        if (!TextUtils.isEmpty(activationInput.getText())) {
            savedInput = activationInput.getText().toString();
        } else {
            savedInput = "";
        }
        savedInputFocused = activationInput.isFocused();
    }

    /**
     * Runs the submit request in doInBackground under a progress message. onSuccess is driven by
     * BaseResultTask with the result.
     */
    final class ActivateTask extends BaseResultTask {

        private String activationCode;

        public ActivateTask(String activationCode) {
            super(GameActivateFragment.this.mContext, "正在发送请求，请稍候...");
            this.activationCode = activationCode;
        }

        @Override
        protected final Object doInBackground(Object... args) {
            return (new ApiService(mContext)).submitVerifyCode(mContext, activationCode);
        }

        @Override
        protected final void onSuccess(BaseResult result) {
            // The current account is fetched again here, because the one read when the view was
            // built is local to onInitView.
            final Account account = mCorePlatform.getCurrentAccount(mContext);
            account.setActiveState(true);
            // The active flag is saved before the platform's onLoginSuccess runs, so later reads
            // of the stored account already see it as active.
            AccountStore.saveAccount(mContext, account);

            ReportManager.getInstance().sendReport(mContext, "login");

            mCorePlatform.onLoginSuccess(mContext);

            // RESULT_OK goes back to whichever activity started GameActivateActivity for a result.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();

            if (autoLogin) {
                EvdavanPlatform.getInstance().finishLogin(mContext, ResponseCode.PLATFORM_LOGIN_SUCCESS);
            }
        }
    }
}
