/*
 * Hosts either PaymentFragment or PayRecordPage, chosen by a tag carried in the launch intent and
 * saved across recreation. readIntentExtras reads the tag, and for the payment tag also the order
 * URL; startFragment then hands that URL to the fragment as its "order_forward_url" argument.
 */
package com.evdavan.pay.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.WindowManager;

/**
 * 
 * the container of PaymentFragment and PayRecordPage
 * */
public class PayActivity extends BaseFragmentActivity {
	private String fragmentTag;
	private String orderForwardUrl;

	/**
	 * Sets only the tag; a caller opening the payment screen must also put the "order_forward_url"
	 * extra.
	 */
	public static Intent newIntent(Context context, String tag){
		Intent intent = new Intent(context, PayActivity.class);
		intent.putExtra("extra_fragment_tag", tag);
		return intent;
	}

	@Override
	protected final Class<? extends Fragment> getFragmentClass(String tag) {
		Class<? extends Fragment> clazz = null;
		// An empty tag finishes the activity and returns null, and an unknown non-empty tag also
		// returns null but does not finish.
		if(TextUtils.isEmpty(tag)){
			this.finish();
		} else {
			if(tag.equals("payRecordFragment")) {
				clazz = PayRecordPage.class;
			}
			if(tag.equals("paymentFragment")) {
				clazz = PaymentFragment.class;
			}
		}

		return clazz;
	}
	
	@Override
	protected final void startFragment() {
		Bundle args = null;
		if("paymentFragment".equals(fragmentTag)) {
			args = new Bundle();
			args.putString("order_forward_url", orderForwardUrl);
			// Adjust-resize shrinks the window when the keyboard opens, which is what triggers
			// PaymentFragment's resize listener to hide the title bar.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		showFragment(fragmentTag, args);

	}

	@Override
	protected final void readIntentExtras(Intent intent) {
		fragmentTag = intent.getStringExtra("extra_fragment_tag");
		if("paymentFragment".equals(fragmentTag)) {
			orderForwardUrl = intent.getStringExtra("order_forward_url");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		fragmentTag = savedInstanceState.getString("extra_fragment_tag");
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("extra_fragment_tag", fragmentTag);
	}

}
