/*
 * Tests the EvdavanSDK singleton against the replacement server: a channel login that follows the
 * platform login, payment after login, payment refused after logout, and the codes a failed login
 * gives. setUp registers app 3 with its key and initialises the SDK with those same values,
 * expecting code 0. The login helper makes an account current, calls doLogin, plays the platform
 * login screen's success and waits for the channel login's code. The SDK, the current account and
 * the server's accounts and orders persist between tests, so each test compares only against
 * values it read itself.
 */
package com.tortatix.common_laohusdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evdavan.pay.PaySdk;
import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ResponseCode;
import com.evdavan.sdk.TestSupport;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.ApiService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import replacement.ChannelHost;
import replacement.ReplacementServer;
import replacement.UserHost;

@RunWith(RobolectricTestRunner.class)
public class EvdavanSDKTest {

    /**
     * Static so that account names stay distinct across test instances, since the server keeps
     * every account created in this run.
     */
    static int nextPlayer = 1;

    private final EvdavanSDK sdk = EvdavanSDK.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        ReplacementServer.ensureStarted().users().registerApp(3, "platformKey");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array, so that the init callback can write the code back from inside the
        // lambda.
        final int[] initCode = {-1};
        TestSupport.initApp(() -> sdk.init(activity, EvdavanSDK.getInitParams(7, "channelKey", 3, "platformKey", 5),
                (code, extraJson) -> initCode[0] = code));
        assertEquals(0, initCode[0]);
    }

    /** The session the channel server issues replaces the one before: a new channel user, a new token. */
    @Test
    public void channelLoginAfterPlatformLoginSetsTheChannelSession() throws Exception {
        String userId = sdk.getUserId();
        String token = sdk.getToken();
        UserHost users = ReplacementServer.ensureStarted().users();
        int player = users.createAccount("channel-player" + nextPlayer++, "player", "secret").userId;

        assertEquals(0, login(TestSupport.account(users, player, "player")).get(0));
        assertNotEquals(userId, sdk.getUserId());
        assertNotEquals(token, sdk.getToken());
    }

    @Test
    public void payAfterLoginHandsTheChannelOrderToThePlatformPayment() throws Exception {
        assertEquals(0, login(guestAccount()).get(0));
        final List<Object> paid = new ArrayList<>();
        sdk.doPay(EvdavanSDK.getEvdavanOrderParams("game-1", "600", 2, "gems", "60 gems", "role9"),
                (code, msg, orderId) -> { paid.add(code); paid.add(orderId); });
        TestSupport.await(() -> !paid.isEmpty());

        String orderNo = PaySdk.getInstance().getOrderNo();
        // The order id the game receives must be the platform payment's order number, and the
        // callback must give code 20 on this path.
        assertEquals(Arrays.asList(20, orderNo), paid);
        ChannelHost channel = (ChannelHost) ReplacementServer.ensureStarted().host("sdk.tortatix.example");
        // The channel server stored this order under that same id, so the channel order and the
        // payment share one id.
        assertEquals("game-1", channel.orders.get(orderNo).get("app_order"));
        // The amount "600", given as a string, reaches the payment as the integer 600.
        assertEquals(600, PaySdk.getInstance().getPrice());
    }

    @Test
    public void payAfterLogoutShowsTheToastAndCallsNothing() throws Exception {
        login(guestAccount());
        sdk.LogoutAccount(code -> { });
        final List<Object> paid = new ArrayList<>();

        sdk.doPay(EvdavanSDK.getEvdavanOrderParams("game-2", "600", 2, "gems", "", ""),
                (code, msg, orderId) -> paid.add(code));
        // Runs whatever is queued on the main looper, such as a toast posted there, before the
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("请登陆后支付。", ShadowToast.getTextOfLatestToast());
        assertTrue(paid.isEmpty());
    }

    @Test
    public void failedChannelLoginAndMissingNetworkReachTheListener() throws Exception {
        Account wrongToken = guestAccount();
        // A token the platform did not issue fails the channel server's check, which answers code
        // 1.
        wrongToken.setToken("not-the-token");
        assertEquals(1, login(wrongToken).get(0));

        Account account = guestAccount();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the expected code is -10, not the server's 1.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(-10, login(account).get(0));
    }

    private Account guestAccount() {
        return new ApiService(activity).fetchAccountByMac("02:00:00:00:00:01");
    }

    /** The platform login screen's success (progress code 1) with account current, then the channel login. */
    private List<Object> login(Account account) throws InterruptedException {
        AccountManager.getInstance().setCurrentAccount(account);
        EvdavanLoginParams params = EvdavanSDK.getLoginParams();
        params.setLoginType(EvdavanLoginParams.LOGIN_TYPE_TORTATIX);
        final List<Object> result = new ArrayList<>();
        sdk.doLogin(params, (code, msg) -> result.add(code));
        EvdavanPlatform.getInstance().finishLogin(activity, ResponseCode.PLATFORM_LOGIN_SUCCESS);
        TestSupport.await(() -> !result.isEmpty());
        return result;
    }
}
