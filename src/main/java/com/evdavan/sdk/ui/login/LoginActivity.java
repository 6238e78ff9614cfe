package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.evdavan.sdk.CoreInterface;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ResponseCode;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.ui.ActivityCollector;
import com.evdavan.sdk.ui.BaseFragmentActivity;
import com.evdavan.sdk.ui.setting.BindThirdPartyFragment;
import com.evdavan.sdk.util.Logger;

/**
 * <p>
 * The LoginActivity class is the basic login page, it provides a general login.
 */
public class LoginActivity extends BaseFragmentActivity {
    /**
     * Arguments for the first fragment. Which keys are set depends on the tag read from the
     * intent.
     */
    private Bundle fragmentArgs = new Bundle();
    private String fragmentTag;
    private short platform;
    /**
     * Used when the intent carries no platform. It is nonzero, so the slide animations still play.
     */
    private short defaultPlatform = -1;
    /**
     * Set only by startTortatixLogin and startEvdavanLogin. Either flag makes onActivityResult handle
     * results here instead of passing them to the base class.
     */
    private boolean tortatixLoginUnique;
    private boolean evdavanLoginUnique;

    /**
     * Start a new instance of the LoginActivity for a result.
     * 
     * @param activity
     *            the activity calling this method
     * @param fragmentTag
     *            the tag representing which fragment to be opened first
     * @param platformType
     *            the platform type
     */
    public static void startLoginForResult(Context activity, String fragmentTag, short platformType) {
        // Request code 1. StartAccountActivity finishes the whole login when this returns
        // RESULT_OK.
        final Intent intent = createIntent(activity, fragmentTag, platformType);
        ((Activity) activity).startActivityForResult(intent, 1);
    }

    /**
     * Start a new instance of the LoginActivity.
     * 
     * @param activity
     *            the activity calling this method
     * @param fragmentTag
     *            the tag representing which fragment to be opened first
     * @param platformType
     *            the platform type
     * @param account
     *            the account of the user
     */
    public static void startLoginWithAccount(Context activity, String fragmentTag, short platformType,
            String account) {
        final Intent intent = createIntent(activity, fragmentTag, platformType);
        intent.putExtra("account", account);
        ((Activity) activity).startActivityForResult(intent, 1);
    }

    /**
     * Start a new instance of the LoginActivity that handles a tortatix account.
     * All opened activities are finished first.
     * 
     * @param activity
     *            the activity calling this method
     * @param fragmentTag
     *            the tag representing which fragment to be opened first
     */
    public static void startTortatixLogin(Context activity, String fragmentTag) {
        // Every collected activity is finished first. This launch uses startActivity, so no caller
        // waits for its result.
        ActivityCollector.getInstance().finishAll();
        // PLATFORM_PWRD is the one shown with the pwrd icon in AccountListAdapter.
        final Intent intent = createIntent(activity, fragmentTag, Account.PLATFORM_PWRD);
        intent.putExtra("isTortatixLoginUnique", true);
        activity.startActivity(intent);
    }

    /**
     * Start a new instance of the LoginActivity that handles a evdavan account.
     * All opened activities are finished first.
     * 
     * @param activity
     *            the activity calling this method
     * @param fragmentTag
     *            the tag representing which fragment to be opened first
     */
    public static void startEvdavanLogin(Context activity, String fragmentTag) {
        ActivityCollector.getInstance().finishAll();
        // PLATFORM_173 also skips the slide animations in readIntentExtras and playExitAnimation.
        final Intent intent = createIntent(activity, fragmentTag, Account.PLATFORM_173);
        intent.putExtra("isEvdavanLoginUnique", true);
        activity.startActivity(intent);
    }

    /**
     * Start a new instance of the LoginActivity for completing the account
     * type.
     * 
     * @param activity
     *            the activity calling this method
     * @param fragmentTag
     *            the tag representing which fragment to be opened first
     * @param platformType
     *            the platform type
     */
    public static void startAccountTypeComplete(Context activity, String fragmentTag, short platformType) {
        final Intent intent = createIntent(activity, fragmentTag, platformType);
        // Read back in readIntentExtras and passed to the login fragment under the same key.
        intent.putExtra("action_type", "account_type_complete");
        ((Activity) activity).startActivityForResult(intent, 3);
    }

