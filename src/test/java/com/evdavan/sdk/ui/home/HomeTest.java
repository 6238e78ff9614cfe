/*
 * Tests HomeTabActivity, the home the game opens through EvdavanPlatform. The person tab shows the
 * account, its games and latest order, and a guest gets the upgrade flows. The forum tab covers
 * paging, sticky threads, section switching, the customer forum, and the fallback when the forum
 * refuses the login. Each test registers a new app id, starts the platform through initApp, and
 * builds the game activity. A player is logged in through the game's auto login, which reports
 * result codes into codes. The home is then built from the intent the platform call started from
 * the game activity. The exit and return tests read the last code in that list.
 */
package com.evdavan.sdk.ui.home;

import static com.evdavan.sdk.TestSupport.await;
import static com.evdavan.sdk.TestSupport.initApp;
import static com.evdavan.sdk.TestSupport.scrollToEnd;
import static com.evdavan.sdk.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.pay.PaySdk;
import com.evdavan.pay.api.OrderClient;
import com.evdavan.pay.bean.Order;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.HomeTabActivity;
import com.evdavan.sdk.ui.login.LoginActivity;
import com.evdavan.sdk.ui.login.RegisterActivity;
import com.evdavan.sdk.ui.login.StartAccountActivity;
import com.evdavan.sdk.ui.setting.SettingActivity;
import com.evdavan.sdk.ui.view.RefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import replacement.ForumHost;
import replacement.ReplacementServer;
import replacement.UserHost;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    static final String KEY = "home-test-app-key-0123456789";
    static int nextUser;
    /**
     * Raised in every setUp, so each test registers its own app id and gets its own forum. The
     * forum's name contains the id, which the forum test checks.
     */
    static int APP = 900;

    Application app;
    Activity game;
    UserHost users;
    /**
     * Collects every code the game callback gets, in order. Tests wait for 1 after login and read
     * the last entry after leaving the home.
     */
    final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() {
        ReplacementServer server = ReplacementServer.ensureStarted();
        users = server.users();
        users.registerApp(++APP, KEY, "武侠");
        app = RuntimeEnvironment.getApplication();
        initApp(() -> EvdavanPlatform.getInstance().initAppInfo(app, APP, KEY, 0));
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A player logs in to the game (the account is saved, then the game's auto login takes it). */
    UserHost.User login() throws InterruptedException {
        return login(users.createAccount("p" + nextUser++ + "@mail.example", "侠客", "secret"));
    }

    UserHost.User login(UserHost.User user) throws InterruptedException {
        // The user is activated before the password login, and the Account the login returns is
        // saved to the store. loginForGame then finds it, and the wait lasts until code 1 is
        // reported.
        users.activate(user.userId);
        Account account = ForumJsonParser.parseAccount(new ApiService(app).loginWithPassword(user.account, "secret"));
        AccountStore.saveAccount(app, account);
        EvdavanPlatform.getInstance().loginForGame(game, codes::add);
        await(() -> codes.contains(1));
        return user;
    }

    /** Starts the home the way the call opened it; not made visible, so the thread rows are never laid out. */
    HomeTabActivity open(Runnable start) {
        start.run();
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<HomeTabActivity> controller = Robolectric.buildActivity(HomeTabActivity.class, intent);
        // The lifecycle runs create, start, postCreate and resume in the order a launch runs them.
        return controller.create().start().postCreate(null).resume().get();
    }

    @Test
    public void personHomeShowsTheAccountItsGamesAndLatestOrderAndLogsOut() throws Exception {
        UserHost.User user = users.createAccount("p" + nextUser++ + "@mail.example", "侠客", "secret");
        // The avatar bytes come from the app's own icon, and the URL points at the user host. The
        // home loads and decodes a real image, which the BitmapDrawable wait then confirms.
        user.avatar = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
        user.avatarUrl = "http://" + ReplacementServer.USER_HOST + "/m/avatar/" + user.userId + ".jpg";
        login(user);
        Account account = EvdavanPlatform.getInstance().getCurrentAccount(game);
        // The pay SDK gets the user's id and token, so the order is created for this user. The
        // price of 1250 is later shown as 12.50.
        PaySdk.getInstance().setUserInfo(user.userId, account.getToken(), null);
        Order order = new Order();
        order.setOrderNo("H" + user.userId);
        order.setPrice(1250);
        order.setDescription("gold");
        PaySdk.getInstance().setOrder(order);
        assertEquals(0, new OrderClient(game).createOrder(2).getCode());

        HomeTabActivity home = open(() -> EvdavanPlatform.getInstance().startAccountHome(game));
        TextView orderNumber = view(home, "lib_order_number");
        // The order loads after the home opens, so the test waits for its number before reading
        // status and amount.
        await(() -> orderNumber.getText().toString().equals("订单号：H" + user.userId));
        assertEquals("状态：未支付", ((TextView) view(home, "lib_order_status")).getText().toString());
        assertTrue(((TextView) view(home, "lib_order_money")).getText().toString().contains("12.50"));
        TextView name = view(home, "lib_account_username");
        assertEquals("侠客", name.getText().toString());
        // Index 2 of the compound drawables is the one drawn at the name's end.
        assertNotNull(name.getCompoundDrawables()[2]);
        assertTrue(view(home, "lib_hometab_person").isSelected());
        GridView games = view(home, "lib_account_mygame");
        assertEquals(View.VISIBLE, games.getVisibility());
        assertEquals(1, games.getAdapter().getCount());
        await(() -> ((ImageView) view(home, "lib_account_avatar")).getDrawable() instanceof BitmapDrawable);

        view(home, "lib_set_account").performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        view(home, "lib_order_detail").performClick();
        Intent orders = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("payRecordFragment", orders.getStringExtra("extra_fragment_tag"));

        view(home, "lib_acount_exit").performClick();
        assertTrue(home.isFinishing());
        // Exit finishes the home, reports 5 to the game, and starts StartAccountActivity.
        assertEquals(Integer.valueOf(5), codes.get(codes.size() - 1));
        assertEquals(StartAccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guestHomeOpensTheUpgradeFlowsThenShowsThePersonHomeAndReturnCloses() throws Exception {
        // registerTempAccount answers 1, and the new guest becomes the current account, which is
        // activated before the game's login.
        assertEquals(Short.valueOf((short) 1), AccountManager.getInstance().registerTempAccount());
        Account guest = EvdavanPlatform.getInstance().getCurrentAccount(game);
        users.activate(guest.getUserId());
        EvdavanPlatform.getInstance().loginForGame(game, codes::add);
        await(() -> codes.contains(1));

        HomeTabActivity home = open(() -> EvdavanPlatform.getInstance().startAccountHome(game));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(guest.getNick(), ((TextView) view(home, "lib_account_username")).getText().toString());
        String[] buttons = {"lib_perfect_by_phone", "lib_perfect_by_email", "lib_perfect_by_sina", "lib_perfect_by_qq", "lib_perfect_by_pwrd"};
        // One request code per upgrade button, in button order: 12 for phone, 11 for email, and 3
        // for each of the three third-party logins.
        int[] requests = {12, 11, 3, 3, 3};
        Intent[] started = new Intent[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            view(home, buttons[i]).performClick();
            ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(requests[i], next.requestCode);
            started[i] = next.intent;
        }
        assertEquals(RegisterActivity.class.getName(), started[0].getComponent().getClassName());
        // The phone and email flows differ only in update_temp_account_type, 0 and 1. The three
        // logins differ only in their platform extra, 2, 1 and 3.
        assertEquals(0, started[0].getIntExtra("update_temp_account_type", -1));
        assertEquals(1, started[1].getIntExtra("update_temp_account_type", -1));
        assertEquals(LoginActivity.class.getName(), started[2].getComponent().getClassName());
        assertEquals(2, started[2].getShortExtra("platform", (short) -1));
        assertEquals(1, started[3].getShortExtra("platform", (short) -1));
        assertEquals(3, started[4].getShortExtra("platform", (short) -1));
        // the Weibo page completes the guest: its state names the app, then the user
        WebView weibo = view(Robolectric.buildActivity(LoginActivity.class, started[2]).setup().get(), "lib_webview");
        String url = shadowOf(weibo).getLastLoadedUrl();
        // The trailing comma shows the state carries more fields after the app id and the guest's
        // user id.
        assertTrue(url, url.contains("COMPLETE," + APP + "," + guest.getUserId() + ","));

        // the phone upgrade saves the account as a full one and answers 27
        guest.setPlatform((short) 0);
        // The result of the phone flow is simulated: the store gets the guest as platform 0, and
        // the home receives 27. After idling, the person home, with its settings button, replaces
        // the guest view.
        AccountStore.saveAccount(home, guest);
        shadowOf(home).receiveResult(started[0], 27, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view(home, "lib_set_account"));

        view(home, "lib_hometab_return").performClick();
        assertTrue(home.isFinishing());
        // Return finishes the home and reports 4 as the last code.
        assertEquals(Integer.valueOf(4), codes.get(codes.size() - 1));
    }

    static void pull(View list, float distance) {
        // Down, a move by distance and up, 10 ms apart at one x. The tests pull 300 pixels to
        // reload the list.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
    }

    static List<String> subjects(ListView list) {
        List<String> subjects = new ArrayList<>();
        // Rows from the whole adapter, headers included, are scanned, and only Theme items are
        // kept, so the result lists threads alone.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Theme) {
                subjects.add(((Theme) item).getTitle());
            }
        }
        return subjects;
    }

    @Test
    public void gameForumListsThreadsByPageWithStickyOnesAndOpensTheCommunityScreens() throws Exception {
        login();
        HomeTabActivity home = open(() -> EvdavanPlatform.getInstance().startAccountForum(game));
        TextView forumName = view(home, "lib_theme_name");
        await(() -> forumName.getText().toString().equals("游戏" + APP + "论坛"));
        assertTrue(view(home, "lib_hometab_community").isSelected());
        RefreshListView list = view(home, "lib_theme_listview");
        await(() -> list.getAdapter() != null);
        assertTrue(subjects(list).isEmpty());

        ApiService api = new ApiService(home);
        int fid = AccountManager.getInstance().getForumAccount(home).getfId();
        for (int i = 1; i <= 12; i++) {
            // Twelve threads against the ten-row page: the pulled reload shows threads 12 down to
            // 3, and scrolling to the end brings threads 2 and 1.
            assertEquals(0, api.createThreadWithoutType(fid, "主题" + i, "这是第" + i + "个主题的内容", null).getCode());
        }
        pull(list, 300);
        await(() -> subjects(list).size() == 10);
        assertEquals("主题12", subjects(list).get(0));
        assertEquals("主题：12", ((TextView) view(home, "lib_theme_sum")).getText().toString());
        scrollToEnd(list);
        await(() -> subjects(list).size() == 12);
        assertEquals("主题1", subjects(list).get(11));

        // a moderator sticks a thread; the top button lists the sticky threads, then all again
        Theme fifth = (Theme) list.getAdapter().getItem(list.getHeaderViewsCount() + 7);
        assertTrue(((ForumHost) ReplacementServer.ensureStarted().host(ForumHost.HOST)).setSticky(fifth.getId(), true));
        Button top = view(home, "lib_top_theme_btn");
        assertEquals("置顶帖", top.getText().toString());
        top.performClick();
        await(() -> subjects(list).equals(List.of("主题5")));
        assertEquals("全部帖", top.getText().toString());
        top.performClick();
        // With the filter off again the list holds ten threads, and the sticky 主题5 is no longer
        // among them.
        await(() -> subjects(list).size() == 10 && !subjects(list).contains("主题5"));

        // The first data row is 主题12 again, and tapping it opens the thread detail for result with
        // that theme in the intent.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent thread = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("themeDetailFragment", thread.getStringExtra("fragmentTag"));
        assertEquals("主题12", ((Theme) thread.getParcelableExtra("theme")).getTitle());
        view(home, "lib_post_theme_btn").performClick();
        Intent post = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("publishNewThemeFragment", post.getStringExtra("fragmentTag"));
        assertEquals(fid, post.getIntExtra("fid", 0));
        view(home, "lib_search_theme_btn").performClick();
        assertEquals("searchThemeFragment", shadowOf(home).getNextStartedActivityForResult().intent.getStringExtra("fragmentTag"));
        view(home, "lib_forum_info_ibtn").performClick();
        assertEquals("forumInfoFragment", shadowOf(home).getNextStartedActivityForResult().intent.getStringExtra("fragmentTag"));

        // the section popup switches to another section
        view(home, "lib_theme_type_layout").performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView sections = (ListView) popup.getContentView().findViewById(home.getResources().getIdentifier("menu_hidden_pop_listview", "id", home.getPackageName()));
        // Row 3 of the section popup is the customer section. Choosing it renames the header,
        // empties the list and closes the popup.
        assertEquals("客服专区", sections.getAdapter().getItem(3));
        sections.performItemClick(null, 3, 3);
        await(() -> forumName.getText().toString().equals("客服专区") && subjects(list).isEmpty());
        assertTrue(!popup.isShowing());
    }

    @Test
    public void aThreadTappedWhileTheListReloadsIsTheOneShown() throws Exception {
        login();
        HomeTabActivity home = open(() -> EvdavanPlatform.getInstance().startAccountForum(game));
        RefreshListView list = view(home, "lib_theme_listview");
        await(() -> list.getAdapter() != null);
        ApiService api = new ApiService(home);
        int fid = AccountManager.getInstance().getForumAccount(home).getfId();
        assertEquals(0, api.createThreadWithoutType(fid, "旧主题", "这是旧主题的内容", null).getCode());
        pull(list, 300);
        await(() -> subjects(list).equals(List.of("旧主题")));
        assertEquals(0, api.createThreadWithoutType(fid, "新主题", "这是新主题的内容", null).getCode());
        pull(list, 300);
        // The sleep gives the reload's answer time to arrive while the main looper is not idled,
        // so the list still shows the old rows. The tap must open the thread the user sees, not
        // the new one.
        Thread.sleep(500); // the reload has its answer, the screen has not yet taken it
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals("旧主题", ((Theme) shadowOf(home).getNextStartedActivityForResult().intent.getParcelableExtra("theme")).getTitle());
    }

    @Test
    @Config(qualifiers = "land")
    public void customerForumInLandscapeShowsTheCustomerSectionWithTheListHead() throws Exception {
        login();
        // Under the land qualifier the customer forum shows the list head with today's count and
        // the forum info button. Its post button passes the customer section's fid.
        HomeTabActivity home = open(() -> EvdavanPlatform.getInstance().startCustomerForum(game));
        TextView forumName = view(home, "lib_theme_name");
        await(() -> forumName.getText().toString().equals("客服专区"));
        RefreshListView list = view(home, "lib_theme_listview");
        await(() -> list.getAdapter() != null);
        assertEquals("今日：0", ((TextView) view(home, "lib_today_theme_sum")).getText().toString());
        Button forumInfo = view(home, "lib_forum_info_btn");
        assertEquals(View.VISIBLE, forumInfo.getVisibility());
        forumInfo.performClick();
        assertEquals("forumInfoFragment", shadowOf(home).getNextStartedActivityForResult().intent.getStringExtra("fragmentTag"));
        view(home, "lib_post_theme_ibtn").performClick();
        Intent post = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(AccountManager.getInstance().getForumAccount(home).getCustomerFid(), post.getIntExtra("fid", 0));
    }

    @Test
    public void anImageNotYetDownloadedShowsItsPlaceholder() {
        ImageView icon = new ImageView(app);
        Drawable placeholder = new ColorDrawable(Color.GRAY);
        ImageLoader.getInstance(app).display(icon, "http://" + ReplacementServer.USER_HOST + "/m/avatar/0.jpg", placeholder);
        // The check runs right after display, with no idling, so the placeholder is set
        // synchronously before any download.
        assertSame(placeholder, icon.getDrawable());
    }

    @Test
    public void forumTabGoesBackToThePersonTabWhenTheForumRefusesTheLogin() throws Exception {
        UserHost.User user = login();
        // the login's bind-info fetch answers first: with the session already ended, its 10004 logs out
        await(() -> EvdavanPlatform.getInstance().getCurrentAccount(game).getBindInfo() != null);
        users.expireSessions(user.userId);
        // Starting the forum tab after the sessions are expired makes the forum login fail. The
        // tab shows the failure toast and switches back to the person tab.
        HomeTabActivity home = open(() -> EvdavanPlatform.getInstance().startAccountForum(game));
        await(() -> ShadowToast.showedToast("十分抱歉，获取信息失败！"));
        assertTrue(view(home, "lib_hometab_person").isSelected());
        // the person tab's fragment comes in with the transaction the switch posted
        await(() -> view(home, "lib_set_account") != null);
    }
}
