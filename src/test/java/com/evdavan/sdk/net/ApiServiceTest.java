/*
 * Exercises ApiService against the ReplacementServer's UserHost, starting each test from the app's
 * registration, a new user and that user's saved account. The tests cover four things: signing
 * with the app key, result codes and messages, a session ended on the server, and a connection
 * that gets no answer. setUp keeps a fixed order: platform info is set, then the account is
 * created and saved, and only then is the ApiService built. runTask takes the path the screens
 * take: the call runs in a BaseResultTask, and the test waits until the task's main-thread
 * handling, toasts and logout included, is done.
 */
package com.evdavan.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.TestSupport;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.ui.BaseResultTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.Supplier;

import replacement.ReplacementServer;
import replacement.UserHost;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    static final int APP = 613;
    static final String KEY = "net-test-app-key";
    /**
     * Static, so it keeps counting across the tests run in one JVM and every created account name
     * stays distinct.
     */
    static int nextUser = 1;

    UserHost users;
    Activity host;
    ApiService api;
    Account account;
    /**
     * Set in the task's main-thread callback and polled by await; each test gets a new instance,
     * so it starts false.
     */
    boolean handled;

    @Before
    public void setUp() {
        users = ReplacementServer.ensureStarted().users();
        users.registerApp(APP, KEY);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.initApp(() -> EvdavanPlatform.getInstance().initAppInfo(host, APP, KEY, 0));
        int user = users.createAccount("net" + nextUser++, "net", "secret").userId;
        account = TestSupport.account(users, user, "net");
        AccountStore.saveAccount(host, account);
        api = new ApiService(host);
    }

    /** Runs the call in a BaseResultTask, as the screens do, until its result is handled. */
    void runTask(final Supplier<BaseResult> call) throws InterruptedException {
        // doInBackground runs the supplied call off the main thread. onResultHandled is reached
        // only after the base class has dealt with the result, so the toast asserted after runTask
        // is already shown.
        new BaseResultTask(host, "", false) {
            protected Object doInBackground(Object... params) {
                return call.get();
            }

            protected void onResultHandled(BaseResult<?> result) {
                handled = true;
            }
        }.execute();
        TestSupport.await(() -> handled);
    }

    @Test
    public void signedRequestIsAcceptedWithItsParametersAndRefusedUnderAWrongAppKey() {
        String email = "net" + account.getUserId() + "@example.com";
        BaseResult sent = api.sendEmailCaptcha(account, email);
        assertEquals(0, sent.getCode());
        assertNotNull(users.lastCode(email));

        // Only AccountManager is re-initialised, with a wrong key. The same request that just
        // passed is now signed with that key and comes back with code 10002.
        AccountManager.getInstance().initAppInfo(host, APP, "wrong-key", 0);
        assertEquals(10002, api.sendEmailCaptcha(account, email).getCode());
    }

    @Test
    public void codeZeroDoesTheChangeAndAnErrorCodeShowsItsMessage() throws Exception {
        // The direct call changes the stored password to "better". The task's call then sends
        // "secret" as the old password, which no longer matches, and the server's error message
        // reaches the toast.
        assertEquals(0, api.changePassword(account, "secret", "better").getCode());
        assertEquals("better", users.user(account.getUserId()).password);

        runTask(() -> api.changePassword(account, "secret", "other"));
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredSessionLogsTheClientOut() throws Exception {
        // Ending the user's sessions on the server makes the next signed call fail. The task then
        // shows the re-login toast and leaves no current account.
        users.expireSessions(account.getUserId());
        runTask(() -> api.changePassword(account, "secret", "other"));
        assertEquals("本次登录失效，请重新登录！", ShadowToast.getTextOfLatestToast());
        assertNull(AccountManager.getInstance().getCurrentAccount(host));
    }

    @Test
    public void attachmentUploadWithoutAForumLoginGetsTheForumsRefusal() throws Exception {
        // With the login state cleared, uploadAttachment answers -2 rather than sending the file.
        AccountManager.getInstance().clearLoginState(host);
        File picture = TestSupport.picture(new File(host.getCacheDir(), "attachment.jpg"));
        assertEquals(-2, api.uploadAttachment(1, picture.getPath()));
    }

    @Test
    public void noAnswerIsANetworkFailure() throws Exception {
        String port = System.getProperty("https.proxyPort");
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there. The https proxy property then points requests at a port that refuses
        // them.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            BaseResult result = api.changePassword(account, "secret", "other");
            assertEquals(-1, result.getCode());
            assertEquals("网络请求失败，请稍后重试！", result.getMsg());
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        // The password is unchanged after the failed call, so the request never reached the
        // UserHost.
        assertEquals("secret", users.user(account.getUserId()).password);
    }
}
