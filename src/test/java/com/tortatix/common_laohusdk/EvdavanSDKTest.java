package com.tortatix.common_laohusdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.ApiService;
import com.synoren.WuXia.evdavan.WuXia;
import com.tortatix.sdk.core.LibCore;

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

@RunWith(RobolectricTestRunner.class)
public class EvdavanSDKTest {

    private final EvdavanSDK sdk = EvdavanSDK.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        ReplacementServer.ensureStarted().users().registerApp(3, "platformKey");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] initCode = {-1};
        sdk.init(activity, EvdavanSDK.getInitParams(7, "channelKey", 3, "platformKey", 5),
                (code, extraJson) -> initCode[0] = code);
        assertEquals(0, initCode[0]);
    }

    @Test
    public void gameStartHandsThePlatformIdsToThePlatformAndTheChannelIdsToTheCore() {
        Robolectric.buildActivity(WuXia.class).setup();

        assertEquals("YOUR_EVDAVAN_KEY", AccountManager.getInstance().getAppKey());
        assertEquals(1, EvdavanPlatform.getInstance().getChannelId());
        assertEquals("YOUR_APP_KEY", LibCore.getInstance().getInitParams().getCommonAppKey());
    }

    @Test
    public void channelLoginAfterPlatformLoginSetsTheChannelSession() {
        List<Object> result = login(guestAccount());

        assertEquals(0, result.get(0));
        assertNotNull(sdk.getUserId());
        assertNotNull(sdk.getToken());
    }

    @Test
    public void payAfterLoginHandsTheChannelOrderToThePlatformPayment() {
        login(guestAccount());
        final List<Object> paid = new ArrayList<>();
        sdk.doPay(EvdavanSDK.getEvdavanOrderParams("game-1", "600", 2, "gems", "60 gems", "role9"),
                (code, msg, orderId) -> { paid.add(code); paid.add(orderId); });

        for (int i = 0; i < 500 && paid.isEmpty(); i++) {
            idle();
        }

        String orderNo = PaySdk.getInstance().getOrderNo();
        assertEquals(Arrays.asList(20, orderNo), paid);
        ChannelHost channel = (ChannelHost) ReplacementServer.ensureStarted().host("sdk.tortatix.example");
        assertEquals("game-1", channel.orders.get(orderNo).get("app_order"));
        assertEquals(600, PaySdk.getInstance().getPrice());
    }

    @Test
    public void payAfterLogoutShowsTheToastAndCallsNothing() {
        login(guestAccount());
        sdk.LogoutAccount(code -> { });
        final List<Object> paid = new ArrayList<>();

        sdk.doPay(EvdavanSDK.getEvdavanOrderParams("game-2", "600", 2, "gems", "", ""),
                (code, msg, orderId) -> paid.add(code));
        for (int i = 0; i < 20; i++) {
            idle();
        }

        assertEquals("请登陆后支付。", ShadowToast.getTextOfLatestToast());
        assertTrue(paid.isEmpty());
    }

    @Test
    public void failedChannelLoginAndMissingNetworkReachTheListener() {
        Account wrongToken = guestAccount();
        wrongToken.setToken("not-the-token");
        assertEquals(1, login(wrongToken).get(0));

        Account account = guestAccount();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(-10, login(account).get(0));
    }

    private Account guestAccount() {
        return new ApiService(activity).fetchAccountByMac("02:00:00:00:00:01");
    }

    /** The platform login screen's success (progress code 1) with account current, then the channel login. */
    private List<Object> login(Account account) {
        AccountManager.getInstance().setCurrentAccount(account);
        EvdavanLoginParams params = EvdavanSDK.getLoginParams();
        params.setLoginType(EvdavanLoginParams.LOGIN_TYPE_TORTATIX);
        final List<Object> result = new ArrayList<>();
        sdk.doLogin(params, (code, msg) -> result.add(code));
        EvdavanPlatform.getInstance().finishLogin(activity, ResponseCode.PLATFORM_LOGIN_SUCCESS);
        for (int i = 0; i < 500 && result.isEmpty(); i++) {
            idle();
        }
        return result;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
