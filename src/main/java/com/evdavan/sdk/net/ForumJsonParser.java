/*
 * Turns JSON responses from the forum and account services into the SDK's bean objects using
 * org.json. Most forum parsers read a top-level Variables object. Before reading their data they
 * pass it to saveCookies and saveFormHash, which store the server's cookies through AccountStorage
 * and push the cookie string and form hash into the AccountManager singleton. Those side effects
 * stay in place even if the rest of the parse then fails. Post bodies go through
 * replaceAttachments, which rewrites attachment tags into HTML using the format fields. Each
 * parser catches JSONException itself and reports failure by returning null, an empty or partial
 * result, or a fallback code, depending on the method.
 */
package com.evdavan.sdk.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Attachment;
import com.evdavan.sdk.bean.AvatarUploadResult;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.bean.BindInfo;
import com.evdavan.sdk.bean.Comment;
import com.evdavan.sdk.bean.Credit;
import com.evdavan.sdk.bean.ForumAccount;
import com.evdavan.sdk.bean.ForumInformation;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.Game;
import com.evdavan.sdk.bean.PersonalCollection;
import com.evdavan.sdk.bean.ReplyLimit;
import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.bean.ThemeType;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util2.AccountStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析json数据
 */
public final class ForumJsonParser {
    /**
     * HTML template filled with the HTML-encoded attachment URL when an inline attachment is an
     * image.
     */
    private static String imageTagFormat = "<img src=\"%s\" />";
    /**
     * HTML template for a non-image attachment: the encoded URL becomes the href and the encoded
     * file name the link text.
     */
    private static String linkTagFormat = "<a href=\"%s\">%s</a>";
    /**
     * Absolute attachment URL on the forum host. The first placeholder takes the attachment's url
     * field and the second its attachment field, joined with nothing between them, so "files/" and
     * "a.jpg" give host + "/files/a.jpg".
     */
    private static String attachmentUrlFormat = ApiUrls.bbsHost + "/%s" + "%s";
    /**
     * Matches an inline tag such as [attach]42[/attach]; the digits are the attachment id that
     * replaceAttachments looks up.
     */
    private static String attachmentTagRegex = "\\[attach\\]\\d+\\[/attach\\]";

    /**
     * Reads Message.messageval and Message.messagestr. A value containing "succe" gives code 0,
     * otherwise one containing "mod" gives code 2, and any other value leaves setCode uncalled.
     */
    public static ForumResult parseForumResult(String json) {
        ForumResult forumResult = new ForumResult();
        // Empty or null input is treated as a failed request: code -1 with a fixed user-facing
        // message, and no parsing is attempted.
        if (TextUtils.isEmpty(json)) {
            forumResult.setCode(-1);
            forumResult.setMessageStr("网络请求失败，请稍后再试");
        } else {
            try {
                // Message and messageval are required; if either is missing, both the code and
                // messagestr are skipped.
                JSONObject jsonObject = new JSONObject(json);
                JSONObject messageObject = jsonObject.getJSONObject("Message");
                final String messageValue = messageObject.getString("messageval");
                forumResult.setMessageValue(messageValue);
                // The success check runs first, so a value containing both substrings gets code 0.
                if (!TextUtils.isEmpty(messageValue) && messageValue.contains("succe")) {
                    forumResult.setCode(0);
                } else if (!TextUtils.isEmpty(messageValue) && messageValue.contains("mod")) {
                    forumResult.setCode(2);
                }
                forumResult.setMessageStr(messageObject.getString("messagestr"));
            } catch (JSONException e) {
                // The exception is only logged, and the partly filled result is still returned to
                // the caller.
                Logger.log("JsonHelper", "getForumResultMessage:" + e.getMessage());
            }
        }
        return forumResult;
    }

