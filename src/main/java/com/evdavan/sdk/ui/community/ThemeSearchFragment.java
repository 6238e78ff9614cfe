/*
 * Searches forum threads by keyword and pages through the results in a RefreshListView. The search
 * key, the search button and the list's pull-to-refresh start a SearchTask for page 1 with refresh
 * set, and the list's load-more starts one for currentPage + 1 that appends. Each task fetches and
 * parses off the UI thread, then onPostExecute merges into the shared themes list, pushes it to
 * the adapter and ends the list's loading state. The fields keyword, currentPage, themes and
 * hasMore are shared by every task.
 */
package com.evdavan.sdk.ui.community;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.RefreshListView;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;

public class ThemeSearchFragment extends BaseFragment {

	@ResourceId(name = "lib_goback", type = "id")
	private TextView backButton;

	@ResourceId(name = "lib_search_key", type = "id")
	EditText searchInput;

	@ResourceId(name = "lib_search_button", type = "id")
	private ImageButton searchButton;

	@ResourceId(name = "lib_search_result_list", type = "id")
	private RefreshListView resultList;

	private ThemeAdapter adapter;

	ArrayList<Theme> themes;

	String keyword;

	/**
	 * The last page that loaded successfully; load-more requests the page after it.
	 */
	int currentPage;

	/**
	 * Written by the latest task that found themes; a failed or empty search leaves the previous
	 * value.
	 */
	private boolean hasMore;

	@Override
	protected void onInitData() {
		setHiddenTopTitle(true);
		currentPage = 1;
	}

