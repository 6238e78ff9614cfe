/*
 * Drives the forum screens hosted by CommunityActivity against the ReplacementServer's forum:
 * thread detail, a new thread, search, own favourites and threads, and the forum profile. setUp
 * saves a new reader's account, fetches its forum login and picks the first section. Threads and
 * replies are made straight through ApiService, and the screens are opened by intent and driven
 * with clicks, popup choices and activity results. The thread page is a WebView whose shadow,
 * RecordingWebView, keeps each URL it loads, so the JavaScript calls the screen makes can be read
 * back. The rendered HTML is read from the last loadDataWithBaseURL.
 */
package com.evdavan.sdk.ui.community;

import static com.evdavan.sdk.TestSupport.await;
import static com.evdavan.sdk.TestSupport.picture;
import static com.evdavan.sdk.TestSupport.scrollToEnd;
import static com.evdavan.sdk.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.AccountStore;
import com.evdavan.sdk.TestSupport;
import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.net.ApiService;
import com.evdavan.sdk.net.ForumJsonParser;
import com.evdavan.sdk.net.ImageLoader;
import com.evdavan.sdk.ui.view.RefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommunityTest.RecordingWebView.class)
public class CommunityTest {
    static final int APP = 610;
    static final String KEY = "community-test-app-key-0123456";
    static int nextUser = 1;

