/*
 * Collects the steps the SDK's Robolectric tests share: running the main looper until a condition
 * holds, starting the platform without keeping the exception handler it installs, finding views by
 * resource-id name, faking the layout and idle scroll that make a RefreshListView ask for its next
 * page, writing a decodable JPEG, and resetting or seeding the local account store. It keeps no
 * state of its own; the store helpers act on the DatabaseManager and AccountManager singletons and
 * on a UserHost, so what they change is what every screen opened later in the same test reads.
 */
package com.evdavan.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.ui.view.RefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import replacement.UserHost;

/** Test steps that several test classes take alike. */
public final class TestSupport {

    /** Idles the main looper until done holds (about 5 s at most), then asserts it. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of one idle and a 10 ms sleep bound the wait. The sleep gives
        // background threads time to post their results, which the next idle then runs on the main
        // looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so a result posted in the last round
        // still passes, and a timeout fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs a start that reaches EvdavanPlatform.initAppInfo, then puts back the JVM's default handler: the
     * CrashHandler it installs would end the test JVM 3 s after any uncaught exception in any thread.
     */
    public static void initApp(Runnable start) {
        // The handler is taken before start runs and put back in finally, so it returns even when
        // start throws.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            start.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /** The view of that id name in an activity or below a view. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Object root, String id) {
        // From an activity the search starts at the decor view, which holds every view of the
        // window, fragments' views included. Any other root must be a View, or the cast fails.
        View v = root instanceof Activity ? ((Activity) root).getWindow().getDecorView() : (View) root;
        return (T) v.findViewById(v.getResources().getIdentifier(id, "id", v.getContext().getPackageName()));
    }

    /** The user scrolls to the list's end, which loads the next page. */
    public static void scrollToEnd(RefreshListView list) {
        // Robolectric does no real layout, so the list is measured and laid out at 480 by 20000
        // pixels. Every loaded row then fits, and when the idle scroll state is reported the last
        // row counts as on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** A JPEG picture written to file, as a camera or an album leaves one. */
    public static File picture(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A fresh install's local store: no account stored, none current. */
    public static void clearStore(Context context) {
        DatabaseManager db = DatabaseManager.getInstance(context);
        // Temporary accounts go first, then every account still listed, so getAccountList ends
        // empty. The current account is cleared last, so AccountManager is left holding none.
        db.deleteOtherTempAccounts(0);
        for (Account account : db.getAccountList()) {
            db.deleteAccount(account.getUserId());
        }
        AccountManager.getInstance().setCurrentAccount(null);
    }

    /** An account of the user host's user as a login leaves it: platform 0, with a token just issued. */
    public static Account account(UserHost users, int userId, String userName) {
        Account account = new Account();
        account.setUserId(userId);
        account.setUserName(userName);
        account.setPlatform((short) 0);
        // The token is issued by the UserHost for this user id, so that host accepts it until the
        // user's sessions are expired.
        account.setToken(users.issueToken(userId));
        return account;
    }
}
