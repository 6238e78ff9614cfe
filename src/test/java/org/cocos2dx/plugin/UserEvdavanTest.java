/*
 * Drives the UserEvdavan and AnalyticsBaidu plug-ins through PluginWrapper and UserWrapper after a
 * real WuXia start against the replacement server. UserWrapper's listener stands in for the
 * script: every result code a plug-in reports lands in results. Tests therefore clear results
 * after login() and then read only the codes their own calls caused. login() starts the plug-in's
 * login, takes the screen it opens, does that screen's work with a freshly created player and
 * waits for the first result. The server, its accounts and the nextPlayer counter persist across
 * tests.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.baidu.mobstat.StatService;
import com.evdavan.pay.ui.PayActivity;
import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ResponseCode;
import com.evdavan.sdk.TestSupport;
import com.evdavan.sdk.ui.HomeTabActivity;
import com.evdavan.sdk.ui.login.StartAccountActivity;
import com.synoren.WuXia.evdavan.WuXia;
import com.tortatix.common_laohusdk.EvdavanSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import replacement.ReplacementServer;
import replacement.UserHost;

/** The plug-ins as the game's scripts call them, after WuXia started. */
@RunWith(RobolectricTestRunner.class)
public class UserEvdavanTest {

    static int nextPlayer = 1;

    ReplacementServer server;
    WuXia game;
    UserEvdavan user;
    /**
     * Only the ret codes are kept, in arrival order.
     */
    final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        server = ReplacementServer.ensureStarted();
        server.users().registerApp(0, "YOUR_EVDAVAN_KEY");
        TestSupport.initApp(() -> game = Robolectric.buildActivity(WuXia.class).setup().get());
        // initPlugin turns the slashes into dots and builds the plug-in with the context
        // PluginWrapper.init stored; it answers null when that fails, and the cast then yields a
        // null user.
        user = (UserEvdavan) PluginWrapper.initPlugin("org/cocos2dx/plugin/UserEvdavan");
        TestSupport.clearStore(game);
        UserWrapper.setOnActionResultListener((plugin, ret, msg) -> results.add(ret));
    }

    /** login(); the login screen opens; then what a login screen does: store the account, tell the platform. */
    Intent login() throws Exception {
        user.login();
        // peek leaves the intent queued, so the next line can still take it.
        TestSupport.await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent screen = shadowOf(game).getNextStartedActivity();

        // Each call creates a new player, so every login hands the channel server a platform user
        // it has not mapped before.
        UserHost.User player = server.users().createAccount("plugin-player" + nextPlayer++, "player", "secret");
        AccountManager.getInstance().setCurrentAccount(null);
        AccountStore.saveAccount(game, TestSupport.account(server.users(), player.userId, player.account));
        EvdavanPlatform.getInstance().finishLogin(game, ResponseCode.PLATFORM_LOGIN_SUCCESS);
        // results is empty until this point, so the first code in it is the channel login's.
        TestSupport.await(() -> !results.isEmpty());
        return screen;
    }

    @Test
    public void loginOpensTheLoginScreensAndGivesTheGameTheChannelSession() throws Exception {
        String uin = user.loginUin();
        String session = user.getSessionID();
        Intent screen = login();

        assertEquals(StartAccountActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("startAccountFragment", screen.getStringExtra("extra_fragment_tag"));
        assertEquals(UserWrapper.ACTION_RET_LOGIN_SUCCEED, (int) results.get(0));
        // a new player: the channel server issued a new uid and session
        assertTrue(user.loginUin(), user.loginUin().matches("\\d+") && !user.loginUin().equals(uin));
        assertNotEquals(session, user.getSessionID());
    }

    /** The channel order and the payment's order are EvdavanSDKTest's; here the code the game gets. */
    @Test
    public void payForProductStartsThePlatformPaymentAndTheGameGetsOrderPlaced() throws Exception {
        login();
        // Drops the login result, so results.get(0) is the payment's code.
        results.clear();

        user.payForProduct(product());
        TestSupport.await(() -> !results.isEmpty());

        // Code 3 is what the game must get once the order is placed.
        assertEquals(3, (int) results.get(0));
        assertEquals(PayActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    /** No network: the channel order and the channel login answer -10; the game hears that both failed. */
    @Test
    public void payAndLoginWithoutNetworkReachTheGameAsFailures() throws Exception {
        login();
        results.clear();
        // The network is removed only after login, so only the payment and the channel login that
        // follows it run without one.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        user.payForProduct(product());
        TestSupport.await(() -> !results.isEmpty());
        // an account switch's login screen succeeds; the channel login follows
        EvdavanPlatform.getInstance().finishLogin(game, ResponseCode.PLATFORM_LOGIN_SUCCESS);
        TestSupport.await(() -> results.size() == 2);

        // First 5, the payment failure caught by the first wait, then LOGIN_FAILED from the
        // channel login.
        assertEquals(Arrays.asList(5, UserWrapper.ACTION_RET_LOGIN_FAILED), results);
    }

    private JSONObject product() throws Exception {
        // cooOrderSerial is built from the current uid, so it differs from player to player.
        return new JSONObject().put("cooOrderSerial", "G-" + user.loginUin()).put("needPayCoins", "600")
                .put("payDescription", "60 gems").put("appName", "WuXia").put("productName", "gems")
                .put("roleId", "role9").put("zoneId", "2");
    }

    @Test
    public void accountHomeForumsAndStarPageOpenAndLogoutReachesTheGame() throws Exception {
        login();
        results.clear();

        user.NdSwitchAccount();
        user.NdEnterAccountManage();
        user.entenDiscuzPage();
        // Idling runs any work these calls left queued on the main looper before the next call and
        // before the intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        EvdavanSDK.getInstance().enterChannelPlatService(3);
        shadowOf(Looper.getMainLooper()).idle();
        // the latest started screen comes first
        int[] tabs = {1, 1, 0, 0};
        // Index 0 is the screen from enterChannelPlatService(3), which is tab 1 with
        // forum_show_customer; index 3 is NdSwitchAccount's, which is tab 0 with
        // forum_show_normal.
        String[] types = {"forum_show_customer", "forum_show_normal", "forum_show_normal", "forum_show_normal"};
        for (int i = 0; i < 4; i++) {
            Intent home = shadowOf(game).getNextStartedActivity();
            assertEquals(HomeTabActivity.class.getName(), home.getComponent().getClassName());
            assertEquals(tabs[i], home.getIntExtra("tabIndex", -1));
            assertEquals(types[i], home.getStringExtra("forum_show_type"));
        }
        user.go2star("http://www.gameportal.example/star");
        Intent star = shadowOf(game).getNextStartedActivity();
        // go2star is expected to hand the URL to a plain ACTION_VIEW intent, with the URL as its
        // data.
        assertEquals(Intent.ACTION_VIEW, star.getAction());
        assertEquals("http://www.gameportal.example/star", star.getDataString());

        user.logout();
        // Runs the queued work, so the logout result reaches the listener before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UserWrapper.ACTION_RET_LOGOUT_SUCCEED, (int) results.get(0));
    }

    @Test
    public void analyticsChannelReachesTheStatistics() {
        AnalyticsBaidu analytics = (AnalyticsBaidu) PluginWrapper.initPlugin("org/cocos2dx/plugin/AnalyticsBaidu");

        analytics.setChannle("23");

        // The channel lands in the StatService stub's static appChannel field, which keeps its
        // value for later tests.
        assertEquals("23", StatService.appChannel);
    }
}
