/*
 * Subclasses map tags to fragment classes and may override prepare, readIntentExtras and
 * showInitialFragment; the navigation logic is shared here. Fragments live in one container, whose
 * id is content_layout or, in tab mode, the id given to setupFragments, and all showing goes
 * through replaceFragment. A back press reaches a BaseFragment first, then pops the fragment back
 * stack, then closes the screen. onActivityResult routes results to fragments and closes the
 * screen after a successful registration or activation.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.CoreInterface;

/**
 * Host of the SDK screens. onCreate applies the display settings, registers the screen with
 * ActivityCollector, then runs initData (prepare, readIntentExtras) and, unless the screen is
 * finishing, initView (the fragment container and showInitialFragment).
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	protected Context mContext;
	protected AccountManager sdkManager;
	/**
	 * Id of the view that holds the fragments. It is 0 until initView or setupFragments sets it,
	 * and getCurrentFragment searches by it.
	 */
	private int containerId;
	private String[] tabTags;
	private Bundle[] tabArgs;
	private View[] tabButtons;

	/**
	 * @return the fragment shown for the tag, or null for none
	 */
	protected abstract Class<? extends Fragment> getFragmentClass(String tag);

	protected void initData(Intent intent) {
		prepare();
		readIntentExtras(intent);
	}

	protected void prepare() {
	}

	protected void readIntentExtras(Intent intent) {
	}

	protected void initView() {
		FrameLayout container = new FrameLayout(this);
		// Resolved by name at runtime; a missing resource gives 0, and the container then has id
		// 0.
		containerId = getResIdentifier("content_layout", "id");
		container.setId(containerId);
		setContentView(container);
		// A restored screen already holds its fragment.
		if (getCurrentFragment() == null) {
			showInitialFragment();
		}
	}

	protected void showInitialFragment() {
	}

	/** Shows the fragment of the tag in the container, without a back-stack entry. */
	protected void showFragment(String tag, Bundle args) {
		replaceFragment(tag, args, false);
	}

	/** Shows the fragment of the tag; back returns to the fragment shown before, if any. */
	public void switchFragment(String tag, Bundle args) {
		// A tag that names a tab goes through showFragment(int) so the tab buttons stay in step;
		// the args passed in are then ignored in favour of the tab's own.
		if (tabTags != null) {
			for (int i = 0; i < tabTags.length; i++) {
				if (tabTags[i].equals(tag)) {
					showFragment(i);
					return;
				}
			}
		}
		// A back-stack entry is pushed only when something is already shown, so the first fragment
		// can never be popped to leave an empty screen.
		replaceFragment(tag, args, getCurrentFragment() != null);
	}

	private void replaceFragment(String tag, Bundle args, boolean addToBackStack) {
		Class<? extends Fragment> fragmentClass = getFragmentClass(tag);
		// An unknown tag does nothing, leaving the current fragment and the back stack as they
		// are.
		if (fragmentClass == null) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(containerId, Fragment.instantiate(this, fragmentClass.getName(), args), tag);
		if (addToBackStack) {
			// The back-stack entry is named by the tag; popBackStack() with no name undoes only
			// the latest entry.
			transaction.addToBackStack(tag);
		}
		transaction.commit();
	}

	/** Tab mode: the tab fragments share one container; buttons[i] is selected while tab i shows. */
	protected void setupFragments(int containerId, int[] ids, String[] tags, Bundle[] args, View[] buttons) {
		this.containerId = containerId;
		this.tabTags = tags;
		this.tabArgs = args;
		this.tabButtons = buttons;
	}

	/** Shows a new instance of tab index's fragment. */
	protected void showFragment(int index) {
		// index must be valid for all three tab arrays. Tab changes add no back-stack entry, so
		// switching tabs builds no history.
		replaceFragment(tabTags[index], tabArgs[index], false);
		for (int i = 0; i < tabButtons.length; i++) {
			tabButtons[i].setSelected(i == index);
		}
	}

	protected Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(containerId);
	}

	/** Returns to the previous fragment, or leaves the screen when there is none. */
	public void goBack() {
		FragmentManager manager = getSupportFragmentManager();
		// Example: after one switchFragment over a shown fragment the count is 1, so back returns
		// to that fragment; at 0, handleBack closes the screen.
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack();
		} else {
			handleBack();
		}
	}

	public void handleBack() {
		close();
	}

	public void close() {
		finish();
	}

	public void setBackgroundTransparent() {
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/** Entering, the animation brings this screen in; once finishing, it takes this screen out. */
	protected void setTransitionAnimation(int animRes) {
		int none = getResIdentifier("lib_non", "anim");
		if (isFinishing()) {
			overridePendingTransition(none, animRes);
		} else {
			overridePendingTransition(animRes, none);
		}
	}

	protected int getResIdentifier(String name, String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	protected int getResId(String name, String type) {
		return getResIdentifier(name, type);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which initView calls later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		sdkManager = AccountManager.getInstance();
		// Any orientation value other than these four leaves the requested orientation unchanged.
		switch (sdkManager.getScreenOrientation()) {
		case CoreInterface.SCREEN_ORIENTATION_LAND:// landscape
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case CoreInterface.SCREEN_ORIENTATION_SENSOR_LAND:// sensorLandscape
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case CoreInterface.SCREEN_ORIENTATION_PORT:// portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case CoreInterface.SCREEN_ORIENTATION_SENSOR_PORT:// sensorPortrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		}
		if (sdkManager.isFullScreen()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		ActivityCollector.getInstance().register(this);
		initData(getIntent());
		// A subclass that calls finish() in prepare or readIntentExtras skips initView, so no
		// fragment is created for a closing screen.
		if (!isFinishing()) {
			initView();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.getInstance().unregister(this);
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getCurrentFragment();
		// A BaseFragment handles the back press itself. Other fragments, or an empty container,
		// fall back to goBack.
		if (fragment instanceof BaseFragment) {
			((BaseFragment) fragment).onBackPressed();
		} else {
			goBack();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requests a fragment started itself carry its index in the upper bits; support-v4 routes
		// those. The others were started through the activity and go to the current fragment.
		if ((requestCode >> 16) != 0) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if ((requestCode == 2 || requestCode == 26) && resultCode == Activity.RESULT_OK) {
			// Registration (2) or game activation (26) completed the login this screen was
			// opened for.
			setResult(Activity.RESULT_OK);
			handleBack();
		} else if (getCurrentFragment() != null) {
			// Any other result reaches only the fragment in the container; when none is shown, the
			// result is dropped.
			getCurrentFragment().onActivityResult(requestCode, resultCode, data);
		}
	}
}
