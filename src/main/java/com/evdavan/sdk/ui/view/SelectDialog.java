/*
 * Builds a themed dialog whose layout and list are found by name, and fills the list with the
 * given strings. The listener is read at click time, so it may be set after construction or left
 * null; with no listener a click only closes the dialog.
 */
package com.evdavan.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A dialog listing options; a click on one tells the listener its position and closes the dialog.
 */
public class SelectDialog extends Dialog {

	public interface LibOnItemSelectedListener {
		void onItemSelected(int position);
	}

	private LibOnItemSelectedListener listener;

	public SelectDialog(Context context, String[] items) {
		// The style is looked up before super runs, so the helper must be static: instance members
		// cannot be used yet.
		super(context, getResId(context, "LibDialog", "style"));
		setContentView(getResId(context, "lib_dialog_select", "layout"));
		ListView list = (ListView) findViewById(getResId(context, "lib_select_list", "id"));
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onItemSelected(position);
				}
				// Dismisses after the callback, so the listener runs while the dialog is still
				// showing.
				dismiss();
			}
		});
	}

	public void setOnItemSelectedListener(LibOnItemSelectedListener listener) {
		this.listener = listener;
	}

	private static int getResId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
