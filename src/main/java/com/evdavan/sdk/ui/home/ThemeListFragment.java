/*
 * Shows one forum section's threads in a pull-to-refresh list, with a header giving the section's
 * name and post counts. onResume either redraws from state it already holds or runs
 * SectionLoadTask, which fetches the sections, picks the current one according to forumShowType
 * and then starts ThemeLoadTask. ThemeLoadTask fetches one page of normal or sticky threads off
 * the UI thread, merges it into themeList on the UI thread and hands it to refreshThemeList. Both
 * tasks, the click handlers and the list callbacks share currentSection, isNormalTheme, page,
 * hasMore, themeList and progressDialog. That state is stored in the host activity's bundle before
 * a configuration change and read back in onInitData.
 */
package com.evdavan.sdk.ui.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.util.NetworkUtil;
import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.ForumAccount;
import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.util2.ResourceUtils;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.HomeTabActivity;
import com.evdavan.sdk.ui.community.CommunityActivity;
import com.evdavan.sdk.ui.community.ThemeAdapter;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.DensityUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;

public class ThemeListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Replaced from the "forum_show_type" argument in onInitData; "forum_show_customer" makes
     * SectionLoadTask prefer the section whose fid equals the account's customer fid.
     */
    private String forumShowType = "forum_show_normal";

    /**
     * The section whose threads are listed; it stays null until SectionLoadTask finishes or a
     * saved bundle restores it, and every reload reads its fid.
     */
    Section currentSection;
    ArrayList<Section> sectionList;
    /**
     * True selects getForumThreads and false selects getStickyThreads in ThemeLoadTask; the
     * top-theme button flips it.
     */
    boolean isNormalTheme;
    /**
     * Written in ThemeLoadTask's background step and passed to the list so it knows whether "more"
     * may load another page.
     */
    private boolean hasMore;
    /**
     * Shared by both tasks: SectionLoadTask creates and shows it, and ThemeLoadTask reuses it, so
     * a section load followed by a theme load shows one dialog until the theme load ends.
     */
    private ProgressDialog progressDialog;

    /*start UI field here*/
    @ResourceId(name = "lib_theme_type_layout", type = "id")
    private View themeTypeLayout;
    @ResourceId(name = "lib_theme_icon", type = "id")
    private ImageView themeIcon;
    @ResourceId(name = "lib_theme_name", type = "id")
    private TextView forumNameText;
    @ResourceId(name = "lib_today_theme_sum", type = "id")
    private TextView todayPostsText;
    @ResourceId(name = "lib_theme_sum", type = "id")
    private TextView totalPostsText;
    @ResourceId(name = "lib_popup_show_position", type = "id")
    private ImageView popupShowPosition;

    /**
     * The ImageButton variants are null-checked in updateTopThemeButton and onInitView before use,
     * while the Button variants are used directly.
     */
    @ResourceId(name = "lib_post_theme_btn", type = "id")
    private Button postThemeButton;
    @ResourceId(name = "lib_post_theme_ibtn", type = "id")
    private ImageButton postThemeImageButton;
    @ResourceId(name = "lib_search_theme_btn", type = "id")
    private Button searchThemeButton;
    @ResourceId(name = "lib_search_theme_ibtn", type = "id")
    private ImageButton searchThemeImageButton;
    @ResourceId(name = "lib_top_theme_btn", type = "id")
    private Button topThemeButton;
    @ResourceId(name = "lib_top_theme_ibtn", type = "id")
    private ImageButton topThemeImageButton;
    /**
     * In landscape, onInitView first takes this button from the list's head view, before
     * ViewInjector runs.
     */
    @ResourceId(name = "lib_forum_info_btn", type = "id")
    private Button forumInfoButton;
    @ResourceId(name = "lib_forum_info_ibtn", type = "id")
    private ImageButton forumInfoImageButton;

    /**
     * Not annotated; onInitView finds it by id before injection.
     */
    private RefreshListView themeListView;

    /**
     * Built by refreshThemeList on a refresh or when none exists, then reused when pages are
     * appended.
     */
    private ThemeAdapter themeAdapter;

    /**
     * Set only in landscape, where it becomes the list header and its on-screen rectangle drives
     * the onScroll visibility rules.
     */
    View headView;

    @ResourceId(name = "lib_head_shade_divider_land", type = "id")
    ImageView headShadeDivider;
    View topButtonLayout;

    /**
     * The screen y of the list's top edge, measured once on the first onScroll while it is still
     * 0.
     */
    int scrollTop = 0;
    /**end land or port UI field*/

    /*private field*/
    private ArrayList<Theme> themeList = new ArrayList<Theme>();
    /**
     * The last page that loaded with rows. "more" asks for page + 1, and only a result code of 0
     * moves it forward.
     */
    int page = 1;

    /**
     * ThemeLoadTask updates currentSection's counts from each response, so calling this after a
     * load shows the fresh numbers.
     */
    final void updateSectionInfo(){
        if(currentSection != null) {
            forumNameText.setText(currentSection.getForumName() + "");
            todayPostsText.setText("今日：" + currentSection.getTodayPosts());
            totalPostsText.setText("主题：" + currentSection.getTotalPosts());
        }
    }

    /**
     * In normal mode the button offers the top (sticky) threads; in sticky mode it offers all
     * threads again.
     */
    private void updateTopThemeButton(boolean isNormalTheme) {
        if(isNormalTheme) {
            topThemeButton.setText(getResString("lib_top_theme"));
            if (topThemeImageButton != null) {
                topThemeImageButton.setImageResource(getResId("lib_button_top_theme_selector", "drawable"));
            }
        }else{
            topThemeButton.setText(getResString("lib_all_theme"));
            if (topThemeImageButton != null) {
                topThemeImageButton.setImageResource(getResId("lib_button_all_theme_selector", "drawable"));
            }
        }
    }

    /**
     * Used after the sections load and when an activity returns result 29, so both cases start in
     * normal mode.
     */
    private void showNormalThemes(){
        isNormalTheme = true;
        updateTopThemeButton(isNormalTheme);
    }

    /**
     * Loads the section list once, chooses currentSection and starts the first thread load; on
     * failure it sends the host back to tab 0.
     */
    private final class SectionLoadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("正在获取数据...");
            progressDialog.show();
        }

        @Override
        protected ArrayList<Section> doInBackground(Object[] params) {
            // Stays null when there is no forum account, which sends onPostExecute down its
            // failure branch.
            ArrayList<Section> sectionList = null;
            ApiService apiService = new ApiService(mContext);
            ForumAccount forumAccount = mCorePlatform.fetchForumAccount(mContext);
            if(forumAccount != null){
                int forumId = mCorePlatform.getForumAccount(mContext).getfId();
                sectionList = (ArrayList<Section>) apiService.getSections(forumId);
            }
            return sectionList;
        }

        @Override
        protected void onPostExecute(Object result) {
            @SuppressWarnings("unchecked")
		    ArrayList<Section> sectionList = (ArrayList<Section>) result;
            super.onPostExecute(sectionList);
            // A null mContext means the fragment is gone, so the result is dropped.
            if (mContext != null) {
                if(sectionList != null){
                    ThemeListFragment.this.sectionList = sectionList;
                    Section currentSection = null;
                    // Example: for sections fid 5 and fid 9 with customer fid 9, the customer mode
                    // picks fid 9; if no fid matches, it falls back to the first section, as
                    // normal mode always does.
                    if("forum_show_normal".equals(forumShowType)){
                        currentSection = sectionList.get(0);
                    }else if("forum_show_customer".equals(forumShowType)){
                        for (Section section : ThemeListFragment.this.sectionList) {
                            if(section.getFid() == mCorePlatform.getForumAccount(mContext).getCustomerFid()){
                                currentSection = section;
                                break;
                            }
                        }
                        if(currentSection == null){
                            currentSection = sectionList.get(0);
                        }
                    }

                    ThemeListFragment.this.currentSection = currentSection;
                    updateSectionInfo();

                    // Mode and page are reset before the load so that a section picked after a
                    // sticky view starts at page 1 of the normal threads.
                    showNormalThemes();
                    page = 1;
                    new ThemeLoadTask(currentSection.getFid(), isNormalTheme, page, true).execute();
                    ImageLoader.getInstance(mContext).display(themeIcon,
                            mCorePlatform.getForumAccount(mContext).getGameIcon(),null);
                }else{
                    ((HomeTabActivity) getActivity()).switchTab(0);
                    // The failure branch is the only place here that dismisses the dialog, because
                    // success leaves it to ThemeLoadTask.
                    ToastUtil.show(mContext, "十分抱歉，获取信息失败！");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Loads one page for a given fid and mode. With refresh true the page replaces themeList,
     * otherwise it is appended. The background step returns -1 for an empty response, 1 when the
     * page has no rows and 0 when rows were parsed.
     */
    final class ThemeLoadTask extends AsyncTask {

        private int fid;
        private boolean normalMode;
        private boolean refresh;
        private int startPage;
        private ArrayList<Theme> loadedThemes;

        public ThemeLoadTask(int fid, boolean isNormalTheme, int startPage,boolean refresh) {
            this.fid = fid;
            this.normalMode = isNormalTheme;
            this.refresh = refresh;
            this.startPage = startPage;
        }

        @Override
        protected void onPreExecute() {
            if (mContext == null || mActivity.isFinishing()) {
                cancel(true);
            }
            // The dialog is created only when neither task has made one yet; after SectionLoadTask
            // it is usually already showing, and the isShowing check stops it being shown twice.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage("正在获取数据...");
            }

            if (!progressDialog.isShowing() && !mActivity.isFinishing()) {
                progressDialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            ApiService apiService = new ApiService(mContext);
            String response = null;

            if (normalMode) {
                response = apiService.getForumThreads(Integer.toString(fid), startPage);
            } else {
                response = apiService.getStickyThreads(Integer.toString(fid), startPage);
            }

            // -1 is returned before any parsing, so the section counts and hasMore keep their old
            // values.
            if (TextUtils.isEmpty(response)) {
                return -1;
            }

            // Changes currentSection's counts on the background thread; onPostExecute's
            // updateSectionInfo then shows them.
            ForumJsonParser.updateSectionStats(currentSection, response);

            ArrayList<Theme> themeList = ForumJsonParser.parseThemeList(response, mContext);
            // An empty page returns 1 and leaves loadedThemes null, so nothing is appended and
            // hasMore is not changed.
            if (themeList == null || themeList.isEmpty()) {
                return 1;
            }

            int perPage = ForumJsonParser.parsePerPage(response);
            // The page joins the list in onPostExecute, on the UI thread that the list's click
            // handler reads it on.
            loadedThemes = themeList;

            // Example: with perPage 20, a page of 20 rows keeps hasMore true, and a page of 13
            // rows sets it to false.
            ThemeListFragment.this.hasMore = themeList.size() >= perPage;
            return 0;
        }

        @Override
        protected void onPostExecute(Object result) {
            Integer returnCode = (Integer) result;
            super.onPostExecute(returnCode);

            // An early return here leaves the dialog, the list and the refresh indicator as they
            // were.
            if (mContext == null || returnCode == null) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Clearing happens even when the load failed, so a failed refresh (-1 or 1) leaves the
            // list empty.
            if (refresh && themeList != null) {
                themeList.clear();
            }
            if (loadedThemes != null) {
                if (themeList == null) {
                    themeList = loadedThemes;
                } else {
                    themeList.addAll(loadedThemes);
                }
            }

            updateSectionInfo();
            // The refresh flag reaches refreshThemeList, which rebuilds the adapter on a refresh
            // and reuses it on an append.
            refreshThemeList(refresh);

            switch (returnCode) {
                case -1:
                    ToastUtil.show(mContext, "十分抱歉，您的网络断开了！");
                    break;
                // page moves only on success. Example: if "more" for page 3 returns no rows, page
                // stays 2, and the next "more" asks for page 3 again.
                case 0:
                    page = startPage;
                    break;
                default:
            }
            // Ends whichever gesture started this load, either pull-to-refresh or load-more.
            if (refresh) {
                themeListView.onRefreshComplete();
            } else {
                themeListView.onGetMoreComplete();
            }
        }

    }

    /**
     * On an append with an existing adapter it only swaps in the rows. Otherwise it builds a new
     * adapter and attaches new row-click and refresh listeners that read the fragment's fields
     * when they fire.
     */
    private void refreshThemeList(boolean refresh){
        if (themeAdapter != null && !refresh) {
            themeAdapter.replaceThemes(themeList);
            themeListView.setHasMore(hasMore);
        }else {
            themeAdapter = new ThemeAdapter(mContext, themeList);
            themeListView.setAdapter(themeAdapter);
            themeListView.setHasMore(hasMore);
            
            themeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// List positions include header views, such as the landscape head view.
					// Example: with one header, tapped position 3 opens themeList index 2.
					int positionOrigin = position
							- themeListView.getHeaderViewsCount();
					Intent intent = CommunityActivity.createIntent(mContext,currentSection,
							themeList.get(positionOrigin));
					// Request code 30 is matched in onActivityResult, where results 29 and 30
					// trigger a reload.
					getActivity().startActivityForResult(intent, 30);
					
				}
			});

            themeListView.setOnRefreshListener(new RefreshListView.RefreshListener() {

				@Override
				public void onRefresh() {
					// Pull-to-refresh always starts again at page 1 in the current mode.
					page = 1;
					new ThemeLoadTask(currentSection.getFid(), isNormalTheme,
	                         page, true).execute();
				}

				@Override
				public void more() {
				  // page itself is not changed here; ThemeLoadTask sets it to page + 1 only if
				  // that page returns rows.
				  new ThemeLoadTask(currentSection.getFid(), isNormalTheme,
					                    page+1, false).execute();
		         }
			});
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads page 1 when request code 29 or 30 comes back with result 29 or 30. Result 29
        // also switches the list back to normal mode.
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("ThemeListFragment", "selectImage");
        if ((29 == requestCode ||
                30 == requestCode) &&
                (29 == resultCode ||
                        30 == resultCode)) {
            if (currentSection != null) {
                if (29 == resultCode) {
                    showNormalThemes();
                }
                page = 1;
                new ThemeLoadTask(currentSection.getFid(), isNormalTheme, page, true).execute();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each action has a Button and an ImageButton variant, and both ids lead to the same
        // branch.
        if (v.getId() == getResId("lib_post_theme_btn", "id") ||
                v.getId() == getResId("lib_post_theme_ibtn", "id")) {
            if(currentSection != null){
                Intent intent = CommunityActivity.createIntentForTag(mContext,"publishNewThemeFragment");
                intent.putExtra("fid", currentSection.getFid());
                // Request code 29, started on the activity; a returned result 29 reloads the
                // normal thread list.
                mActivity.startActivityForResult(intent, 29);
            }
        } else if (v.getId() == getResId("lib_search_theme_btn", "id") ||
                v.getId() == getResId("lib_search_theme_ibtn", "id")) {
            Intent intent = CommunityActivity.createIntentForTag(mContext,"searchThemeFragment");
            startActivityForResult(intent, 28);
        } else if (v.getId() == getResId("lib_top_theme_btn", "id") ||
                v.getId() == getResId("lib_top_theme_ibtn", "id")) {
            // The toggle needs both a network connection and a section. The list is emptied and
            // scrolled to the top at once, and then the opposite mode is loaded from page 1.
            if (NetworkUtil.getInstance(mContext).isNetworkAvailable() && currentSection != null) {
                themeListView.setSelection(0);
                if (themeList != null) {
                    themeList.clear();
                    if (themeAdapter != null) {
                        themeAdapter.replaceThemes(themeList);
                    }
                }
                isNormalTheme = !isNormalTheme;
                page = 1;
                updateTopThemeButton(isNormalTheme);
                new ThemeLoadTask(currentSection.getFid(), isNormalTheme, page, true).execute();
            }
        } else if (v.getId() == getResId("lib_forum_info_btn", "id") ||
                v.getId() == getResId("lib_forum_info_ibtn", "id")) {
            Account account = AccountManager.getInstance().getCurrentAccount(mContext);
            if (account != null) {
                Intent intent = CommunityActivity.createIntentForTag(mContext,"forumInfoFragment");
                intent.putExtra("uid", account.getUserId());//当前登录的用户id
                startActivityForResult(intent, 26);
            }
        } else if (v.getId() == getResId("lib_theme_type_layout", "id")) {
            if (sectionList != null && (!sectionList.isEmpty())) {
                // The popup is built only on the first tap, using the section names of that
                // moment; later taps reuse it and its names.
                if (mHiddenPopUp == null) {
                    mHiddenPopUp = new HiddenPopUp(mContext);

                    String[] forumNames = new String[sectionList.size()];
                    for (int i = 0; i < forumNames.length; i++) {
                        forumNames[i] = sectionList.get(i).getForumName();
                    }

                    mHiddenPopUp.setItems(forumNames);
                    mHiddenPopUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                                String selectForumName = forumNames[position];
                                // Picking the section already shown does nothing but close the
                                // popup. Otherwise the section at the same index becomes current
                                // and its page 1 loads.
                                if(selectForumName != null && !selectForumName.equals(currentSection.getForumName())){
                                    currentSection = sectionList.get(position);
                                    updateSectionInfo();
                                    page = 1;
                                    new ThemeLoadTask(currentSection.getFid(), isNormalTheme,
                                            page, true).execute();
                                }
                            }
                            mHiddenPopUp.hidePopupWindow();
                        }
                    });
                }
                mHiddenPopUp.showAndHideInMiddle(popupShowPosition);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("ThemeListFragment", "onDestroy");
        // Dismissed here so that a dialog still showing does not outlive the fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    @Override
    public void onDetach() {
        // Drops the state bundle held by the host, so a later onInitData finds nothing to restore
        // under "community_fragment".
        super.onDetach();
        ((HomeTabActivity)getActivity()).removeBundle("community_fragment");
    }

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        setHiddenTopTitle(true);

        // Defaults used when no saved bundle exists; a missing or empty argument falls back to
        // "forum_show_normal".
        isNormalTheme = true;
        if (getArguments() != null) {
            forumShowType = getArguments().getString("forum_show_type");

            if(TextUtils.isEmpty(forumShowType)){
                forumShowType = "forum_show_normal";
            }
        }

        // Reads the bundle written by saveDataBeforeConfigurationChanged. The saved themes are
        // added to the existing themeList object, and onResume later shows them without a network
        // call.
        Bundle savedInstanceState = ((HomeTabActivity)getActivity()).getBundle("community_fragment");
        if (savedInstanceState != null) {
            isNormalTheme = savedInstanceState.getBoolean("isNormalTheme");
            currentSection = savedInstanceState.getParcelable("currentSection");
            hasMore = savedInstanceState.getBoolean("hasMore");
            sectionList = savedInstanceState.getParcelableArrayList("sectionList");
            page = savedInstanceState.getInt("page");
            ArrayList<Theme> currentThemeList = savedInstanceState.getParcelableArrayList("currentThemeList");
            if (currentThemeList != null) {
                themeList.addAll(currentThemeList);
            }
        }
    }

    @Override
    protected View onInitView(View rootView) {
        // Separate layouts are used for landscape and portrait, as
        // setIsSameLayoutBetweenLandAndPort(false) declares above.
        rootView = mActivity.getLayoutInflater().inflate(ResourceUtils.getResourceId(mContext,"lib_fragment_theme_list", "layout"), null);
        themeListView = (RefreshListView) rootView.findViewById(getResId("lib_theme_listview", "id"));
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            headView = mActivity.getLayoutInflater().inflate(getResId("lib_theme_list_head", "layout"), null);
            // The header is not selectable, and it is counted by getHeaderViewsCount in the row
            // click handler.
            themeListView.addHeaderView(headView, null, false);
            forumInfoButton = (Button) headView.findViewById(getResId("lib_forum_info_btn", "id"));
            forumInfoButton.setVisibility(View.VISIBLE);
            topButtonLayout = rootView.findViewById(getResId("lib_theme_top_button_layout", "id"));
            themeListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Past the first two rows, the button strip and the shade divider show. Nearer
                    // the top, the strip shows once the head's bottom is within 20dp of the list
                    // top, and the divider shows once the head's bottom reaches it. Example: with
                    // scrollTop 100, a head bottom of 115 and 20dp as 40px, 75 <= 100 shows the
                    // strip, while 115 > 100 hides the divider.
                    Rect r = new Rect();
                    headView.getGlobalVisibleRect(r);
                    if (scrollTop == 0) {
                        Rect rect = new Rect();
                        //列表最顶部的位置
                        view.getGlobalVisibleRect(rect);
                        scrollTop = rect.top;
                    }
                    if (firstVisibleItem > 1) {
                        topButtonLayout.setVisibility(View.VISIBLE);
                        headShadeDivider.setVisibility(View.VISIBLE);
                    } else {
                        if (firstVisibleItem <= 1) {
                            topButtonLayout.setVisibility(View.INVISIBLE);
                            headShadeDivider.setVisibility(View.GONE);

                            if (r.bottom - DensityUtils.dip2px(mContext, 20) <= scrollTop) {
                                topButtonLayout.setVisibility(View.VISIBLE);
                            }
                            if (r.bottom <= scrollTop) {
                                headShadeDivider.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
        }

        // Injection must come before the listener wiring below, because the annotated fields are
        // null until it runs.
        ViewInjector.inject(this,rootView);
        updateTopThemeButton(isNormalTheme);

        themeTypeLayout.setOnClickListener(this);
        postThemeButton.setOnClickListener(this);
        if (postThemeImageButton != null) {
            postThemeImageButton.setOnClickListener(this);
        }
        searchThemeButton.setOnClickListener(this);
        if (searchThemeImageButton != null) {
            searchThemeImageButton.setOnClickListener(this);
        }
        topThemeButton.setOnClickListener(this);
        if (topThemeImageButton != null) {
            topThemeImageButton.setOnClickListener(this);
        }
        forumInfoButton.setOnClickListener(this);
        forumInfoImageButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("ThemeListFragment", "onResume");
        // Acts only while the host is on tab index 1. With a section and a forum account it
        // redraws from memory; otherwise it starts a full section load.
        if (((HomeTabActivity) getActivity()).getCurrentIndex() == 1) {
            if(currentSection != null && mCorePlatform.getForumAccount(getActivity()) != null){
                updateSectionInfo();
                // With false, an existing adapter only swaps rows, and a missing one, as after a
                // rotation, is rebuilt from the restored themeList.
                refreshThemeList(false);
            }else{
                new SectionLoadTask().execute();
            }
        }
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        Logger.log("ThemeListFragment", "saveDataBeforeConfigurationChanged");
        // Stores every field that onInitData restores, under the same keys, so the list, mode and
        // paging survive the layout change.
        Bundle saveBundle = new Bundle();
        saveBundle.putBoolean("isNormalTheme", isNormalTheme);
        saveBundle.putParcelable("currentSection", currentSection);
        saveBundle.putParcelableArrayList("sectionList", sectionList);
        saveBundle.putBoolean("hasMore", hasMore);
        saveBundle.putInt("page", page);
        saveBundle.putParcelableArrayList("currentThemeList", themeList);

        ((HomeTabActivity) getActivity()).saveBundle("community_fragment", saveBundle);
    }
}
