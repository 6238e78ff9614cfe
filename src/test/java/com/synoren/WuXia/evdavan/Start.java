/*
 * Runs as a JUnit method only so Robolectric can host the game. It registers app id 0 on the
 * server, builds the game activity and prints its log lines. Before any plugin exists it installs
 * a result listener that prints every result the SDK reports. It then polls for the login screen,
 * builds each screen the game started, and prints the visible text of its view tree.
 */
package com.synoren.WuXia.evdavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cocos2dx.plugin.InterfaceUser;
import org.cocos2dx.plugin.PluginWrapper;
import org.cocos2dx.plugin.UserWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import replacement.ReplacementServer;

/**
 * The README's start command (`mvn -q test -Dtest=Start`; `mvn test` leaves it out, as its name is no
 * test's): starts the replacement server, launches WuXia in Robolectric with the proxy pointing at the
 * server, then plays the game script's part in one short example: plugin-x creates UserEvdavan and
 * AnalyticsBaidu, the script calls UserEvdavan.login(). Prints what the SDK reports and what the screens
 * show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ReplacementServer server = ReplacementServer.ensureStarted();
        // the platform app id/key WuXia starts the SDK with
        server.users().registerApp(0, "YOUR_EVDAVAN_KEY");
        System.out.println("replacement server on 127.0.0.1:" + server.port() + " (http.proxyHost/http.proxyPort), https through 127.0.0.1:"
                + server.httpsProxyPort() + " (https.proxyHost/https.proxyPort)");

        WuXia game = Robolectric.buildActivity(WuXia.class).setup().get();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WuXia")) {
            System.out.println("WuXia: " + item.msg);
        }
        // Installed before the plugins are created, so results from their setup and from login are
        // printed as well.
        UserWrapper.setOnActionResultListener((plugin, ret, msg) -> System.out.println("SDK reports: " + ret + " " + msg));

        InterfaceUser user = (InterfaceUser) PluginWrapper.initPlugin("org/cocos2dx/plugin/UserEvdavan");
        PluginWrapper.initPlugin("org/cocos2dx/plugin/AnalyticsBaidu");
        System.out.println("game script: UserEvdavan.login()");
        user.login();
        // Polls at most 300 rounds of idle and a 10 ms sleep, about 3 seconds, and stops as soon
        // as any screen has been started.
        for (int i = 0; i < 300 && shadowOf(game).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Intent intent;
        // Drains every started screen in start order. A screen whose setup throws is reported and
        // skipped instead of ending the run.
        while ((intent = shadowOf(game).getNextStartedActivity()) != null) {
            System.out.println("screen: " + intent.getComponent().getShortClassName() + " " + intent.getStringExtra("extra_fragment_tag"));
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                print(Robolectric.buildActivity(screen, intent).setup().get().getWindow().getDecorView());
            } catch (RuntimeException e) {
                System.out.println("  (not shown: " + e + ")");
            }
        }
    }

    private static void print(View view) {
        // An invisible view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so blank inputs still show their prompt.
            // EditText is a TextView, so this branch handles it too.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  | " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
