/*
 * Collects an email address or mobile number for one of three flows, chosen by the
 * extra_fragment_type argument: registration (0), forgotten password (1) and temporary account
 * upgrade (2). onInitTitle and onInitView depend on the fields that onInitData reads from the
 * arguments. The confirm button checks the text and the network. It then starts SendCodeTask for
 * flow 1 or AccountCheckTask for flows 0 and 2. Each task queries ApiService in the background
 * and, on success, switches fragment with the account in a Bundle. The typed text and focus are
 * kept in fields across a configuration change.
 */
package com.evdavan.sdk.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

public class AccountInputFragment extends BaseFragment {

  /**
   * Flow selector: 0 registration, 1 forgotten password, 2 temporary account upgrade, as the
   * titles in onInitTitle show. It stays 0 when the fragment has no arguments.
   */
  int fragmentType = 0;

  /**
   * 0 for phone and 1 for email. It picks the upgrade title and the input hint, and
   * AccountCheckTask forwards it to the next fragment.
   */
  private int updateTempAccountType;

  @ResourceId(name="lib_account", type="id")
  EditText accountInput;

  @ResourceId(name="lib_confirm", type="id")
  private Button confirmButton;

  /** 上次编辑输入的用户名*/
  private String savedAccount;
  /** 上次编辑用户名EditText是否被选中，如果被选中，屏幕旋转后需要恢复选中状态*/
  private boolean savedFocus;


  @Override
  protected void onInitData() {
    setIsSameLayoutBetweenLandAndPort(false);
    if (getArguments() != null) {
      fragmentType = getArguments().getInt("extra_fragment_type");
      updateTempAccountType = getArguments().getInt("update_temp_account_type");
    }
  }

  @Override
  protected void onInitTitle() {
    switch (fragmentType) {
      case 1:
        mTitleMiddleTextView.setText("忘记密码");
        break;
      case 0:
        mTitleMiddleTextView.setText("注册账号");
        break;
      case 2:
        // Any other update type leaves the middle title unset.
        if (updateTempAccountType == 0) {
          mTitleMiddleTextView.setText("使用手机升级账号");
        } else if (updateTempAccountType == 1) {
          mTitleMiddleTextView.setText("使用邮箱升级账号");
        }
        break;
    }
  }