    /**
     * Rewrites the [attach]id[/attach] tags in a post's message using the post's attachments
     * object. A tag that resolves becomes an img tag when the absolute value of isimage is 1, so
     * -1 also counts as an image, and a link otherwise. Attachments that no tag referenced are
     * appended after the message. With no attachments key, an empty attachments object or any JSON
     * error, every tag is simply deleted.
     */
    private static String replaceAttachments(JSONObject postObject, String message) {
        Pattern attachmentPattern = Pattern.compile(attachmentTagRegex);
        Matcher attachmentMatcher = attachmentPattern.matcher(message);
        try {
            Pattern numberPattern = Pattern.compile("\\d+");
            if (postObject.has("attachments")) {
                JSONObject attachmentsObject = postObject.getJSONObject("attachments");
                Iterator<String> attachmentKeys = attachmentsObject.keys();
                // An attachments object with no keys means no tag can resolve, so tags are
                // stripped just as when the key is absent.
                if (!attachmentKeys.hasNext()) {
                    return attachmentMatcher.replaceAll("");
                }
                // Keyed by aid so tags can find their attachment by number. Entries are removed
                // once placed inline, leaving only the ones to append at the end.
                SparseArray<Attachment> attachmentList = new SparseArray<Attachment>();
                while (attachmentKeys.hasNext()) {
                    JSONObject attachmentObject = attachmentsObject.getJSONObject(attachmentKeys.next());
                    Attachment attachment = new Attachment();
                    attachment.setId(attachmentObject.getInt("aid"));
                    if (attachmentObject.has("filename")) {
                        attachment.setName(attachmentObject.getString("filename"));
                    } else {
                        attachment.setName("");
                    }
                    // A missing url or attachment field throws here and sends the whole message to
                    // the catch block, which strips all tags instead.
                    attachment.setUrl(String.format(attachmentUrlFormat, attachmentObject.getString("url"), attachmentObject.getString("attachment")));
                    // The thumbnail is always the full URL with ".thumb_evdavan.jpg" appended.
                    attachment.setThumbUrl(attachment.getUrl() + ".thumb_evdavan.jpg");
                    attachment.setImageStateValue(attachmentObject.getInt("isimage"));
                    attachmentList.put(attachment.getId(), attachment);
                }
                if (message.contains("[attach]")) {
                    // The matcher scans the original message text while replacements go to the
                    // message variable, so earlier rewrites never shift later matches.
                    while (attachmentMatcher.find()) {
                        String match = attachmentMatcher.group();
                        Matcher numberMatcher = numberPattern.matcher(match);
                        if (numberMatcher.find()) {
                            String number = numberMatcher.group();
                            // A tag is replaced only if its number is both a key of the
                            // attachments object and an aid in the array; a tag failing either
                            // check stays in the message unchanged.
                            if (attachmentsObject.has(number)) {
                                int attachmentId = Integer.parseInt(number);
                                if (attachmentList.get(attachmentId) != null) {
                                    if (Math.abs(attachmentList.get(attachmentId).getImageStateValue()) == 1) {
                                        // String.replace swaps every occurrence of this exact tag
                                        // at once. Because the entry is then removed, a repeated
                                        // tag finds nothing in the array on its next match.
                                        message = message.replace(match, String.format(imageTagFormat, TextUtils.htmlEncode(attachmentList.get(attachmentId).getUrl())));
                                    } else {
                                        message = message.replace(match, String.format(linkTagFormat, TextUtils.htmlEncode(attachmentList.get(attachmentId).getUrl()), TextUtils.htmlEncode(attachmentList.get(attachmentId).getName())));
                                    }
                                    attachmentList.remove(attachmentId);
                                }
                            }
                        }
                    }
                }
                if (attachmentList.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(message);
                    // valueAt walks the SparseArray in ascending id order, so appended attachments
                    // are listed by id, not by their order in the JSON.
                    for (int i = 0; i < attachmentList.size(); ++i) {
                        Attachment attachment = attachmentList.valueAt(i);
                        if (Math.abs(attachment.getImageStateValue()) == 1) {
                            builder.append("<br />").append("<a href=\"http://imageurl=").append(TextUtils.htmlEncode(attachment.getUrl())).append("\">[附件:").append(TextUtils.htmlEncode(attachment.getName())).append("]</a><br />").append("<a href=\"http://imageurl=").append(TextUtils.htmlEncode(attachment.getUrl())).append("\"><img src=\"").append(TextUtils.htmlEncode(attachment.getThumbUrl())).append("\" /></a>");
                        } else {
                            builder.append("<br />").append("<a href=\"").append(TextUtils.htmlEncode(attachment.getUrl())).append("\">[附件:").append(TextUtils.htmlEncode(attachment.getName())).append("]</a><br />");
                        }
                    }
                    message = builder.toString();
                }
            } else {
                message = attachmentMatcher.replaceAll("");
            }
        } catch (JSONException e) {
            // On any JSON error, including one thrown midway, all tags are removed from the
            // message as it stood.
            Logger.log("JsonHelper", "parseAttachment:" + e.getMessage());
            message = attachmentMatcher.replaceAll("");
        }
        return message;
    }

