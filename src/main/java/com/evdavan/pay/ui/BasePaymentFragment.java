/*
 * Base fragment for the payment screens that wraps a subclass's content view in a shared layout
 * with a title bar and back button. onCreate caches the host activity and input manager, then
 * calls readArguments. onCreateView inflates the shared layout, asks the subclass for content
 * through createContentView, then wires the back button and calls initViews. Layouts, ids and
 * styles are found by name at runtime, so the named resources must exist in the app package.
 */
package com.evdavan.pay.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.pay.ui.view.ResizeLayout;

public abstract class BasePaymentFragment extends Fragment {
	protected Context context;
	protected Activity activity;
	protected ResizeLayout rootLayout;
	protected RelativeLayout topLayout;
	protected FrameLayout contentLayout;
	protected TextView backButton;
	protected TextView titleView;
	protected int orientation;

	private boolean hideTitleBar = false;

	/**
	 * Stays true unless a subclass calls rebuildContentOnConfigChange; once it is false,
	 * onConfigurationChanged calls createContentView again and swaps the result into
	 * contentLayout.
	 */
	private boolean keepContentOnConfigChange = true;
	protected InputMethodManager inputMethodManager;

	/**
	 * getIdentifier returns 0 when no resource has that name, so a missing id makes the
	 * findViewById call that uses it return null.
	 */
	private int getIdResourceId(String id) {
		return context.getResources().getIdentifier(id, "id", context.getPackageName());
	}

	protected final int getResourceId(String name, String defType) {
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}

	protected final void rebuildContentOnConfigChange(){
		keepContentOnConfigChange = false;
	}

	/**
	 * Confirm ends the host screen through closeActivity, while cancel only dismisses the dialog;
	 * a touch outside the dialog does not close it.
	 */
	protected final void showConfirmDialog(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		// confirm
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeActivity();
			}
		});
		// cancel
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected final int getStyleId(String name) {
		return context.getResources().getIdentifier(name, "style", context.getPackageName());
	}

	protected final int getLayoutId(String layoutName) {
		return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
	}

	protected void readArguments() {
	}

	protected abstract View createContentView();

	protected void initViews(){
	}

	public void onBackPressed() {
		closeActivity();
	}

	/**
	 * Does nothing unless the host is a BaseFragmentActivity, whose close() ends the screen.
	 */
	protected final void closeActivity(){
		if(activity instanceof BaseFragmentActivity){
			((BaseFragmentActivity)activity).close();
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = newConfig.orientation;
		// A rebuild replaces every child of contentLayout; if createContentView returns null, the
		// old content stays in place.
		if(!keepContentOnConfigChange){
			View contentView = createContentView();
			if(contentView != null){
				contentLayout.removeAllViews();
				contentLayout.addView(contentView);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both fields hold the same host activity and are set before readArguments, so subclass
		// hooks called later can use them.
		context = getActivity();
		activity = getActivity();
		inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		orientation = getResources().getConfiguration().orientation;
		readArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = (ResizeLayout) inflater.inflate(getLayoutId("pay_fragment_base_layout"), container, false);

		contentLayout = (FrameLayout) rootLayout.findViewById(getIdResourceId("content_layout"));
		topLayout = (RelativeLayout) rootLayout.findViewById(getIdResourceId("top_layout_id"));

		// createContentView runs before the title bar is wired, so subclasses may use rootLayout
		// and contentLayout there but not backButton or titleView.
		View contentView = createContentView();
		if(contentView != null){
			contentLayout.removeAllViews();
			contentLayout.addView(contentView);
		}

		if(hideTitleBar){
			topLayout.setVisibility(View.GONE);
		} else {
			backButton = (TextView) rootLayout.findViewById(getIdResourceId("goback"));
			titleView = (TextView) rootLayout.findViewById(getIdResourceId("title"));
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			// initViews is reached only when the title bar is shown, because backButton and
			// titleView are looked up only in this branch.
			initViews();
		}
		return rootLayout;
	}
}
