/*
 * Shows a forum profile for the uid in the fragment arguments: name, group, activity times, avatar
 * and a list or grid of credits. onInitRequest starts ForumInfoTask. The task fetches the profile
 * on a background thread into forumInfo and credits, then on the main thread dismisses the
 * progress dialog and calls bindData to fill the injected views. The collection and theme links
 * appear only when uid is the signed-in user's id. They switch to tags that CommunityActivity also
 * resolves.
 */
package com.evdavan.sdk.ui.community;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ResourceId;
import com.evdavan.sdk.bean.Credit;
import com.evdavan.sdk.bean.ForumInformation;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;

public class ForumInfoFragment extends BaseFragment {
	/**
	 * Fields marked ResourceId are looked up by name and filled by ViewInjector.inject in
	 * onInitView.
	 */
	@ResourceId(name = "lib_forum_person_avatar", type = "id")
	private ImageView avatarView;
	@ResourceId(name = "lib_forum_name", type = "id")
	private TextView nameView;
	@ResourceId(name = "lib_forum_usergroup", type = "id")
	private TextView groupView;
	@ResourceId(name = "lib_forum_register_time", type = "id")
	private TextView registerTimeView;
	@ResourceId(name = "lib_forum_online_time", type = "id")
	private TextView onlineTimeView;
	@ResourceId(name = "lib_forum_lastvisit_time", type = "id")
	private TextView lastVisitView;
	@ResourceId(name = "lib_forum_lastpublish_time", type = "id")
	private TextView lastPublishView;
	@ResourceId(name = "lib_my_collection", type = "id")
	private TextView collectionView;
	@ResourceId(name = "lib_my_theme", type = "id")
	private TextView themeView;
	@ResourceId(name = "lib_personal_layout", type = "id")
	private LinearLayout personalLayout;
	/**
	 * Typed as View because bindData accepts either a ListView or a GridView here and checks which
	 * before setting the adapter.
	 */
	@ResourceId(name = "lib_credit_list", type = "id")
	private View creditList;

	private ProgressDialog progressDialog;
	/**
	 * Stays 0 when the fragment has no arguments.
	 */
	private int uid;
	/**
	 * Written by ForumInfoTask on its background thread and read by bindData on the main thread;
	 * credits is set from it in the same step.
	 */
	private ForumInformation forumInfo;
	private ArrayList<Credit> credits;
	private ScrollView scrollView;

	@Override
	protected void onInitData() {
		if (getArguments() != null) {
			uid = getArguments().getInt("uid");
		}

		setIsSameLayoutBetweenLandAndPort(false);
	}

	@Override
	protected void onInitTitle() {
		mTitleMiddleTextView.setText("论坛资料");
	}

	@Override
	protected View onInitView(View view) {
		scrollView = (ScrollView) mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_forum_info"), null);
		ViewInjector.inject(this, scrollView);

		// Requires a current account, since its user id is read without a null check; any other
		// uid hides the personal links.
		if (uid != EvdavanPlatform.getInstance().getCurrentAccount(mContext).getUserId()) {
			personalLayout.setVisibility(View.GONE);
		}

		collectionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFragment("personCollectionFragment", null);
			}
		});

		themeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFragment("personSubjectFragment", null);
			}
		});

		scrollToTop(scrollView);
		return scrollView;
	}

	@Override
	protected void onInitRequest() {
		new ForumInfoTask().execute();
	}

	@Override
	protected void restoreDataFromLastConfiguration() {
		// Rebinds whatever forumInfo already holds.
		bindData();
	}

	private void bindData() {
		// Task results can arrive after the fragment has lost its activity, and binding stops in
		// that case.
		if(getActivity() == null){
			return;
		}
		if (forumInfo != null) {
			creditList.setVisibility(View.VISIBLE);
			nameView.setText(forumInfo.getUserName());
			groupView.setText(forumInfo.getUserGroup());
			lastPublishView.setText(forumInfo.getLastPublishTime());
			lastVisitView.setText(forumInfo.getLastVisitTime());
			onlineTimeView.setText(String.format("%s小时", forumInfo.getOnlineTime()));
			registerTimeView.setText(forumInfo.getRegisterTime());
			// Each bind creates a fresh adapter over the current credits list.
			if (creditList instanceof ListView) {
				((ListView) creditList).setAdapter(new CreditAdapter());
			} else if (creditList instanceof GridView) {
				((GridView) creditList).setAdapter(new CreditAdapter());
			}
			String avatar = forumInfo.getAvatar();
			if (!TextUtils.isEmpty(avatar)) {
				ImageLoader.getInstance(mContext).display(avatarView, avatar, getResources().getDrawable(getResId("lib_publish_default_avatar", "drawable")));
			}
			scrollToTop(scrollView);
		} else {
			// After a failed fetch only the credit list is hidden; the text views keep their
			// previous contents.
			creditList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		scrollToTop(scrollView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a showing dialog from outliving the fragment.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private final class CreditAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// credits is set only by a successful fetch, and bindData creates this adapter only in
			// that case.
			return credits.size();
		}

		@Override
		public Object getItem(int position) {
			return credits.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CreditViewHolder holder;
			// A row is inflated and its two text views cached in the tag once; recycled rows are
			// only rebound.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(getResId("lib_credit_list_item", "layout"), null);
				holder = new CreditViewHolder();
				holder.nameView = (TextView) convertView.findViewById(getResId("lib_credit_name", "id"));
				holder.scoreView = (TextView) convertView.findViewById(getResId("lib_forum_credit", "id"));
				convertView.setTag(holder);
			} else {
				holder = (CreditViewHolder) convertView.getTag();
			}
			Credit credit = credits.get(position);
			holder.nameView.setText(credit.getCreditName());
			holder.scoreView.setText(Integer.toString(credit.getScore()));
			return convertView;
		}

		final class CreditViewHolder {
			private TextView nameView;
			private TextView scoreView;
		}
	}

	private final class ForumInfoTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cancels before showing anything when there is no context or the activity is gone or
			// finishing; AsyncTask then skips onPostExecute.
			if (mContext == null || getActivity() == null || getActivity().isFinishing()) {
				cancel(true);
				return;
			}
			// The dialog is created once and reused by later runs of the task.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(mContext);
				progressDialog.setMessage("正在获取数据，请稍候...");
			}
			if (progressDialog != null && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Object... params) {
			int result;
			ApiService api = new ApiService(mContext);
			forumInfo = api.getForumProfile(uid);
			if (forumInfo != null) {
				result = 0;
				credits = forumInfo.getCreditList();
			} else {
				result = -1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			Integer integerResult = (Integer) result;
			super.onPostExecute(integerResult);
			// Repeats the onPreExecute guard because the activity may have finished while the
			// request ran; the dialog then stays up until onDestroy.
			if (mContext == null || getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			bindData();
			// Views are bound first either way; only -1 adds a toast.
			switch (integerResult.intValue()) {
			case -1:
				ToastUtil.showShort(mContext, "网络连接失败，请稍候再试!");
				break;
			default:
				break;
			}
		}

	}
}
