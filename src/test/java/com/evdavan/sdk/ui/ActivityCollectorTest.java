package com.evdavan.sdk.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityCollectorTest {

    @Test
    public void finishAllClosesTheRegisteredScreensOnly() {
        Activity registered = Robolectric.buildActivity(Activity.class).setup().get();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityCollector.getInstance().register(registered);

        ActivityCollector.getInstance().finishAll();

        assertTrue(registered.isFinishing());
        assertFalse(other.isFinishing());
    }
}
