/*
 * Wraps the account, forum and reporting HTTP endpoints as blocking calls that build a parameter
 * map, sign it and return the raw reply or a parsed bean. Most account calls start from
 * buildCommonParams with a signature from buildSignature or an inline hash over the same
 * timestamp, while forum calls add fields and then addAuthParams. All text requests go through
 * post or get into send, which sets Host and Cookie headers and URL-encodes values before
 * HttpClient runs them. Uploads and downloads call HttpClient directly and skip that header logic.
 * State comes from the AccountManager and ReportManager singletons and the two fields.
 */
package com.evdavan.sdk.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AvatarUploadResult;
import com.evdavan.sdk.bean.BaseResult;
import com.evdavan.sdk.bean.ForumAccount;
import com.evdavan.sdk.bean.ForumInformation;
import com.evdavan.sdk.bean.ForumResult;
import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.report.ReportInfo;
import com.evdavan.sdk.report.ReportManager;
import com.evdavan.sdk.util.AesUtil;
import com.evdavan.sdk.util.HashUtils;
import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ApiService {

    /**
     * Application context, passed to HttpRequest, NetworkHelper, AccountManager lookups and the
     * parsers; stays null when the constructor got a null context.
     */
    private Context appContext;

    /**
     * Shared client for every request; it is only created together with appContext, so a service
     * built from a null context has no client and any request throws NullPointerException.
     */
    private HttpClient httpClient;

    /**
     * Keeps the application context rather than the given one, so the service holds no reference
     * to whatever component built it.
     */
    public ApiService(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
            httpClient = new HttpClient();
        }
    }

    /**
     * 发送post请求
     *
     * @param url 目标地址
     * @param params 参数
     * @return 请求结果
     */
    private String post(final String url, final HashMap<String, String> params) {
        // Method code 1 marks a POST for HttpRequest; the charset is always UTF-8 here.
        return send(url, params, "UTF-8", (short) 1);
    }

    /**
     * 发送get请求
     *
     * @param url 目标地址
     * @param params 参数
     * @return 请求结果
     */
    private String get(final String url, final HashMap<String, String> params) {
        // Method code 0 marks a GET, the same code downloadBytes uses.
        return send(url, params, "UTF-8", (short) 0);
    }

    /**
     * Common path for every text request: it builds the HttpRequest, picks headers from the URL
     * text, installs a value encoder that closes over charset, and returns whatever
     * HttpClient.execute returns.
     */
    private String send(final String url, final HashMap<String, String> params, final String charset, final short method) {
        HttpRequest request = new HttpRequest(appContext, url, method, params);
        // A fresh header map per call, so a Host or Cookie from one request never leaks into the
        // next.
        HashMap<String, String> headers = new HashMap<String, String>();
        // When the URL addresses a server by raw IP, the Host header names the site to serve, so
        // the request reaches the IP while the server still picks the right virtual host.
        if (url.contains("203.0.113.10")) {
            headers.put("Host", "user.vendor.example");
        }

        if (url.contains("203.0.113.20")) {
            headers.put("Host", "user.vendor.example");
        }

        // Forum requests are matched by substring on ApiUrls.bbsHost; only they get the forum Host
        // override and the session cookie.
        if (url.contains(ApiUrls.bbsHost)) {
            // The IP checks are nested inside the bbsHost check, so they only take effect when
            // bbsHost itself is part of such a URL.
            if (url.contains("10.2.26.185")) {
                headers.put("Host", "testbbs.vendor.example");
            } else if (url.contains("10.2.45.126")) {
                headers.put("Host", "bbs-staging.vendor.example");
            }

            // The cookie is read from the stored forum account on every call, so a new forumLogin
            // is picked up by the next request without touching this service.
            ForumAccount account = AccountManager.getInstance().getForumAccount(appContext);
            // An account without a cookie sends no Cookie header rather than an empty one.
            if (account != null && !TextUtils.isEmpty(account.getCookie())) {
                headers.put("Cookie", account.getCookie());
            }
        }
        request.setHeaders(headers);
        // Only values are URL-encoded; keys go out as written, so bracketed keys such as
        // attachnew[12][description] keep their brackets.
        request.setEncoder(new HttpRequest.ParamEncoder() {

            @Override
            public String encode(Map<String, String> params) {
                try {
                    // A null map yields null, which differs from the empty string returned after
                    // an encoding failure.
                    if (params == null) {
                        return null;
                    } else {
                        StringBuilder encodeParam = new StringBuilder();
                        String paramvalue = "";
                        // An empty charset falls back to UTF-8; post and get always pass UTF-8, so
                        // the fallback only matters if send gets another caller.
                        String charsets = charset;
                        if (StringUtil.isEmpty(charsets)) {
                            charsets = "UTF-8";
                        }
                        for (String key : params.keySet()) {
                            paramvalue = params.get(key);
                            // Pairs with a null or empty value are dropped entirely, so a missing
                            // formhash or empty token leaves no key at all. For {a:"1", b:""} the
                            // result is "a=1".
                            if (StringUtil.isEmpty(paramvalue)) {
                                continue;
                            }
                            encodeParam.append(key).append("=").append(URLEncoder.encode(paramvalue, charsets))
                                    .append("&");
                        }

                        // Strips the trailing ampersand. If every value was empty the builder is
                        // still empty and "" is returned.
                        if (encodeParam.length() > 1) {
                            encodeParam.deleteCharAt(encodeParam.length() - 1);
                        }
                        return encodeParam.toString();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Reached only after UnsupportedEncodingException, so the request then goes out
                // with an empty encoded body or query.
                return "";
            }
        });
        return httpClient.execute(request);
    }

    /**
     * @param userId 用户ID
     * @param appId app id
     * @param token access token
     * @param timestamp 请求时间
     * @param salt salt值
     * @return 签名值
     */
    private static String buildSignature(long userId, int appId, String token, long timestamp, String salt) {
        // Hashes the plain concatenation of the five values with no separators. userId 42, appId
        // 7, token "abc", timestamp 1000 give "427abc1000" followed by the salt; a null token
        // becomes the text "null".
        return HashUtils.hash(String.format("%d%d%s%d%s", userId, appId, token, timestamp, salt));
    }

    /**
     * Signs a parameter map: entries are sorted by key, only the values are concatenated, and with
     * isSecure the app key is appended before hashing. Keys do not enter the hash, and anything
     * put after this call, including "sign" itself, is not covered.
     */
    private String buildSign(HashMap<String, String> params, boolean isSecure) {
        List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(params.entrySet());
        // String.compareTo orders by UTF-16 code, so uppercase keys sort before lowercase ones;
        // for getUserStatus the order is appId, cellphone, channelId, t, token, userId.
        Collections.sort(list, new Comparator<Object>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(Object o1, Object o2) {
                Map.Entry<String, String> entry1 = (Map.Entry<String, String>) o1;
                Map.Entry<String, String> entry2 = (Map.Entry<String, String>) o2;
                return entry1.getKey().compareTo(entry2.getKey());
            }
        });
        // For {t:"100", appId:"5"} the sorted values give "5100", plus the app key when isSecure.
        StringBuilder kv = new StringBuilder("");
        for (Map.Entry<String, String> entry : list) {
            kv.append(entry.getValue());
        }
        if (isSecure) {
            kv.append(AccountManager.getInstance().getAppKey());
        }
        return HashUtils.hash(kv.toString());
    }

    /**
     * Base fields for the account endpoints; the caller must compute sign from the same timestamp
     * it passes here, or the server sees a timestamp the signature does not match.
     */
    private static HashMap<String, String> buildCommonParams(long timestamp, String sign) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("t", Long.toString(timestamp));
        params.put("app_id", Integer.toString(AccountManager.getInstance().getAppId()));
        params.put("channel_id", Integer.toString(AccountManager.getInstance().getChannelId()));
        params.put("sign", sign);
        return params;
    }

    /**
     * Device fields for the log endpoints. Empty report values are sent as the literal text "null"
     * so every key is always present, and idfa is always "null" on this platform.
     */
    private static HashMap<String, String> buildDeviceParams(ReportInfo info, Account account) {
        HashMap<String, String> params = new HashMap<String, String>(11);
        // A null account or a user id of -1 both report user 0.
        int userId = 0;
        if (account != null && account.getUserId() != -1)
            userId = account.getUserId();
        params.put("user_id", Integer.toString(userId));
        params.put("app_id", Integer.toString(AccountManager.getInstance().getAppId()));
        params.put("public", Integer.toString(AccountManager.getInstance().getChannelId()));
        params.put("app_version", TextUtils.isEmpty(info.getAppVersion()) ? "null" : info.getAppVersion());
        params.put("device_id", TextUtils.isEmpty(info.getDeviceId()) ? "null" : info.getDeviceId());
        params.put("mac", TextUtils.isEmpty(info.getMac()) ? "null" : info.getMac());
        params.put("extid", TextUtils.isEmpty(info.getExtId()) ? "null" : info.getExtId());
        params.put("device_type", "android");
        params.put("device_model", TextUtils.isEmpty(info.getDeviceModel()) ? "null" : info.getDeviceModel());
        params.put("device_sys", TextUtils.isEmpty(info.getDeviceSystem()) ? "null" : info.getDeviceSystem());
        params.put("device_carrier", TextUtils.isEmpty(info.getCarrier()) ? "null" : info.getCarrier());
        params.put("breakout", Integer.toString(info.getBreakout()));
        params.put("idfa", "null");
        return params;
    }

    /**
     * Fills the camelCase userId/token/appId trio these endpoints expect; no timestamp or
     * signature is added. Without an account it sends user 0 and an empty token, which the encoder
     * then drops.
     */
    private static void putAccountParams(Account account, HashMap<String, String> params) {
        int userId = 0;
        String token = "";
        if (account != null) {
            userId = account.getUserId();
            token = account.getToken();
        }
        params.put("userId", Long.toString(userId));
        params.put("token", token);
        params.put("appId", Integer.toString(AccountManager.getInstance().getAppId()));
    }

    /**
     * For "newthread" this yields bbsApiUrl + "?module=newthread"; forumLogin and getThreadScript
     * instead send module as a GET parameter to the bare bbsApiUrl.
     */
    private static String buildModuleUrl(String module) {
        return String.format("%s?module=%s", ApiUrls.bbsApiUrl, module);
    }

    /**
     * Signs with the account's id and token, posts them, and returns null when the reply is empty;
     * otherwise the JSON goes to parseAccount.
     */
    public final Account fetchAccount(Account account) {
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = buildSignature(account.getUserId(), AccountManager.getInstance().getAppId(),
                account.getToken(), timestamp, AccountManager.getInstance().getAppKey());
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("user_id", Integer.toString(account.getUserId()));
        params.put("access_token", account.getToken());
        String jsonResult = post(ApiUrls.userInfoUrl, params);
        // Callers must handle null both for an empty reply and for whatever parseAccount yields on
        // bad JSON.
        return TextUtils.isEmpty(jsonResult) ? null : ForumJsonParser.parseAccount(jsonResult);
    }

    public final boolean isRemindNeeded(Account account) {
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = buildSignature(account.getUserId(), AccountManager.getInstance().getAppId(),
                account.getToken(), timestamp, AccountManager.getInstance().getAppKey());
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("access_token", account.getToken());
        params.put("user_id", Integer.toString(account.getUserId()));
        String jsonResult = post(ApiUrls.remindUrl, params);
        // An empty reply counts as no reminder needed.
        return StringUtil.isEmpty(jsonResult) ? false : ForumJsonParser.parseRemindFlag(jsonResult);
    }

    /**
     * Login by MAC address alone: the signature covers mac, appId, timestamp and app key in that
     * order, with no user id or token.
     */
    public final Account fetchAccountByMac(String mac) {
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = HashUtils.hash(String.format("%s%d%d%s", mac, AccountManager.getInstance().getAppId(),
                timestamp, AccountManager.getInstance().getAppKey()));
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("mac", mac);
        String jsonResult = post(ApiUrls.tempLoginUrl, params);
        return TextUtils.isEmpty(jsonResult) ? null : ForumJsonParser.parseAccount(jsonResult);
    }

    public final BaseResult updateNickName(final int userId, String nickName, String token) {
        // Skips the request and returns null when NetworkHelper reports type -1; every other type
        // goes ahead.
        if (NetworkHelper.getInstance(appContext).getNetworkType() != -1) {
            long timestamp = System.currentTimeMillis() / 1000;
            String sign = buildSignature(userId, AccountManager.getInstance().getAppId(),
                    token, timestamp, AccountManager.getInstance().getAppKey());
            HashMap<String, String> params = buildCommonParams(timestamp, sign);
            params.put("user_id", Integer.toString(userId));
            params.put("nick_name", nickName);
            params.put("access_token", token);
            String jsonResult = post(ApiUrls.changeNickNameUrl, params);
            // Unlike fetchAccount, the reply is handed to the parser even when empty, so
            // parseBaseResult decides what an empty reply means.
            return ForumJsonParser.parseBaseResult(jsonResult);
        }
        return null;
    }

    public final BaseResult submitVerifyCode(Context context, String activationCode) {
        // Uses the current account from AccountManager rather than a parameter; with no account an
        // empty BaseResult comes back and nothing is sent.
        Account account = AccountManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            return new BaseResult();
        } else {
            long timestamp = System.currentTimeMillis() / 1000;
            String sign = buildSignature(account.getUserId(), AccountManager.getInstance().getAppId(),
                    account.getToken(), timestamp, AccountManager.getInstance().getAppKey());
            HashMap<String, String> params = buildCommonParams(timestamp, sign);
            params.put("access_token", account.getToken());
            params.put("user_id", Integer.toString(account.getUserId()));
            params.put("code", activationCode);
            String jsonResult = post(ApiUrls.activeGameUrl, params);
            return ForumJsonParser.parseBaseResult(jsonResult);
        }
    }

    /**
     * Signed only by token, through putAccountParams; type is forwarded unchanged to the server.
     */
    public final BaseResult unbindRelation(Account account, int type) {
        HashMap<String, String> params = new HashMap<String, String>(10);
        putAccountParams(account, params);
        params.put("type", Integer.toString(type));
        String jsonResult = post(ApiUrls.unBindRelationUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    public final BaseResult sendPhoneUpgradeCode(Account account, String mobile) {
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = buildSignature(account.getUserId(), AccountManager.getInstance().getAppId(),
                account.getToken(), timestamp, AccountManager.getInstance().getAppKey());
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("access_token", account.getToken());
        params.put("user_id", Integer.toString(account.getUserId()));
        params.put("mobile_number", mobile);
        String jsonResult = post(ApiUrls.sendPhoneCaptchaUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    /**
     * Old and new passwords are posted as given, with no hashing or encryption here, unlike
     * loginWithPassword.
     */
    public final BaseResult changePassword(Account account, String oldPwd, String newPwd) {
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = buildSignature(account.getUserId(), AccountManager.getInstance().getAppId(),
                account.getToken(), timestamp, AccountManager.getInstance().getAppKey());
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("access_token", account.getToken());
        params.put("user_id", Integer.toString(account.getUserId()));
        params.put("old_password", oldPwd);
        params.put("new_password", newPwd);
        String jsonResult = post(ApiUrls.updatePwdUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    /**
     * Null title, url, comment, summary or picUrl are simply left out by the encoder.
     */
    public final BaseResult shareContent(Account account, String title, String url, String comment,
            String summary, String picUrl) {
        HashMap<String, String> params = new HashMap<String, String>(10);
        putAccountParams(account, params);
        params.put("title", title);
        params.put("url", url);
        params.put("comment", comment);
        params.put("summary", summary);
        params.put("picUrl", picUrl);
        String jsonResult = post(ApiUrls.addShareForQqUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    /**
     * 论坛登陆
     *
     * @return {@link ForumAccount}
     */
    public final ForumAccount forumLogin() {
        // Sent as GET with module in the query. The parser also gets appContext, so the returned
        // ForumAccount is what later requests read their cookie and formhash from.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("module", "login");
        params.put("sys", "android");
        params.put("sdk_version", AccountManager.getSdkVersion());
        params.put("channel_id", String.valueOf(AccountManager.getInstance().getChannelId()));
        // Without a current account addAuthParams adds nothing, and the login goes out with only
        // module, sys, sdk_version and channel_id.
        addAuthParams(params);
        String jsonResult = get(ApiUrls.bbsApiUrl, params);
        return TextUtils.isEmpty(jsonResult) ? null : ForumJsonParser.parseLoginAccount(jsonResult, appContext);
    }

    /**
     * @param fid 版块ID
     * @param typeId 分类ID
     * @param subject 标题
     * @param message 内容
     * @param attachments 附件id
     * @return 发帖结果
     */
    public final ForumResult createThread(int fid, int typeId, String subject, String message, ArrayList<Integer> attachments) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The formhash comes from the last forum login; with no forum account it is empty and the
        // encoder drops it.
        ForumAccount account = AccountManager.getInstance().getForumAccount(appContext);
        params.put("formhash", account == null ? "" : account.getFormHash());
        params.put("topicsubmit", "true");
        params.put("infloat", "1");
        params.put("hanglekey", "fastpost");
        params.put("subject", subject);
        params.put("message", message);
        params.put("usesing", "1");// 贴尾巴
        // posting carries the current Unix time in seconds.
        params.put("posting", Long.toString(System.currentTimeMillis() / 1000));

        params.put("fid", Integer.toString(fid));

        // -1 means no category, so typeid is left out; createThreadWithoutType relies on this.
        if (typeId != -1) {
            params.put("typeid", Integer.toString(typeId));
        }
        // Each attachment id becomes both key index and value: ids [12, 30] give
        // attachnew[12][description]=12 and attachnew[30][description]=30. A repeated id
        // overwrites the same key, so duplicates collapse into one entry.
        if (attachments != null && !attachments.isEmpty()) {
            int i = 0;
            while (i < attachments.size()) {
                params.put(String.format("attachnew[%d][description]", attachments.get(i)),
                        Integer.toString(attachments.get(i)));
                i++;
            }

        }
        // Auth fields go in last, so they override any earlier key with the same name.
        addAuthParams(params);
        String jsonResult = post(buildModuleUrl("newthread"), params);
        return ForumJsonParser.parseForumResult(jsonResult);
    }

    public final ForumResult createThreadWithoutType(int fid, String subject, String message,
            ArrayList<Integer> attachments) {
        // Passes -1 as the category so createThread omits typeid.
        return createThread(fid, -1, subject, message, attachments);
    }

    /**
     * 上传帖子附件
     *
     * @param fid 版块ID
     * @param attachmentPath 附件路径
     * @return 帖子附件ID
     */
    public final int uploadAttachment(int fid, String attachmentPath) {
        String result;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fid", Integer.toString(fid));

        // Auth fields are added to the form params; the forum cookie is passed explicitly because
        // upload does not go through send's header logic.
        addAuthParams(params);

        ForumAccount account = AccountManager.getInstance().getForumAccount(appContext);
        result = httpClient.upload(buildModuleUrl("forumupload"), params, "Filedata",
                attachmentPath, account == null ? null : account.getCookie());

        // An empty reply maps to -1; any other reply must be a bare integer id, since a
        // non-numeric body makes Integer.parseInt throw NumberFormatException.
        if (TextUtils.isEmpty(result)) {
            return -1;
        }

        return Integer.parseInt(result);
    }

    /**
     * 查看帖子
     *
     * @param threadId 帖子ID
     * @param page 页数
     * @param isCompactMode 为true时 ordertype 取 2, 否则取 1
     * @return 查看帖子结果
     */
    public final String viewThread(int threadId, int page, boolean isCompactMode) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tid", Integer.toString(threadId));
        params.put("page", Integer.toString(page));
        // Compact mode sends ordertype 2, otherwise 1.
        params.put("ordertype", Integer.toString(isCompactMode ? 2 : 1));

        addAuthParams(params);
        return post(buildModuleUrl("viewthread"), params);
    }

    public final String sendReply(int fid, int tid, String message,
            HashMap<String, String> extraParams, ArrayList<Integer> attachments) {
        HashMap<String, String> params = new HashMap<String, String>();
        ForumAccount account = AccountManager.getInstance().getForumAccount(appContext);
        params.put("formhash", account == null ? "" : account.getFormHash());
        params.put("replysubmit", "true");
        params.put("infloat", "1");
        params.put("hanglekey", "fastpost");
        params.put("message", message);
        params.put("usesing", "1");// 贴尾巴
        params.put("posting", Long.toString(System.currentTimeMillis() / 1000));

        params.put("fid", Integer.toString(fid));

        params.put("tid", Integer.toString(tid));

        // Extra params are copied after the fixed fields, so they can replace formhash, message
        // and the others, but attachments and auth fields go in afterwards and win over them.
        if (extraParams != null) {
            for (String key : extraParams.keySet()) {
                params.put(key, extraParams.get(key));
            }
        }

        if (attachments != null && !attachments.isEmpty()) {
            for (Integer at : attachments) {
                params.put(String.format("attachnew[%d][description]", at), Integer.toString(at));
            }
        }

        addAuthParams(params);

        return post(buildModuleUrl("sendreply"), params);
    }

    public final String loginWithPassword(String userName, String password) {
        // Both credentials are encrypted with AesUtil using the last 16 characters of the app key,
        // then Base64-encoded without line wraps so each stays a single token. The key must be at
        // least 16 characters, or substring throws.
        String aeskey = AccountManager.getInstance().getAppKey();
        if (!TextUtils.isEmpty(aeskey)) {
            String ivPart = aeskey.substring(aeskey.length() - 16, aeskey.length());
            userName = Base64.encodeToString(AesUtil.encrypt(userName, ivPart), Base64.NO_WRAP);
            password = Base64.encodeToString(AesUtil.encrypt(password, ivPart), Base64.NO_WRAP);
        } else {
            // Without an app key nothing is sent and null is returned.
            return null;
        }
        long timestamp = System.currentTimeMillis() / 1000;
        // The signature is computed over the encrypted, Base64 forms, the same strings sent as
        // account and password, in the order account, password, appId, timestamp, app key.
        String signSeed = String.format("%s%s%d%d%s", userName, password,
                AccountManager.getInstance().getAppId(), timestamp, AccountManager.getInstance().getAppKey());
        String sign = HashUtils.hash(signSeed);
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("account", userName);
        params.put("password", password);
        // Device identifiers are added only when report info exists; empty ones go out as the text
        // "null".
        ReportInfo info = ReportManager.getInstance().getReportInfo();
        if (info != null) {
            params.put("device_id", TextUtils.isEmpty(info.getDeviceId()) ? "null" : info.getDeviceId());
            params.put("mac", TextUtils.isEmpty(info.getMac()) ? "null" : info.getMac());
            params.put("extid", TextUtils.isEmpty(info.getExtId()) ? "null" : info.getExtId());
            params.put("subscriber_id", TextUtils.isEmpty(info.getSubscriberId()) ? "null" : info.getSubscriberId());
        }
        return post(ApiUrls.secureLoginUrl, params);
    }

    public final String searchThreads(String keyword, int page) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("srchtxt", keyword);
        ForumAccount account = AccountManager.getInstance().getForumAccount(appContext);
        params.put("formhash", account == null ? "" : account.getFormHash());
        params.put("searchsubmit", "true");
        params.put("srchtype", "title");
        params.put("srhlocality", "forum::index");
        params.put("page", Integer.toString(page));
        addAuthParams(params);

        return post(buildModuleUrl("search"), params);
    }

    // 注册
    public final String register(String userAccount, String nickName, String pwd) {
        // Signature order here is appId, username, nickname, password, timestamp, app key; the
        // password is sent and hashed as plain text.
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = HashUtils.hash(String.format("%d%s%s%s%d%s",
                AccountManager.getInstance().getAppId(), userAccount, nickName, pwd, timestamp,
                AccountManager.getInstance().getAppKey()));
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("username", userAccount);
        params.put("nickname", nickName);
        params.put("password", pwd);
        return post(ApiUrls.registerUrl, params);
    }

    /**
     * 获取版块分类
     *
     * @param fId 版块ID
     * @return 版块分类
     */
    public final List<Section> getSections(int fId) {
        // Always asks for the first page of non-sticky threads; the parser receives fId to tag the
        // sections it builds.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fid", "" + fId);
        params.put("page", Integer.toString(1));
        params.put("ac", "nosticky");
        addAuthParams(params);
        String jsonResult = post(buildModuleUrl("forumdisplay"), params);
        // An empty reply yields null rather than an empty list.
        if (TextUtils.isEmpty(jsonResult)) {
            return null;
        }
        return ForumJsonParser.parseSectionList(appContext, jsonResult, fId);
    }

    /**
     * Adds the signed auth fields to forum requests using the current account. With no account it
     * returns at once and the request goes out unsigned and anonymous.
     */
    private void addAuthParams(HashMap<String, String> params) {
        Account account = AccountManager.getInstance().getCurrentAccount(appContext);
        if (account == null) {
            return;
        }
        int userId = account.getUserId();
        String token = account.getToken();

        // These keys match those of buildCommonParams plus user_id and access_token, so a value
        // the caller set under the same key is replaced.
        params.put("user_id", Long.toString(userId));
        long timestamp = System.currentTimeMillis() / 1000;
        params.put("t", Long.toString(timestamp));
        params.put("access_token", token);
        params.put("app_id", Integer.toString(AccountManager.getInstance().getAppId()));
        params.put("channel_id", Integer.toString(AccountManager.getInstance().getChannelId()));
        // The signature reuses the timestamp just written to t, so t and sign always agree.
        params.put("sign", buildSignature(userId, AccountManager.getInstance().getAppId(), token, timestamp,
                AccountManager.getInstance().getAppKey()));
    }

    /**
     * 获取主题静态模板内容
     *
     * @param tempCode 模板code
     * @param version 版本号
     * @return 静态内容
     */
    public final String getThreadScript(String tempCode, int version) {
        HashMap<String, String> params = new HashMap<String, String>();
        // A GET to the bare forum URL with module as a parameter, like forumLogin.
        params.put("module", "viewthreadjs");
        params.put("temp_code", tempCode);
        params.put("temp_version", String.valueOf(version));
        addAuthParams(params);
        return get(ApiUrls.bbsApiUrl, params);
    }

    /**
     * 获取回复指定回复内容
     *
     * @param fId 版块ID
     * @param threadId 主题Id
     * @param replyPid 回复Pid
     * @return 回复内容
     */
    public final HashMap<String, String> getReplyContent(int fId, int threadId, int replyPid) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fid", Integer.toString(fId));
        params.put("tid", Integer.toString(threadId));
        params.put("infloat", "1");
        params.put("inajax", "1");
        params.put("hanglekey", "reply");
        // repquote carries the post id being quoted; the result is parsed into a map by
        // parseNotices instead of being returned raw.
        params.put("repquote", Integer.toString(replyPid));

        addAuthParams(params);
        String jsonResult = post(buildModuleUrl("getreplycontent"), params);
        // An empty reply gives null instead of an empty map.
        if (TextUtils.isEmpty(jsonResult)) {
            return null;
        }
        return ForumJsonParser.parseNotices(jsonResult, appContext);
    }

    /**
     * 获取主题版块列表
     *
     * @param fId 版块ID
     * @param page 页码
     * @return 主题列表Json 字符串
     */
    public final String getForumThreads(String fId, int page) {
        // Same module as getSections and getStickyThreads; only ac=nosticky versus ac=sticky tells
        // the lists apart.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fid", fId);
        params.put("page", Integer.toString(page));
        params.put("ac", "nosticky");

        addAuthParams(params);
        return post(buildModuleUrl("forumdisplay"), params);
    }

    /**
     * 获取我的收藏主题列表
     *
     * @param page 页码
     * @return 主题列表Json 字符串
     */
    public final String getFavoriteThreads(int page) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", Integer.toString(page));

        addAuthParams(params);
        return post(buildModuleUrl("myfavthread"), params);
    }

    /**
     * 获取我的主题列表
     *
     * @param page 页码
     * @return 主题列表Json 字符串
     */
    public final String getMyThreads(int page) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("page", Integer.toString(page));

        addAuthParams(params);
        return post(buildModuleUrl("mythread"), params);
    }

    /**
     * 获取置顶主题列表
     *
     * @param fId 版块ID
     * @param page 页码
     * @return 主题列表Json 字符串
     */
    public final String getStickyThreads(String fId, int page) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fid", fId);
        params.put("page", Integer.toString(page));
        params.put("ac", "sticky");

        addAuthParams(params);
        return post(buildModuleUrl("forumdisplay"), params);
    }

    /**
     * 获取用户信息
     *
     * @param uid 用户ID
     * @return 用户论坛信息
     */
    public final ForumInformation getForumProfile(int uid) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", Integer.toString(uid));

        addAuthParams(params);
        String jsonResult = post(buildModuleUrl("profile"), params);
        if (TextUtils.isEmpty(jsonResult)) {
            return null;
        }
        return ForumJsonParser.parseForumInformation(jsonResult, appContext);
    }

    /**
     * 获取主题分类
     *
     * @param fId 版块id
     * @return 主题分类
     */
    public final String getThreadTypes(int fId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fid", Integer.toString(fId));

        addAuthParams(params);

        return post(buildModuleUrl("getthreadtype"), params);
    }

    public final ForumResult addFavorite(int threadId) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Adding uses key id and module favthread, while removing uses key favorite and module
        // canfavthread.
        params.put("id", Integer.toString(threadId));
        ForumAccount account = AccountManager.getInstance().getForumAccount(appContext);
        params.put("formhash", account == null ? "" : account.getFormHash());
        params.put("favoritesubmit", "true");

        addAuthParams(params);
        String jsonResult = post(buildModuleUrl("favthread"), params);
        return ForumJsonParser.parseForumResult(jsonResult);
    }

    public final ForumResult removeFavorite(int threadId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("favorite", Integer.toString(threadId));
        ForumAccount account = AccountManager.getInstance().getForumAccount(appContext);
        params.put("formhash", account == null ? "" : account.getFormHash());
        params.put("delfavorite", "true");

        addAuthParams(params);
        String jsonResult = post(buildModuleUrl("canfavthread"), params);
        return ForumJsonParser.parseForumResult(jsonResult);
    }

    /**
     * Fire-and-forget start log: the reply from get is discarded. info must not be null, since
     * both buildDeviceParams and this method read from it.
     */
    public final void logStart(ReportInfo info, String action, Account account) {
        HashMap<String, String> params = buildDeviceParams(info, account);
        // An empty IP is sent as "null", like the other device fields.
        params.put("ip", TextUtils.isEmpty(info.getIp()) ? "null" : info.getIp());
        params.put("action", action);
        get("http://log.vendor.example/start", params);
    }

    /**
     * 获取登陆用户状态
     *
     * @param account 当前用户
     * @return 用户状态码
     */
    public final int getUserStatus(Account account) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appId", Integer.toString(AccountManager.getInstance().getAppId()));
        // Reads report info without a null check, so ReportManager must have report info before
        // this is called.
        String cellphone = ReportManager.getInstance().getReportInfo().getCellphone();
        if (!TextUtils.isEmpty(cellphone)) {
            params.put("cellphone", cellphone);

        }
        params.put("channelId", Integer.toString(AccountManager.getInstance().getChannelId()));
        params.put("t", Long.toString(System.currentTimeMillis() / 1000));
        params.put("token", account.getToken());
        params.put("userId", Integer.toString(account.getUserId()));
        // The signature covers every field above, the optional cellphone included, and is put last
        // so it does not sign itself.
        params.put("sign", buildSign(params, true));

        String jsonResult = get(ApiUrls.sdkValidateUrl, params);
        if (TextUtils.isEmpty(jsonResult)) {
            // An empty reply returns 10010 instead of calling the parser.
            return 10010;
        }
        return ForumJsonParser.parseCode(jsonResult);
    }

    public final BaseResult bindMobileWithCode(Account account, String phone, String smsCode) {
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = buildSignature(account.getUserId(), AccountManager.getInstance().getAppId(),
                account.getToken(), timestamp, AccountManager.getInstance().getAppKey());
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("access_token", account.getToken());
        params.put("user_id", Integer.toString(account.getUserId()));
        params.put("mobile_number", phone);
        params.put("verification_code", smsCode);
        // bind_flag is always the text "true".
        params.put("bind_flag", Boolean.toString(true));
        // The old number is only sent when the account already has one, so a first-time bind
        // carries no old_mobile_number.
        if (!TextUtils.isEmpty(account.getPhone())) {
            params.put("old_mobile_number", account.getPhone());
        }
        String jsonResult = post(ApiUrls.checkPhoneCaptchaUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    /**
     * Only the phone is posted: no timestamp, app id or signature.
     */
    public final BaseResult sendSmsCode(String phone) {
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("phone", phone);
        String jsonResult = post(ApiUrls.sendPhoneCaptchaFindPwdUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    /**
     * Uses the same endpoint and body as sendSmsCode.
     */
    public final BaseResult resendSmsCode(String phone) {
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("phone", phone);
        String jsonResult = post(ApiUrls.sendPhoneCaptchaFindPwdUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    public final BaseResult sendEmailCaptcha(Account account, String email) {
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = buildSignature(account.getUserId(), AccountManager.getInstance().getAppId(),
                account.getToken(), timestamp, AccountManager.getInstance().getAppKey());
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("access_token", account.getToken());
        params.put("user_id", Integer.toString(account.getUserId()));
        params.put("email", email);
        String jsonResult = post(ApiUrls.sendEmailCaptchaUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    public final BaseResult bindEmailWithCode(Account account, String email, String code) {
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = buildSignature(account.getUserId(), AccountManager.getInstance().getAppId(),
                account.getToken(), timestamp, AccountManager.getInstance().getAppKey());
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("access_token", account.getToken());
        params.put("user_id", Integer.toString(account.getUserId()));
        params.put("email", email);
        params.put("verification_code", code);
        // The previous address is sent only when the account already has one.
        if (!TextUtils.isEmpty(account.getEmail())) {
            params.put("old_email", account.getEmail());
        }
        String jsonResult = post(ApiUrls.checkEmailCaptchaUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    public final BaseResult sendEmailCode(String email) {
        long timestamp = System.currentTimeMillis() / 1000;
        // Signature order is appId, email, timestamp, app key; no account is needed.
        String sign = HashUtils.hash(String.format("%d%s%d%s", AccountManager.getInstance().getAppId(), email, timestamp,
                AccountManager.getInstance().getAppKey()));
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("email", email);
        String jsonResult = post(ApiUrls.sendEmailCaptchaWithoutLoginUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    /**
     * 验证邮箱验证码
     *
     * @param email 邮箱
     * @param code 验证码
     * @return base result
     */
    public final BaseResult verifyEmailCode(String email, String code) {
        long timestamp = System.currentTimeMillis() / 1000;
        // Same scheme as sendEmailCode with the code inserted after the email.
        String sign = HashUtils.hash(String.format("%d%s%s%d%s", AccountManager.getInstance().getAppId(), email, code,
                timestamp, AccountManager.getInstance().getAppKey()));
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("email", email);
        params.put("verification_code", code);
        String jsonResult = post(ApiUrls.checkEmailCaptchaWithoutLoginUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    /**
     * 短信验证码验证
     *
     * @param phone 手机号
     * @param code 验证码
     * @return base result
     */
    public final BaseResult verifyPhoneCaptcha(String phone, String code) {
        // Unsigned: only phone and captcha are posted.
        HashMap<String, String> params = new HashMap<String, String>(2);
        params.put("phone", phone);
        params.put("captcha", code);
        String jsonResult = post(ApiUrls.checkPhoneCaptchaMobileUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    public final BaseResult verifyPhoneCaptchaCode(String phone, String code) {
        HashMap<String, String> params = new HashMap<String, String>(2);
        params.put("phone", phone);
        params.put("captcha", code);
        String jsonResult = post(ApiUrls.checkPhoneCaptchaMobileUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    /**
     * Unsigned; the server's answer is parsed into a BaseResult as is.
     */
    public final BaseResult checkUsernameTaken(String name) {
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("username", name);
        String jsonResult = post(ApiUrls.checkUsernameUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    public final BaseResult checkUsername(String name) {
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("username", name);
        String jsonResult = post(ApiUrls.checkUsernameUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    public final String resetPasswordByPhone(String phone, String password) {
        long timestamp = System.currentTimeMillis() / 1000;
        // This signature leaves out appId and covers phone, new password, timestamp and app key,
        // although buildCommonParams still sends app_id.
        String sign = HashUtils.hash(String.format("%s%s%d%s", phone, password,
                timestamp, AccountManager.getInstance().getAppKey()));
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("phone", phone);
        params.put("new_password", password);
        return post(ApiUrls.updatePwdByPhoneUrl, params);
    }

    public final String resetPasswordByEmail(String email, String password) {
        long timestamp = System.currentTimeMillis() / 1000;
        // Same signature layout as resetPasswordByPhone with the email in place of the phone.
        String sign = HashUtils.hash(String.format("%s%s%d%s", email, password,
                timestamp, AccountManager.getInstance().getAppKey()));
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("email", email);
        params.put("new_password", password);
        return post(ApiUrls.updatePwdByEmailUrl, params);
    }

    /**
     * 获取账户信息
     *
     * @param account current login account
     * @return 结果Json 字符串
     */
    public final String getAccountDetailSecure(Account account) {
        // Returns the raw JSON reply; the request is signed only by token, through
        // putAccountParams.
        HashMap<String, String> params = new HashMap<String, String>(10);
        putAccountParams(account, params);
        return post(ApiUrls.queryBindRelationUrl, params);
    }

    public final BaseResult upgradeAccount(Account account, String passwd) {
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = buildSignature(account.getUserId(), AccountManager.getInstance().getAppId(),
                account.getToken(), timestamp, AccountManager.getInstance().getAppKey());
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("access_token", account.getToken());
        params.put("user_id", Integer.toString(account.getUserId()));
        // The account's nick is sent as user_name and its user name as user_account.
        params.put("user_name", account.getNick());
        params.put("user_account", account.getUserName());
        params.put("user_password", passwd);
        // The MAC is read from report info without a null check, so report info must already
        // exist.
        String mac = ReportManager.getInstance().getReportInfo().getMac();
        params.put("mac", mac);
        String jsonResult = post(ApiUrls.completeUserInfoUrl, params);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    /**
     * 上传图片消息
     *
     * @param account 当前用户
     * @param content 信息内容
     * @param path 图片路径
     * @return base result
     */
    public final BaseResult uploadPicPost(Account account, String content, String path) {
        HashMap<String, String> params = new HashMap<String, String>(10);
        putAccountParams(account, params);
        // The content is URL-encoded only when a picture file is present; File.length returns 0
        // for a missing file, so a missing or empty path sends the content raw.
        if (!TextUtils.isEmpty(path) && new File(path).length() != 0) {
            try {
                params.put("content", URLEncoder.encode(content, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            params.put("content", content);
        }
        // Goes straight to upload with a null cookie, so no Host or Cookie header from send
        // applies.
        String jsonResult = httpClient.upload(ApiUrls.addTForSinaUrl, params, "pic", path, null);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    public final BaseResult uploadQqPicPost(Account account, String content, String path) {
        HashMap<String, String> params = new HashMap<String, String>(10);
        putAccountParams(account, params);
        try {
            // This variant always URL-encodes the content, whether or not a picture is present.
            params.put("content", URLEncoder.encode(content, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String jsonResult = httpClient.upload(ApiUrls.addTForQqUrl, params, "pic", path, null);
        return ForumJsonParser.parseBaseResult(jsonResult);
    }

    public final AvatarUploadResult uploadAvatar(Account account, String file) {
        long timestamp = System.currentTimeMillis() / 1000;
        String sign = buildSignature(account.getUserId(), AccountManager.getInstance().getAppId(),
                account.getToken(), timestamp, AccountManager.getInstance().getAppKey());
        HashMap<String, String> params = buildCommonParams(timestamp, sign);
        params.put("user_id", Integer.toString(account.getUserId()));
        params.put("access_token", account.getToken());

        // The image file goes in the "avatar" form field along with the signed user fields; an
        // empty reply becomes null.
        String jsonResult = httpClient.upload(ApiUrls.uploadHeadImgUrl, params, "avatar", file, null);
        return TextUtils.isEmpty(jsonResult) ? null : ForumJsonParser.parseAvatarUploadResult(jsonResult);
    }

    public final byte[] downloadBytes(String imageUrl) {
        // Built directly as a GET with no params and no headers, so no Host override or forum
        // cookie is sent.
        HttpRequest request = new HttpRequest(appContext, imageUrl,
                (short) 0, null);
        return httpClient.download(request);
    }

    public final String reportStartup() {
        ReportInfo reportInfo = ReportManager.getInstance().getReportInfo();
        HashMap<String, String> params = new HashMap<String, String>(10);
        // ltime is the current Unix time in seconds.
        params.put("ltime", "" + System.currentTimeMillis() / 1000);
        // Plain string concatenation, so a missing MAC, device id or ext id shows up as "null"
        // inside the udid.
        params.put("udid", reportInfo.getMac() + reportInfo.getDeviceId() + reportInfo.getExtId());
        // Signed before the remaining fields are added, so the hash covers only ltime and udid, in
        // that key order, with no app key.
        params.put("sign", buildSign(params, false));
        params.put("appid", AccountManager.getInstance().getAppId() + "");
        params.put("channel", AccountManager.getInstance().getChannelId() + "");
        // Appending "" turns a null report value into the text "null" instead of letting the
        // encoder drop it.
        params.put("dt", reportInfo.getDeviceModel() + "");
        params.put("ppi", reportInfo.getPpi() + "");
        params.put("system", reportInfo.getDeviceSystem() + "");
        params.put("net", reportInfo.getNetType() + "");
        params.put("isp", reportInfo.getCarrier() + "");
        params.put("ip", reportInfo.getIp() + "");
        params.put("action", "start");
        params.put("platform", "android");
        Log.d("ApiDebug", "params=" + params);
        return get("http://log.vendor.example/a", params);
    }

    /**
     * Fire-and-forget error log built on buildDeviceParams, carrying the stack text in info; name
     * and reason are always the text "null".
     */
    public final void reportError(ReportInfo info, String stack, Account account) {
        HashMap<String, String> params = buildDeviceParams(info, account);
        params.put("info", stack);
        params.put("name", "null");
        params.put("reason", "null");
        get("http://log.vendor.example/error", params);
    }
}