    /**
     * Create an intent for LoginActivity.
     * 
     * @param context
     *            the context calling this method
     * @param fragmentTag
     *            the tag representing which fragment to be opened first
     * @param platformType
     *            the platform type
     * @return the intent for LoginActivity.class to create a login activity
     */
    private static Intent createIntent(Context context, String fragmentTag, short platformType) {
        final Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("extra_fragment_tag", fragmentTag);
        // Stored as a short, because readIntentExtras reads it with getShortExtra. Another type
        // would make it return the default -1.
        intent.putExtra("platform", platformType);
        return intent;
    }

    @Override
    protected final Class<? extends Fragment> getFragmentClass(String tag) {
        Class<? extends Fragment> fragmentClass = null;
        // An empty tag closes the page instead of showing a fragment, and null is returned.
        if (TextUtils.isEmpty(tag)) {
            handleBack();
        } else {

            // Tags are compared exactly. Any other value returns null.
            if (tag.equals("localLoginFragment")) {
                fragmentClass = LocalLoginFragment.class;
            }

            if (tag.equals("thirdLoginFragment")) {
                fragmentClass = ThirdLoginFragment.class;
            }

            if (tag.equals("webViewBindThirdPartyFragment")) {
                fragmentClass = BindThirdPartyFragment.class;
            }

        }
        return fragmentClass;
    }

    @Override
    protected final void showInitialFragment() {
        Logger.debug("fxch", "LoginActivity onInitViews ");
        showFragment(fragmentTag, fragmentArgs);
    }

    @Override
    protected final void readIntentExtras(Intent intent) {
        fragmentTag = intent.getStringExtra("extra_fragment_tag");
        platform = intent.getShortExtra("platform", defaultPlatform);
        tortatixLoginUnique = intent.getBooleanExtra("isTortatixLoginUnique", false);
        evdavanLoginUnique = intent.getBooleanExtra("isEvdavanLoginUnique", false);

        // Only the two login fragments receive platform, account and action type. Account and
        // action type are null when the launcher did not set them.
        if (fragmentTag.equals("localLoginFragment") || fragmentTag.equals("thirdLoginFragment")) {
            fragmentArgs.putShort("platform", platform);
            fragmentArgs.putString("account", intent.getStringExtra("account"));
            fragmentArgs.putString("action_type", intent.getStringExtra("action_type"));
        }

        if ("thirdLoginFragment".equals(fragmentTag)) {
            fragmentArgs.putBoolean("isTortatixLoginUnique", tortatixLoginUnique);
        }

        if ("localLoginFragment".equals(fragmentTag)) {
            fragmentArgs.putBoolean("isEvdavanLoginUnique", evdavanLoginUnique);
        }

        if (fragmentTag.equals("webViewBindThirdPartyFragment")) {
            // The bind type defaults to BIND_SINA when the extra is absent.
            fragmentArgs.putShort("extra_bind_type", intent.getShortExtra(
                    "extra_bind_type", CoreInterface.BIND_SINA));
            fragmentArgs.putSerializable("extra_bind_info", intent.getSerializableExtra(
                    "extra_bind_info"));
        }

        // PLATFORM_173 opens without the slide-up animation. Every other value slides in, including
        // the -1 default.
        if (platform != Account.PLATFORM_173) {
            setTransitionAnimation(getResId("lib_slide_up_in", "anim"));
        }
    }

    /**
     * Mirrors the entry animation: only platforms other than PLATFORM_173 slide down on exit.
     */
    public final void playExitAnimation(short platform) {
        if (platform != Account.PLATFORM_173) {
            setTransitionAnimation(getResId("lib_slide_down_out", "anim"));
        }
    }

    @Override
    public final void handleBack() {
        super.handleBack();
        playExitAnimation(platform);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In unique login mode the result is handled here instead of being
        // passed upward
        if (tortatixLoginUnique || evdavanLoginUnique) {
            // Only RESULT_OK closes this page. Other results are dropped and never reach the base
            // class.
            if (resultCode == Activity.RESULT_OK) {
                handleBack();
                // Request 2 comes from RegisterActivity.startRegister. Codes 2 and 26 finish the
                // whole login; any other OK result only closes this page.
                if ((requestCode == 2)
                        || (requestCode == 26)) {
                    EvdavanPlatform.getInstance().finishLogin(mContext, ResponseCode.PLATFORM_LOGIN_SUCCESS);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the tag is saved and restored. Platform and the unique flags are not part of the
        // saved state.
        fragmentTag = savedInstanceState.getString("fragmentTag");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fragmentTag", fragmentTag);
    }

}
