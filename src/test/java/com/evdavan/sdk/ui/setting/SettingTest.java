/*
 * Robolectric tests that drive the account settings and bind screens against the local server's
 * user host, and check both the server's record of the user and the account stored on the device.
 * setUp registers an app, initialises the platform, creates a fresh user and stores it as a
 * platform-0 login, so every test starts signed in. Tests that need other profile data change
 * fields on the shared user object and call login again before opening a screen. The view helpers
 * idle the main looper before lookups and after clicks, so posted UI work has run. await polls for
 * work that finishes on background threads, such as server calls.
 */
package com.evdavan.sdk.ui.setting;

import static com.evdavan.sdk.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.TestSupport;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.DatabaseManager;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.ui.login.LoginActivity;
import com.evdavan.sdk.util.avatar.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;
import replacement.UserHost;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    static final int APP = 611;
    static final String KEY = "setting-test-app-key-0123456789";
    static int next = 100;

    UserHost users;
    /**
     * Server-side record of the test user. Tests read it back to see what the server received, and
     * edit it before calling login to change what the device stores.
     */
    UserHost.User user;
    Context context;

    @Before
    public void setUp() {
        users = ReplacementServer.ensureStarted().users();
        // The app is registered on the server before the platform is initialised with the same id
        // and key.
        users.registerApp(APP, KEY);
        context = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted to any code under test that checks the storage state
        // before using files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.initApp(() -> EvdavanPlatform.getInstance().initAppInfo(context, APP, KEY, 0));
        // The password secret1 is the old password that the password-change test types.
        user = users.createAccount("setter" + next++ + "@mail.example", "setter", "secret1");
        // Platform 0 is the account kind for which the settings page shows the password row, as
        // the first test checks.
        login((short) 0);
    }

    /** Stores the server's account as the current one, as a login does. */
    void login(short platform) {
        // Copies the server record's profile into a new Account, so the settings page shows
        // exactly what the server holds.
        Account account = TestSupport.account(users, user.userId, user.account);
        account.setNick(user.nick);
        account.setEmail(user.email);
        account.setPhone(user.phone);
        account.setAvatar(user.avatarUrl);
        account.setPlatform(platform);
        // Clears the manager's current account before saving, so a relogin with another platform
        // is not hidden by the account already held in memory.
        AccountManager.getInstance().setCurrentAccount(null);
        AccountStore.saveAccount(context, account);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity activity, String id) {
        // Idles first, so fragment swaps and other posted work are done before the lookup. An id
        // name missing from resources resolves to 0, and findViewById then gives null.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    static void type(Activity activity, String id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    static void click(Activity activity, String id) {
        view(activity, id).performClick();
        // Idles again, so whatever the click handler posted has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Account current() {
        return AccountManager.getInstance().getCurrentAccount(context);
    }

    Activity setting() {
        // setup() runs the activity through create, start and resume, so its views exist when the
        // helpers look them up.
        return Robolectric.buildActivity(SettingActivity.class, SettingActivity.createIntent(context, false)).setup().get();
    }

    Activity bind(String tag, String account) {
        return Robolectric.buildActivity(BindActivity.class, BindActivity.createIntent(context, tag, account)).setup().get();
    }

    /** On a code page: types the last code the server sent to the address and confirms. */
    void enterCode(Activity page, String address) throws InterruptedException {
        // The code field appears only after the page has asked the server for a code and switched
        // views, so the helper waits for it. lastCode then returns what the server recorded for
        // that address.
        await(() -> page.findViewById(page.getResources().getIdentifier("lib_verification_code", "id", page.getPackageName())) != null);
        type(page, "lib_verification_code", users.lastCode(address));
        click(page, "lib_confirm");
    }

    /** On a bind page: asks a code for the address, enters it and waits for the bound page. */
    void bindWithCode(Activity page, String address) throws InterruptedException {
        type(page, "lib_bind_account", address);
        click(page, "lib_confirm");
        enterCode(page, address);
        // The lib_change_bind view shows up only on the page for an already bound address, so its
        // presence marks the end of the bind.
        await(() -> page.findViewById(page.getResources().getIdentifier("lib_change_bind", "id", page.getPackageName())) != null);
    }

    @Test
    public void overviewShowsTheAccountAndThePasswordRowOnlyForAPlatformAccount() {
        user.nick = "小侠";
        user.phone = "13800000001";
        login((short) 0);
        Activity page = setting();
        assertEquals("小侠", text(page, "lib_nickname"));
        assertEquals("13800000001", text(page, "lib_phonenum"));
        assertEquals(user.email, text(page, "lib_email"));
        // With platform 0, the change-password row is visible.
        assertEquals(View.VISIBLE, view(page, "lib_rl_modifypwd").getVisibility());

        // Relogs the same user as platform 2. A new settings page then hides the password row.
        login((short) 2);
        assertEquals(View.GONE, view(setting(), "lib_rl_modifypwd").getVisibility());
    }

    @Test
    public void avatarIsPickedCroppedUploadedShownAndStored() throws Exception {
        Activity page = setting();
        click(page, "lib_rl_avatar");
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(
                page.getResources().getIdentifier("lib_select_list", "id", page.getPackageName()));
        // Position 1 in the dialog's list is the option that opens the album, which the next line
        // confirms through ACTION_GET_CONTENT.
        options.performItemClick(null, 1, 1);
        Intent album = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());

        File picture = TestSupport.picture(new File(context.getCacheDir(), "picked.jpg"));
        // Hands the picked file back as the album's result, and the page answers by starting
        // CropImage.
        shadowOf(page).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // Runs the crop screen itself, presses save and delivers its result intent back to the
        // settings page, which then uploads the image.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        click(cropper, "save");
        shadowOf(page).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        // The upload is done once the server holds avatar bytes and the current account carries
        // the server's new avatar URL.
        await(() -> user.avatar != null && user.avatarUrl.equals(current().getAvatar()));
        // The uploaded image decodes to a width of 96 pixels, whatever the picked picture's size.
        assertEquals(96, BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length).getWidth());
        assertEquals(user.avatarUrl, DatabaseManager.getInstance(context).getCurrentLoginAccount().getAvatar());
        assertTrue(((ImageView) view(page, "lib_setting_avatar")).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void nicknameChangesAndAnEmptyOneIsRefused() throws Exception {
        Activity page = setting();
        click(page, "lib_rl_name");
        // A single space counts as empty, so the page shows the empty-nickname toast and sends
        // nothing.
        type(page, "lib_nick", " ");
        click(page, "lib_confirm");
        assertEquals("昵称不能为空！", ShadowToast.getTextOfLatestToast());

        type(page, "lib_nick", "新的昵称");
        click(page, "lib_confirm");
        // Waits until the server holds the new nickname and the overview row is back in the
        // layout.
        await(() -> "新的昵称".equals(user.nick) && view(page, "lib_rl_name") != null);
        assertEquals("新的昵称", text(page, "lib_nickname"));
        assertEquals("新的昵称", DatabaseManager.getInstance(context).getCurrentLoginAccount().getNick());
    }

    @Test
    public void passwordChangeChecksTheInputShowsTheServersRefusalAndTheNewOneLogsIn() throws Exception {
        Activity page = setting();
        click(page, "lib_rl_modifypwd");
        // Each case holds old, new and repeated password, followed by the expected toast. A
        // 5-character password falls below the 6–16 range, the second case has differing repeats,
        // and the third has a wrong old password that only the server refuses.
        String[][] cases = {
                {"secret1", "12345", "12345", "密码过长或过短（6-16字符）"},
                {"secret1", "newpass1", "newpass2", "两次输入的密码不一致"},
                {"wrongpw", "newpass1", "newpass1", "原密码错误"},
        };
        for (String[] input : cases) {
            type(page, "lib_oldpwd", input[0]);
            type(page, "lib_newpwd", input[1]);
            type(page, "lib_checknewpwd", input[2]);
            click(page, "lib_confirm");
            // await covers the third case, whose toast arrives only after the server answers.
            await(() -> input[3].equals(ShadowToast.getTextOfLatestToast()));
        }
        // The fields still hold newpass1 twice from the last case, so only the old password is
        // typed again.
        type(page, "lib_oldpwd", "secret1");
        click(page, "lib_confirm");
        await(() -> view(page, "lib_rl_modifypwd") != null);

        // Proves the change on the server: a login with the new password returns result code 0.
        String answer = new ApiService(context).loginWithPassword(user.account, "newpass1");
        assertEquals(0, ForumJsonParser.parseBaseResult(answer).getCode());
    }

    @Test
    public void emailAndPhoneAreBoundWithTheCodeTheServerSends() throws Exception {
        // With no email, the email row opens the bind-email flow instead of showing a bound
        // address.
        user.email = "";
        login((short) 0);
        Activity page = setting();
        click(page, "lib_rl_email");
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals("bindEmailFragment", intent.getStringExtra("fragmentTag"));
        // Builds the bind screen from the intent the settings page started, so it carries the
        // page's own extras.
        Activity binding = Robolectric.buildActivity(BindActivity.class, intent).setup().get();
        bindWithCode(binding, "bound@mail.example");
        assertEquals("bound@mail.example", user.email);
        // The settings page, still alive, shows the new address without being rebuilt.
        assertEquals("bound@mail.example", text(page, "lib_email"));

        click(page, "lib_rl_phonenum");
        binding = Robolectric.buildActivity(BindActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        bindWithCode(binding, "13900000002");
        assertEquals("13900000002", user.phone);
        assertEquals("13900000002", text(page, "lib_phonenum"));
        assertEquals("13900000002", DatabaseManager.getInstance(context).getCurrentLoginAccount().getPhone());
    }

    @Test
    public void boundEmailAndPhoneChangeAfterTheOldOnesCode() throws Exception {
        user.phone = "13700000003";
        login((short) 0);
        // Each pair is the bound address followed by the one that replaces it: first the email,
        // then the phone.
        String[][] changes = {{user.email, "changed@mail.example"}, {user.phone, "13700000004"}};
        for (String[] change : changes) {
            // The cancelBindFragment tag opens the page for an address that is already bound.
            Activity page = bind("cancelBindFragment", change[0]);
            click(page, "lib_change_bind");
            // Changing a binding first needs the code sent to the old address.
            enterCode(page, change[0]);
            // Waits until the field under this id is an editable one, the sign that the form for
            // the new address is shown.
            await(() -> page.findViewById(page.getResources().getIdentifier("lib_bind_account", "id", page.getPackageName())) instanceof android.widget.EditText);
            bindWithCode(page, change[1]);
        }
        assertEquals("changed@mail.example", user.email);
        assertEquals("13700000004", user.phone);
        // The current account on the device also holds the new phone number.
        assertEquals("13700000004", current().getPhone());
    }

    @Test
    public void thirdPartyBindsShowBindThroughTheOAuthRedirectAndUnbind() throws Exception {
        // Type 0 is the QQ binding on the server, set before the page loads its bind list.
        users.bindThirdParty(user.userId, 0, "qq-name");
        Activity page = setting();
        click(page, "lib_bind_layout");
        // Opening the bind section fetches the bind list from the server. QQ then shows its synced
        // name, and Sina, which is unbound, shows its bind option.
        await(() -> "已同步 qq-name".equals(text(page, "lib_qq_bind_info")));
        assertEquals(View.VISIBLE, view(page, "lib_sina_unbind").getVisibility());

        click(page, "lib_rl_sina");
        // The Sina row starts LoginActivity for a result, and its web view loads a bind URL that
        // carries the app id and the user id.
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        Activity oauth = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView web = view(oauth, "lib_webview");
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("BIND," + APP + "," + user.userId));
        // The server-side bind is made before the redirect, as the OAuth page would have done.
        users.bindThirdParty(user.userId, 2, "weibo-name");
        // A redirect to the user host's /m/home with error=0 is intercepted
        // (shouldOverrideUrlLoading returns true). It finishes the OAuth screen and refreshes the
        // current account's binds.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://" + ReplacementServer.USER_HOST + "/m/home?error=0&msg=ok"));
        assertTrue(oauth.isFinishing());
        assertTrue(current().getBindInfo().isSinaBind());
        assertEquals(View.VISIBLE, view(page, "lib_sina_removebind").getVisibility());

        click(page, "lib_qq_removebind");
        // Unbinding QQ removes key 0 from the server's binds and switches the QQ row back to its
        // unbound view.
        await(() -> !user.binds.containsKey(0) && view(page, "lib_qq_unbind").getVisibility() == View.VISIBLE);
        assertFalse(current().getBindInfo().isQzoneBind());
    }

    @Test
    public void gameCallsChangeTheAvatarAndTheNicknameAndReportToTheirListener() throws Exception {
        List<Integer> codes = new ArrayList<>();
        // A bare Activity stands in as the host the game calls from. No settings screen is
        // involved.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        File picture = TestSupport.picture(new File(context.getCacheDir(), "head.jpg"));
        EvdavanPlatform.getInstance().changeAccountHeadPhoto(game, picture.getPath(), codes::add);
        // Waits for the first listener call before the second request, so the codes list keeps the
        // call order.
        await(() -> codes.size() == 1);
        EvdavanPlatform.getInstance().changeAccountNickname(game, "游戏里改名", codes::add);
        await(() -> codes.size() == 2);

        // Result code 0 for both calls. The server and the local database each hold the new avatar
        // URL and nickname.
        assertEquals(List.of(0, 0), codes);
        assertNotNull(user.avatar);
        assertEquals("游戏里改名", user.nick);
        Account stored = DatabaseManager.getInstance(context).getCurrentLoginAccount();
        assertEquals(user.avatarUrl, stored.getAvatar());
        assertEquals("游戏里改名", stored.getNick());
    }
}
