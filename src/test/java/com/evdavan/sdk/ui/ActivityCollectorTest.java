/*
 * Checks that the SDK keeps its own screens apart from the game that opened them. A
 * CooperationActivity is launched from a plain game activity through chargeTrafficPacket. A
 * platform login must then finish that screen but leave the game running, and the platform's
 * orientation and full-screen settings must be applied when the screen is created.
 */
package com.evdavan.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ui.cooperation.CooperationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityCollectorTest {

    private CooperationActivity openScreen(Activity game) {
        // Under Robolectric the start only records the intent. The screen is built from that
        // intent, so it is created with the same extras a real launch would give it.
        EvdavanPlatform.getInstance().chargeTrafficPacket(game);
        return Robolectric.buildActivity(CooperationActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
    }

    @Test
    public void evdavanLoginClosesTheOpenScreensOnly() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        CooperationActivity screen = openScreen(game);

        EvdavanPlatform.getInstance().doEvdavanLogin(screen, null);

        assertTrue(screen.isFinishing());
        assertFalse(game.isFinishing());
    }

    @Test
    public void screensApplyTheGamesOrientationAndFullScreen() {
        // The settings live on the platform singleton and outlast the test, so finally puts them
        // back to 0 and false for the tests that follow.
        EvdavanPlatform.getInstance().setScreenOrientation(1);
        EvdavanPlatform.getInstance().setFullScreen(true);
        try {
            CooperationActivity screen = openScreen(Robolectric.buildActivity(Activity.class).setup().get());

            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
            assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        } finally {
            EvdavanPlatform.getInstance().setScreenOrientation(0);
            EvdavanPlatform.getInstance().setFullScreen(false);
        }
    }
}
