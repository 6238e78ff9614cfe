package com.evdavan.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.evdavan.sdk.bean.Account;

import java.util.function.BooleanSupplier;

import replacement.UserHost;

/** Test steps that several test classes take alike. */
public final class TestSupport {

    /** Idles the main looper until done holds (about 5 s at most), then asserts it. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The view of that id name in an activity or below a view. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Object root, String id) {
        View v = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
        return (T) v.findViewById(v.getResources().getIdentifier(id, "id", v.getContext().getPackageName()));
    }

    /** An account of the user host's user as a login leaves it: platform 0, with a token just issued. */
    public static Account account(UserHost users, int userId, String userName) {
        Account account = new Account();
        account.setUserId(userId);
        account.setUserName(userName);
        account.setPlatform((short) 0);
        account.setToken(users.issueToken(userId));
        return account;
    }
}
