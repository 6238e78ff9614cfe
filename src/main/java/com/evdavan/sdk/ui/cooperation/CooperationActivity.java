/*
 * Hosts fragments by tag. getFragmentClass maps "unicomTrafficPacketChargeFragment" to
 * UnicomTrafficPacketFragment and every other tag to null. createIntent builds an intent for this
 * activity with a tag under "extra_fragment_tag".
 */
package com.evdavan.sdk.ui.cooperation;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.ui.BaseFragmentActivity;

public class CooperationActivity extends BaseFragmentActivity {

	/**
	 * showInitialFragment always opens this tag.
	 */
	private String fragmentTag = "unicomTrafficPacketChargeFragment";

	public static Intent createIntent(Context context, String fragmentTag) {
		Intent intent = new Intent(context, CooperationActivity.class);
		intent.putExtra("extra_fragment_tag", fragmentTag);
		return intent;
	}

	@Override
	protected final Class<? extends Fragment> getFragmentClass(String tag) {
		if ("unicomTrafficPacketChargeFragment".equals(tag)) {
			return UnicomTrafficPacketFragment.class;
		} else {
			// Any other tag has no fragment class here.
			return null;
		}
	}

	@Override
	protected final void showInitialFragment() {
		switchFragment(this.fragmentTag, null);
	}

}
