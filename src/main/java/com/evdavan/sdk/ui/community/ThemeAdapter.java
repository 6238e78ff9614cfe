/*
 * Shows forum themes as list rows, one row per Theme, with reply count, publisher, publish time
 * and title. The adapter keeps its own list, filled by the constructor and swapped wholesale by
 * replaceThemes. getView builds a row once, caches its four TextViews in a ViewHolder stored as
 * the view's tag, and refills them on each reuse.
 */
package com.evdavan.sdk.ui.community;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdavan.sdk.bean.Theme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ThemeAdapter extends BaseAdapter {
	/**
	 * Items are copied in rather than kept by reference, so a caller's later edits to its list
	 * show only after replaceThemes.
	 */
	private List<Theme> themes = new ArrayList<Theme>();
	private Context context;

	public ThemeAdapter(Context context, List<Theme> themes) {
		this.context = context;
		if (themes != null) {
			this.themes.addAll(themes);
		}
	}

	/**
	 * Looks up ids by name in the context's package, so layout, view and string ids are resolved
	 * at runtime rather than through generated constants.
	 */
	private int getResourceId(String name, String type) {
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}

	public final void replaceThemes(List<Theme> themes) {
		this.themes.clear();
		if (themes != null) {
			this.themes.addAll(themes);
		}
		// Without this the list keeps drawing the old rows and count.
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return themes.size();
	}

	@Override
	public final Object getItem(int position) {
		return themes.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The id is just the position, so it is not stable across replaceThemes.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view with no tag was not built here and has no holder, so it is inflated anew
		// rather than cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(context).inflate(
					getResourceId("lib_theme_list_item", "layout"), null);
			holder = new ViewHolder();
			holder.commentView = (TextView) convertView
					.findViewById(getResourceId("lib_comment_num", "id"));
			holder.publisherView = (TextView) convertView
					.findViewById(getResourceId("lib_publishname", "id"));
			holder.timeView = (TextView) convertView
					.findViewById(getResourceId("lib_publish_time", "id"));
			holder.titleView = (TextView) convertView
					.findViewById(getResourceId("lib_theme_title", "id"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Theme theme = themes.get(position);
		// The label and count are joined by a tab; with a count of 12 the row reads the reply
		// label, a tab, then 12.
		holder.commentView.setText(context.getResources().getString(
				getResourceId("lib_reply", "string"))
				+ "\t" + theme.getCommentNum());
		holder.publisherView.setText(theme.getPublishName());
		// publishTime is read as milliseconds since the epoch and shown as year-month-day
		// hour:minute in the default time zone.
		holder.timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm")
				.format(new Date(theme.getPublishTime())));
		holder.titleView.setText(theme.getTitle());

		return convertView;
	}

	final class ViewHolder {
		private TextView commentView;
		private TextView publisherView;
		private TextView timeView;
		private TextView titleView;
	}

}
