/*
 * Personal-center page: shows the account's nick with a platform icon, the avatar, a one-row grid
 * of the account's games and the latest order, plus buttons for settings, logout and order
 * details. onInitData hides the base title, asks for a rebuild on orientation change, registers
 * for account updates and reads cached orders from the HomeTabActivity bundle. onInitView inflates
 * and fills the layout, starting in the "no orders" state. onResume either shows cached orders or
 * logs into PaySdk to fetch them. The fetched list is shared with PaySdk and saved to the host
 * before a rebuild.
 */
package com.evdavan.sdk.ui.home;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdavan.pay.PaySdk;
import com.evdavan.pay.bean.BaseResult;
import com.evdavan.pay.bean.PayRecord;
import com.evdavan.pay.bean.PayRecordList;
import com.evdavan.pay.ui.PayActivity;
import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Game;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.HomeTabActivity;
import com.evdavan.sdk.ui.login.LoginActivity;
import com.evdavan.sdk.ui.login.StartAccountActivity;
import com.evdavan.sdk.ui.setting.SettingActivity;
import com.evdavan.sdk.util.DensityUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.sdk.util2.ResourceUtils;

import android.content.Intent;

import java.util.ArrayList;

/**
 * As an AccountStore listener it gets onUpdate calls between onInitData and onDetach.
 */
public class PersonHomeFragment extends BaseFragment implements AccountStore.AccountListener {
    /**
     * These annotated views are bound by ViewInjector.inject in onInitView and are null before
     * that call.
     */
    @ResourceId(name = "lib_account_avatar", type = "id")
    private ImageView avatarView;
    @ResourceId(name = "lib_account_username", type = "id")
    private TextView usernameView;
    @ResourceId(name = "lib_set_account", type = "id")
    private Button settingsButton;
    @ResourceId(name = "lib_acount_exit", type = "id")
    private Button logoutButton;
    @ResourceId(name = "lib_order_number", type = "id")
    private TextView orderNumberView;
    @ResourceId(name = "lib_order_money", type = "id")
    private TextView orderMoneyView;
    @ResourceId(name = "lib_order_status", type = "id")
    private TextView orderStatusView;
    @ResourceId(name = "lib_order_detail", type = "id")
    private Button orderDetailButton;
    @ResourceId(name = "lib_account_mygame", type = "id")
    private GridView gameGrid;
    /**
     * Created once, then refilled by each showOrders call and handed to PaySdk.
     */
    PayRecordList payRecordList;

    private Account account;
    private ArrayList<Game> games;
    private GameGridAdapter gameAdapter;
    private ScrollView scrollView;
    /**
     * Null means no orders have been fetched or restored; onResume uses this to decide whether to
     * call PaySdk.
     */
    private ArrayList<PayRecord> payRecords;
    private int orderTotalCount;

    /**
     * Needs a non-empty payRecords. It fills page 1 of the shared list with the total count, then
     * shows only the first record.
     */
    private void showOrders() {
        if (payRecordList == null) {
            payRecordList = new PayRecordList();
        }
        payRecordList.setCount(orderTotalCount);
        payRecordList.setCurrentPage(1);
        payRecordList.setCurrentPagePayRecord(payRecords);
        PaySdk.getInstance().setPayRecordList(payRecordList);

        PayRecord record = payRecords.get(0);
        orderMoneyView.setVisibility(View.VISIBLE);
        orderStatusView.setVisibility(View.VISIBLE);
        orderDetailButton.setVisibility(View.VISIBLE);
        orderNumberView.setText(String.format(mContext
                .getString(ResourceUtils.getResourceId(mContext, "lib_order_number", "string")), record.getOrderNo()));
        // Price is divided by 100 and shown with two decimals: a price of 1999 displays as ￥19.99.
        // A pay status above 0 reads as paid.
        orderMoneyView.setText(Html.fromHtml(String.format("金额：<font color = '#d45c51'>￥%.2f</font>",
                (double) record.getPrice() / 100)));
        orderStatusView.setText(String.format(mContext.getString(ResourceUtils.getResourceId(mContext,
                "lib_account_order_status", "string")), record.getPayStatus() > 0 ? "已支付" : "未支付"));
    }

    private void showNoOrders() {
        // Passes a resource id, so setText(int) loads the string resource.
        orderNumberView.setText(ResourceUtils.getResourceId(mContext, "lib_order_non", "string"));
        orderMoneyView.setVisibility(View.GONE);
        orderStatusView.setVisibility(View.GONE);
        orderDetailButton.setVisibility(View.GONE);
    }

    private void loadAvatar() {
        // Reads the current account from the platform rather than the field, so onUpdate shows the
        // newest avatar. With no avatar URL the layout's default image stays.
        Account account = mCorePlatform.getCurrentAccount(mContext);
        if (account != null && !TextUtils.isEmpty(account.getAvatar())) {
            ImageLoader.getInstance(getActivity()).display(avatarView, account.getAvatar(),
                    getResources().getDrawable(ResourceUtils.getResourceId(mContext, "lib_account_avatar", "drawable")));
        }
    }

    @Override
    public void onDetach() {
        // Unregisters so AccountStore stops calling a detached fragment, and drops the record list
        // shared with PaySdk.
        super.onDetach();
        Logger.d("PersonHomeFragment", "onDetach");
        AccountStore.getInstance().removeListener(this);
        PaySdk.getInstance().clearPayRecordList();
    }

