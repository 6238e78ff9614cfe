/*
 * Lets the user pick one of the accounts saved in the local database and log in with it again.
 * onInitData loads the last used account and creates the popup. onInitView builds the layout and
 * wires the popup list and the click areas. onResume reloads the database list into the accounts
 * list that the adapter and popup share. Picking an item sets currentAccount, and the login area
 * runs SelectedAccountLoginTask. That task reuses a stored token and checks the user status in the
 * background. It then finishes login, opens activation, or sends the user to a login screen for
 * the account's platform.
 */
package com.evdavan.sdk.ui.login;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ResponseCode;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.report.ReportManager;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.pay.util.DensityUtil;
import com.evdavan.sdk.util.LoadingDialog;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.List;

public class AccountSelectFragment extends BaseStartFragment {

	@ResourceId(name = "lib_popup_window_anchor",type = "id")
	View popupAnchor;

	@ResourceId(name="lib_selected_account_layout", type="id")
	private View selectedAccountLayout;

	@ResourceId(name = "lib_platform_tip", type = "id")
	private ImageView platformIcon;

	@ResourceId(name = "lib_name", type = "id")
	TextView nameText;

	@ResourceId(name="lib_login_layout",type="id")
	private View loginLayout;

	@ResourceId(name = "lib_select_account_layout", type="id")
	private View selectAccountLayout;

	protected HiddenPopUp popup;
	private AccountListAdapter accountAdapter;

	/**
	 * Selected account, starting as the last used one from AccountStore. It becomes null when the
	 * removed entry was selected, and is replaced by the fetched account after a successful login.
	 */
	Account currentAccount;
	/**
	 * The same instance is handed to AccountListAdapter, so onResume refills it in place instead
	 * of replacing it once it exists.
	 */
	List<Account> accounts;

	/**
	 * With no account selected, the name is cleared and the platform icon is left as it was.
	 */
	final void refreshSelectedAccount() {
		if (currentAccount != null) {
			setPlatformIcon(currentAccount.getPlatform());
			nameText.setText(currentAccount.getNick());
		} else {
			nameText.setText("");
		}
	}