  @Override
  protected View onInitView(View view) {
    LayoutInflater inflater = mActivity.getLayoutInflater();
    int id = getResId("lib_fragment_send_email_or_phone", "layout");
    // The view argument is ignored, and a fresh layout is inflated and returned instead.
    view = inflater.inflate(id, null);

    // Fills the @ResourceId fields from this layout, so it must run before accountInput and
    // confirmButton are used below.
    ViewInjector.injectViews(this, view);

    // The hint follows updateTempAccountType in every flow, so with its default of 0 the
    // registration and password flows also show the phone hint.
    switch (updateTempAccountType) {
      case 0:
        accountInput.setHint("输入你的手机号");
        break;
      case 1:
        accountInput.setHint("输入你的邮箱地址");
        break;
    }

    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final String account = accountInput.getText().toString().trim();

        boolean isValid = false;
        if (StringUtil.isEmpty(account)) {
          ToastUtil.show(mContext, "邮箱或手机号不能为空！");
        } else if ((StringUtil.isEmail(account) || StringUtil.isMobile(account))) {
          isValid = true;
        } else {
          ToastUtil.show(mContext, "邮箱或手机号格式不正确！");
        }
        if (isValid) {
          // A network type of -1 shows the connection toast and starts no task.
          if (NetworkHelper.getInstance(mContext).getNetworkType() == -1) {
            ToastUtil.show(mContext, "请检查网络连接");
          } else {
            switch (fragmentType) {
              case 0:
              case 2:
                new AccountCheckTask(account).execute();
                break;
              case 1:
                // sendType 0 sends by email and 1 by SMS, as SendCodeTask.doInBackground reads it.
                if (StringUtil.isEmail(account)) {
                  new SendCodeTask(account, 0).execute();
                } else if (StringUtil.isMobile(account)) {
                  new SendCodeTask(account, 1).execute();
                }
                break;
            }
          }
        }
      }
    });
    return view;
  }

  /**
   * Forgotten-password step that checks the account name and then sends a code, opening
   * passwordForgotVerificationFragment with the account on success.
   */
  final class SendCodeTask extends BaseResultTask {
    private String account;
    private int sendType;

    public SendCodeTask(String account, int sendType) {
			super(AccountInputFragment.this.mContext, "正在发送，请稍候");
      this.account = account;
      this.sendType = sendType;
		}

    @Override
		protected void onSuccess(BaseResult result) {
      Bundle bundle = new Bundle();
      bundle.putString("account", account);
      switchFragment("passwordForgotVerificationFragment", bundle);
    }

    @Override
    protected Object doInBackground(Object... params) {
      ApiService api = new ApiService(mContext);
      BaseResult result = api.checkUsernameTaken(account);
      // Only code 10008 from the name check leads to a send, and the send call's result replaces
      // the check result.
      if (result.getCode() == 10008) {
        switch (sendType) {
          case 0:
            result = api.sendEmailCode(account);
            break;
          case 1:
            result = api.resendSmsCode(account);
            break;
        }
      } else if (result.getCode() == 0) {
        result.setCode(1);
        switch (sendType) {
          case 0:
            result.setMsg("该邮箱尚未注册！");
            break;
          case 1:
            result.setMsg("该手机号尚未注册！");
            break;
        }
      }
      return result;
    }
  }

  /**
   * Registration and upgrade step that checks whether the account name is taken and, for an email
   * upgrade, also sends a captcha.
   */
  final class AccountCheckTask extends BaseResultTask {
    private String account;
    
    public AccountCheckTask(String account) {
			super(AccountInputFragment.this.mContext, "正在验证账号...");
      this.account = account;
		}

    @Override
		protected void onSuccess(BaseResult result) {
      Bundle bundle = new Bundle();
      bundle.putString("account", account);
      bundle.putInt("extra_fragment_type", fragmentType);
      bundle.putInt("update_temp_account_type", updateTempAccountType);
      // Registration goes to setUserInfoFragment for an email and to registerVerificationFragment
      // otherwise. Flow 1 never starts this task, so it has no case.
      switch (fragmentType) {
        case 0:
          if (StringUtil.isEmail(account)) {
            switchFragment("setUserInfoFragment", bundle);
          } else {
            switchFragment("registerVerificationFragment", bundle);
          }
          break;
        case 2:
          switchFragment("tempAccountUpdateAuthFragment", bundle);
          break;
      }
    }

    @Override
    protected Object doInBackground(Object... params) {
      ApiService api = new ApiService(mContext);
      BaseResult result = api.checkUsernameTaken(account);
      if (fragmentType == 2) {
        // 临时账号升级
        if (result.getCode() == 0) {
          // 账号未被占用，可以绑定
          if (StringUtil.isEmail(account)) {
            // The captcha result replaces the check result. A free phone number returns the check
            // result unchanged.
            result = api.sendEmailCaptcha(mCorePlatform.getCurrentAccount(mContext), account);
          }
        }
      }
      return result;
    }
  }

  @Override
  protected void restoreDataFromLastConfiguration() {
    super.restoreDataFromLastConfiguration();
    // An empty saved value leaves the field as the rebuilt view has it.
    if (!TextUtils.isEmpty(savedAccount)) {
      accountInput.setText(savedAccount);
    }
    if (savedFocus) {
      accountInput.requestFocus();
    }
  }

  @Override
  protected void saveDataBeforeConfigurationChanged() {
    super.saveDataBeforeConfigurationChanged();
    // Empty text is stored as "", which restoreDataFromLastConfiguration skips.
    if (!TextUtils.isEmpty(accountInput.getText().toString())) {
      savedAccount = accountInput.getText().toString();
    } else {
      savedAccount = "";
    }
    savedFocus = accountInput.isFocused();
  }
}
