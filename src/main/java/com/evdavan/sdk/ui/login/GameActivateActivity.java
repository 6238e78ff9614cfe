/*
 * Hosts the game activation page, which is the only tag it knows, with every other tag mapping to
 * null. The "isAutoLogin" extra is copied into the bundle that is handed to the fragment when it
 * is first shown.
 */
package com.evdavan.sdk.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.ui.BaseFragmentActivity;

/**
 * <p>
 * The GameActivateActivity class hosts the game activation page.
 */
public class GameActivateActivity extends BaseFragmentActivity {
    private Bundle activateArgs = new Bundle();

    @Override
    protected final Class<? extends Fragment> getFragmentClass(String tag) {
        return tag.equals("game_activate_fragment") ? GameActivateFragment.class : null;
    }

    @Override
    protected final void showInitialFragment() {
        showFragment("game_activate_fragment", activateArgs);
    }

    @Override
    protected final void readIntentExtras(Intent intent) {
        // The flag defaults to false when the extra is missing, and GameActivateFragment reads it
        // back under the same key.
        activateArgs.putBoolean("isAutoLogin", intent.getBooleanExtra("isAutoLogin", false));
    }

}