	/** Shows the account list under the anchor; a long list gets a fixed height. */
	private void showAccountPopup() {
		if (accounts != null && accounts.size() > 0) {
			// Width is the anchor width plus 4dp. Height is set to 200dp once the list has 4
			// entries in portrait or 3 in landscape. For example, 3 accounts get 200dp in
			// landscape but not in portrait.
			popup.setPopupWindowWidth(popupAnchor.getWidth() + DensityUtil.dipToPx(mContext, 4));
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				if (accounts != null && accounts.size() >= 4) {
					popup.setPopupWindowHeight(DensityUtil.dipToPx(mContext, 200));
				}
			} else {
				if (accounts != null && accounts.size() >= 3) {
					popup.setPopupWindowHeight(DensityUtil.dipToPx(mContext, 200));
				}
			}
			popup.showAndHideInMiddle(popupAnchor);
		}
	}

	/**
	 * PLATFORM_TEMP and PLATFORM_173 share one icon; any value that is none of the Account.PLATFORM_*
	 * codes leaves the current icon unchanged.
	 */
	public final void setPlatformIcon(short platform) {
		switch (platform) {
			case Account.PLATFORM_TEMP:
			case Account.PLATFORM_173:
				platformIcon.setImageResource(getResId("lib_platform_tip_173", "drawable"));
				break;
			case Account.PLATFORM_QQ:
				platformIcon.setImageResource(getResId("lib_platform_tip_qq",
						"drawable"));
				break;
			case Account.PLATFORM_SINA:
				platformIcon.setImageResource(getResId("lib_platform_tip_sina",
						"drawable"));
				break;
			case Account.PLATFORM_PWRD:
				platformIcon.setImageResource(getResId("lib_platform_tip_pwrd",
						"drawable"));
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup size depends on orientation and anchor width, so an open popup is hidden
		// rather than kept at a stale size.
		if(popup != null && popup.isShowing()){
			popup.hidePopupWindow();
		}
	}

	@Override
	protected void onInitData() {
		setHiddenTopTitle(true);
		setIsSameLayoutBetweenLandAndPort(false);
		popup =  new HiddenPopUp(mContext);
		// May be null when no account was stored, and the login area then only shows a toast.
		currentAccount = AccountStore.getLastAccount(mContext);
	}

	@Override
	protected View onInitView(View layout) {
		setBackgroundTransparent();
		LayoutInflater inflater = mActivity.getLayoutInflater();
    int id = getResId("lib_fragment_select_account", "layout");
    layout = inflater.inflate(id, null);

    ViewInjector.injectStartFragmentViews(this, layout);

    refreshSelectedAccount();
    bindLoginButtons();

		popup.setListView(getResId("lib_listview_select_account", "layout"));
		popup.setBackground(getResId("lib_select_account_pop_window_background","drawable"));
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same accounts list that the adapter was given in onResume.
				if(accounts != null){
					currentAccount = accounts.get(position);
					refreshSelectedAccount();
					popup.hidePopupWindow();
				}

			}
		});
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			  @Override
			  public void onDismiss() {

			   // Resets the stored height so that a 200dp setting from one showing does not carry
			   // over to the next.
			   popup.setPopupWindowHeight(0);
			  }
			 });

		selectedAccountLayout.setOnClickListener(new View.OnClickListener() {

											 @Override
											 public void onClick(View view) {
												 // Sizes and shows the popup by the same rules as
												 // showAccountPopup.
												 if(accounts != null && accounts.size() > 0){
													 popup.setPopupWindowWidth(popupAnchor.getWidth()+ DensityUtil.dipToPx(mContext, 4));
													 if(mOrientation == Configuration.ORIENTATION_PORTRAIT ){
														 if(accounts != null && accounts.size() >= 4 ){
															 popup.setPopupWindowHeight(DensityUtil.dipToPx(mContext, 200));
														 }
													 }else {
														 if(accounts != null && accounts.size() >= 3 ){
															 popup.setPopupWindowHeight(DensityUtil.dipToPx(mContext, 200));
														 }
													 }
													 popup.showAndHideInMiddle(popupAnchor);
												 }

											 }
										 }
		);

		selectAccountLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Same sizing and showing as the selected-account row above.
							if(accounts != null && accounts.size() > 0){
								popup.setPopupWindowWidth(popupAnchor.getWidth()+ DensityUtil.dipToPx(mContext, 4));
								if(mOrientation == Configuration.ORIENTATION_PORTRAIT ){
									if(accounts != null && accounts.size() >= 4 ){
										popup.setPopupWindowHeight(DensityUtil.dipToPx(mContext, 200));
									}
								}else {
									if(accounts != null && accounts.size() >= 3 ){
										popup.setPopupWindowHeight(DensityUtil.dipToPx(mContext, 200));
									}
								}
								popup.showAndHideInMiddle(popupAnchor);
							}

										}
									}
		);

		loginLayout.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {

										 if(currentAccount == null){
											 ToastUtil.show(mContext, "请选择登录账号");
										 }else {
											 if (NetworkHelper.getInstance(mContext).getNetworkType() == -1) {
												 ToastUtil.show(mContext, "请检查网络连接");
											 } else {
												 // A new task is created on each click.
												 new SelectedAccountLoginTask().execute();
											 }
										 }


								   }
							   }
		);

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume so that changes to the saved accounts appear. A null list
		// leaves the current list and adapter untouched.
		List<Account> list = DatabaseManager.getInstance(mContext).getAccountList();
		if (list != null) {
			if(accounts == null){
				accounts = list;
			}else {
				accounts.clear();
				accounts.addAll(list);
			}

			// The adapter and its removal listener are created once, and later resumes only pass
			// the list again.
			if(accountAdapter == null){
				accountAdapter =  new AccountListAdapter(mContext,accounts);
				accountAdapter.setRemovedListener(new AccountListAdapter.AccountRemovedListener() {
					@Override
					public void onAccountRemoved(Account account) {
						// Matched by user id, so a removed copy of the selected account also
						// clears the selection.
						if(currentAccount != null && currentAccount.getUserId() == account.getUserId()){
							// Falls back to the PLATFORM_173 icon with an empty name.
							setPlatformIcon(Account.PLATFORM_173);
							nameText.setText("");
							currentAccount = null;
						}

						// When no accounts remain, the popup closes and the flow moves to
						// startAccountFragment.
						if(accounts == null || accounts.size() ==0){
							popup.hidePopupWindow();
							switchFragment("startAccountFragment",null);
						}else {
							showAccountPopup();
							if (!popup.isShowing()) {
								showAccountPopup();
							}
						}
					}
				});

				popup.setAdapter(accountAdapter);
			}else {
				accountAdapter.setAccounts(accounts);
			}
		}
	}
	
	/**
	 * Returns 1 on full success, 0 on failure, or the value from registerTempAccount for
	 * PLATFORM_TEMP accounts.
	 */
	final class SelectedAccountLoginTask extends AsyncTask<Object, Object, Short> {

		/**
		 * Created in onPreExecute. Its cancel button dismisses it and cancels this task.
		 */
		private Dialog loadingDialog;
		
		@Override
		protected Short doInBackground(Object... params) {

			ApiService api = new ApiService(mContext);

			if(currentAccount != null) {
				// The token is looked up by user id in the local database.
				String token = DatabaseManager.getInstance(mContext).getToken(currentAccount.getUserId());

				// Without a stored token, only a PLATFORM_TEMP account can log in again here; any
				// other account returns 0 and goes to a login screen.
				if (TextUtils.isEmpty(token)) {
					return currentAccount.getPlatform() == Account.PLATFORM_TEMP?AccountManager.getInstance().registerTempAccount():0;
				}

        // The stored token is put on the account before getUserStatus receives it.
        currentAccount.setToken(token);

				int code = api.getUserStatus(currentAccount);
				// Only status 0 goes on to set the current account and fetch its details. If the
				// fetch returns null, execution falls through to return 0.
				if (code == 0) {
					AccountManager.getInstance().setCurrentAccount(currentAccount);

					// On success, currentAccount is replaced by the fetched account, which is then
					// saved; when none is fetched, the selected account stays for the fallback.
					Account fetched = api.fetchAccount(mCorePlatform.getCurrentAccount(mContext));
					if (fetched != null) {
						currentAccount = fetched;
						AccountStore.saveAccount(mContext, currentAccount);
						return (short)1;
					}
				} else {
					if (currentAccount.getPlatform() == Account.PLATFORM_TEMP) {
						return AccountManager.getInstance().registerTempAccount();
					}
					// For other platforms the stored token is reset unless the status is 10004 or
					// 10010, and 0 is returned either way.
					if (code != 10004 && code != 10010) {
						AccountStore.resetToken(mContext, currentAccount);
					}
				}
			}
			
			// Also reached when no account is selected or when nothing was fetched.
			return 0;
		}

		@Override
		protected void onPostExecute(Short result) {
			super.onPostExecute(result);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// On failure, PLATFORM_173 goes to the local login with the user name filled in,
			// PLATFORM_TEMP only shows a toast, and other platforms go to the third party login.
			if (result != 1) {
				if(currentAccount.getPlatform() == Account.PLATFORM_173){
					LoginActivity.startLoginWithAccount(mContext, "localLoginFragment", currentAccount.getPlatform(), currentAccount.getUserName());
				}else if(currentAccount.getPlatform() == Account.PLATFORM_TEMP){
					ToastUtil.show(mContext, "登录失败，请重试");
				}else{
					LoginActivity.startLoginForResult(mContext, "thirdLoginFragment", currentAccount.getPlatform());
				}

			} else {
				// An inactive account opens GameActivateActivity with request code 26 and keeps
				// this screen. An active one sends the login report, finishes login with
				// PLATFORM_LOGIN_SUCCESS and closes the activity.
				if (!mCorePlatform.getCurrentAccount(mContext).getActiveState()) {
					Intent intent = new Intent(mContext, GameActivateActivity.class);
					getActivity().startActivityForResult(intent, 26);
				} else {
					ReportManager.getInstance().sendReport(mContext, "login");
					EvdavanPlatform.getInstance().finishLogin(mContext, ResponseCode.PLATFORM_LOGIN_SUCCESS);
					mCorePlatform.onLoginSuccess(mContext);
					getActivity().finish();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (loadingDialog == null) {
				// The title uses the selected account's nick, so currentAccount must be set here,
				// which the login click checks before starting the task.
				loadingDialog = LoadingDialog.create(mContext, currentAccount.getNick()+" 正在登录",
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								loadingDialog.dismiss();
								// cancel(true) interrupts doInBackground, and AsyncTask then skips
								// onPostExecute, so no navigation or result handling follows.
								cancel(true);
							}
						});
			}
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}
	}

}
