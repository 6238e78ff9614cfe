/*
 * Drives the SDK's login flow through Robolectric against the in-process server from
 * ReplacementServer, whose UserHost keeps the apps, accounts and tokens. Each test starts from
 * setUp, which registers the app, initialises the platform, gives the device a new Wi-Fi MAC,
 * clears the stored accounts and builds a plain host activity. Helpers open the start screen
 * through loginForGame and follow each started intent by building the activity it names. They also
 * create accounts on the server and store them on the device. The login callback appends every
 * code it gets to results, and tests assert on it together with screens, toasts, dialogs, the
 * database and server state.
 */
package com.evdavan.sdk.ui.login;

import static com.evdavan.sdk.TestSupport.await;
import static com.evdavan.sdk.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.TestSupport;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.net.ApiUrls;
import com.evdavan.sdk.ui.HomeTabActivity;
import com.evdavan.sdk.util.DensityUtils;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;
import replacement.UserHost;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * APP and KEY are registered with the server in setUp and passed to initAppInfo, so the
     * platform's requests name an app the server accepts.
     */
    static final int APP = 601;
    static final String KEY = "login-test-app-key-0123456789";
    /**
     * Static, so it keeps counting across every test in the run; it gives each test its own MAC
     * suffix and each created account its own name, so accounts never collide on the server.
     */
    static int next = 1;

    Application app;
    ReplacementServer server;
    UserHost users;
    Activity game;
    /**
     * Filled by the callback handed to loginForGame or doEvdavanLogin; tests compare it with the
     * codes they expect, such as 1 after a finished login or 5 after switching account.
     */
    final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = ReplacementServer.ensureStarted();
        users = server.users();
        users.registerApp(APP, KEY);
        TestSupport.initApp(() -> EvdavanPlatform.getInstance().initAppInfo(app, APP, KEY, 0));
        // a device of its own, so quick start makes a new guest
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Each test takes the next counter value as the last octet, e.g. a counter of 1 gives
        // 02:00:00:00:06:01.
        shadowOf(wifi).setMacAddress(String.format("02:00:00:00:06:%02x", next++));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Without this, accounts stored by an earlier test would show on the start screen instead
        // of the quick start.
        TestSupport.clearStore(app);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The screen the activity started next, built from its intent. */
    <T extends Activity> T opened(Activity from, Class<T> type) throws InterruptedException {
        // The login work answers asynchronously, so the start is polled. It is peeked first so the
        // wait does not consume it, then taken so the next call sees only later starts. The class
        // check fails at once if a different screen opened.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    StartAccountActivity openStart() throws InterruptedException {
        // With no current account this opens StartAccountActivity; the callback records each
        // result code in results.
        EvdavanPlatform.getInstance().loginForGame(game, results::add);
        return opened(game, StartAccountActivity.class);
    }

    UserHost.User user(String name, boolean active) {
        // The nick uses the counter after it was bumped, e.g. with next at 5 the account is
        // "pick5" and the nick "nick6"; the password is always "secret", which the tests later
        // type.
        UserHost.User user = users.createAccount(name + next++, "nick" + next, "secret");
        // An account left inactive makes a login go on to GameActivateActivity instead of
        // finishing.
        if (active) {
            users.activate(user.userId);
        }
        return user;
    }

    /** Stores the account as a login on this device leaves it. */
    void store(UserHost.User user) {
        // The nick is set separately because the start screen and the welcome dialog display it.
        Account account = TestSupport.account(users, user.userId, user.account);
        account.setNick(user.nick);
        AccountStore.saveAccount(app, account);
    }

    void type(Activity screen, String account, String password) {
        ((EditText) view(screen, "lib_account")).setText(account);
        ((EditText) view(screen, "lib_password")).setText(password);
    }

    @Test
    public void loginForGameWithNoStoredAccountOpensTheStartScreenAndItsLoginButtons() throws Exception {
        StartAccountActivity start = openStart();
        assertTrue(start.getSupportFragmentManager().findFragmentByTag("startAccountFragment") instanceof QuickStartFragment);

        view(start, "lib_local_login").performClick();
        // Local and third-party login both start LoginActivity for a result, telling it which
        // fragment to show through extra_fragment_tag.
        Intent local = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), local.getComponent().getClassName());
        assertEquals("localLoginFragment", local.getStringExtra("extra_fragment_tag"));

        view(start, "lib_sina_login").performClick();
        Intent third = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals("thirdLoginFragment", third.getStringExtra("extra_fragment_tag"));
        // Read as a short with -1 as the default, so a missing extra fails the check rather than
        // matching.
        assertEquals(2, third.getShortExtra("platform", (short) -1));
    }

    @Test
    public void quickStartMakesAGuestThatLogsInOnceActive() throws Exception {
        StartAccountActivity start = openStart();
        // The first click makes a guest that is not yet active for the game, so activation opens;
        // both the stored platform and the server's source are -1.
        view(start, "lib_quick_start_layout").performClick();
        await(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(GameActivateActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        Account guest = AccountManager.getInstance().getCurrentAccount(app);
        assertEquals(-1, guest.getPlatform());
        assertEquals(-1, users.user(guest.getUserId()).source);

        // Once the server marks the guest active, the same button logs that stored guest in,
        // reports 1 and closes the start screen.
        users.activate(guest.getUserId());
        view(start, "lib_quick_start_layout").performClick();
        await(() -> results.contains(1));
        assertTrue(start.isFinishing());
        assertEquals(guest.getUserId(), AccountManager.getInstance().getCurrentAccount(app).getUserId());
    }

    @Test
    public void storedAccountsAreListedDeletedAndPickedToLogIn() throws Exception {
        UserHost.User first = user("pick", true);
        UserHost.User second = user("pick", true);
        store(first);
        store(second);
        // Logging out clears the current account so openStart shows the stored-account screen;
        // second was stored last and is the one shown by name.
        EvdavanPlatform.getInstance().logoutAccount(game);
        StartAccountActivity start = openStart();
        TextView name = view(start, "lib_name");
        assertEquals(second.nick, name.getText().toString());

        view(start, "lib_select_account_layout").performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        assertEquals(2, list.getAdapter().getCount());
        // The list order is not assumed: the row holding second is found and its delete button
        // pressed.
        int row = ((Account) list.getAdapter().getItem(0)).getUserId() == second.userId ? 0 : 1;
        view(list.getAdapter().getView(row, null, list), "lib_delete").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirm button, so the database, the adapter and the
        // cleared name can be checked afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DatabaseManager.getInstance(app).getAccountList().size());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("", name.getText().toString());

        // Picking the remaining row fills the name, and the login button then logs that account
        // in.
        list.performItemClick(null, 0, 0);
        assertEquals(first.nick, name.getText().toString());
        view(start, "lib_login_layout").performClick();
        await(() -> results.contains(1));
        assertTrue(start.isFinishing());
        assertEquals(first.userId, AccountManager.getInstance().getCurrentAccount(app).getUserId());
    }

    @Test
    public void aStoredAccountThatCannotLogInFallsBackToLocalLoginWithItsName() throws Exception {
        UserHost.User user = user("stale", true);
        store(user);
        EvdavanPlatform.getInstance().logoutAccount(game);
        // Expiring the sessions makes the stored token fail, so the login button opens
        // LoginActivity with the account name already typed.
        users.expireSessions(user.userId);
        StartAccountActivity start = openStart();
        view(start, "lib_login_layout").performClick();
        LoginActivity login = opened(start, LoginActivity.class);
        assertEquals(user.account, ((EditText) view(login, "lib_account")).getText().toString());

        // the token holds but the account cannot be fetched
        store(user);
        // The current handler is kept so other paths still reach it and so it can be put back in
        // finally; without that, later tests would keep getting 500 from getUserInfo.
        HttpHandler host = server.host(ReplacementServer.USER_HOST);
        server.register(ReplacementServer.USER_HOST, exchange -> {
            if (exchange.getRequestURI().getPath().equals("/m/api/getUserInfo")) {
                exchange.sendResponseHeaders(500, -1);
            } else {
                host.handle(exchange);
            }
        });
        try {
            view(start, "lib_login_layout").performClick();
            // In this case the name reaches LoginActivity as the "account" extra.
            assertEquals(user.account, opened(start, LoginActivity.class).getIntent().getStringExtra("account"));
        } finally {
            server.register(ReplacementServer.USER_HOST, host);
        }
    }

    @Test
    public void localLoginChecksTheFieldsLogsInAndStoresTheAccount() throws Exception {
        UserHost.User user = user("local", true);
        StartAccountActivity start = openStart();
        view(start, "lib_local_login").performClick();
        Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        // The dialog shown before pressing is kept; a blank password is refused on the device with
        // a toast and no new dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        type(login, user.account, " ");
        view(login, "lib_login_button").performClick();
        assertEquals("账号或密码不能为空！", ShadowToast.getTextOfLatestToast());
        assertSame(shown, ShadowDialog.getLatestDialog());

        // A wrong password goes to the server, so the toast is awaited, and the screen stays open.
        type(login, user.account, "wrong");
        view(login, "lib_login_button").performClick();
        await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        type(login, user.account, "secret");
        view(login, "lib_login_button").performClick();
        await(login::isFinishing);
        // The result is handed to the start screen by hand; on it the start screen reports 1 and
        // finishes.
        shadowOf(start).receiveResult(intent, shadowOf(login).getResultCode(), null);
        assertEquals(List.of(1), results);
        assertTrue(start.isFinishing());
        Account stored = DatabaseManager.getInstance(app).getCurrentLoginAccount();
        assertEquals(user.userId, stored.getUserId());
        // The stored token is checked against the server rather than only for presence.
        assertTrue(users.tokenValid(user.userId, stored.getToken()));
    }

    @Test
    public void thirdPartyPageRedirectLogsThatAccountIn() throws Exception {
        StartAccountActivity start = openStart();
        view(start, "lib_qq_login").performClick();
        Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView web = view(login, "lib_webview");
        // The web view loads the authorisation URL built for this app id.
        assertEquals(ApiUrls.qqAuthUrl(APP), shadowOf(web).getLastLoadedUrl());

        UserHost.User user = user("qq", true);
        // The source is set to 1 and the account must come back with platform 1.
        user.source = 1;
        String token = users.issueToken(user.userId);
        // The client is given a redirect to the user host's /m/home carrying the id, name, nick,
        // token, flag and isActive; the login takes the account from these parameters and
        // finishes.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://" + ReplacementServer.USER_HOST
                + "/m/home?userId=" + user.userId + "&username=" + user.account + "&nickname=" + user.nick
                + "&token=" + token + "&flag=1&isActive=true");
        await(login::isFinishing);
        shadowOf(start).receiveResult(intent, shadowOf(login).getResultCode(), null);
        assertEquals(List.of(1), results);
        Account current = AccountManager.getInstance().getCurrentAccount(app);
        assertEquals(user.userId, current.getUserId());
        assertEquals(1, current.getPlatform());
        assertEquals(token, current.getToken());
    }

    @Test
    public void inactiveAccountOpensActivationWhichRefusesTheCodeAndSwitchesAccount() throws Exception {
        UserHost.User user = user("inactive", false);
        // doEvdavanLogin opens LoginActivity directly, without the start screen.
        EvdavanPlatform.getInstance().doEvdavanLogin(game, results::add);
        LoginActivity login = opened(game, LoginActivity.class);
        type(login, user.account, "secret");
        view(login, "lib_login_button").performClick();
        GameActivateActivity activate = opened(login, GameActivateActivity.class);
        assertEquals("账号" + user.nick + "尚未激活本游戏", ((TextView) view(activate, "lib_activation_desc")).getText().toString());

        ((EditText) view(activate, "lib_input_activation_num")).setText("GAME-2024");
        view(activate, "lib_submit").performClick();
        await(() -> "激活码无效".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activate.isFinishing());
        assertTrue(results.isEmpty());

        // Switching account reports 5 and finishes both screens. It also clears the current
        // account and starts the login again with isEvdavanLoginUnique set.
        view(activate, "lib_change_other_account").performClick();
        assertEquals(List.of(5), results);
        assertTrue(activate.isFinishing() && login.isFinishing());
        assertNull(AccountManager.getInstance().getCurrentAccount(app));
        Intent again = shadowOf(activate).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("isEvdavanLoginUnique", false));
    }

    @Test
    public void checkGuestAccountWelcomesAndRemindsAGuestToCompleteTheAccount() throws Exception {
        store(user("member", true));
        // For a stored member account a welcome dialog shows the nick, and after idling no tips
        // screen has been started.
        EvdavanPlatform.getInstance().checkGuestAccount(game);
        String member = AccountManager.getInstance().getCurrentAccount(app).getNick();
        assertEquals(member, ((TextView) view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "lib_welcome")).getText().toString());
        // 20dp above the bottom edge; the vertical margin is a fraction of the screen
        WindowManager.LayoutParams place = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        // The offset comes from y; a zero verticalMargin shows it is not a screen fraction.
        assertEquals(DensityUtils.dipToPx(app, 20), place.y);
        assertEquals(0f, place.verticalMargin, 0f);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());

        // registerTempAccount answers 1 here and makes the new guest current; for a guest the
        // check also opens the tips screen.
        assertEquals(Short.valueOf((short) 1), AccountManager.getInstance().registerTempAccount());
        Account guest = AccountManager.getInstance().getCurrentAccount(app);
        EvdavanPlatform.getInstance().checkGuestAccount(game);
        assertEquals(guest.getNick(), ((TextView) view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "lib_welcome")).getText().toString());
        TemporaryAccountTipsActivity tips = opened(game, TemporaryAccountTipsActivity.class);
        TextView complete = view(tips, "lib_complete_account");
        assertEquals("请完善账号", complete.getText().toString());
        // Completing the account closes the tips and opens HomeTabActivity.
        complete.performClick();
        assertTrue(tips.isFinishing());
        assertEquals(HomeTabActivity.class.getName(), shadowOf(tips).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void getValidAccountAnswersTheStoredAccountOnlyWhileItsTokenHolds() throws Exception {
        UserHost.User user = user("valid", true);
        store(user);
        // With no current account, getValidAccount has to check the stored one against the server.
        AccountManager.getInstance().setCurrentAccount(null);
        List<Account> valid = new ArrayList<>();
        EvdavanPlatform.getInstance().getValidAccount(game, valid::add);
        await(() -> valid.size() == 1);
        assertEquals(user.userId, valid.get(0).getUserId());

        // Once the token is expired the callback gets null instead of the account.
        users.expireSessions(user.userId);
        EvdavanPlatform.getInstance().getValidAccount(game, valid::add);
        await(() -> valid.size() == 2);
        assertNull(valid.get(1));
    }

    @Test
    public void alertDialogBuilderDismissClosesTheDialogItShowed() {
        com.evdavan.sdk.ui.view.AlertDialog.Builder builder = new com.evdavan.sdk.ui.view.AlertDialog.Builder(game);
        builder.setAlertMessage("确认要取消收藏吗？");
        Dialog dialog = builder.show();
        // The builder's own dismiss must close the dialog that show returned.
        builder.dismiss();
        assertFalse(dialog.isShowing());
    }
}
