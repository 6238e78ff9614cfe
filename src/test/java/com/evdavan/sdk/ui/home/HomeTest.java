package com.evdavan.sdk.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.PaySdk;
import com.evdavan.pay.api.OrderClient;
import com.evdavan.pay.bean.Order;

import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.ui.HomeTabActivity;
import com.evdavan.sdk.ui.login.StartAccountActivity;
import com.evdavan.sdk.ui.setting.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;
import replacement.UserHost;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    static final int APP = 901;
    static final String KEY = "home-test-app-key-0123456789";
    static int nextUser;

    Application app;
    Activity game;
    UserHost users;
    final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() {
        ReplacementServer server = ReplacementServer.ensureStarted();
        users = server.users();
        users.registerApp(APP, KEY, "武侠");
        app = RuntimeEnvironment.getApplication();
        EvdavanPlatform.getInstance().initAppInfo(app, APP, KEY, 0);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity activity, String id) {
        return (T) activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** A player logs in to the game (the account is saved, then the game's auto login takes it). */
    UserHost.User login() throws InterruptedException {
        return login(users.createAccount("p" + nextUser++ + "@mail.example", "侠客", "secret"));
    }

    UserHost.User login(UserHost.User user) throws InterruptedException {
        users.activate(user.userId);
        Account account = ForumJsonParser.parseAccount(new ApiService(app).loginWithPassword(user.account, "secret"));
        AccountStore.saveAccount(app, account);
        EvdavanPlatform.getInstance().loginForGame(game, codes::add);
        await(() -> codes.contains(1));
        return user;
    }

    HomeTabActivity open(Runnable start) {
        start.run();
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<HomeTabActivity> controller = Robolectric.buildActivity(HomeTabActivity.class, intent);
        return controller.create().start().postCreate(null).resume().get();
    }

    @Test
    public void personHomeShowsTheAccountItsGamesAndLatestOrderAndLogsOut() throws Exception {
        UserHost.User user = users.createAccount("p" + nextUser++ + "@mail.example", "侠客", "secret");
        user.avatar = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
        user.avatarUrl = "http://" + ReplacementServer.USER_HOST + "/m/avatar/" + user.userId + ".jpg";
        login(user);
        Account account = EvdavanPlatform.getInstance().getCurrentAccount(game);
        PaySdk.getInstance().setUserInfo(user.userId, account.getToken(), null);
        Order order = new Order();
        order.setOrderNo("H" + user.userId);
        order.setPrice(1250);
        order.setDescription("gold");
        PaySdk.getInstance().setOrder(order);
        assertEquals(0, new OrderClient(game).queryOrder(2).getCode());

        HomeTabActivity home = open(() -> EvdavanPlatform.getInstance().startAccountHome(game));
        TextView orderNumber = view(home, "lib_order_number");
        await(() -> orderNumber.getText().toString().equals("订单号：H" + user.userId));
        assertEquals("状态：未支付", ((TextView) view(home, "lib_order_status")).getText().toString());
        assertTrue(((TextView) view(home, "lib_order_money")).getText().toString().contains("12.50"));
        TextView name = view(home, "lib_account_username");
        assertEquals("侠客", name.getText().toString());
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
        assertEquals(Integer.valueOf(5), codes.get(codes.size() - 1));
        assertEquals(StartAccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