    /**
     * Keeps every URL a WebView is handed, so the page's JS calls can be read back, and counts its scrolls to
     * the bottom. Its page is laid out, and like the platform's it may be asked only on the main thread.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Robolectric gives every WebView its own shadow, so the record is static to span them
         * all; setUp clears it before each test.
         */
        static final List<String> urls = new ArrayList<>();
        static int pageDowns;

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }

        @Implementation
        protected int getContentHeight() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
            }
            // A fixed non-zero height makes the page look laid out. The thread check makes a call
            // from any other thread fail the test instead of returning a value.
            return 800;
        }

        @Implementation
        protected boolean pageDown(boolean bottom) {
            // Nothing scrolls: the call is only counted and reports success, and tests read
            // pageDowns to see how often the screen asked for the page's end.
            pageDowns++;
            return true;
        }
    }

    Context ctx;
    int user;
    String nick;
    Section section;
    ApiService api;

    @Before
    public void setUp() {
        ReplacementServer server = ReplacementServer.ensureStarted();
        server.users().registerApp(APP, KEY);
        nick = "读者" + nextUser;
        // nextUser is static, so every test's login and nick differ from the earlier tests' in the
        // same JVM.
        user = server.users().createAccount("reader" + nextUser++, nick, "secret").userId;
        ctx = RuntimeEnvironment.getApplication();
        AccountManager.getInstance().initAppInfo(ctx, APP, KEY, 0);
        // The current account is cleared before the reader's account is saved, so nothing left by
        // an earlier test is taken as current.
        AccountManager.getInstance().setCurrentAccount(null);
        AccountStore.saveAccount(ctx, TestSupport.account(server.users(), user, nick));
        // the forum tab logs in to the forum and picks a section before it opens these screens
        AccountManager.getInstance().fetchForumAccount(ctx);
        api = new ApiService(ctx);
        // The first section the forum login lists is the one every thread and search in these
        // tests uses.
        section = api.getSections(AccountManager.getInstance().getForumAccount(ctx).getfId()).get(0);
        new File(ImageLoader.getCacheDir()).mkdirs();
        RecordingWebView.urls.clear();
        RecordingWebView.pageDowns = 0;
    }

    static CommunityActivity open(Intent intent) {
        return Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();
    }

    static ListAdapter items(ListView list) {
        // The result lists carry header rows, so their adapter is a HeaderViewListAdapter. The
        // wrapped adapter counts data rows only, while click positions on the list still count the
        // headers.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static void choose(int position) {
        // The latest popup shown in the application is taken, so choose acts on the menu the
        // previous click opened. The position is the row's index in that popup's list.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(RuntimeEnvironment.getApplication().getResources()
                        .getIdentifier("menu_hidden_pop_listview", "id", RuntimeEnvironment.getApplication().getPackageName()));
        menu.performItemClick(null, position, position);
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A thread in the section with the given number of replies, as the forum list gives it. */
    Theme thread(String title, int replies) {
        assertEquals(0, api.createThread(section.getFid(), 0, title, "这是主题的正文内容", null).getCode());
        // The new thread is read back as the first row of the section's page 1, which holds the
        // newest thread first, as the search and list tests also show.
        Theme theme = ForumJsonParser.parseThemeList(api.getForumThreads(Integer.toString(section.getFid()), 1), ctx).get(0);
        for (int i = 1; i <= replies; i++) {
            // Replies are numbered from 1, so their texts end in 1 up to the count. The page tests
            // find page breaks by these numbers.
            api.sendReply(section.getFid(), theme.getId(), "回复内容" + i + "号", null, null);
        }
        return theme;
    }

    CommunityActivity openThread(Theme theme) throws InterruptedException {
        CommunityActivity screen = open(CommunityActivity.createIntent(ctx, section, theme));
        WebView web = view(screen, "lib_comment_webview");
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return screen;
    }

    String handedData() {
        // Returns the first URL that assigns data in the page's script, the one the screen uses to
        // hand it more posts. With none loaded it returns an empty string, so a following contains
        // check fails.
        for (String url : RecordingWebView.urls) {
            if (url.startsWith("javascript:data=")) {
                return url;
            }
        }
        return "";
    }

    @Test
    public void threadIsReadByPageNextPageAndReverseOrder() throws Exception {
        // The opening post and 11 replies make 12 posts. Page 1 holds ten, the opening post and
        // replies 1 to 9, so maxPage is 2 and replies 10 and 11 come on page 2.
        CommunityActivity screen = openThread(thread("翻页主题", 11));
        WebView web = view(screen, "lib_comment_webview");
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        String script = AccountManager.getInstance().getForumJsPath();
        assertTrue(html, html.contains("<script src=\"" + script + "\">") && html.contains("var maxPage = 2;"));
        // The script the page refers to is a file URI, and the file it names must already hold
        // content.
        assertTrue(new File(Uri.parse(script).getPath()).length() > 0);
        assertTrue(html.contains("这是主题的正文内容") && html.contains("回复内容9号") && !html.contains("回复内容10号"));
        TextView title = ((View) web.getParent()).findViewById(screen.getResources().getIdentifier("lib_title", "id", screen.getPackageName()));
        assertEquals(section.getForumName(), title.getText().toString());

        // The page's next-page link is simulated by handing its URL to the WebViewClient. The
        // screen answers with page=2, a data hand-over and setdata(true), in that order.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://page/?type=nextpage");
        await(() -> "javascript:setdata(true)".equals(shadowOf(web).getLastLoadedUrl()));
        assertTrue(RecordingWebView.urls.contains("javascript:page=2"));
        assertTrue(handedData().contains("回复内容10号") && handedData().contains("回复内容11号"));

        // Holds the page-1 render. The reload after the menu choice is detected as a different
        // LoadDataWithBaseURL object, not by its content.
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(web).getLastLoadDataWithBaseURL();
        view(screen, "lib_top_more").performClick();
        choose(2);
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != first);
        html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.indexOf("这是主题的正文内容") < html.indexOf("回复内容11号"));
        // In reverse order page 1 shows the opening post, then replies 11 down to 3, nine replies
        // in all, so reply 2 falls to page 2.
        assertTrue(html.indexOf("回复内容11号") < html.indexOf("回复内容3号") && !html.contains("回复内容2号"));
    }

    @Test
    public void threadPageShowsTheTitleAsTextAndEachPostCallsThePageScriptWithItsIds() throws Exception {
        Theme theme = thread("<新手>如何升级&转职", 1);
        CommunityActivity screen = openThread(theme);
        String html = shadowOf((WebView) view(screen, "lib_comment_webview")).getLastLoadDataWithBaseURL().data;
        // The title holds the characters <, > and &. The page must show them escaped in the
        // heading and never carry the raw tag.
        assertTrue(html, html.contains("<h1>&lt;新手&gt;如何升级&amp;转职</h1>") && !html.contains("<新手>"));
        // The post at index 1 is the reader's reply. Its pid, together with the reader's id and
        // nick, must appear in the onclick calls the page script handles.
        int pid = ForumJsonParser.parseCommentList(api.viewThread(theme.getId(), 1, true), ctx).get(1).getPid();
        assertTrue(html, html.contains("onclick=\"viewuserinfo('" + user + "','" + nick + "');\"")
                && html.contains("onclick=\"replybypid('" + pid + "');\"")
                && html.contains("onError=\"javascript:this.style.backgroundImage='url(file:///android_asset/images/sitestyle/tx.jpg)';\""));
    }

    @Test
    public void replyToAFloorWithACameraImageQuotesUploadsAndShowsIt() throws Exception {
        CommunityActivity screen = openThread(thread("回帖主题", 1));
        WebView web = view(screen, "lib_comment_webview");
        view(screen, "lib_image_camera").performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(
                screen.getResources().getIdentifier("lib_select_list", "id", screen.getPackageName()));
        // Row 0 of the source dialog starts the camera with an EXTRA_OUTPUT Uri. A JPEG is written
        // at that path, as a camera leaves one, before RESULT_OK is delivered, and the gallery
        // strip then shows.
        choices.performItemClick(null, 0, 0);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(photo.getPath()));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, view(screen, "lib_wrap_gallery_layout").getVisibility());

        // replyindex=1 selects floor index 1, which the hint counts from 1 as floor 2. The reply
        // then quotes that floor's text.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://replyindex=1");
        EditText edit = view(screen, "lib_reply_edit");
        assertEquals("回复2楼", edit.getHint().toString());
        edit.setText("我来引用二楼的话");
        view(screen, "lib_reply_button").performClick();
        await(() -> "回复成功".equals(lastToast()));
        String data = handedData();
        assertTrue(data, data.contains("<blockquote>") && data.contains("回复内容1号") && data.contains("我来引用二楼的话"));
        // An attachment path in the handed data shows the camera image was uploaded and placed in
        // the new reply.
        assertTrue(data, data.contains("data/attachment/forum/"));
        assertEquals("javascript:setdata(true)", shadowOf(web).getLastLoadedUrl());
        // the page finishes loading while the scroll to the new reply is pending: it is scrolled again once laid out
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        // idleFor moves the looper clock 2 s ahead, so delayed posts run. The count covers the
        // scroll after the reply and the one repeated once the page is done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, RecordingWebView.pageDowns);
    }

    @Test
    public void newThreadWithTypeTitleContentAndAlbumImageListsInItsSection() throws Exception {
        CommunityActivity screen = open(CommunityActivity.createIntentForTag(ctx, "publishNewThemeFragment")
                .putExtra("fid", section.getFid()));
        // The category row is shown asynchronously after the screen opens, so the test waits for
        // it before typing.
        await(() -> view(screen, "lib_category_layout").getVisibility() == View.VISIBLE);
        ((EditText) view(screen, "lib_content_edit")).setText("新帖子的正文内容");
        view(screen, "lib_theme_publish").performClick();
        // Content without a title is refused before anything is sent, and the screen stays open.
        assertEquals("标题或内容不能为空", lastToast());

        view(screen, "lib_type_select_layout").performClick();
        // Row 1 of the type popup is the type asserted next.
        choose(1);
        assertEquals("求助", ((TextView) view(screen, "lib_category_text")).getText().toString());
        view(screen, "lib_add_picture").performClick();
        // The add button reveals the picture area, and tapping it starts an ACTION_GET_CONTENT
        // picker.
        view(screen, "lib_picture_layout").performClick();
        Intent album = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // a file link (as File.toURI writes it) of a type the picker does not read is refused
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(picture(new File(ctx.getCacheDir(), "album.webp")).toURI().toString())));
        assertEquals("获取图片路径失败！", lastToast());
        view(screen, "lib_picture_layout").performClick();
        album = shadowOf(screen).getNextStartedActivity();
        File image = picture(new File(ctx.getCacheDir(), "album.jpg"));
        // The second pick hands a file Uri to a .jpg, which is taken; the first pick was refused
        // with a toast.
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        String title = "带图新帖" + user;
        ((EditText) view(screen, "lib_theme_title_edit")).setText(title);
        view(screen, "lib_theme_publish").performClick();
        await(screen::isFinishing);
        // After publishing, the screen finishes with result code 29. The post is then checked on
        // the server: it is the section's newest thread and carries attachments.
        assertEquals(29, shadowOf(screen).getResultCode());

        Theme posted = ForumJsonParser.parseThemeList(api.getForumThreads(Integer.toString(section.getFid()), 1), ctx).get(0);
        assertEquals(title, posted.getTitle());
        assertTrue(api.viewThread(posted.getId(), 1, true).contains("\"attachments\""));
    }

    @Test
    public void searchByTitleIsPagedAndANoResultSearchSaysSo() throws Exception {
        // The keyword holds the user id, so only this test's threads match. Of 11 matches, page 1
        // holds ten with the newest, index 10, first, and scrolling to the end adds the 11th.
        String keyword = "检索" + user;
        for (int i = 0; i < 11; i++) {
            api.createThread(section.getFid(), 0, keyword + "第" + i + "帖", "这是主题的正文内容", null);
        }
        CommunityActivity screen = open(CommunityActivity.createIntentForTag(ctx, "searchThemeFragment"));
        RefreshListView list = view(screen, "lib_search_result_list");
        ((EditText) view(screen, "lib_search_key")).setText(keyword);
        view(screen, "lib_search_button").performClick();
        await(() -> list.getAdapter() != null && items(list).getCount() == 10);
        assertEquals(keyword + "第10帖", ((Theme) items(list).getItem(0)).getTitle());
        scrollToEnd(list);
        await(() -> items(list).getCount() == 11);

        ((EditText) view(screen, "lib_search_key")).setText("没有这样的标题" + user);
        view(screen, "lib_search_button").performClick();
        await(() -> "对不起，没有找到匹配结果".equals(lastToast()));
    }

    @Test
    public void favouriteIsAddedFromAThreadListedAndRemoved() throws Exception {
        CommunityActivity thread = openThread(thread("收藏主题" + user, 0));
        view(thread, "lib_top_more").performClick();
        // Row 1 of the thread's more menu adds the thread to the favourites.
        choose(1);
        await(() -> "成功收藏本帖".equals(lastToast()));

        CommunityActivity screen = open(CommunityActivity.createIntentForTag(ctx, "forumInfoFragment").putExtra("uid", user));
        view(screen, "lib_my_collection").performClick();
        // The click posts the fragment change. Idling runs it, so the list view exists when it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RefreshListView list = view(screen, "lib_person_theme_listview");
        await(() -> list.getAdapter() != null && items(list).getCount() == 1);
        assertEquals("收藏主题" + user, ((com.evdavan.sdk.bean.PersonalCollection) items(list).getItem(0)).getTitle());
        // Positions count the list's header rows, so the one favourite is passed as position 1.
        // The long click opens a confirm dialog, whose positive button removes it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(
                screen.getResources().getIdentifier("positiveButton", "id", screen.getPackageName())).performClick();
        await(() -> "取消收藏成功".equals(lastToast()));
        assertEquals(0, items(list).getCount());
    }

    @Test
    public void myFavouritesArePaged() throws Exception {
        for (int i = 0; i < 11; i++) {
            // Each favourite is a new thread added straight through the API, eleven in all, so the
            // list needs a second page.
            assertEquals(0, api.addFavorite(thread("收藏" + i, 0).getId()).getCode());
        }
        CommunityActivity screen = open(CommunityActivity.createIntentForTag(ctx, "forumInfoFragment").putExtra("uid", user));
        view(screen, "lib_my_collection").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RefreshListView list = view(screen, "lib_person_theme_listview");
        await(() -> list.getAdapter() != null && items(list).getCount() == 10);
        scrollToEnd(list);
        await(() -> items(list).getCount() == 11);
        // The 11th row, reached only after paging, is the first thread favourited, so the
        // favourites list newest first.
        assertEquals("收藏0", ((com.evdavan.sdk.bean.PersonalCollection) items(list).getItem(10)).getTitle());
    }

    @Test
    public void myThreadsArePaged() throws Exception {
        for (int i = 0; i < 11; i++) {
            api.createThread(section.getFid(), 0, "我的主题" + i, "这是主题的正文内容", null);
        }
        CommunityActivity screen = open(CommunityActivity.createIntentForTag(ctx, "forumInfoFragment").putExtra("uid", user));
        view(screen, "lib_my_theme").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RefreshListView list = view(screen, "lib_person_theme_listview");
        await(() -> list.getAdapter() != null && items(list).getCount() == 10);
        // Eleven threads in this section by this reader: page 1 starts with the newest, "我的主题10",
        // and the 11th arrives after scrolling to the end.
        assertEquals("我的主题10", ((Theme) items(list).getItem(0)).getTitle());
        scrollToEnd(list);
        await(() -> items(list).getCount() == 11);
    }

    @Test
    public void ownForumProfileFromAThreadShowsNameGroupTimesCreditsAndLinks() throws Exception {
        CommunityActivity screen = openThread(thread("资料主题", 1));
        WebView web = view(screen, "lib_comment_webview");
        // The imageindex=-1 link opens the poster's forum profile, here the reader's own. The
        // profile views arrive asynchronously, so the wait first checks that the name view exists.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://imageindex=-1");
        await(() -> view(screen, "lib_forum_name") != null
                && nick.equals(((TextView) view(screen, "lib_forum_name")).getText().toString()));
        assertEquals("新手上路", ((TextView) view(screen, "lib_forum_usergroup")).getText().toString());
        assertTrue(((TextView) view(screen, "lib_forum_register_time")).getText().length() > 0);
        // These are the values the forum shows for a new member who has posted one thread and one
        // reply.
        assertEquals("0小时", ((TextView) view(screen, "lib_forum_online_time")).getText().toString());
        assertTrue(((TextView) view(screen, "lib_forum_lastpublish_time")).getText().length() > 0);
        ListAdapter credits = ((GridView) view(screen, "lib_credit_list")).getAdapter();
        View total = credits.getView(0, null, null);
        assertEquals("积分", ((TextView) total.findViewById(screen.getResources().getIdentifier("lib_credit_name", "id", screen.getPackageName()))).getText().toString());
        assertEquals("3", ((TextView) total.findViewById(screen.getResources().getIdentifier("lib_forum_credit", "id", screen.getPackageName()))).getText().toString());
        assertEquals(View.VISIBLE, view(screen, "lib_personal_layout").getVisibility());

        // A uid 1000 past the reader's belongs to someone else, and for that profile the personal
        // layout is gone.
        CommunityActivity other = open(CommunityActivity.createIntentForTag(ctx, "forumInfoFragment").putExtra("uid", user + 1000));
        assertEquals(View.GONE, view(other, "lib_personal_layout").getVisibility());
    }
}