    /**
     * Builds the thread list from Variables.forum_threadlist. A response carrying an error key
     * yields an empty list, and a JSON error keeps the threads parsed so far.
     */
    public static ArrayList<Theme> parseThemeList(String json, Context context) {
        ArrayList<Theme> themes = new ArrayList<Theme>();
        try {
            JSONObject postObject = new JSONObject(json);
            if (!postObject.has("error")) {
                JSONObject variableObject = postObject.getJSONObject("Variables");
                // Cookies and form hash are stored before the list is read, so they update even if
                // a thread entry later fails. A missing formhash throws and leaves the list empty.
                saveCookies(context, variableObject);
                saveFormHash(context, variableObject);
                JSONArray threadArray = variableObject.getJSONArray("forum_threadlist");
                for (int i = 0; i < threadArray.length(); ++i) {
                    Theme theme = new Theme();
                    JSONObject themeObject = threadArray.getJSONObject(i);
                    theme.setId(themeObject.getInt("tid"));
                    theme.setCommentNum(themeObject.getString("replies"));
                    theme.setPublishName(themeObject.getString("author"));
                    // dbdateline is in seconds and is converted to milliseconds, e.g. 1500000000
                    // becomes 1500000000000.
                    theme.setPublishTime(themeObject.getLong("dbdateline") * 1000);
                    // optString yields an empty string when subject is absent, unlike the required
                    // fields above, which abort the loop.
                    theme.setTitle(themeObject.optString("subject"));
                    themes.add(theme);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return themes;
    }

    /**
     * Collects the cookie object into a map whose names carry the cookiepre prefix, so prefix
     * "ab_" and key "auth" give "ab_auth". Without cookiepre or cookie the map is empty; on a JSON
     * error the entries gathered so far are returned.
     */
    private static HashMap<String, String> parseCookies(JSONObject object) {
        HashMap<String, String> cookies = new HashMap<String, String>();
        try {
            if (object.has("cookiepre")) {
                String cookiePrefix = object.getString("cookiepre");
                if (object.has("cookie")) {
                    JSONObject cookieObject = object.getJSONObject("cookie");
                    Iterator<String> cookieKeys = cookieObject.keys();
                    while (cookieKeys.hasNext()) {
                        String key = cookieKeys.next();
                        String value = cookieObject.getString(key);
                        cookies.put(cookiePrefix + key, value);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("JsonHelper", "error when decode cookie String : " + e.getMessage());
        }
        return cookies;
    }

    /**
     * Requires a formhash string. Its absence throws to the caller and aborts that caller's parse
     * after the cookies were already saved.
     */
    private static void saveFormHash(Context context, JSONObject variableObject) throws JSONException {
        final String hash = variableObject.getString("formhash");
        AccountManager.getInstance().setFormHash(context, hash);
    }

    /**
     * Persists the parsed cookies through AccountStorage, then hands the cookie string dumped from
     * storage to AccountManager as the current cookie.
     */
    private static void saveCookies(Context context, JSONObject variableObject) throws JSONException {
        HashMap<String, String> map = parseCookies(variableObject);
        if (map != null) {
            AccountStorage.saveCookiePrefs(context, map);
            String cookie = AccountStorage.dumpCookiePrefs(context);
            AccountManager.getInstance().setCookie(cookie);
        }
    }

    /**
     * Returns the parent forum first, carrying the given fid and the counts from Variables,
     * followed by one entry per sublist item. Any JSON error, including a missing sublist,
     * discards everything and returns null.
     */
    public static List<Section> parseSectionList(Context context, String json, int fid) {
        List<Section> sections = new ArrayList<Section>();
        try {
            JSONObject sectionObject = new JSONObject(json);
            JSONObject variableObject = sectionObject.getJSONObject("Variables");
            saveCookies(context, variableObject);
            saveFormHash(context, variableObject);
            Section fatherSection = new Section();
            fatherSection.setFid(fid);
            // forum_name and the three counts are required; a missing one aborts the parse with
            // null.
            fatherSection.setForumName(variableObject.getString("forum_name"));
            fatherSection.setTotalThreads(variableObject.getInt("threads"));//主题量
            fatherSection.setTotalPosts(variableObject.getInt("posts"));//贴子量
            fatherSection.setTodayPosts(variableObject.getInt("todayposts"));//今日贴子量
            sections.add(fatherSection);
            JSONArray sectionArray = variableObject.getJSONArray("sublist");
            for (int i = 0; i < sectionArray.length(); ++i) {
                Section section = new Section();
                JSONObject subSectionObject = sectionArray.getJSONObject(i);
                section.setFid(subSectionObject.getInt("fid"));
                section.setForumName(subSectionObject.getString("name"));
                section.setTotalThreads(subSectionObject.getInt("threads"));//主题量
                section.setTotalPosts(subSectionObject.getInt("posts"));//贴子量
                section.setTodayPosts(subSectionObject.getInt("todayposts"));//今日贴子量
                sections.add(section);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sections = null;
        }

        return sections;
    }

    /**
     * Overwrites the three counters of an existing section in place. On a JSON error, counters
     * read before the failing one keep their new values.
     */
    public static void updateSectionStats(Section section, String json) {
        try {
            JSONObject sectionObject = new JSONObject(json);
            JSONObject variableObject = sectionObject.getJSONObject("Variables");
            section.setTotalThreads(variableObject.getInt("threads"));//主题量
            section.setTotalPosts(variableObject.getInt("posts"));//贴子量
            section.setTodayPosts(variableObject.getInt("todayposts"));//今日贴子量
        } catch (JSONException e) {
            Logger.log("JsonHelper", "updateSectionAttribute:" + e.getMessage());
        }
    }

    /**
     * Returns Variables.perpage, or 0 when the JSON or the field is missing or invalid.
     */
    public static int parsePerPage(String json) {
        int num = 0;
        try {
            JSONObject info = new JSONObject(json);
            JSONObject object = info.getJSONObject("Variables");
            num = object.getInt("perpage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return num;
    }

    /**
     * Returns an account only when Message.messageval is exactly login_succeed; any other value or
     * a JSON error gives null.
     */
    public static ForumAccount parseLoginAccount(String json, Context context) {
        try {
            JSONObject object = new JSONObject(json);
            JSONObject messageObject = object.getJSONObject("Message");
            if (messageObject.getString("messageval").equals("login_succeed")) {
                JSONObject variablesObject = object.getJSONObject("Variables");
                ForumAccount forumAccount = new ForumAccount();
                // Cookies go to AccountStorage and the dumped cookie string is put on the returned
                // account. Unlike saveCookies, this does not update AccountManager.
                AccountStorage.saveCookiePrefs(context, parseCookies(variablesObject));
                forumAccount.setCookie(AccountStorage.dumpCookiePrefs(context));
                forumAccount.setFormHash(variablesObject.getString("formhash"));
                forumAccount.setGameIcon(variablesObject.getString("icon"));
                // icon, formhash and fid are required. Missing any of them throws and returns
                // null, even though the cookies were already stored.
                forumAccount.setfId(variablesObject.getInt("fid"));

                if (variablesObject.has("appfid")) {
                    forumAccount.setAppFid(variablesObject.getInt("appfid"));
                }
                if (variablesObject.has("customer_fid")) {
                    forumAccount.setCustomerFid(variablesObject.getInt("customer_fid"));
                }

                if (variablesObject.has("member_uid")) {
                    forumAccount.setMemberUid(variablesObject.getString("member_uid"));
                } else {
                    // Without member_uid, the uid falls back to the user id of AccountManager's
                    // current account, converted to a string.
                    forumAccount.setMemberUid(Integer.toString(AccountManager.getInstance().getCurrentAccount(context).getUserId()));
                }
                if (variablesObject.has("member_username")) {
                    forumAccount.setMemberUserName(variablesObject.getString("member_username"));
                }
                // temp is optional, and its fields use opt getters, so absent values become an
                // empty string or 0.
                JSONObject tempObject = variablesObject.optJSONObject("temp");
                if (null != tempObject) {
                    forumAccount.setTempCode(tempObject.optString("temp_code"));
                    forumAccount.setTempVersion(tempObject.optInt("temp_version"));
                    forumAccount.setMsg(tempObject.optString("message"));
                }
                return forumAccount;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses a top-level JSON array of games. Null or empty input returns null, whereas a JSON
     * error returns the games added before it. Every field is optional, and description is stored
     * as the game's name.
     */
    public static ArrayList<Game> parseGameList(String json) {
        ArrayList<Game> games = null;
        if (!StringUtil.isEmpty(json)) {
            games = new ArrayList<Game>();
            try {
                JSONArray gameArray = new JSONArray(json);
                for (int i = 0; i < gameArray.length(); ++i) {
                    Game game = new Game();
                    JSONObject gameObject = gameArray.getJSONObject(i);
                    if (gameObject.has("icon")) {
                        game.setIcon(gameObject.getString("icon"));
                    }
                    if (gameObject.has("description")) {
                        game.setName(gameObject.getString("description"));
                    }
                    if (gameObject.has("appId")) {
                        game.setAppId(gameObject.getInt("appId"));
                    }
                    if (gameObject.has("userId")) {
                        game.setUserId(gameObject.getInt("userId"));
                    }
                    if (gameObject.has("ip")) {
                        game.setIp(gameObject.getString("ip"));
                    }
                    if (gameObject.has("createTime")) {
                        game.setCreateTime(gameObject.getString("createTime"));
                    }
                    games.add(game);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return games;
    }

    /**
     * Reads favorites from Variables.forum_threadlist. An error key yields an empty list, and a
     * JSON error keeps the entries parsed so far.
     */
    public static ArrayList<PersonalCollection> parseCollectionList(String json, Context context) {
        ArrayList<PersonalCollection> collections = new ArrayList<PersonalCollection>();
        try {
            JSONObject collObject = new JSONObject(json);
            if (!collObject.has("error")) {
                JSONObject variableObject = collObject.getJSONObject("Variables");
                saveCookies(context, variableObject);
                saveFormHash(context, variableObject);
                JSONArray threadArray = variableObject.getJSONArray("forum_threadlist");
                for (int i = 0; i < threadArray.length(); ++i) {
                    PersonalCollection collection = new PersonalCollection();
                    JSONObject threadObject = threadArray.getJSONObject(i);
                    collection.setFavId(threadObject.getInt("favid"));
                    collection.setTid(threadObject.getInt("id"));
                    collection.setTitle(threadObject.getString("title"));

                    try {
                        // dateline is a text timestamp parsed in the device's default time zone
                        // into epoch milliseconds. If it does not parse, the time is left unset
                        // but the item is still added.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = sdf.parse(threadObject.getString("dateline"));
                        collection.setTime(date.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    collections.add(collection);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return collections;
    }

    /**
     * Returns the top-level code, or 1 when the JSON or the code field is missing or invalid.
     */
    public static int parseCode(String json) {
        int code;
        try {
            JSONObject accountObject = new JSONObject(json);
            code = accountObject.getInt("code");
        } catch (JSONException e) {
            e.printStackTrace();
            code = 1;
        }
        return code;
    }

    /**
     * Parses Variables.postlist into comments, rewriting each message's attachment tags to HTML.
     * Any JSON error discards the comments parsed so far and returns null.
     */
    public static ArrayList<Comment> parseCommentList(String json, Context context) {
        ArrayList<Comment> comments = new ArrayList<Comment>();
        try {
            JSONObject postObject = new JSONObject(json);
            JSONObject variableObject = postObject.getJSONObject("Variables");
            saveCookies(context, variableObject);
            saveFormHash(context, variableObject);
            JSONArray postArray = variableObject.getJSONArray("postlist");
            for (int i = 0; i < postArray.length(); ++i) {
                Comment comment = new Comment();
                JSONObject commentObject = postArray.getJSONObject(i);
                comment.setPid(commentObject.getInt("pid"));
                comment.setTid(commentObject.getInt("tid"));
                comment.setAuthor(commentObject.getString("author"));
                comment.setAuthorid(commentObject.getInt("authorid"));
                comment.setAvatar(commentObject.getString("avatarurl"));
                // Seconds are converted to milliseconds, as in parseThemeList.
                comment.setDbdateline(commentObject.getLong("dbdateline") * 1000);
                comment.setNumber(commentObject.getString("number"));

                // The whole post object is passed so replaceAttachments can read its attachments
                // alongside the message text.
                comment.setMessage(replaceAttachments(commentObject, commentObject.getString("message")));
                comments.add(comment);

            }
        } catch (JSONException e) {
            Logger.log("JsonHelper", "getCommentList:" + e.getMessage());
            comments = null;
        }

        return comments;
    }

    /**
     * Only a code of 0 goes further: get_info is read as a string and parsed again by
     * parseUserAccount. Any other code or a JSON error gives null.
     */
    public static Account parseAccount(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            int code = obj.getInt("code");
            if (code == 0) {
                json = obj.getString("get_info");
                return parseUserAccount(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the user's forum profile from Variables.userinfo plus a credit list. A missing
     * userinfo, extcredits or credits field makes the whole result null.
     */
    public static ForumInformation parseForumInformation(String json, Context context) {
        ForumInformation forumInformation = null;
        try {
            JSONObject postObject = new JSONObject(json);
            JSONObject variableObject = postObject.getJSONObject("Variables");
            saveCookies(context, variableObject);
            saveFormHash(context, variableObject);
            JSONObject accountObject = variableObject.getJSONObject("userinfo");
            forumInformation = new ForumInformation();
            if (accountObject.has("avatarurl")) {
                forumInformation.setAvatar(accountObject.getString("avatarurl"));
            }
            if (accountObject.has("lastpost")) {
                forumInformation.setLastPublishTime(accountObject.getString("lastpost"));
            }
            if (accountObject.has("lastvisit")) {
                forumInformation.setLastVisitTime(accountObject.getString("lastvisit"));
            }
            if (accountObject.has("oltime")) {
                forumInformation.setOnlineTime(accountObject.getString("oltime"));
            }
            if (accountObject.has("regdate")) {
                forumInformation.setRegisterTime(accountObject.getString("regdate"));
            }
            if (accountObject.has("username")) {
                forumInformation.setUserName(accountObject.getString("username"));
            }
            if (accountObject.has("grouptitle")) {
                forumInformation.setUserGroup(accountObject.getString("grouptitle"));
            }
            JSONObject creditObject = variableObject.getJSONObject("extcredits");
            ArrayList<Credit> creditList = new ArrayList<Credit>();
            // The first credit is always the base score from userinfo.credits under the fixed name
            // 积分, placed ahead of the extended credits.
            Credit credit = new Credit();
            credit.setCreditName("积分");
            credit.setScore(accountObject.getInt("credits"));
            creditList.add(credit);
            // Extended credits are parsed in their own try block, so a bad entry stops the loop
            // but keeps the base credit and the entries already added.
            try {
                Iterator<String> iterator = creditObject.keys();
                while (iterator.hasNext()) {
                    Credit extCredit = new Credit();
                    String key = iterator.next();
                    extCredit.setCreditName(creditObject.getJSONObject(key).getString("title"));
                    extCredit.setScore(creditObject.getJSONObject(key).getInt("count"));
                    creditList.add(extCredit);
                }
            } catch (JSONException e) {
                Logger.log("JsonHelper", "getForumInformation:creditObject：" + e.getMessage());
            }
            forumInformation.setCreditList(creditList);
        } catch (JSONException e) {
            Logger.log("JsonHelper", "getForumInformation:" + e.getMessage());
            forumInformation = null;
        }

        return forumInformation;
    }

    /**
     * Maps the account service's user JSON onto an Account, with every field optional. Null or
     * empty input, or any JSON error, returns null, because the result is assigned only after all
     * fields are read.
     */
    public static Account parseUserAccount(String json) {
        Account account = null;

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Account parsedAccount = new Account();

                if (jsonObject.has("user_name")) {
                    parsedAccount.setNick(jsonObject.getString("user_name"));
                }
                if (jsonObject.has("user_account")) {
                    parsedAccount.setUserName(jsonObject.getString("user_account"));
                }
                if (jsonObject.has("user_imageUrl")) {
                    parsedAccount.setAvatar(jsonObject.getString("user_imageUrl"));
                }
                if (jsonObject.has("user_credit")) {
                    parsedAccount.setCredit(jsonObject.getInt("user_credit"));
                }
                if (jsonObject.has("user_id")) {
                    parsedAccount.setUserId(jsonObject.getInt("user_id"));
                }
                if (jsonObject.has("user_games")) {
                    parsedAccount.setGames(jsonObject.getString("user_games"));
                }
                if (jsonObject.has("email")) {
                    parsedAccount.setEmail(jsonObject.getString("email"));
                }
                if (jsonObject.has("mobile_number")) {
                    parsedAccount.setPhone(jsonObject.getString("mobile_number"));
                }
                if (jsonObject.has("source")) {
                    // source is narrowed to a short, so values outside that range wrap, e.g. 70000
                    // becomes 4464.
                    parsedAccount.setPlatform((short) jsonObject.getInt("source"));
                }
                if (jsonObject.has("access_token")) {
                    parsedAccount.setToken(jsonObject.getString("access_token"));
                }
                if (jsonObject.has("isActive")) {
                    parsedAccount.setActiveState(jsonObject.getBoolean("isActive"));
                }
                account = parsedAccount;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return account;
    }

    /**
     * Returns null for empty input or JSON that does not parse. A type error on a later field
     * instead returns the BindInfo with the fields read before it, because the object is created
     * first.
     */
    public static BindInfo parseBindInfo(String json) {
        BindInfo bindInfo = null;

        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                bindInfo = new BindInfo();

                if (jsonObject.has("code")) {
                    bindInfo.setCode(jsonObject.getInt("code"));
                }
                if (jsonObject.has("msg")) {
                    bindInfo.setMsg(jsonObject.getString("msg"));
                }
                if (jsonObject.has("t_qq")) {
                    bindInfo.setQQWeiboBind(jsonObject.getBoolean("t_qq"));
                }
                if (jsonObject.has("t_qq_name")) {
                    bindInfo.setQQWeiboNickname(jsonObject.getString("t_qq_name"));
                }
                if (jsonObject.has("sina")) {
                    bindInfo.setSinaBind(jsonObject.getBoolean("sina"));
                }
                if (jsonObject.has("sina_name")) {
                    bindInfo.setSinaNickname(jsonObject.getString("sina_name"));
                }
                if (jsonObject.has("qq")) {
                    bindInfo.setQzoneBind(jsonObject.getBoolean("qq"));
                }
                if (jsonObject.has("qq_name")) {
                    bindInfo.setQQNickName(jsonObject.getString("qq_name"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bindInfo;
    }

    /**
     * Copies every key of Variables.notice into a map of strings. On a JSON error, whatever was
     * copied so far, possibly nothing, is returned.
     */
    public static HashMap<String, String> parseNotices(String json, Context context) {
        HashMap<String, String> noticeMap = new HashMap<String, String>();
        try {
            JSONObject postObject = new JSONObject(json);
            JSONObject variableObject = postObject.getJSONObject("Variables");
            saveCookies(context, variableObject);
            saveFormHash(context, variableObject);
            JSONObject noticeObject = variableObject.getJSONObject("notice");
            Iterator<String> iterator = noticeObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                noticeMap.put(key, noticeObject.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return noticeMap;
    }

    /**
     * Lists the thread types from Variables.types; a JSON error keeps those parsed before it.
     */
    public static ArrayList<ThemeType> parseThemeTypes(String json, Context context) {
        ArrayList<ThemeType> themeTypes = new ArrayList<ThemeType>();
        try {
            JSONObject typeObject = new JSONObject(json);
            JSONObject variableObject = typeObject.getJSONObject("Variables");
            saveCookies(context, variableObject);
            saveFormHash(context, variableObject);
            JSONArray typeArray = variableObject.getJSONArray("types");
            for (int i = 0; i < typeArray.length(); ++i) {
                JSONObject object = typeArray.getJSONObject(i);
                ThemeType themeType = new ThemeType();
                themeType.setId(object.getInt("typeid"));
                themeType.setName(object.getString("typename"));
                themeTypes.add(themeType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return themeTypes;
    }

    /**
     * True only when code is 0 and remind is 1. A missing field or invalid JSON gives false.
     */
    public static boolean parseRemindFlag(String json) {
        boolean reminded = true;
        try {
            JSONObject remindObject = new JSONObject(json);
            if (remindObject.getInt("code") != 0 || remindObject.getInt("remind") != 1) {
                reminded = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            reminded = false;
        }
        return reminded;
    }

    /**
     * code and msg are required, and avatar is read only when code is 0. On a JSON error the
     * result keeps the fields set before it.
     */
    public static AvatarUploadResult parseAvatarUploadResult(String json) {
        AvatarUploadResult uploadResult = new AvatarUploadResult();
        try {
            JSONObject resultObject = new JSONObject(json);
            uploadResult.setCode(resultObject.getInt("code"));
            uploadResult.setMsg(resultObject.getString("msg"));
            if (resultObject.getInt("code") == 0) {
                uploadResult.setAvatar(resultObject.getString("avatar"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return uploadResult;
    }

    /**
     * Returns Variables.subject, or an empty string when it is absent or the JSON is invalid.
     */
    public static String parseThemeTitle(String json) {
        try {
            JSONObject postObject = new JSONObject(json);
            JSONObject variableObject = postObject.getJSONObject("Variables");
            if (variableObject.has("subject")) {
                return variableObject.getString("subject");
            }
        } catch (JSONException e) {
            Logger.log("JsonHelper", "getThemeTitle:" + e.getMessage());
        }
        return "";

    }

    /**
     * Reads only fid and forum_name from Variables and leaves the counts unset; returns null on
     * any JSON error.
     */
    public static Section parseSection(String json) {
        Section section;
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject variableObject = jsonObject.getJSONObject("Variables");
            section = new Section();
            section.setFid(variableObject.getInt("fid"));
            section.setForumName(variableObject.getString("forum_name"));
        } catch (JSONException e) {
            e.printStackTrace();
            section = null;
        }

        return section;
    }

    /**
     * Reads the maximum and minimum post sizes; returns null if either is missing.
     */
    public static ReplyLimit parseReplyLimit(String json) {
        ReplyLimit replyLimit;
        try {
            JSONObject filterObject = new JSONObject(json);
            JSONObject variableObject = filterObject.getJSONObject("Variables");
            replyLimit = new ReplyLimit();
            replyLimit.setMaxpostsize(variableObject.getInt("maxpostsize"));
            replyLimit.setMinpostsize(variableObject.getInt("minpostsize"));
        } catch (JSONException e) {
            e.printStackTrace();
            replyLimit = null;
        }

        return replyLimit;
    }

    /**
     * Page count is ceil((replies + 1) / ppp). With 20 replies and ppp 10, 21 / 10 = 2.1 rounds up
     * to 3, while 19 replies give exactly 2. Returns 0 when either field is absent or the JSON is
     * invalid.
     */
    public static int parsePageCount(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject object = jsonObject.getJSONObject("Variables");
            if (object.has("replies") && object.has("ppp")) {
                Logger.print("replies:" + object.getDouble("replies"));
                Logger.print("page:" + Math.ceil((object.getDouble("replies") + 1) / object.getDouble("ppp")));
                // The division is done in doubles so the fraction survives for Math.ceil; an int
                // division would round down first.
                return (int) Math.ceil((object.getDouble("replies") + 1) / object.getDouble("ppp"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Empty input gives code -1 with a fixed failure message. Otherwise code and msg are taken
     * when present, and a message field, read last, overrides msg.
     */
    public static BaseResult parseBaseResult(String json) {
        BaseResult result = new BaseResult();
        if (TextUtils.isEmpty(json)) {
            result.setCode(-1);
            result.setMsg("网络请求失败，请稍后重试！");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("code")) {
                    result.setCode(jsonObject.getInt("code"));
                }
                if (jsonObject.has("msg")) {
                    result.setMsg(jsonObject.getString("msg"));
                }
                if (jsonObject.has("message")) {
                    result.setMsg(jsonObject.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
