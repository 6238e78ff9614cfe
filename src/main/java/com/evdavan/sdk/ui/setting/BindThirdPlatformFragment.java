/*
 * Shows whether the current account is linked to Sina Weibo and to QQ, and lets the user link or
 * unlink each one. refreshBindInfo reads the bind info from the current account and switches each
 * row between a linked look (nickname and unbind button) and an unlinked look. The fragment
 * registers with AccountStore in onInitData and unregisters in onDetach, and every onUpdate call
 * redraws the rows; onResume calls onLoginSuccess when connected. UnbindThirdPartyTask sends
 * unbindRelation, then clears the matching flag in bindInfo, stores it on the current account and
 * redraws.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.CoreInterface;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.bean.BindInfo;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.BaseResultTask;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

public class BindThirdPlatformFragment extends BaseFragment implements AccountStore.AccountListener {
	
	@ResourceId(name = "lib_rl_sina", type = "id")
	private RelativeLayout sinaLayout;
	@ResourceId(name = "lib_rl_qq", type = "id")
	private RelativeLayout qqLayout;
	
	@ResourceId(name = "lib_sina_bind_info", type = "id")
	private TextView sinaBindInfo;
	@ResourceId(name = "lib_qq_bind_info", type = "id")
	private TextView qqBindInfo;
	
	@ResourceId(name = "lib_sina_unbind", type = "id")
	private TextView sinaUnboundText;
	@ResourceId(name = "lib_qq_unbind", type = "id")
	private TextView qqUnboundText;
	
	@ResourceId(name = "lib_sina_removebind", type = "id")
	private Button sinaRemoveBindButton;
	@ResourceId(name = "lib_qq_removebind", type = "id")
	private Button qqRemoveBindButton;
	
	private Account account;
	/**
	 * Shared by the row click handlers and UnbindThirdPartyTask. It is set only in
	 * refreshBindInfo, so it stays null, and row clicks do nothing, until bind info has been read.
	 */
	BindInfo bindInfo;
	
	private void refreshBindInfo() {
		// With no current account, bindInfo keeps its previous value. With null bind info it
		// becomes null and no row is changed.
		Account account = mCorePlatform.getCurrentAccount(mContext);
		if (account != null) {
			bindInfo = account.getBindInfo();
			if (bindInfo != null) {
				// Linked means the label shows the nickname after the prefix, the unlinked text is
				// hidden and the unbind button is shown; the unlinked state reverses all three.
				if (bindInfo.isSinaBind()) {
					 sinaBindInfo.setText("已同步 " + bindInfo.getSinaNickname());
					 sinaUnboundText.setVisibility(View.GONE);
					 sinaRemoveBindButton.setVisibility(View.VISIBLE);
				} else {
					 sinaBindInfo.setText("新浪微博");
					 sinaUnboundText.setVisibility(View.VISIBLE);
					 sinaRemoveBindButton.setVisibility(View.GONE);
				}
				if (bindInfo.isQzoneBind()) {
					qqBindInfo.setText("已同步 " + bindInfo.getQQNickName());
					qqUnboundText.setVisibility(View.GONE);
					qqRemoveBindButton.setVisibility(View.VISIBLE);
				} else {
					qqBindInfo.setText("QQ");
					qqUnboundText.setVisibility(View.VISIBLE);
					qqRemoveBindButton.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with addListener in onInitData, so the store stops calling onUpdate once the
		// fragment is detached.
		AccountStore.getInstance().removeListener(this);
	}
	
	@Override
	protected void onInitData() {
		AccountStore.getInstance().addListener(this);
		
		account = mCorePlatform.getCurrentAccount(mContext);
	}

	@Override
	protected void onInitTitle() {
		mTitleMiddleTextView.setText("绑定社交平台账号");
	}

	@Override
	protected View onInitView(View inflatedView) {
		View view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_bind_third_platform", "layout"), null);
		ViewInjector.inject(this, view);
		
		// Runs before the listeners are attached, so bindInfo is already read when the first click
		// arrives.
		refreshBindInfo();
		
		sinaLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Clicking a row that is already linked does nothing; unlinking goes only through
				// the remove buttons.
				if (bindInfo == null) return;
				if (!bindInfo.isSinaBind()) {
					// Bind types used here: BIND_SINA (2) and BIND_QZONE (0), matching the switch in
					// UnbindThirdPartyTask.
					EvdavanPlatform.getInstance().bindThirdParty(mContext, CoreInterface.BIND_SINA);
				}
			}
		});
		
		qqLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (bindInfo == null) return;
				if (!bindInfo.isQzoneBind()) {
					EvdavanPlatform.getInstance().bindThirdParty(mContext, CoreInterface.BIND_QZONE);
				}
			}
		});
		
		sinaRemoveBindButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Without a connection the click is ignored with no message, unlike the bind
				// screens, which show a toast.
				if (NetworkHelper.getInstance(mContext).isConnected()) {
					new UnbindThirdPartyTask(mContext, CoreInterface.BIND_SINA).execute();
				}
			}
		});
		
		qqRemoveBindButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (NetworkHelper.getInstance(mContext).isConnected()) {
					new UnbindThirdPartyTask(mContext, CoreInterface.BIND_QZONE).execute();
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.d("BindThirdPlatformFragment", "onResume");
		// Runs on every resume while connected, including the return from a bind flow started by a
		// row click.
		if (NetworkHelper.getInstance(mContext).isConnected()) {
			mCorePlatform.onLoginSuccess(mContext);
		}
	}
	
	@Override
	public void onUpdate(Account account) {
		refreshBindInfo();
	}
	
	final class UnbindThirdPartyTask extends BaseResultTask {
		/**
		 * Holds one of the CoreInterface bind constants; the switch in onSuccess uses it to pick
		 * which flag to clear.
		 */
		private short bindType;

		public UnbindThirdPartyTask(Context context, short bindType) {
			super(context, null, false);
			this.bindType = bindType;
		}
		
		@Override
		protected final Object doInBackground(Object... params) {
			ApiService api = new ApiService(mContext);
			// The account is read from the platform when the task runs, not from the fragment's
			// account field.
			return api.unbindRelation(mCorePlatform.getCurrentAccount(mContext), bindType);
		}

		@Override
		protected final void onSuccess(BaseResult<?> result) {
			// The server's message is shown when present; otherwise a fixed success text is shown.
			if (!TextUtils.isEmpty(result.getMsg())) {
				ToastUtil.show(mContext, result.getMsg());
			} else {
				ToastUtil.show(mContext, "解绑成功！");
			}
			// Any other code leaves the flags unchanged, but they are still saved below.
			switch(bindType) {
			case CoreInterface.BIND_QQ_WEIBO:
				bindInfo.setQQWeiboBind(false);
				break;
			case CoreInterface.BIND_QZONE:
				bindInfo.setQzoneBind(false);
				break;
			case CoreInterface.BIND_SINA:
				bindInfo.setSinaBind(false);
				break;
			}
			// store the updated bind info with the current account
			Account account = mCorePlatform.getCurrentAccount(mContext);
			if (account != null) {
				account.setBindInfo(bindInfo);
				mCorePlatform.setCurrentAccount(account);
			}
			refreshBindInfo();
		}

	}
}
