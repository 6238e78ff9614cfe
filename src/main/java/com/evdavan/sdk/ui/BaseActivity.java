/*
 * Common base for the SDK's screens. onCreate registers the activity with ActivityCollector,
 * applies the orientation and full-screen settings from AccountManager, inflates a shared base
 * layout and wires its optional top bar. Views are found by resource name at runtime through
 * getIdentifier. The menu key opens the same pop-up as the top bar's more button. The soft
 * keyboard is hidden on pause and on configuration changes.
 */
package com.evdavan.sdk.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.CoreInterface;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.ui.view.ResizeLayout;
import com.evdavan.sdk.util.Logger;

/**
 * 此为Activity基类
 */
public abstract class BaseActivity extends FragmentActivity {

	protected ResizeLayout rootLayout;
	protected LinearLayout contentLayout;
	protected RelativeLayout topLayout;
	protected Button publishButton;
	protected TextView titleView;
	protected LinearLayout backLayout;
	protected ImageButton moreButton;
	protected AccountManager sdkManager;
	protected int orientation;
	protected HiddenPopUp popUp;
	/**
	 * Always true in this class, so every configuration change hides the keyboard.
	 */
	private boolean hideKeyboardOnRotate = true;

	/**
	 * 根据资源名称和类型获取该应用中的资源id
	 * 
	 * @param id
	 *            资源名称
	 * @param type
	 *            这个资源的类型 类似"layout"、"drawable"等的字符串
	 * @return 资源的id
	 */
	private int getResIdentifier(String id, String type) {
		// getIdentifier returns 0 when no resource of that name and type exists in the app's
		// package.
		return getResources().getIdentifier(id, type, getPackageName());
	}

	protected Context activity;

	/**
	 * 初始化顶部。
	 * 
	 * @param refresh
	 *            为true时只查找顶部布局，不初始化其中的控件
	 * 
	 * @return 是否找到顶部布局
	 */
	private boolean initTopBar(boolean refresh) {
		// A layout with no view named lib_top_layout_id leaves topLayout null, and all top-bar
		// wiring is skipped.
		topLayout = (RelativeLayout) findViewById(getResIdentifier(
				"lib_top_layout_id", "id"));

		if (topLayout != null) {
			// refresh is true from the menu key, which only needs to find the bar again without
			// adding listeners a second time. When the bar exists, lib_more and lib_goback must
			// exist inside it, since their listeners are set without null checks.
			if (!refresh) {
				moreButton = (ImageButton) topLayout.findViewById(getResIdentifier("lib_more", "id"));
				publishButton = (Button) topLayout.findViewById(getResIdentifier("lib_theme_publish", "id"));
				titleView = (TextView) topLayout.findViewById(getResIdentifier("lib_title", "id"));
				backLayout = (LinearLayout) topLayout.findViewById(getResIdentifier("lib_goback", "id"));

				moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showMorePopUp(v);
					}
				});

				backLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						goBack();
					}
				});
			}
		}

		return topLayout != null;
	}

	protected InputMethodManager inputMethodManager;

	private void hideKeyboard() {
		// Relies on inputMethodManager being set in onCreate. Using the decor view's token hides
		// the keyboard whichever view has focus.
		if (inputMethodManager.isActive()) {
			inputMethodManager.hideSoftInputFromWindow(getWindow()
					.getDecorView().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/*
	 * 退出当前Activity
	 */
	protected final void goBack() {
		finish();
	}

	/**
	 * 展示更多的泡泡信息
	 */
	protected final void showMorePopUp(View anchor) {
		// Created on first use and then reused, so onConfigurationChanged can hide it while it is
		// showing.
		if (popUp == null) {
			popUp = new HiddenPopUp(this);
		}
		popUp.showAndHide(anchor);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.debug("BaseActivity", "BaseActivity onConfigurationChanged");
		// Keeps the value read in onCreate up to date.
		orientation = newConfig.orientation;
		if (popUp != null && popUp.isShowing()) {
			popUp.hidePopupWindow();
		}
		if (hideKeyboardOnRotate) {
			Logger.debug("BaseActivity", "switch screen");
			hideKeyboard();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug("BaseActivity", "BaseActivity onCreate");
		super.onCreate(savedInstanceState);

		// remove title;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Paired with unregister in onDestroy, so finishAll reaches every SDK screen that is still
		// alive.
		ActivityCollector.getInstance().register(this);

		activity = this;
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		orientation = getResources().getConfiguration().orientation;

		sdkManager = AccountManager.getInstance();
		// The four CoreInterface orientations below pick a fixed orientation; any other value leaves the
		// requested orientation unchanged.
		switch (sdkManager.getScreenOrientation()) {
		case CoreInterface.SCREEN_ORIENTATION_LAND:// landscape
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case CoreInterface.SCREEN_ORIENTATION_SENSOR_LAND:// sensorLandscape
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case CoreInterface.SCREEN_ORIENTATION_PORT:// portrait
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case CoreInterface.SCREEN_ORIENTATION_SENSOR_PORT:// sensorPortrait
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		}

		boolean isFullScreen = sdkManager.isFullScreen();

		WindowManager.LayoutParams params = window.getAttributes();
		// Full screen is set or cleared explicitly either way, so the window follows the SDK
		// setting whatever the theme started with.
		if (isFullScreen) {
			// set to full screen
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			window.setAttributes(params);
		} else {
			// get out of full screen
			params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setAttributes(params);
		}

		// config base layout
		LayoutInflater inflater = getLayoutInflater();
		rootLayout = (ResizeLayout) inflater.inflate(
				getResIdentifier("lib_activity_base_layout", "layout"), null);
		setContentView(rootLayout);

		// get content layout
		contentLayout = (LinearLayout) findViewById(getResIdentifier("content_layout", "id"));

		// Runs only after the base layout holding the top bar has been set as the content view, so
		// findViewById can find it.
		initTopBar(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.getInstance().unregister(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The menu key is always consumed and returns true, even when there is no top bar to show.
		// All other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (initTopBar(true)) {
				showMorePopUp(moreButton);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The keyboard is hidden whenever the screen leaves the foreground.
		hideKeyboard();
	}
}
