/*
 * Turns a PopupWindow holding a ListView into a drop-down menu that opens and closes by toggling.
 * The constructor makes it focusable and outside-touchable and sizes it to its content. It then
 * loads the default list layout and background by name, and the setters can replace both later.
 * The click listener and width are kept in fields: a list replaced through setListView keeps the
 * listener, and the centred show can offset by the width.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A list that drops down under an anchor; showing it again, or touching outside, hides it.
 */
public class HiddenPopUp {

	private Context context;
	private PopupWindow popupWindow;
	private ListView listView;
	/**
	 * Kept so setListView can reattach it to a replacement list; null until setOnItemClickListener
	 * is called.
	 */
	private AdapterView.OnItemClickListener itemClickListener;
	/**
	 * The last value given to setPopupWindowWidth; 0 means wrap content, and the width is then
	 * measured at show time.
	 */
	private int width;

	public HiddenPopUp(Context context) {
		this.context = context;
		popupWindow = new PopupWindow(context);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// Setting 0 records width as 0 and selects WRAP_CONTENT.
		setPopupWindowWidth(0);
		setPopupWindowHeight(0);
		// itemClickListener is still null at this point, so the first list has no listener until
		// one is set.
		setListView(getResId("lib_menu_hiddenpop_list", "layout"));
		setBackground(getResId("lib_menu_hiddenpop_bg", "drawable"));
	}

	/** The popup's content: a layout that is a ListView or holds menu_hidden_pop_listview. */
	public void setListView(int layoutRes) {
		View content = LayoutInflater.from(context).inflate(layoutRes, null);
		// If the layout's root is itself a ListView it is used as is; otherwise the list is looked
		// up by name inside the layout.
		listView = content instanceof ListView ? (ListView) content
				: (ListView) content.findViewById(getResId("menu_hidden_pop_listview", "id"));
		// Reapplies the stored listener so replacing the layout keeps click handling.
		listView.setOnItemClickListener(itemClickListener);
		popupWindow.setContentView(content);
	}

	public void setBackground(int drawableRes) {
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(drawableRes));
	}

	public void setItems(String[] items) {
		setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
	}

	public void setAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
		listView.setOnItemClickListener(listener);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

	/** @param px the width, 0 for as wide as the content */
	public void setPopupWindowWidth(int px) {
		width = px;
		popupWindow.setWidth(px == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : px);
	}

	/** @param px the height, 0 for as high as the content */
	public void setPopupWindowHeight(int px) {
		popupWindow.setHeight(px == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : px);
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	public void hidePopupWindow() {
		popupWindow.dismiss();
	}

	/** Shows the popup under the anchor's left edge, or hides it if it shows. */
	public void showAndHide(View anchor) {
		if (isShowing()) {
			hidePopupWindow();
		} else {
			popupWindow.showAsDropDown(anchor);
		}
	}

	/** Shows the popup under the anchor, centred on it, or hides it if it shows. */
	public void showAndHideInMiddle(View anchor) {
		if (isShowing()) {
			hidePopupWindow();
		} else {
			int popupWidth = width;
			if (popupWidth == 0) {
				// With width 0 the popup wraps its content, so the content is measured without
				// bounds to learn its width.
				popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				popupWidth = popupWindow.getContentView().getMeasuredWidth();
			}
			// Centres by offset: an anchor of 300px and a popup of 200px give x = (300 - 200) / 2
			// = 50. A popup wider than the anchor gives a negative offset and extends left of the
			// anchor.
			popupWindow.showAsDropDown(anchor, (anchor.getWidth() - popupWidth) / 2, 0);
		}
	}

	/**
	 * Looks up a resource by name in the app's own package; getIdentifier returns 0 when none
	 * exists.
	 */
	private int getResId(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
