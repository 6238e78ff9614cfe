/*
 * Lists the user's own forum threads in a paged, pull-to-refresh list, and opens a thread's detail
 * screen on tap. LoadThemesTask fetches and parses the page in page on a background thread,
 * adjusting page and hasMore there. It then merges the parsed themes into themes on the UI thread
 * and calls refreshList. On its first call refreshList builds the adapter and installs the
 * listeners; after that it only passes the current list to the adapter.
 */
package com.evdavan.sdk.ui.community;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;

public class ThemeListFragment extends BaseFragment {

    private ThemeAdapter adapter;
    /**
     * Taken from the last non-empty page; more() loads further pages only while it is true.
     */
    private boolean hasMore;
    private ArrayList<Theme> themes;

    /**
     * One-based page number: reset to 1 on refresh, incremented by more(), and stepped back by the
     * task when a page fails or comes back empty.
     */
    private int page;

    @ResourceId(name = "lib_person_theme_listview", type = "id")
    private RefreshListView listView;
    @ResourceId(name = "lib_no_content_image", type = "id")
    private ImageView emptyImage;

    public ThemeListFragment() {
        themes = new ArrayList<Theme>();
        page = 1;
    }

    @Override
    protected void onInitTitle() {
        mTitleMiddleTextView.setText("我的主题");
    }

    @Override
    protected View onInitView(View contentView) {
        contentView = mActivity.getLayoutInflater().inflate(
                getResLayoutId("lib_fragment_person"), null);
        ViewInjector.inject(this, contentView);
        return contentView;
    }

    /**
     * Builds the adapter and listeners on the first call; later calls refresh hasMore and give the
     * adapter the current themes.
     */
    public final void refreshList() {
        if (adapter == null) {
            adapter = new ThemeAdapter(mContext, themes);
            listView.setAdapter(adapter);
            listView.setHasMore(hasMore);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public final void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    Bundle bundle = new Bundle();
                    // List positions are one ahead of theme indexes, so position 1 opens
                    // themes.get(0).
                    bundle.putParcelable("theme", themes.get(position - 1));
                    switchFragment("themeDetailFragment", bundle);
                }
            });
            listView.setOnRefreshListener(new RefreshListView.RefreshListener() {

                @Override
                public void onRefresh() {
                    page = 1;
                    new LoadThemesTask(true).execute();
                }

                @Override
                public void more() {
                    // After a short page nothing more is requested until a refresh resets page.
                    if (hasMore) {
                        page++;
                        new LoadThemesTask(false).execute();

                    }
                }
            });
        } else {
            listView.setHasMore(hasMore);
            // Hands the fragment's themes list to the adapter after each load.
            adapter.replaceThemes(themes);
        }

    }

    @Override
    protected void onInitRequest() {
        new LoadThemesTask(true).execute();
    }

    /**
     * Loads one page of the user's threads; with refresh true that page replaces the list, and
     * with false it is appended.
     */
    private final class LoadThemesTask extends AsyncTask<Object, Void, Integer> {

        private ProgressDialog progressDialog;

        private boolean refresh;
        private ArrayList<Theme> results;

        public LoadThemesTask(boolean isRefresh) {
            refresh = isRefresh;

        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("正在获取数据，请稍候...");
            progressDialog.show();

        }

        @Override
        protected final synchronized Integer doInBackground(Object... params) {

            String response = new ApiService(mContext).getMyThreads(page);
            Integer code;
            // An empty response gives -1 and steps page back, so a failed more() retries the same
            // page; for example, a failed page 2 sets page back to 1.
            if (TextUtils.isEmpty(response)) {
                code = -1;
                if (page > 1) {
                    page--;
                }
            } else {
                results = ForumJsonParser.parseThemeList(response,
                        mContext);
                // An empty page is not an error: code stays 0 and page is stepped back the same
                // way.
                if (results == null || results.isEmpty()) {
                    code = 0;
                    if (page > 1) {
                        page--;
                    }
                } else {
                    int perPage = ForumJsonParser.parsePerPage(response);

                    // True while this page came back full. For example, perPage 20 with 15
                    // themes on the page gives false.
                    hasMore = results.size() >= perPage;
                    code = 0;
                }
            }
            return code;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // AsyncTask makes results, written in doInBackground, visible here.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The page joins the list here, on the UI thread that the list's click handler reads
            // it on. The list is cleared only when a non-empty page arrived, so a failed or empty
            // refresh keeps the old items.
            if (results != null && !results.isEmpty()) {
                if (refresh) {
                    themes.clear();
                }
                themes.addAll(results);
            }
            // Runs even when nothing new arrived, so the first load always installs the adapter
            // and listeners.
            refreshList();
            if (refresh) {
                listView.onRefreshComplete();
            } else {
                listView.onGetMoreComplete();
            }
            // With 0 the empty image is hidden only when themes has items; with -1 the error toast
            // is followed by the default branch, which shows the empty image.
            switch (result) {
            case 0:
                if (!themes.isEmpty()) {
                    emptyImage.setVisibility(View.INVISIBLE);
                }
                break;

            case -1:
                ToastUtil.showError(mContext, "加载失败，请重试!");
            default:
                emptyImage.setVisibility(View.VISIBLE);
                break;
            }

        }

    }
}
