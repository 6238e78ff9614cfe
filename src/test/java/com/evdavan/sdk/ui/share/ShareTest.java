/*
 * Robolectric tests for the share flows: the picker, Sina Weibo, QQ zone, QQ and WeChat, run
 * against the local server. setUp initialises the platform with a bare host activity and a WeChat
 * app id, creates a user, and writes a five-byte temp file to use as the shared picture. login
 * stores the account and waits for onLoginSuccess to fetch its binds, because the share calls
 * decide whether to bind first from that data. Each share call starts a screen from the host,
 * which the test then builds from the recorded intent. lastPost reads the newest request the
 * server recorded and checks that it came from this user.
 */
package com.evdavan.sdk.ui.share;

import static com.evdavan.sdk.TestSupport.await;
import static com.evdavan.sdk.TestSupport.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.TestSupport;
import com.evdavan.sdk.ui.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;
import replacement.UserHost;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    static final int APP = 612;
    static final String KEY = "share-test-app-key";
    /**
     * Static, so each test gets a new account name: sharer1, sharer2, and so on.
     */
    static int nextUser = 1;

    UserHost users;
    Activity host;
    int user;
    /**
     * Collects the result codes the share listeners report, in arrival order.
     */
    final List<Integer> shares = new ArrayList<>();
    /**
     * Only ever compared byte for byte with what the server received, never decoded.
     */
    final byte[] picture = {1, 2, 3, 4, 5};
    String picPath;

    @Before
    public void setUp() throws Exception {
        users = ReplacementServer.ensureStarted().users();
        users.registerApp(APP, KEY);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.initApp(() -> EvdavanPlatform.getInstance().initAppInfo(host, APP, KEY, 0));
        EvdavanPlatform.getInstance().initWeixin(host, "wx-share-test");
        user = users.createAccount("sharer" + nextUser++, "sharer", "secret").userId;
        File pic = File.createTempFile("share", ".png");
        Files.write(pic.toPath(), picture);
        picPath = pic.getPath();
    }

    /** Logs the account in as the login screens leave it: saved, then onLoginSuccess fetches its binds. */
    void login() throws InterruptedException {
        AccountStore.saveAccount(host, TestSupport.account(users, user, "sharer"));
        AccountManager.getInstance().onLoginSuccess(host);
        // onLoginSuccess fetches the binds in the background, so the test waits until bind info is
        // set.
        await(() -> AccountManager.getInstance().getCurrentAccount(host).getBindInfo() != null);
    }

    static ShareActivity open(Intent intent) {
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    UserHost.Post lastPost() {
        List<UserHost.Post> posts = users.posts();
        // Takes the newest post (index size − 1) and fails if another user sent it. An empty list
        // throws.
        UserHost.Post post = posts.get(posts.size() - 1);
        assertEquals(user, post.userId);
        return post;
    }

    @Test
    public void pickerOffersSixTargetsAndHandsMailAndSmsTheContent() throws Exception {
        login();
        EvdavanPlatform.getInstance().openPickerToShare(host, "Title", "http://game.example/", "Come and play",
                "http://img.gameportal.example/p.png", picPath, shares::add);
        ShareActivity picker = open(shadowOf(host).getNextStartedActivity());
        GridView grid = view(picker, "picker_view");
        ListAdapter adapter = grid.getAdapter();
        // Expected labels in grid order: mail, SMS, Sina Weibo, QQ zone, WeChat friend and WeChat
        // moments.
        String[] labels = {"邮箱", "短信", "新浪微博", "QQ空间", "微信好友", "微信朋友圈"};
        assertEquals(labels.length, adapter.getCount());
        View[] items = new View[labels.length];
        for (int i = 0; i < labels.length; i++) {
            // A null convertView makes the adapter inflate a fresh cell for each position.
            items[i] = adapter.getView(i, null, grid);
            assertEquals(labels[i], ((TextView) view(items[i], "picker_method_description")).getText().toString());
        }

        items[0].performClick();
        // Mail goes through a chooser, so the actual send intent is read from its EXTRA_INTENT.
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Title", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Come and play", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("file://" + picPath), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        items[1].performClick();
        Intent sms = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // SMS opens with an empty smsto: address and carries only the text body.
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Come and play", sms.getStringExtra("sms_body"));
    }

    @Test
    public void sinaBindsFirstThenPostsTextAndPictureWithinItsLimit() throws Exception {
        login();
        EvdavanPlatform.getInstance().shareToSinaWeibo(host, "Come and play", picPath, shares::add);
        // The user has no Sina binding yet, so the call first starts the web bind screen rather
        // than the share screen.
        Intent bind = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("webViewBindThirdPartyFragment", bind.getStringExtra("extra_fragment_tag"));
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, bind).setup().get();
        WebView web = view(page, "lib_webview");
        // the OAuth page binds on the server and ends on the user host's /m/home
        users.bindThirdParty(user, 2, "sina-name");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://user.gameportal.example/m/home?error=0&msg=ok");
        assertTrue(page.isFinishing());

        // Once the bind finishes, the login page itself starts the share screen, prefilled with
        // the text.
        ShareActivity screen = open(shadowOf(page).getNextStartedActivity());
        EditText content = view(screen, "lib_content");
        assertEquals("Come and play", content.getText().toString());
        int posted = users.posts().size();
        // Both an empty text and one of 141 characters are refused on the device with a toast, and
        // the post count stays the same after idling.
        content.setText("");
        view(screen, "lib_publish").performClick();
        assertEquals("分享内容不能为空！", ShadowToast.getTextOfLatestToast());
        content.setText(new String(new char[141]).replace('\0', 'x'));
        view(screen, "lib_publish").performClick();
        assertEquals("分享内容不能超过140字符！", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(posted, users.posts().size());

        // A mix of Latin and Chinese text within 140 characters is accepted.
        content.setText("Come and play, 好玩");
        view(screen, "lib_publish").performClick();
        await(() -> !shares.isEmpty());
        // The listener reports 0 once the server has taken the post, and the screen finishes.
        assertEquals(Integer.valueOf(0), shares.get(0));
        UserHost.Post post = lastPost();
        assertEquals("/addTForSina", post.path);
        assertEquals("Come and play, 好玩", post.fields.get("content"));
        // The picture reaches the server as a file upload, identical to the bytes written in
        // setUp.
        assertArrayEquals(picture, post.picture);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void qzonePostsTitleLinkCommentAndSummary() throws Exception {
        // QQ is bound before login, so the QQ zone share goes straight to its screen.
        users.bindThirdParty(user, 0, "qq-name");
        login();
        EvdavanPlatform.getInstance().shareToQzone(host, "Title", "http://game.example/", "Come and play", "A summary",
                "http://img.gameportal.example/p.png", shares::add);
        ShareActivity screen = open(shadowOf(host).getNextStartedActivity());
        assertEquals("Title", ((TextView) view(screen, "lib_share_title")).getText().toString());
        assertEquals("A summary", ((TextView) view(screen, "lib_share_summary")).getText().toString());
        view(screen, "lib_publish").performClick();
        await(() -> !shares.isEmpty());
        assertEquals(Integer.valueOf(0), shares.get(0));
        UserHost.Post post = lastPost();
        assertEquals("/addShareForQQ", post.path);
        // The title, link, comment, summary and image URL are sent as separate fields.
        assertEquals("Title", post.fields.get("title"));
        assertEquals("http://game.example/", post.fields.get("url"));
        assertEquals("Come and play", post.fields.get("comment"));
        assertEquals("A summary", post.fields.get("summary"));
        assertEquals("http://img.gameportal.example/p.png", post.fields.get("picUrl"));
    }

    @Test
    public void qqPostsTextWithPicture() throws Exception {
        users.bindThirdParty(user, 0, "qq-name");
        login();
        int posted = users.posts().size();
        // This call takes no listener, so the test waits for the server's post count to grow.
        EvdavanPlatform.getInstance().shareWithQQ(host, "Come and play, 好玩", picPath);
        await(() -> users.posts().size() > posted);
        UserHost.Post post = lastPost();
        assertEquals("/addTForQQ", post.path);
        assertEquals("Come and play, 好玩", post.fields.get("content"));
        assertArrayEquals(picture, post.picture);
    }

    @Test
    public void weixinNotInstalledTellsTheUserAndSendsNothing() throws Exception {
        login();
        EvdavanPlatform.getInstance().shareToWeixinFriend(host, "http://game.example/", "Title", "Come and play", null);
        assertEquals("未安装微信，请安装微信客户端！", ShadowToast.getTextOfLatestToast());
        // Clears the first toast, so the second assertion only passes if the moments call shows
        // its own.
        ShadowToast.reset();
        EvdavanPlatform.getInstance().shareToWeixinCommunity(host, "http://game.example/", "Title", "Come and play", null);
        assertEquals("未安装微信，请安装微信客户端！", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // Neither call started any activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weixinShareWhoseThumbnailIsNoPictureTellsTheUserItFailed() throws Exception {
        // The thumbnail host answers with HTML instead of an image, so building the WeChat
        // thumbnail fails and a failure toast is shown.
        ReplacementServer.ensureStarted().register("thumb.example",
                exchange -> ReplacementServer.send(exchange, 200, "text/html", "<html></html>".getBytes()));
        // as the platform shares to a friend once WeChat is installed
        AccountManager.getInstance().getTencent().shareWebpage("http://game.example/", "Title", "Come and play",
                "http://thumb.example/icon.png", true);
        await(() -> "发送失败！".equals(ShadowToast.getTextOfLatestToast()));
    }
}
