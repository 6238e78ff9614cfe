/*
 * Drives RegisterActivity's registration, forgotten-password and guest-upgrade flows against the
 * user host of ReplacementServer. setUp registers the app, builds a host activity and initialises
 * the platform. submit fills named fields and presses lib_confirm on whichever step fragment fills
 * content_layout. Each flow waits for the next fragment or a toast and types the code the server
 * recorded through lastCode. It ends by checking the server's user record and the stored current
 * account.
 */
package com.evdavan.sdk.ui.login;

import static com.evdavan.sdk.TestSupport.await;
import static com.evdavan.sdk.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.TestSupport;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.ui.home.UpgradeAccountFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


import replacement.ReplacementServer;
import replacement.UserHost;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    static final int APP = 508;
    static final String KEY = "register-test-app-key-0123456789";
    /**
     * Shared by phone and email so every value differs; starting at 100000 makes phone() give
     * eleven digits, e.g. "13977" + "100000" is "13977100000".
     */
    static int next = 100000;

    UserHost users;
    Activity host;
    Context context;

    @Before
    public void setUp() {
        users = ReplacementServer.ensureStarted().users();
        users.registerApp(APP, KEY);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        context = host.getApplicationContext();
        TestSupport.initApp(() -> EvdavanPlatform.getInstance().initAppInfo(host, APP, KEY, 1));
    }

    static String phone() {
        return "13977" + next++;
    }

    static String email() {
        return "reg" + next++ + "@mail.example";
    }

    static Fragment screen(RegisterActivity page) {
        // The content_layout id is looked up by name in the page's own package; the fragment found
        // there is the current step.
        return page.getSupportFragmentManager().findFragmentById(page.getResources().getIdentifier("content_layout", "id", page.getPackageName()));
    }

    static void awaitScreen(RegisterActivity page, Class<?> screen) throws InterruptedException {
        await(() -> screen.isInstance(screen(page)));
    }

    /** Types the values into the named fields (name, value, ...) and presses the screen's confirm button. */
    static void submit(Activity page, String... fields) {
        // Fields must alternate name and value; each value is set before the single confirm press.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) view(page, fields[i])).setText(fields[i + 1]);
        }
        view(page, "lib_confirm").performClick();
    }

    static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    RegisterActivity startRegister(int type) {
        RegisterActivity.startRegister(host, type);
        // The register page is started for a result with request code 2 and then built from that
        // same intent.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        return Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();
    }

    /** Sets nickname and password; a new account is not active for the game yet, so activation opens. */
    void setUpNewAccount(RegisterActivity page, String account) throws InterruptedException {
        // The account step must already be passed. The new account is not active for the game, so
        // activation opens for a result with code 26. By then the server holds the nick and
        // password, and a current account with a valid token is stored.
        awaitScreen(page, AccountSetupFragment.class);
        submit(page, "lib_name", "newcomer", "lib_password", "secret1", "lib_password_again", "secret1");
        await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult activation = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(26, activation.requestCode);
        assertEquals(GameActivateActivity.class.getName(), activation.intent.getComponent().getClassName());
        UserHost.User user = users.user(account);
        assertEquals("newcomer", user.nick);
        assertEquals("secret1", user.password);
        Account stored = AccountManager.getInstance().getCurrentAccount(context);
        assertEquals(user.userId, stored.getUserId());
        assertTrue(users.tokenValid(user.userId, stored.getToken()));

        // Answering the activation with RESULT_OK closes the register page with RESULT_OK as well.
        shadowOf(page).receiveResult(activation.intent, Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void registerByPhoneChecksTheSmsCodeThenStoresAndLogsInTheAccount() throws Exception {
        String taken = phone();
        // An account already on the server is refused with a toast, and the input screen stays.
        users.createAccount(taken, "owner", "secret0");
        RegisterActivity page = startRegister(0);
        submit(page, "lib_account", taken);
        awaitToast("该账号已被注册");
        assertTrue(screen(page) instanceof AccountInputFragment);

        String phone = phone();
        submit(page, "lib_account", phone);
        awaitScreen(page, RegisterFragment.class);
        String code = users.lastCode(phone);
        // Only the first digit is changed, e.g. "1234" becomes "9234" and "9876" becomes "0876",
        // so the typed code never matches.
        submit(page, "lib_verification_code", (code.charAt(0) == '9' ? "0" : "9") + code.substring(1));
        awaitToast("验证失败，请检查验证码！");
        assertTrue(screen(page) instanceof RegisterFragment);

        submit(page, "lib_verification_code", code);
        setUpNewAccount(page, phone);
    }

    @Test
    public void registerByEmailGoesStraightToNicknameAndPassword() throws Exception {
        String email = email();
        RegisterActivity page = startRegister(0);
        // An email skips the code step and goes straight to nickname and password.
        submit(page, "lib_account", email);
        setUpNewAccount(page, email);
    }

    @Test
    public void forgotPasswordByPhoneOrEmailSetsANewPasswordThatLogsIn() throws Exception {
        // Type 1 is the forgotten-password flow, run once with a phone number and once with an
        // email.
        for (String account : new String[] {phone(), email()}) {
            int userId = users.createAccount(account, "forgetful", "old-secret").userId;
            RegisterActivity page = startRegister(1);
            submit(page, "lib_account", account);
            awaitScreen(page, ForgotPasswordFragment.class);
            submit(page, "lib_verification_code", users.lastCode(account));
            awaitScreen(page, ResetPasswordFragment.class);
            submit(page, "lib_new_pwd", "new-secret", "lib_check_pwd", "new-secret");
            await(page::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
            assertEquals(userId, AccountManager.getInstance().getCurrentAccount(context).getUserId());
            // A direct password login through ApiService must answer code 0 with the new password.
            assertEquals(0, ForumJsonParser.parseBaseResult(new ApiService(context).loginWithPassword(account, "new-secret")).getCode());
        }
    }

    @Test
    public void upgradingAGuestByPhoneOrEmailKeepsItsUserId() throws Exception {
        String[] accounts = {phone(), email()};
        for (int type = 0; type < 2; type++) {
            // Each pass makes a fresh guest; upgrading it must keep its id, set source 0 and store
            // the typed account as the user name, ending with result 27.
            assertEquals(1, (short) AccountManager.getInstance().registerTempAccount());
            int guestId = AccountManager.getInstance().getCurrentAccount(context).getUserId();
            RegisterActivity page = Robolectric.buildActivity(RegisterActivity.class,
                    RegisterActivity.createUpdateTempAccountIntent(host, type)).setup().get();
            submit(page, "lib_account", accounts[type]);
            awaitScreen(page, UpgradeAccountFragment.class);
            submit(page, "lib_verification_code", users.lastCode(accounts[type]));
            awaitScreen(page, AccountSetupFragment.class);
            submit(page, "lib_name", "upgraded", "lib_password", "secret1", "lib_password_again", "secret1");
            await(page::isFinishing);
            assertEquals(27, shadowOf(page).getResultCode());
            UserHost.User user = users.user(accounts[type]);
            assertEquals(guestId, user.userId);
            assertEquals(0, user.source);
            assertEquals("secret1", user.password);
            Account stored = AccountManager.getInstance().getCurrentAccount(context);
            assertEquals(guestId, stored.getUserId());
            assertEquals(accounts[type], stored.getUserName());
        }
    }

    @Test
    public void inputScreensRefuseEmptyOrMalformedFieldsBeforeAnyRequest() throws Exception {
        RegisterActivity page = startRegister(0);
        // These checks run on the device: the page does not move on, and no account is created on
        // the server.
        submit(page, "lib_account", "");
        awaitToast("邮箱或手机号不能为空！");
        submit(page, "lib_account", "1234567");
        awaitToast("邮箱或手机号格式不正确！");
        assertTrue(screen(page) instanceof AccountInputFragment);

        String email = email();
        submit(page, "lib_account", email);
        awaitScreen(page, AccountSetupFragment.class);
        String[][] setups = {
                {"", "secret1", "secret1", "昵称或者密码不能为空！"},
                {"abc", "secret1", "secret1", "昵称的长度必须为4-16个字符！"},
                {"newcomer", "secret1", "secret2", "两次密码输入不正确！"},
                {"newcomer", "12345", "12345", "密码长度为6-16位！"}};
        for (String[] setup : setups) {
            submit(page, "lib_name", setup[0], "lib_password", setup[1], "lib_password_again", setup[2]);
            awaitToast(setup[3]);
        }
        // None of the refused setups reached the server.
        assertNull(users.user(email));

        String phone = phone();
        users.createAccount(phone, "forgetful", "old-secret");
        page = startRegister(1);
        submit(page, "lib_account", phone);
        awaitScreen(page, ForgotPasswordFragment.class);
        submit(page, "lib_verification_code", " ");
        awaitToast("您输入的验证码为空");
        submit(page, "lib_verification_code", users.lastCode(phone));
        awaitScreen(page, ResetPasswordFragment.class);
        String[][] resets = {
                {"", "new-secret", "密码不能为空！"},
                {"12345", "12345", "密码过长或过短（6-16字符）"},
                {"new-secret", "new-secret2", "两次输入的密码不一致"}};
        for (String[] reset : resets) {
            submit(page, "lib_new_pwd", reset[0], "lib_check_pwd", reset[1]);
            awaitToast(reset[2]);
        }
        // None of the refused resets changed the password, and the page stays on the reset screen.
        assertEquals("old-secret", users.user(phone).password);
        assertTrue(screen(page) instanceof ResetPasswordFragment);
    }
}
