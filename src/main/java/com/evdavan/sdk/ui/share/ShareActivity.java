/*
 * Hosts one of three share screens, chosen by a string tag carried in the launching intent.
 * createIntent sets only the tag, so callers add the share extras themselves. readIntentExtras
 * copies the extras the chosen screen needs into fragmentArgs, and showInitialFragment shows the
 * screen for that tag with those arguments. getFragmentClass maps the tags
 * shareMethodPickerFragment, shareToWeiboFragment and shareToQzoneFragment to their fragment
 * classes. The tag survives recreation through the instance state bundle.
 */
package com.evdavan.sdk.ui.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.evdavan.sdk.ui.BaseFragmentActivity;

public class ShareActivity extends BaseFragmentActivity {

    private String fragmentTag;
    private Bundle fragmentArgs = new Bundle();

    /**
     * Share extras such as share_title must be added to the returned intent by the caller.
     */
    public static Intent createIntent(Context context, String fragmentTag) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("fragmentTag", fragmentTag);
        return intent;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fragmentTag = savedInstanceState.getString("fragmentTag");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fragmentTag", fragmentTag);
    }

    @Override
    protected final Class<? extends Fragment> getFragmentClass(String tag) {
        Class<? extends Fragment> cls = null;
        // An empty tag closes the screen. Both an empty tag and an unknown tag
        // return null.
        if (TextUtils.isEmpty(tag)) {
            close();
        } else {
            // The checks are not chained with else, but the tags are distinct, so at most one
            // matches.
            if ("shareMethodPickerFragment".equals(tag)) {
                cls = SharePickerFragment.class;
            }
            if ("shareToWeiboFragment".equals(tag)) {
                cls = WeiboShareFragment.class;
            }
            if ("shareToQzoneFragment".equals(tag)) {
                cls = QzoneShareFragment.class;
            }
        }
        return cls;
    }

    @Override
    protected final void showInitialFragment() {
        showFragment(fragmentTag, fragmentArgs);
    }

    @Override
    protected final void readIntentExtras(Intent intent) {
        fragmentTag = intent.getStringExtra("fragmentTag");
        // The picker gets all five share fields and keeps the window's own background; every other
        // tag, known or not, gets a white window background.
        if ("shareMethodPickerFragment".equals(fragmentTag)) {
            fragmentArgs.putString("share_title", intent.getStringExtra("share_title"));
            fragmentArgs.putString("share_url", intent.getStringExtra("share_url"));
            fragmentArgs.putString("share_content", intent.getStringExtra("share_content"));
            fragmentArgs.putString("share_pic_url", intent.getStringExtra("share_pic_url"));
            fragmentArgs.putString("share_pic_path", intent.getStringExtra("share_pic_path"));
        } else {
            getWindow().setBackgroundDrawableResource(getResId("lib_white", "color"));
        }
        // The Weibo screen needs only the content and picture path. The Qzone screen gets the
        // title, link, content, picture URL and summary, but no picture path.
        if ("shareToWeiboFragment".equals(fragmentTag)) {
            fragmentArgs.putString("share_content", intent.getStringExtra("share_content"));
            fragmentArgs.putString("share_pic_path", intent.getStringExtra("share_pic_path"));
        }
        if ("shareToQzoneFragment".equals(fragmentTag)) {
            fragmentArgs.putString("share_title", intent.getStringExtra("share_title"));
            fragmentArgs.putString("share_url", intent.getStringExtra("share_url"));
            fragmentArgs.putString("share_content", intent.getStringExtra("share_content"));
            fragmentArgs.putString("share_pic_url", intent.getStringExtra("share_pic_url"));
            fragmentArgs.putString("share_summary", intent.getStringExtra("share_summary"));
        }
    }
}
