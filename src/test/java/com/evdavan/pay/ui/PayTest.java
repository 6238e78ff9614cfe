/*
 * Drives the payment SDK end to end under Robolectric against the in-process ReplacementServer.
 * setUp registers the test app, creates a fresh payer with a token and hands both to PaySdk.
 * startPay then runs an order to a result code, and each test builds the started activity from its
 * recorded Intent. The tests check the web payment page, its script bridge, the paged record list
 * and the SMS payment path.
 */
package com.evdavan.pay.ui;

import static com.evdavan.sdk.TestSupport.await;
import static com.evdavan.sdk.TestSupport.initApp;
import static com.evdavan.sdk.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.pay.PaySdk;
import com.evdavan.pay.api.OrderClient;
import com.evdavan.pay.bean.Order;
import com.evdavan.pay.bean.PayRecord;
import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.TestSupport;
import com.evdavan.sdk.ui.HomeTabActivity;
import com.linktech.paymentmainactivity_sms.PaymentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    static final int APP = 501;
    static final String KEY = "pay-test-app-key-0123456789";
    /**
     * Static, so user names stay distinct from one test to the next on the server.
     */
    static int nextUser = 7000;

    Activity host;
    int user;
    String token;
    final List<Integer> payResults = new ArrayList<>();
    /**
     * Set by the logout callback that setUp gives to setUserInfo.
     */
    boolean loggedOut;

    @Before
    public void setUp() {
        ReplacementServer server = ReplacementServer.ensureStarted();
        server.users().registerApp(APP, KEY);
        user = server.users().createAccount("payer" + nextUser++, "payer", "secret").userId;
        token = server.users().issueToken(user);
        // The third argument is 0 here, which leads to the web payment page; the test that passes
        // 110 gets a different activity.
        PaySdk.getInstance().setAppInfo(APP, KEY, 0);
        PaySdk.getInstance().setUserInfo(user, token, () -> loggedOut = true);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static void setOrder(String orderNo, int price) {
        Order order = new Order();
        order.setOrderNo(orderNo);
        order.setPrice(price);
        order.setDescription("gold");
        PaySdk.getInstance().setOrder(order);
    }

    int startPay(String orderNo, int price) throws InterruptedException {
        setOrder(orderNo, price);
        // Cleared first, so the wait is for this payment's result and not one left from an earlier
        // call.
        payResults.clear();
        PaySdk.getInstance().startPay(host, payResults::add);
        // startPay reports asynchronously, so the test polls until the first result code arrives.
        await(() -> !payResults.isEmpty());
        return payResults.get(0);
    }

    PayActivity openPaymentPage() throws InterruptedException {
        // A per-user order number keeps the order new, so the result is 0.
        assertEquals(0, startPay("P" + user, 600));
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Robolectric only records the start request; building the activity from that Intent runs
        // its lifecycle through setup.
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    /** A page loads as the WebView loads it: the client is told that it started, then that it finished. */
    static void pageLoads(WebView web, String url) {
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void startPayCreatesTheOrderAndOpensItsPaymentPage() throws Exception {
        assertEquals(0, startPay("A" + user, 600));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("paymentFragment", intent.getStringExtra("extra_fragment_tag"));
        String url = intent.getStringExtra("order_forward_url");
        // The forward URL must carry this payer's user id.
        assertTrue(url, url.startsWith("https://user.pay.example/m/charge/v2?userId=" + user));

        PayActivity page = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        // On setup the activity loads the forward URL into its WebView.
        assertEquals(url, shadowOf(((WebView) view(page, "lib_pay_webview"))).getLastLoadedUrl());

        // Sending the same order number again returns 2 instead of 0.
        assertEquals(2, startPay("A" + user, 600));
        PaySdk.getInstance().setAppInfo(APP, "wrong-key", 0);
        // A new order number leaves the wrong key as the only difference, and that gives 1.
        assertEquals(1, startPay("B" + user, 600));
    }

    @Test
    public void paymentPageAsksBeforeLeavingUnpaidAndClosesOnItsReturnLink() throws Exception {
        PayActivity page = openPaymentPage();
        WebView web = ((WebView) view(page, "lib_pay_webview"));
        // The page must finish loading first, because the bridge acts only for the order page once
        // it has loaded, as the token test below shows.
        pageLoads(web, shadowOf(web).getLastLoadedUrl());
        // the page's Alipay call runs the plug-in; its unpaid answer (message 1000) is one the page leaves alone
        ((PaymentFragment.ObjectForJS) shadowOf(web).getJavascriptInterface("pay")).callAlipayPlugin("orderId=1");
        // Runs the work the bridge call posted to the main thread before the back press is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        page.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("支付还未完成，确定要返回游戏？", shadowOf(dialog).getMessage().toString());
        // While unpaid, back only shows the confirmation dialog and leaves the activity open.
        assertFalse(page.isFinishing());

        // Following the page's return link ends the screen with RESULT_OK.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://user.pay.example/m/charge/ret?code=1");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void tokenInvalidOnThePageLogsOutAndClosesThePayScreens() throws Exception {
        PayActivity page = openPaymentPage();
        WebView web = view(page, "lib_pay_webview");
        String payPage = shadowOf(web).getLastLoadedUrl();
        // a page of another site, reached from the payment page, has no say through the bridge
        pageLoads(web, "https://bank.example/pay");
        ((PaymentFragment.ObjectForJS) shadowOf(web).getJavascriptInterface("pay")).callbackOnTokenInvalid();
        // Lets any posted logout run before asserting that none happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loggedOut);
        // the order page, once loaded (its page-finished step reads the pay state), acts through it
        pageLoads(web, payPage);
        ((PaymentFragment.ObjectForJS) shadowOf(web).getJavascriptInterface("pay")).callbackOnTokenInvalid();
        shadowOf(Looper.getMainLooper()).idle();
        // The logout callback from setUp fired, and the payment screen closes as well.
        assertTrue(loggedOut);
        assertTrue(page.isFinishing());
    }

    @Test
    public void myOrdersPagesThroughTheRecords() throws Exception {
        // Twelve orders give two pages, ten on the first and two on the second, newest first.
        for (int i = 1; i <= 12; i++) {
            setOrder("R" + user + "-" + i, 100 * i);
            // Creates the records directly through OrderClient rather than through the pay
            // screens.
            assertEquals(0, new OrderClient(host).createOrder(2).getCode());
        }
        // as the app opens the list: the person home shows the first page's latest order, its button the list
        initApp(() -> EvdavanPlatform.getInstance().initAppInfo(host, APP, KEY, 0));
        // Clears the in-memory account so that the account saved next is the one the home screen
        // uses.
        AccountManager.getInstance().setCurrentAccount(null);
        AccountStore.saveAccount(host, TestSupport.account(ReplacementServer.ensureStarted().users(), user, "payer"));
        EvdavanPlatform.getInstance().startAccountHome(host);
        // Builds the home screen step by step from the Intent that startAccountHome recorded.
        HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class, shadowOf(host).getNextStartedActivity())
                .create().start().postCreate(null).resume().get();
        // The latest order number comes from the server, so the test waits for the text to appear.
        await(() -> ((TextView) view(home, "lib_order_number")).getText().toString().contains("R" + user + "-12"));
        view(home, "lib_order_detail").performClick();
        // The detail button starts PayActivity for a result, and the activity is rebuilt here from
        // that request's Intent.
        Activity page = Robolectric.buildActivity(PayActivity.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        TextView indicator = view(page, "select_page_view");
        ListView recordList = view(page, "payrecord");
        assertEquals("1/2", indicator.getText().toString());
        assertEquals(10, recordList.getAdapter().getCount());
        assertEquals("R" + user + "-12", ((PayRecord) recordList.getAdapter().getItem(0)).getOrderNo());

        // Points the HTTPS proxy at a port that was just freed, so the next request fails to
        // connect. The old value is put back in finally; it must be non-null, because
        // System.setProperty rejects null.
        String port = System.getProperty("https.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            view(page, "next_page_layout").performClick();
            await(() -> "网络连接失败，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        // A failed page load leaves the indicator on page 1.
        assertEquals("1/2", indicator.getText().toString());

        view(page, "next_page_layout").performClick();
        // With the proxy restored, the second page loads and holds the two remaining records.
        await(() -> indicator.getText().toString().equals("2/2"));
        assertEquals(2, recordList.getAdapter().getCount());
        view(page, "last_page_layout").performClick();
        // Going back is checked at once, with no wait.
        assertEquals("1/2", indicator.getText().toString());

        // The page picker dialog jumps straight to the typed page number.
        view(page, "select_page_layout").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) view(dialog.getWindow().getDecorView(), "page_num")).setText("2");
        view(dialog.getWindow().getDecorView(), "confirm").performClick();
        assertEquals("2/2", indicator.getText().toString());
    }

    @Test
    public void withNoListHandedOnTheListIsEmptyAndPagingIsOff() throws Exception {
        // Empties the list PaySdk hands to the record page, so the page opens with nothing to
        // show.
        PaySdk.getInstance().clearPayRecordList();
        Activity page = Robolectric.buildActivity(PayActivity.class, PayActivity.newIntent(host, "payRecordFragment")).setup().get();
        assertEquals("0/0", ((TextView) view(page, "select_page_view")).getText().toString());
        assertFalse(view(page, "select_page_layout").isEnabled());
    }

    @Test
    public void unicomPayShowsTheFailureTextWhenUnpaid() throws Exception {
        // Channel value 110 together with these parameters sends startPay to an activity other
        // than the web page.
        PaySdk.getInstance().setAppInfo(APP, KEY, 110);
        PaySdk.getInstance().setUnicomPayParams("soft", "keys", "company", "game");
        assertEquals(0, startPay("U" + user, 3000));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(UnicomPayActivity.class.getName(), intent.getComponent().getClassName());

        UnicomPayActivity unicom = Robolectric.buildActivity(UnicomPayActivity.class, intent).setup().get();
        // That activity at once starts the SMS PaymentActivity for a result, passing the amount as
        // CharSequence text.
        Intent sms = shadowOf(unicom).getNextStartedActivityForResult().intent;
        assertEquals("3000", sms.getCharSequenceExtra("money").toString());
        PaymentActivity smsPay = Robolectric.buildActivity(PaymentActivity.class, sms).setup().get();
        // Robolectric does not pass results between activities, so the test hands the SMS screen's
        // result code and Intent back by hand.
        shadowOf(unicom).receiveResult(sms, shadowOf(smsPay).getResultCode(), shadowOf(smsPay).getResultIntent());
        // With no completed payment, the screen shows its failure toast and finishes.
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        assertTrue(unicom.isFinishing());
    }
}
