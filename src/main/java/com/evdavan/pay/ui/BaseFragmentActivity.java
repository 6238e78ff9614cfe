/*
 * Subclasses supply the fragment class for each tag, read their extras and choose the first
 * fragment. onCreate registers the screen, sets the orientation and layout, reads the extras, then
 * starts a fragment only on a fresh start. showFragment swaps whatever fills content_layout
 * without a back-stack entry. Back presses go first to a BasePaymentFragment shown there, and only
 * then to the activity.
 */
package com.evdavan.pay.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evdavan.pay.PaySdk;
import com.evdavan.pay.resource.ResourceHelper;

/**
 * Pay screen that shows one fragment, picked by tag. Every open pay screen is kept in ActivityStack so
 * PaySdk.logout() can close them all.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	protected abstract Class<? extends Fragment> getFragmentClass(String tag);

	protected abstract void startFragment();

	protected abstract void readIntentExtras(Intent intent);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in onDestroy, so a destroyed screen does not stay in
		// ActivityStack.
		ActivityStack.getInstance().addActivity(this);
		// Orientation as PaySdk.setMode gives it: 1/2 landscape, 3/4 portrait, else the device's.
		switch (PaySdk.getInstance().getMode()) {
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case 3:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 4:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		}
		setContentView(ResourceHelper.getResourceId(this, "pay_activity_base_layout", "layout"));
		readIntentExtras(getIntent());
		// A restored activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			startFragment();
		}
	}

	protected void showFragment(String tag, Bundle args) {
		Class<? extends Fragment> clazz = getFragmentClass(tag);
		// An unknown tag shows nothing and leaves the current fragment in place.
		if (clazz == null) {
			return;
		}
		// Fragment.instantiate stores args as the fragment's arguments, so a recreated fragment
		// gets them back. Because there is no back-stack entry, back never returns to the replaced
		// fragment.
		Fragment fragment = Fragment.instantiate(this, clazz.getName(), args);
		getSupportFragmentManager().beginTransaction()
				.replace(ResourceHelper.getResourceId(this, "content_layout", "id"), fragment, tag).commit();
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager()
				.findFragmentById(ResourceHelper.getResourceId(this, "content_layout", "id"));
		if (fragment instanceof BasePaymentFragment) {
			((BasePaymentFragment) fragment).onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	public void close() {
		finish();
	}

	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