	@Override
	protected View onInitView(View container) {
		View contentView = mActivity.getLayoutInflater().inflate(
				getResId("lib_fragment_theme_search_list", "layout"), null);
		ViewInjector.inject(this, contentView);

		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// Only the keyboard path checks the network here; the button relies on
							// SearchTask.onPreExecute for the same check.
							if (NetworkHelper.getInstance(mContext)
									.getNetworkType() == -1) {
								ToastUtil.show(mContext, "请检查网络连接");
								// Returning false leaves the action unhandled when offline; every
								// other case returns true.
								return false;
							}
							String input = searchInput.getText().toString()
									.trim();
							if (!TextUtils.isEmpty(input)) {
								keyword = input;
								currentPage = 1;
								new SearchTask(keyword, currentPage, true)
										.execute();
							} else {
								ToastUtil.show(mContext, "输入框不能为空");
							}
						}
						return true;
					}

				});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String input = searchInput.getText().toString().trim();
				if (!TextUtils.isEmpty(input)) {
					keyword = input;
					currentPage = 1;
					new SearchTask(keyword, currentPage, true).execute();
				} else {
					ToastUtil.show(mContext, "输入框不能为空");
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		return contentView;
	}

	@Override
	protected void restoreDataFromLastConfiguration() {
		if (!TextUtils.isEmpty(keyword)) {
			searchInput.setText(keyword);
		}
	}

	@Override
	protected void saveDataBeforeConfigurationChanged() {
		// The raw, untrimmed text is kept, so restoreDataFromLastConfiguration puts back exactly
		// what was typed.
		String input = searchInput.getText().toString();
		if (!TextUtils.isEmpty(input)) {
			this.keyword = input;
		} else {
			this.keyword = "";
		}
	}

	final class SearchTask extends AsyncTask<Object, Void, Integer> {

		private ProgressDialog progressDialog;
		private String errorMessage = "";
		private boolean refresh;
		private String keyword;
		private int page = 1;
		private ArrayList<Theme> results;

		public SearchTask(String keyword, int page, boolean refresh) {
			this.refresh = refresh;
			this.keyword = keyword;
			this.page = page;
		}

		@Override
		protected final Integer doInBackground(Object... params) {
			String response = new ApiService(mContext).searchThreads(
					keyword, page);
			int code;
			if (TextUtils.isEmpty(response)) {
				code = -1;
			} else {
				ArrayList<Theme> listThemes = ForumJsonParser
						.parseThemeList(response,mContext);
				if (listThemes != null && !listThemes.isEmpty()) {
					// With a perPage of 20, a page of 20 themes sets hasMore true, while 7 sets it
					// false and stops load-more.
					int perPage = ForumJsonParser.parsePerPage(response);
					// the themes join the shared list in onPostExecute, on the UI thread that the
					// list's click handler reads it on
					results = listThemes;
					hasMore = listThemes.size() >= perPage;
					code = 0;
				} else {
					// the server's message, e.g. why it gave no themes, is shown in onPostExecute
					ForumResult result = ForumJsonParser
							.parseForumResult(response);
					if (!TextUtils.isEmpty(result.getMessageStr())) {
						errorMessage = result.getMessageStr();
					}
					// Codes read by onPostExecute: 0 means themes were found, 1 means the server
					// answered without themes, and -1 means the response was empty.
					code = 1;
				}
			}
			return code;
		}

		@Override
		protected final void onPostExecute(Integer result) {
			super.onPostExecute(result);
			dismissProgress();
			// A refresh empties the shared list. A load-more leaves it in place so new themes are
			// appended.
			if (refresh && themes != null)
				themes.clear();
			if (results != null) {
				// The first non-empty result list becomes the shared list itself; later results
				// are added into it.
				if (themes == null) {
					themes = results;
				} else {
					themes.addAll(results);
				}
			}
			mInputMethodManager.hideSoftInputFromWindow(
					searchButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			switch (result) {
			case 0:
				// Only a success advances the page, so a failed load-more asks for the same next
				// page again.
				currentPage = page;
				break;

			case 1:
				if (!TextUtils.isEmpty(errorMessage)) {
					ToastUtil.show(mContext, errorMessage);
				} else {
					ToastUtil.show(mContext, "未搜到相关帖子！");
				}
				break;
			case -1:
				ToastUtil.show(mContext, "网络连接失败，请稍后再试！");
				break;
			default:
				break;
			}
			// The first finished task creates the adapter and wires the click and refresh
			// listeners once. Later tasks reuse them, and the listeners read the fragment's fields
			// at call time.
			if (adapter == null) {
				adapter = new ThemeAdapter(mContext, themes);
				resultList.setAdapter(adapter);
				resultList.setHasMore(hasMore);
				resultList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public final void onItemClick(
									AdapterView<?> parent, View view,
									int position, long id) {
								Bundle bundle = new Bundle();
								bundle.putParcelable("theme",
										themes.get(position - 1));
								switchFragment("themeDetailFragment", bundle);
							}
						});
				resultList.setOnRefreshListener(new RefreshListView.RefreshListener() {

					@Override
					public void onRefresh() {
						currentPage = 1;
						new SearchTask(ThemeSearchFragment.this.keyword,
								currentPage, true).execute();
					}

					@Override
					public void more() {
						new SearchTask(ThemeSearchFragment.this.keyword,
								currentPage + 1, false).execute();
					}
				});
			} else {
				resultList.setHasMore(hasMore);
				// The adapter copies the shared list, so changes to themes appear only through
				// this call.
				adapter.replaceThemes(themes);
				if (refresh) {
					resultList.setAdapter(adapter);
				}
			}
			finishLoading();
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			if (NetworkHelper.getInstance(mContext).getNetworkType() == -1) {
				ToastUtil.show(mContext, "请检查网络连接");
				// Cancelling before the background work means onPostExecute won't run, so the
				// list's loading state and the dialog are closed here.
				cancel(true);
				finishLoading();
				dismissProgress();
			} else {
				progressDialog = new ProgressDialog(mContext);
				progressDialog.setMessage("正在获取数据，请稍候...");
				progressDialog.show();
			}
		}

		/**
		 * Ends whichever loading state started this task: the pull-to-refresh for a refresh,
		 * load-more otherwise.
		 */
		private void finishLoading() {
			if (refresh) {
				resultList.onRefreshComplete();
			} else {
				resultList.onGetMoreComplete();
			}
		}

		private void dismissProgress() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

}