    @Override
    protected void onInitData() {
        Logger.d("PersonHomeFragment", "onInitData");
        // Must happen here: BaseFragment reads both flags in onCreateView and on configuration
        // changes, which come after onCreate has run this hook.
        setHiddenTopTitle(true);
        setIsSameLayoutBetweenLandAndPort(false);
        AccountStore.getInstance().addListener(this);
        account = mCorePlatform.getCurrentAccount(mContext);
        if (account != null) {
            games = account.getGameList();
        }
        Logger.d("PersonHomeFragment", "restoreDateFromConfiguration");
        // Host must be HomeTabActivity. The bundle under this key is written by
        // saveDataBeforeConfigurationChanged, so a new instance starts with the earlier order
        // list.
        Bundle bundle = ((HomeTabActivity) getActivity()).getBundle("person_or_temp_fragment");
        if (bundle != null) {
            payRecords = bundle.getParcelableArrayList("orderList");
            orderTotalCount = bundle.getInt("orderTotalCount");
        }
    }

    @Override
    protected View onInitView(View view) {
        Logger.d("PersonHomeFragment", "onInitView");
        // Inflated without a parent; BaseFragment places the returned view in its content frame.
        scrollView = (ScrollView) mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_person_home"),
                null);
        ViewInjector.inject(this, scrollView);
        if (account != null) {
            usernameView.setText(account.getNick());
            // The four Account.PLATFORM_* codes each get an icon after the name. Other codes get none.
            switch (account.getPlatform()) {
                case Account.PLATFORM_173:
                    usernameView.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            mContext.getResources().getDrawable(
                                    getResDrawableId("lib_platform_tip_173")), null);
                    break;
                case Account.PLATFORM_QQ:
                    usernameView.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            mContext.getResources().getDrawable(
                                    getResDrawableId("lib_platform_tip_qq")), null);
                    break;
                case Account.PLATFORM_SINA:
                    usernameView.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            mContext.getResources().getDrawable(
                                    getResDrawableId("lib_platform_tip_sina")), null);
                    break;
                case Account.PLATFORM_PWRD:
                    usernameView.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            mContext.getResources().getDrawable(
                                    getResDrawableId("lib_platform_tip_pwrd")), null);
                    break;
                default:
                    break;
            }
        }

        loadAvatar();
        if (games != null && !games.isEmpty()) {
            gameGrid.setVisibility(View.VISIBLE);
            // One column per game puts every game in a single row. Width is n × (c + c/4), with c
            // = 57dp in pixels: at density 2.0, c = 114 and each game takes 142 px, so 3 games
            // give 426 px.
            gameGrid.setNumColumns(games.size());
            gameGrid.setStretchMode(GridView.NO_STRETCH);
            int columnWidth = DensityUtils.dip2px(mContext, 57);
            LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(games.size() * (columnWidth + columnWidth / 4), LinearLayout.LayoutParams.WRAP_CONTENT);
            gameGrid.setLayoutParams(gridParams);
            gameGrid.setColumnWidth(columnWidth);
            gameAdapter = new GameGridAdapter(getActivity(), columnWidth, games);
            gameGrid.setAdapter(gameAdapter);
        }
        // Orders start hidden; onResume fills them once records are known.
        showNoOrders();

        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logs out, closes this activity, then opens the login screen for the configured
                // login type. Other types only close the page.
                EvdavanPlatform.getInstance().logoutAccount(mContext);
                getActivity().finish();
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
                    default:
                        break;
                }
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = SettingActivity.createIntent(getActivity(), false);
                // Settings and avatar taps use the same request code and differ only in the flag
                // passed to createIntent.
                getActivity().startActivityForResult(intent, 16);
            }
        });
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = SettingActivity.createIntent(getActivity(), true);
                getActivity().startActivityForResult(intent, 16);
            }
        });

        orderDetailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = PayActivity.newIntent(mContext, "payRecordFragment");
                getActivity().startActivityForResult(intent, 23);
            }
        });

        gameGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            }
        });
        // Also run from onResume, so the page returns to its top after each rebuild and resume.
        scrollToTop(scrollView);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("PersonHomeFragment", "onResume");
        if (account != null) {
            // Fetches only when nothing is cached. A PaySdk logout callback switches the platform
            // account.
            if (payRecords == null) {
                PaySdk.getInstance().loginUser(mContext, account.getUserId(), account.getToken(),
                        new PaySdk.LogoutCallback() {

                            @Override
                            public void onLogout() {
                                mCorePlatform.switchAccount(mContext);
                            }
                        }, new PaySdk.ResultCallback() {

                            @Override
                            public void onSuccess(BaseResult<?> payResult) {
                                // A null or empty result counts as no orders. Otherwise the list
                                // and total count are kept for showOrders and later saves.
                                if (payResult.getResult() == null || ((ArrayList<PayRecord>) payResult.getResult()).isEmpty()) {
                                    showNoOrders();
                                } else {
                                    payRecords = (ArrayList<PayRecord>) payResult.getResult();
                                    orderTotalCount = payResult.getCount();
                                    showOrders();
                                }
                            }

                            @Override
                            public void onFailure() {
                                showNoOrders();
                            }
                        });
            } else {
                showOrders();
            }
        }
        scrollToTop(scrollView);
    }

    @Override
    public void onUpdate(Account account) {
        // Reloads the avatar from the current account, and replaces the name only when the new
        // nick is non-empty.
        loadAvatar();
        if (!TextUtils.isEmpty(account.getNick())) {
            usernameView.setText(account.getNick());
        }
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        Logger.d("PersonHomeFragment", "saveDataBeforeConfigurationChanged");
        // Saved only after orders were loaded, and stored in the host activity so it outlives this
        // fragment instance.
        if (payRecords != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("orderList", payRecords);
            bundle.putInt("orderTotalCount", orderTotalCount);
            ((HomeTabActivity) getActivity()).saveBundle("person_or_temp_fragment", bundle);
        }
    }
}
