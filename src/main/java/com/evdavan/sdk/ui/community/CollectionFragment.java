/*
 * Shows the user's favorited forum threads as a paged, pull-to-refresh list, and lets the user
 * remove one with a long press. LoadCollectionsTask fetches the page number held in page, parses
 * it on the UI thread, and replaces or extends the shared collections list that CollectionAdapter
 * draws from directly. The first load to finish builds the adapter and installs the click,
 * long-click and refresh listeners; later loads only update hasMore and notify the adapter. A long
 * press opens confirmCancel's dialog, whose positive button starts CancelCollectionTask, which
 * deletes the favorite on the server and then drops that row from the same list.
 */
package com.evdavan.sdk.ui.community;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.PersonalCollection;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.AlertDialog;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CollectionFragment extends BaseFragment {

    /**
     * Null until the first load finishes, and that null check also decides whether the list
     * listeners still need to be installed.
     */
    private CollectionAdapter adapter;
    /**
     * Taken from the last non-empty page and read by more() to decide whether a further page is
     * requested.
     */
    boolean hasMore;
    /**
     * The same list object is handed to the adapter, so clearing, adding or removing here followed
     * by notifyDataSetChanged is all the adapter needs to redraw.
     */
    ArrayList<PersonalCollection> collections = new ArrayList<PersonalCollection>();

    /**
     * One-based page number that the next load reads: onRefresh resets it to 1, more() increments
     * it before loading, and an empty page steps it back.
     */
    int page = 1;

    @ResourceId(name = "lib_person_theme_listview", type = "id")
    private RefreshListView listView;
    @ResourceId(name = "lib_no_content_image", type = "id")
    private ImageView emptyImage;


    @Override
    protected void onInitTitle() {
        mTitleMiddleTextView.setText("我的收藏");
    }

    @Override
    protected View onInitView(View contentView) {
        // The passed-in view is ignored and a fixed layout is inflated instead; listView and
        // emptyImage stay null until inject has run on it.
        contentView = mActivity.getLayoutInflater().inflate(
                getResLayoutId("lib_fragment_person"), null);
        ViewInjector.inject(this, contentView);
        return contentView;
    }

    @Override
    protected void onInitRequest() {
        // The first load runs as a refresh, so its completion calls onRefreshComplete rather than
        // onGetMoreComplete.
        new LoadCollectionsTask(true).execute();
    }

    /**
     * Takes a single Integer that is already an index into collections, because confirmCancel
     * subtracts one from the list position before execute.
     */
    private final class CancelCollectionTask extends AsyncTask<Integer, Void, ForumResult> {

        private int position;

        private ProgressDialog progressDialog;

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("正在取消收藏");
            progressDialog.show();
        }

        @Override
        protected final ForumResult doInBackground(Integer... params) {
            // Kept in a field so onPostExecute removes the same row; AsyncTask makes values
            // written in doInBackground visible in onPostExecute.
            position = params[0];
            return new ApiService(mContext).removeFavorite(collections.get(position).getFavId());
        }

        @Override
        protected final void onPostExecute(ForumResult result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Code 0 counts as success; any other code shows the server's message and leaves the
            // row in place.
            switch (result.getCode()) {
            case 0:
                ToastUtil.show(mContext, "取消收藏成功");
                collections.remove(position);
                adapter.notifyDataSetChanged();
                break;

            default:
                ToastUtil.show(mContext, result.getMessageStr());
            }
        }


    }

    /**
     * With refresh true the loaded page replaces the list; with false it is appended.
     */
    final class LoadCollectionsTask extends AsyncTask<Integer, Void, Integer> {

        private ArrayList<PersonalCollection> results;
        private String response;
        private boolean refresh;

        private ProgressDialog progressDialog;

        public LoadCollectionsTask(boolean isRefresh) {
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
        protected final Integer doInBackground(Integer... params) {
            // page is read when the task runs, so callers set it before execute.
            response = new ApiService(mContext).getFavoriteThreads(page);
            // -1 only marks an empty response body; whether the page has items is decided after
            // parsing in onPostExecute.
            return TextUtils.isEmpty(response) ? -1 : 0;
        }

        @Override
        protected final void onPostExecute(Integer result) {
            super.onPostExecute(result);
            results = ForumJsonParser.parseCollectionList(response, mContext);
            // The list is cleared before the results are checked, so a refresh that returns no
            // items leaves the list empty.
            if (refresh) {
                collections.clear();
            }
            // An empty page steps page back so the next more() asks for it again; for example page
            // 3 coming back empty sets page to 2, and the next more() requests 3. hasMore keeps
            // its previous value.
            if (results == null || results.isEmpty()) {
                if (page > 1) {
                    page--;
                }
            } else {
                int perPage = ForumJsonParser.parsePerPage(response);
                collections.addAll(results);
                // True while this page came back full. For example, perPage 20 with 20 items on
                // the page gives true, and with 10 items gives false.
                hasMore = results.size() >= perPage;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Runs only once, on the first completed load; later loads take the else branch.
            if (adapter == null) {
                adapter = new CollectionAdapter(mContext, collections);
                listView.setAdapter(adapter);
                listView.setHasMore(hasMore);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // List positions are one ahead of collection indexes, so a tap at position
                        // 1 opens collections.get(0).
                        PersonalCollection collection = collections.get(position - 1);
                        // Only the thread id and title are carried into the Theme passed to the
                        // detail screen.
                        Theme theme = new Theme();
                        theme.setId(collection.getTid());
                        theme.setTitle(collection.getTitle());

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("theme", theme);
                        switchFragment("themeDetailFragment", bundle);

                    }
                });
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        // Passes the raw list position; confirmCancel does the minus-one
                        // conversion.
                        confirmCancel(position);
                        return true;
                    }
                });
                listView.setOnRefreshListener(new RefreshListView.RefreshListener() {

                    @Override
                    public void onRefresh() {
                        page = 1;
                        new LoadCollectionsTask(true).execute();
                    }

                    @Override
                    public void more() {
                        // Once a short page has set hasMore to false, end-of-list requests do
                        // nothing until a refresh.
                        if (hasMore) {
                            page++;
                            new LoadCollectionsTask(false).execute();

                        }
                    }
                });
            } else {
                listView.setHasMore(hasMore);
                adapter.notifyDataSetChanged();
            }

            // Ends the loading indicator that matches how this load was started.
            if (refresh) {
                listView.onRefreshComplete();
            } else {
                listView.onGetMoreComplete();
            }
            // With result 0 the empty image is hidden only when the list has items, and otherwise
            // keeps its visibility; with -1 the error toast is followed by the default branch,
            // which shows the empty image.
            switch (result) {
            case 0:
                if (!collections.isEmpty()) {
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

    /**
     * The open confirmation dialog, kept so that onConfigurationChanged can close it and build it
     * again.
     */
    AlertDialog dialog;

    /**
     * The raw list position of the last confirmation, reused when the dialog is rebuilt.
     */
    private int selectedPosition = 0;

    /**
     * Builds and shows a yes/no dialog for removing the favorite at a list position, recording
     * that position and an open flag on the dialog.
     */
    final void confirmCancel(final int position) {
        selectedPosition = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, getResStyleId("LibDialog"));
        builder.setAlertMessage("确认要取消收藏吗？");
        builder.setNegativeButton(null, new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Clearing the flag stops onConfigurationChanged from reopening this dialog.
                dialog.setIsShowingOrNot(false);
            }
        });
        builder.setPositiveButton(null, new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // When the network check fails, nothing is started and the open flag stays set.
                if (NetworkHelper.getInstance(mContext).checkNetwork()) {
                    dialog.setIsShowingOrNot(false);
                    // Converts the list position to a collections index; for example, a long press
                    // at position 2 cancels collections.get(1).
                    new CancelCollectionTask().execute(position - 1);
                }

            }
        });
        dialog = builder.show();
        // The flag marks the dialog as open, so a configuration change rebuilds it.
        dialog.setIsShowingOrNot(true);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Closes the open confirmation and opens a new one for the same row before the superclass
        // handles the change.
        if (dialog != null && dialog.isShowingOrNot()) {
            if (dialog != null) {
                dialog.dismiss();
                dialog.setIsShowingOrNot(false);
            }
            confirmCancel(selectedPosition);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Draws one row per favorite, with its saved time and title.
     */
    private final class CollectionAdapter extends BaseAdapter {
        private Context context;
        /**
         * The fragment's own list object, not a copy, so the fragment's changes show after
         * notifyDataSetChanged.
         */
        private ArrayList<PersonalCollection> collections;

        public CollectionAdapter(Context context,
                ArrayList<PersonalCollection> collections) {
            super();
            this.context = context;
            this.collections = collections;
        }

        @Override
        public final int getCount() {
            return collections.size();
        }

        @Override
        public final Object getItem(int position) {
            return collections.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The row index doubles as the item id.
            return position;
        }

        @Override
        public final View getView(int position, View convertView,
                ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled view without a ViewHolder tag is not reused; a new row is inflated
            // instead.
            if ((convertView != null) && (convertView.getTag() != null)) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(
                        getResId("lib_item_person_collection_list", "layout"), null);
                holder = new ViewHolder();
                holder.timeView = (TextView) convertView.findViewById(getResId(
                        "lib_publish_time", "id"));
                holder.titleView = (TextView) convertView.findViewById(getResId(
                        "lib_theme_title", "id"));
                convertView.setTag(holder);
            }

            PersonalCollection collection = collections.get(position);

                // getTime is passed to Date as milliseconds since the epoch and formatted in the
                // device's default time zone.
                holder.timeView.setText(String.format("收藏于  %s", new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm").format(new Date(collection.getTime()))));
                holder.titleView.setText(collection.getTitle());

            return convertView;
        }

        /**
         * Caches the two text views of a row so getView skips findViewById on reuse.
         */
        final class ViewHolder {
            private TextView timeView;
            private TextView titleView;
        }
    }

}
