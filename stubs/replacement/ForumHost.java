/*
 * Stand-in for the platform's forum server, host bbs.gameportal.example (the app calls
 * /api/evdavan/index.php?module=X; ApiUrls.bbsApiUrl), which can't be had here. Part of the replacement
 * server: in memory, answering every module the app calls from the request it gets, in the JSON that
 * com.evdavan.sdk.net.ForumJsonParser reads. The forum auth params (user_id, t, access_token, app_id, sign)
 * are checked against the platform's accounts (Accounts, kept by UserHost). A login creates the game forum
 * of its app id with a few sub-sections and issues the member's formhash, which posting must send back.
 * Threads, posts, attachments (bytes served, with the ".thumb_evdavan.jpg" path), favourites and
 * profiles are kept and listed by page; "perpage" carries the page size, which the app's lists compare with
 * a page's item count.
 * viewthreadjs serves the thread page's script (THREAD_SCRIPT).
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumHost implements HttpHandler {

    public static final String HOST = "bbs.gameportal.example";

    /** What the forum reads from the platform's accounts; UserHost keeps them. */
    public interface Accounts {
        /** true when token is the access token currently issued to userId. */
        boolean tokenValid(int userId, String token);

        /** The app key of appId, which the sign is made with; null for an unknown app. */
        String appKey(int appId);

        /** The account's nickname (user_name); null or empty when it has none. */
        String nickName(int userId);

        /** The account's avatar URL (user_imageUrl); null or empty when it has none. */
        String avatarUrl(int userId);
    }

    static final int THREADS_PER_PAGE = 10;
    static final int POSTS_PER_PAGE = 10;
    /** Post length limits in GBK bytes, as the app counts them. */
    static final int MIN_POST_SIZE = 10;
    static final int MAX_POST_SIZE = 10000;
    static final int MAX_SUBJECT_LENGTH = 80;
    static final int MAX_ATTACHMENT_SIZE = 8 * 1024 * 1024;
    static final String SCRIPT_CODE = "viewthread";
    static final int SCRIPT_VERSION = 1;

    private static final String API_PATH = "/api/evdavan/index.php";
    private static final String ATTACH_DIR = "data/attachment/forum/";
    private static final String THUMB_SUFFIX = ".thumb_evdavan.jpg";
    private static final String ICON_PATH = "static/image/common/appicon.png";
    private static final String COOKIE_PRE = "evdavan_";
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
    private static final long ONLINE_GAP = 30 * 60 * 1000L;

    /** A 1x1 grey PNG: the game icon's placeholder. */
    private static final byte[] ICON_PNG = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1,
            0, 0, 0, 1, 8, 0, 0, 0, 0, 58, 126, -101, 85, 0, 0, 0, 10, 73, 68, 65,
            84, 120, -100, 99, -104, 0, 0, 0, -110, 0, -111, 18, 34, -5, 123, 0, 0, 0, 0, 73,
            69, 78, 68, -82, 66, 96, -126};

    /**
     * The thread page's script (themedetail.js). The page (asset forum/forumWebView.html) sets the globals
     * page and maxPage, holds the posts in #replies and a next-page link #nextpage whose href contains
     * "type=nextpage"; the app hands each further batch of posts over in data and calls setdata(true).
     */
    static final String THREAD_SCRIPT = """
            var page = window.page || 1;
            var maxPage = window.maxPage || 1;
            var data = '';

            function setdata(append) {
                var list = document.getElementById('replies');
                if (list) {
                    if (append) {
                        list.insertAdjacentHTML('beforeend', data);
                    } else {
                        list.innerHTML = data;
                    }
                }
                data = '';
                shownextpage();
            }

            function shownextpage() {
                var next = document.getElementById('nextpage');
                if (next) {
                    next.style.display = page < maxPage ? 'block' : 'none';
                }
            }

            /* The avatar link (http://imageindex=N) opens the poster's profile and the floor link
               (http://replyindex=N) the reply box; these two handlers of the post's title and text
               only have to be there. */
            function viewuserinfo(uid, name) {
            }

            function replybypid(pid) {
            }

            window.addEventListener('load', shownextpage);
            """;

    private static final class Forum {
        int fid;
        int parentFid;
        String name;
        Map<Integer, String> types = new LinkedHashMap<Integer, String>();
        List<Forum> subs = new ArrayList<Forum>();
    }

    private static final class Topic {
        int tid;
        int fid;
        int typeId;
        String subject;
        int authorId;
        String author;
        long dateline;
        long lastPost;
        boolean sticky;
        List<Post> posts = new ArrayList<Post>();
    }

    private static final class Post {
        int pid;
        int tid;
        int authorId;
        String author;
        long dateline;
        int number;
        String text;
        String html;
        List<Attachment> attachments = new ArrayList<Attachment>();
    }

    private static final class Attachment {
        int aid;
        int uid;
        String filename;
        String ext;
        byte[] bytes;
        boolean used;

        String file() {
            return aid + "." + ext;
        }
    }

    private static final class Favourite {
        int favid;
        int uid;
        int tid;
        long dateline;
    }

    private static final class Member {
        int uid;
        String formhash;
        long regdate;
        long lastActivity;
        long online;
    }

    private final Accounts accounts;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Forum> forums = new HashMap<Integer, Forum>();
    private final Map<Integer, Integer> gameForums = new HashMap<Integer, Integer>();
    private final Map<Integer, Topic> topics = new LinkedHashMap<Integer, Topic>();
    private final Map<Integer, Post> posts = new HashMap<Integer, Post>();
    private final Map<Integer, Attachment> attachments = new HashMap<Integer, Attachment>();
    private final List<Favourite> favourites = new ArrayList<Favourite>();
    private final Map<Integer, Member> members = new HashMap<Integer, Member>();
    private int nextFid = 1;
    private int nextTypeId = 1;
    private int nextTid = 1;
    private int nextPid = 1;
    private int nextAid = 1;
    private int nextFavid = 1;

    public ForumHost(ReplacementServer server) {
        this(server.users());
    }

    public ForumHost(Accounts accounts) {
        this.accounts = accounts;
    }

    /** Sticks or unsticks a thread, the moderator's part, which no screen of the app does. */
    public synchronized boolean setSticky(int tid, boolean sticky) {
        Topic topic = topics.get(tid);
        if (topic == null) {
            return false;
        }
        topic.sticky = sticky;
        return true;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (API_PATH.equals(path)) {
            ReplacementServer.Request request = ReplacementServer.read(exchange);
            Map<String, String> params = new HashMap<String, String>(request.params);
            String module = params.get("module");
            if ("viewthreadjs".equals(module)) {
                boolean known = SCRIPT_CODE.equals(params.get("temp_code"));
                ReplacementServer.send(exchange, known ? 200 : 404, "application/javascript; charset=utf-8",
                        known ? THREAD_SCRIPT.getBytes(StandardCharsets.UTF_8) : new byte[0]);
                return;
            }
            String text;
            String type = "application/json; charset=utf-8";
            synchronized (this) {
                if ("forumupload".equals(module)) {
                    text = Integer.toString(upload(params, request.files.get("Filedata"),
                            request.fileNames.get("Filedata")));
                    type = "text/plain; charset=utf-8";
                } else {
                    text = answerModule(module, params).toString();
                }
            }
            ReplacementServer.send(exchange, 200, type, text.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/" + ICON_PATH)) {
            ReplacementServer.send(exchange, 200, "image/png", ICON_PNG);
        } else if (path.startsWith("/" + ATTACH_DIR)) {
            String file = path.substring(ATTACH_DIR.length() + 1);
            if (file.endsWith(THUMB_SUFFIX)) {
                file = file.substring(0, file.length() - THUMB_SUFFIX.length());
            }
            Attachment attachment;
            synchronized (this) {
                attachment = attachments.get(toInt(file.substring(0, Math.max(0, file.indexOf('.'))), 0));
            }
            if (attachment == null || !attachment.file().equals(file)) {
                ReplacementServer.send(exchange, 404, "text/plain", new byte[0]);
            } else {
                String ext = attachment.ext.equals("jpg") ? "jpeg" : attachment.ext;
                ReplacementServer.send(exchange, 200, "image/" + ext, attachment.bytes);
            }
        } else {
            ReplacementServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private JsonObject answerModule(String module, Map<String, String> params) {
        if ("login".equals(module)) {
            return login(params);
        }
        Member member = member(params);
        if (member == null) {
            JsonObject answer = answer("to_login", "请先登录后才能继续浏览", null);
            answer.addProperty("error", "to_login");
            return answer;
        }
        long now = System.currentTimeMillis();
        if (now - member.lastActivity < ONLINE_GAP) {
            member.online += now - member.lastActivity;
        }
        member.lastActivity = now;
        if ("forumdisplay".equals(module)) {
            return forumDisplay(member, params);
        } else if ("viewthread".equals(module)) {
            return viewThread(member, params);
        } else if ("getreplycontent".equals(module)) {
            return replyContent(member, params);
        } else if ("sendreply".equals(module)) {
            return sendReply(member, params);
        } else if ("newthread".equals(module)) {
            return newThread(member, params);
        } else if ("getthreadtype".equals(module)) {
            return threadTypes(member, params);
        } else if ("myfavthread".equals(module)) {
            return favouriteList(member, params);
        } else if ("mythread".equals(module)) {
            return myThreads(member, params);
        } else if ("search".equals(module)) {
            return search(member, params);
        } else if ("favthread".equals(module)) {
            return addFavourite(member, params);
        } else if ("canfavthread".equals(module)) {
            return removeFavourite(member, params);
        } else if ("profile".equals(module)) {
            return profile(member, params);
        }
        return answer("undefined_action", "未定义操作", vars(member));
    }

    // ---- auth and login

    /** true when the forum auth params carry a valid token and the sign the app makes (S_u). */
    private boolean signed(Map<String, String> params) {
        int uid = toInt(params.get("user_id"), 0);
        int appId = toInt(params.get("app_id"), 0);
        String token = params.get("access_token");
        String sign = params.get("sign");
        long t;
        try {
            t = Long.parseLong(params.get("t"));
        } catch (NumberFormatException e) {
            return false;
        }
        String appKey = accounts.appKey(appId);
        if (uid <= 0 || token == null || sign == null || appKey == null || !accounts.tokenValid(uid, token)) {
            return false;
        }
        return UserHost.md5(String.format("%d%d%s%d%s", uid, appId, token, t, appKey)).equals(sign);
    }

    private Member member(Map<String, String> params) {
        return signed(params) ? members.get(toInt(params.get("user_id"), 0)) : null;
    }

    private JsonObject login(Map<String, String> params) {
        if (!signed(params)) {
            return answer("login_invalid", "登录失败，请重新登录", null);
        }
        int uid = toInt(params.get("user_id"), 0);
        Forum game = gameForum(toInt(params.get("app_id"), 0));
        Member member = members.get(uid);
        long now = System.currentTimeMillis();
        if (member == null) {
            member = new Member();
            member.uid = uid;
            member.regdate = now;
            members.put(uid, member);
        }
        member.formhash = randomHex(8);
        member.lastActivity = now;
        JsonObject vars = vars(member);
        vars.addProperty("cookiepre", COOKIE_PRE);
        JsonObject cookie = new JsonObject();
        cookie.addProperty("auth", randomHex(16));
        vars.add("cookie", cookie);
        vars.addProperty("icon", "http://" + HOST + "/" + ICON_PATH);
        vars.addProperty("fid", game.fid);
        vars.addProperty("appfid", game.fid);
        vars.addProperty("customer_fid", game.subs.get(game.subs.size() - 1).fid);
        vars.addProperty("member_uid", Integer.toString(uid));
        vars.addProperty("member_username", name(uid));
        JsonObject temp = new JsonObject();
        temp.addProperty("temp_code", SCRIPT_CODE);
        temp.addProperty("temp_version", SCRIPT_VERSION);
        temp.addProperty("message", "");
        vars.add("temp", temp);
        return answer("login_succeed", "欢迎您回来，" + name(uid), vars);
    }

    /** The game forum of appId, made on its first login with its sub-sections; the last is customer service. */
    private Forum gameForum(int appId) {
        Integer fid = gameForums.get(appId);
        if (fid != null) {
            return forums.get(fid);
        }
        Forum game = newForum(0, "游戏" + appId + "论坛", true);
        gameForums.put(appId, game.fid);
        game.subs.add(newForum(game.fid, "综合讨论", true));
        game.subs.add(newForum(game.fid, "攻略心得", true));
        game.subs.add(newForum(game.fid, "客服专区", false));
        return game;
    }

    private Forum newForum(int parentFid, String name, boolean typed) {
        Forum forum = new Forum();
        forum.fid = nextFid++;
        forum.parentFid = parentFid;
        forum.name = name;
        if (typed) {
            for (String type : new String[] {"讨论", "求助", "分享"}) {
                forum.types.put(nextTypeId++, type);
            }
        }
        forums.put(forum.fid, forum);
        return forum;
    }

    // ---- reading

    private JsonObject forumDisplay(Member member, Map<String, String> params) {
        Forum forum = forums.get(toInt(params.get("fid"), 0));
        JsonObject vars = vars(member);
        if (forum == null) {
            return answer("forum_nonexistence", "抱歉，指定的版块不存在", vars);
        }
        putStats(vars, forum);
        vars.addProperty("forum_name", forum.name);
        JsonArray sublist = new JsonArray();
        for (Forum sub : forum.subs) {
            JsonObject item = new JsonObject();
            item.addProperty("fid", sub.fid);
            item.addProperty("name", sub.name);
            putStats(item, sub);
            sublist.add(item);
        }
        vars.add("sublist", sublist);
        boolean sticky = "sticky".equals(params.get("ac"));
        List<Topic> list = new ArrayList<Topic>();
        for (Topic topic : topics.values()) {
            if (topic.fid == forum.fid && topic.sticky == sticky) {
                list.add(topic);
            }
        }
        list.sort(Comparator.comparingLong((Topic topic) -> topic.lastPost).reversed());
        putTopics(vars, list, params);
        return answer(null, null, vars);
    }

    private void putStats(JsonObject object, Forum forum) {
        long today = startOfToday();
        int threads = 0;
        int postCount = 0;
        int todayPosts = 0;
        for (Topic topic : topics.values()) {
            if (topic.fid == forum.fid) {
                threads++;
                postCount += topic.posts.size();
                for (Post post : topic.posts) {
                    if (post.dateline >= today) {
                        todayPosts++;
                    }
                }
            }
        }
        object.addProperty("threads", threads);
        object.addProperty("posts", postCount);
        object.addProperty("todayposts", todayPosts);
    }

    private JsonObject viewThread(Member member, Map<String, String> params) {
        Topic topic = topics.get(toInt(params.get("tid"), 0));
        JsonObject vars = vars(member);
        vars.add("postlist", new JsonArray());
        if (topic == null) {
            return answer("thread_nonexistence", "抱歉，指定的主题不存在或已被删除", vars);
        }
        Forum forum = forums.get(topic.fid);
        vars.addProperty("subject", topic.subject);
        vars.addProperty("fid", forum.fid);
        vars.addProperty("forum_name", forum.name);
        vars.addProperty("replies", topic.posts.size() - 1);
        vars.addProperty("ppp", POSTS_PER_PAGE);
        vars.addProperty("maxpostsize", MAX_POST_SIZE);
        vars.addProperty("minpostsize", MIN_POST_SIZE);
        // The first post heads the thread in either order; ordertype 1 lists the replies newest first.
        List<Post> ordered = new ArrayList<Post>(topic.posts);
        if ("1".equals(params.get("ordertype"))) {
            List<Post> replies = ordered.subList(1, ordered.size());
            Collections.reverse(replies);
        }
        JsonArray postlist = new JsonArray();
        for (Post post : page(ordered, toInt(params.get("page"), 1), POSTS_PER_PAGE)) {
            postlist.add(postJson(post));
        }
        vars.add("postlist", postlist);
        if (postlist.size() == 0) {
            return answer("thread_nopost", "没有更多回复了", vars);
        }
        return answer(null, null, vars);
    }

    private JsonObject threadTypes(Member member, Map<String, String> params) {
        Forum forum = forums.get(toInt(params.get("fid"), 0));
        JsonObject vars = vars(member);
        if (forum == null) {
            return answer("forum_nonexistence", "抱歉，指定的版块不存在", vars);
        }
        JsonArray types = new JsonArray();
        for (Map.Entry<Integer, String> type : forum.types.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("typeid", type.getKey());
            item.addProperty("typename", type.getValue());
            types.add(item);
        }
        vars.add("types", types);
        vars.addProperty("maxpostsize", MAX_POST_SIZE);
        vars.addProperty("minpostsize", MIN_POST_SIZE);
        return answer(null, null, vars);
    }

    private JsonObject myThreads(Member member, Map<String, String> params) {
        List<Topic> list = new ArrayList<Topic>();
        for (Topic topic : topics.values()) {
            if (topic.authorId == member.uid) {
                list.add(0, topic);
            }
        }
        JsonObject vars = vars(member);
        putTopics(vars, list, params);
        return answer(null, null, vars);
    }

    private JsonObject search(Member member, Map<String, String> params) {
        String keyword = params.get("srchtxt") == null ? "" : params.get("srchtxt").trim().toLowerCase(Locale.ROOT);
        JsonObject vars = vars(member);
        if (keyword.isEmpty()) {
            return answer("search_invalid", "请输入搜索关键字", vars);
        }
        List<Topic> list = new ArrayList<Topic>();
        for (Topic topic : topics.values()) {
            if (topic.subject.toLowerCase(Locale.ROOT).contains(keyword)) {
                list.add(0, topic);
            }
        }
        putTopics(vars, list, params);
        if (list.isEmpty()) {
            return answer("search_no_results", "对不起，没有找到匹配结果", vars);
        }
        return answer(null, null, vars);
    }

    private void putTopics(JsonObject vars, List<Topic> list, Map<String, String> params) {
        JsonArray array = new JsonArray();
        for (Topic topic : page(list, toInt(params.get("page"), 1), THREADS_PER_PAGE)) {
            JsonObject item = new JsonObject();
            item.addProperty("tid", topic.tid);
            item.addProperty("replies", topic.posts.size() - 1);
            item.addProperty("author", topic.author);
            item.addProperty("dbdateline", topic.dateline / 1000);
            item.addProperty("subject", topic.subject);
            array.add(item);
        }
        vars.add("forum_threadlist", array);
        vars.addProperty("perpage", THREADS_PER_PAGE);
    }

    private JsonObject favouriteList(Member member, Map<String, String> params) {
        List<Favourite> list = new ArrayList<Favourite>();
        for (Favourite favourite : favourites) {
            if (favourite.uid == member.uid) {
                list.add(0, favourite);
            }
        }
        JsonArray array = new JsonArray();
        for (Favourite favourite : page(list, toInt(params.get("page"), 1), THREADS_PER_PAGE)) {
            JsonObject item = new JsonObject();
            item.addProperty("favid", favourite.favid);
            item.addProperty("id", favourite.tid);
            item.addProperty("title", topics.get(favourite.tid).subject);
            item.addProperty("dateline", format("yyyy-MM-dd HH:mm:ss", favourite.dateline));
            array.add(item);
        }
        JsonObject vars = vars(member);
        vars.add("forum_threadlist", array);
        vars.addProperty("perpage", THREADS_PER_PAGE);
        return answer(null, null, vars);
    }

    private JsonObject profile(Member member, Map<String, String> params) {
        Member target = members.get(toInt(params.get("uid"), 0));
        JsonObject vars = vars(member);
        if (target == null) {
            return answer("space_does_not_exist", "抱歉，您指定的用户空间不存在", vars);
        }
        int threads = 0;
        int replies = 0;
        long lastPost = 0;
        for (Topic topic : topics.values()) {
            for (Post post : topic.posts) {
                if (post.authorId == target.uid) {
                    if (post.number == 1) {
                        threads++;
                    } else {
                        replies++;
                    }
                    lastPost = Math.max(lastPost, post.dateline);
                }
            }
        }
        int credits = 2 * threads + replies;
        JsonObject userinfo = new JsonObject();
        userinfo.addProperty("username", name(target.uid));
        userinfo.addProperty("avatarurl", avatar(target.uid));
        userinfo.addProperty("grouptitle", credits < 50 ? "新手上路" : credits < 200 ? "注册会员" : "中级会员");
        userinfo.addProperty("credits", credits);
        userinfo.addProperty("regdate", format("yyyy-MM-dd HH:mm", target.regdate));
        userinfo.addProperty("oltime", Long.toString(target.online / (60 * 60 * 1000)));
        userinfo.addProperty("lastvisit", format("yyyy-MM-dd HH:mm", target.lastActivity));
        userinfo.addProperty("lastpost", lastPost == 0 ? "" : format("yyyy-MM-dd HH:mm", lastPost));
        vars.add("userinfo", userinfo);
        JsonObject extcredits = new JsonObject();
        extcredits.add("1", credit("威望", threads));
        extcredits.add("2", credit("金钱", credits));
        vars.add("extcredits", extcredits);
        return answer(null, null, vars);
    }

    private static JsonObject credit(String title, int count) {
        JsonObject credit = new JsonObject();
        credit.addProperty("title", title);
        credit.addProperty("count", count);
        return credit;
    }

    // ---- posting

    private JsonObject replyContent(Member member, Map<String, String> params) {
        Post quoted = posts.get(toInt(params.get("repquote"), 0));
        JsonObject vars = vars(member);
        if (quoted == null || quoted.tid != toInt(params.get("tid"), 0)) {
            return answer("post_nonexistence", "抱歉，引用的帖子不存在", vars);
        }
        JsonObject notice = new JsonObject();
        notice.addProperty("reppid", Integer.toString(quoted.pid));
        notice.addProperty("noticeauthor", quoted.author);
        notice.addProperty("noticetrimstr", excerpt(quoted.text));
        vars.add("notice", notice);
        return answer(null, null, vars);
    }

    private JsonObject sendReply(Member member, Map<String, String> params) {
        JsonObject vars = vars(member);
        if (!member.formhash.equals(params.get("formhash"))) {
            return answer("submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交", vars);
        }
        Topic topic = topics.get(toInt(params.get("tid"), 0));
        if (topic == null) {
            return answer("thread_nonexistence", "抱歉，指定的主题不存在或已被删除", vars);
        }
        String text = params.get("message") == null ? "" : params.get("message");
        JsonObject refused = checkLength(text, vars);
        if (refused != null) {
            return refused;
        }
        Post quoted = posts.get(toInt(params.get("reppid"), 0));
        Post post = addPost(member, topic, text, params);
        if (quoted != null && quoted.tid == topic.tid) {
            post.html = "<div class=\"quote\"><blockquote>" + escape(quoted.author) + " 发表于 "
                    + format("yyyy-MM-dd HH:mm", quoted.dateline) + "<br />" + escape(excerpt(quoted.text))
                    + "</blockquote></div>" + post.html;
        }
        JsonArray postlist = new JsonArray();
        postlist.add(postJson(post));
        vars.addProperty("tid", topic.tid);
        vars.addProperty("pid", post.pid);
        vars.add("postlist", postlist);
        return answer("post_reply_succeed", "非常感谢，您的回复已经发布", vars);
    }

    private JsonObject newThread(Member member, Map<String, String> params) {
        JsonObject vars = vars(member);
        if (!member.formhash.equals(params.get("formhash"))) {
            return answer("submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交", vars);
        }
        Forum forum = forums.get(toInt(params.get("fid"), 0));
        if (forum == null) {
            return answer("forum_nonexistence", "抱歉，指定的版块不存在", vars);
        }
        String subject = params.get("subject") == null ? "" : params.get("subject").trim();
        String text = params.get("message") == null ? "" : params.get("message");
        if (subject.isEmpty() || text.trim().isEmpty()) {
            return answer("post_sm_isnull", "抱歉，您尚未输入标题或内容", vars);
        }
        if (subject.length() > MAX_SUBJECT_LENGTH) {
            return answer("post_subject_toolong", "抱歉，您的标题超过 80 个字符", vars);
        }
        int typeId = toInt(params.get("typeid"), 0);
        if (typeId != 0 && !forum.types.containsKey(typeId)) {
            return answer("post_type_invalid", "抱歉，您选择的主题分类不存在", vars);
        }
        JsonObject refused = checkLength(text, vars);
        if (refused != null) {
            return refused;
        }
        Topic topic = new Topic();
        topic.tid = nextTid++;
        topic.fid = forum.fid;
        topic.typeId = typeId;
        topic.subject = subject;
        topic.authorId = member.uid;
        topic.author = name(member.uid);
        topic.dateline = System.currentTimeMillis();
        topics.put(topic.tid, topic);
        Post post = addPost(member, topic, text, params);
        vars.addProperty("tid", topic.tid);
        vars.addProperty("pid", post.pid);
        return answer("post_newthread_succeed", "非常感谢，您的主题已发布", vars);
    }

    private JsonObject checkLength(String text, JsonObject vars) {
        int length = text.getBytes(Charset.forName("GBK")).length;
        if (length < MIN_POST_SIZE) {
            return answer("post_message_tooshort", "抱歉，您的帖子小于 " + MIN_POST_SIZE + " 个字符的限制", vars);
        }
        if (length > MAX_POST_SIZE) {
            return answer("post_message_toolong", "抱歉，您的帖子超过 " + MAX_POST_SIZE + " 个字符的限制", vars);
        }
        return null;
    }

    /** Adds a post with the uploader's unused attachments named in attachnew[aid][description]. */
    private Post addPost(Member member, Topic topic, String text, Map<String, String> params) {
        Post post = new Post();
        post.pid = nextPid++;
        post.tid = topic.tid;
        post.authorId = member.uid;
        post.author = name(member.uid);
        post.dateline = System.currentTimeMillis();
        post.number = topic.posts.size() + 1;
        post.text = text;
        post.html = escape(text).replace("\r\n", "\n").replace("\n", "<br />");
        Pattern attachKey = Pattern.compile("attachnew\\[(\\d+)\\]\\[description\\]");
        for (String key : params.keySet()) {
            Matcher matcher = attachKey.matcher(key);
            if (matcher.matches()) {
                Attachment attachment = attachments.get(toInt(matcher.group(1), 0));
                if (attachment != null && attachment.uid == member.uid && !attachment.used) {
                    attachment.used = true;
                    post.attachments.add(attachment);
                }
            }
        }
        topic.posts.add(post);
        topic.lastPost = post.dateline;
        posts.put(post.pid, post);
        return post;
    }

    /** forumupload: the aid, or -1 for a type that is no image, -2 for no login or no file, -3 too big. */
    private int upload(Map<String, String> params, byte[] bytes, String filename) {
        Member member = member(params);
        if (member == null || bytes == null || bytes.length == 0) {
            return -2;
        }
        String name = filename == null ? "" : filename;
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!name.contains(".") || !IMAGE_TYPES.contains(ext)) {
            return -1;
        }
        if (bytes.length > MAX_ATTACHMENT_SIZE) {
            return -3;
        }
        Attachment attachment = new Attachment();
        attachment.aid = nextAid++;
        attachment.uid = member.uid;
        attachment.filename = name.substring(name.lastIndexOf('/') + 1);
        attachment.ext = ext;
        attachment.bytes = bytes;
        attachments.put(attachment.aid, attachment);
        return attachment.aid;
    }

    private JsonObject addFavourite(Member member, Map<String, String> params) {
        JsonObject vars = vars(member);
        if (!member.formhash.equals(params.get("formhash"))) {
            return answer("submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交", vars);
        }
        int tid = toInt(params.get("id"), 0);
        if (!topics.containsKey(tid)) {
            return answer("thread_nonexistence", "抱歉，指定的主题不存在或已被删除", vars);
        }
        for (Favourite favourite : favourites) {
            if (favourite.uid == member.uid && favourite.tid == tid) {
                return answer("favorite_repeat", "抱歉，您已收藏，请勿重复收藏", vars);
            }
        }
        Favourite favourite = new Favourite();
        favourite.favid = nextFavid++;
        favourite.uid = member.uid;
        favourite.tid = tid;
        favourite.dateline = System.currentTimeMillis();
        favourites.add(favourite);
        return answer("favorite_do_success", "信息收藏成功", vars);
    }

    private JsonObject removeFavourite(Member member, Map<String, String> params) {
        JsonObject vars = vars(member);
        if (!member.formhash.equals(params.get("formhash"))) {
            return answer("submit_invalid", "抱歉，您的请求来路不正确或表单验证串不符，无法提交", vars);
        }
        int favid = toInt(params.get("favorite"), 0);
        for (Favourite favourite : favourites) {
            if (favourite.favid == favid && favourite.uid == member.uid) {
                favourites.remove(favourite);
                return answer("favorite_delete_succeed", "收藏已删除", vars);
            }
        }
        return answer("favorite_does_not_exist", "抱歉，您指定的收藏不存在", vars);
    }

    // ---- JSON pieces

    private JsonObject vars(Member member) {
        JsonObject vars = new JsonObject();
        vars.addProperty("formhash", member.formhash);
        return vars;
    }

    private static JsonObject answer(String messageval, String messagestr, JsonObject vars) {
        JsonObject answer = new JsonObject();
        if (messageval != null) {
            JsonObject message = new JsonObject();
            message.addProperty("messageval", messageval);
            message.addProperty("messagestr", messagestr);
            answer.add("Message", message);
        }
        if (vars != null) {
            answer.add("Variables", vars);
        }
        return answer;
    }

    private JsonObject postJson(Post post) {
        JsonObject item = new JsonObject();
        item.addProperty("pid", post.pid);
        item.addProperty("tid", post.tid);
        item.addProperty("author", post.author);
        item.addProperty("authorid", post.authorId);
        item.addProperty("avatarurl", avatar(post.authorId));
        item.addProperty("dbdateline", post.dateline / 1000);
        item.addProperty("number", Integer.toString(post.number));
        item.addProperty("message", post.html);
        if (!post.attachments.isEmpty()) {
            JsonObject list = new JsonObject();
            for (Attachment attachment : post.attachments) {
                JsonObject entry = new JsonObject();
                entry.addProperty("aid", attachment.aid);
                entry.addProperty("filename", attachment.filename);
                entry.addProperty("url", ATTACH_DIR);
                entry.addProperty("attachment", attachment.file());
                entry.addProperty("isimage", 1);
                list.add(Integer.toString(attachment.aid), entry);
            }
            item.add("attachments", list);
        }
        return item;
    }

    private String name(int uid) {
        String nick = accounts.nickName(uid);
        return nick == null || nick.isEmpty() ? "uid" + uid : nick;
    }

    private String avatar(int uid) {
        String url = accounts.avatarUrl(uid);
        return url == null ? "" : url;
    }

    // ---- small helpers

    private static <T> List<T> page(List<T> list, int page, int size) {
        int from = (Math.max(page, 1) - 1) * size;
        return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + size));
    }

    private static String excerpt(String text) {
        String plain = text.replace("\r", "").replace('\n', ' ').trim();
        return plain.length() > 60 ? plain.substring(0, 60) + "..." : plain;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(time));
    }

    private static long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static int toInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        return hex(buffer);
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
