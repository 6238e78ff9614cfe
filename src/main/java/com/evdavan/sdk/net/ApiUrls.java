/*
 * Holds the endpoint addresses the SDK calls and builds the third-party authorization and binding
 * addresses. The fixed endpoints are static fields, each joined once at class initialization from
 * the two host fields declared first. The builder methods splice an app id, a user id and a token
 * into an OAuth authorize address. The redirect target or state value in that address carries a
 * marker (MSDK:APPID, COMPLETE or BIND) that identifies the flow to the server. Nothing here
 * performs I/O: callers in the same package read the fields, and callers anywhere may call the
 * public builders.
 */
package com.evdavan.sdk.net;

import android.net.Uri;

/**
 * URL 配置列表
 */
public final class ApiUrls {
    /**
     * These two hosts are not final, but every URL below is computed from them once at class
     * initialization, so reassigning a host later leaves the built URLs unchanged; they must stay
     * declared above their users, since static initializers run in textual order.
     */
    protected static String userHost = "https://user.gameportal.example";
    protected static String bbsHost  = "https://bbs.gameportal.example";

    /**
     * Most account endpoints sit under the /m/api/ prefix, but some use /m/ alone and some hang
     * directly off the host root, so each path has to be kept exactly as written.
     */
    protected static final String userInfoUrl = userHost + "/m/api/getUserInfo";

    protected static final String bbsApiUrl = bbsHost + "/api/evdavan/index.php";

    protected static final String uploadHeadImgUrl = userHost + "/m/api/uploadHeadImg";

    protected static final String updatePwdUrl = userHost + "/m/api/updatePwd";

    protected static final String changeNickNameUrl = userHost + "/m/api/changeNickName";

    protected static final String sendPhoneCaptchaUrl = userHost + "/m/api/sendPhoneCaptcha";

    protected static final String checkPhoneCaptchaUrl = userHost + "/m/api/checkPhoneCaptcha";

    protected static final String checkEmailCaptchaUrl = userHost + "/m/api/checkEmailCaptcha";

    protected static final String sendEmailCaptchaUrl = userHost + "/m/api/sendEmailCaptcha";

    protected static final String secureLoginUrl = userHost + "/m/api/secureLogin";

    protected static final String activeGameUrl = userHost + "/m/api/activeGame";

    protected static final String completeUserInfoUrl = userHost + "/m/api/completeUserInfo";

    protected static final String validateUrl = userHost + "/m/api/validate";

    protected static final String sdkValidateUrl = userHost + "/m/api/sdkValidate";

    protected static final String remindUrl = userHost + "/m/api/remind";

    protected static final String tempLoginUrl = userHost + "/m/api/tempLogin";

    protected static final String registerUrl = userHost + "/m/api/register";

    protected static final String checkPhoneCaptchaMobileUrl = userHost
            + "/m/checkPhoneCaptcha";

    protected static final String sendPhoneCaptchaFindPwdUrl = userHost
            + "/m/sendPhoneCaptchaFindPwd";

    protected static final String updatePwdByPhoneUrl = userHost + "/m/api/updatePwdByPhone";

    protected static final String updatePwdByEmailUrl = userHost + "/m/api/updatePwdByEmail";

    protected static final String sendEmailCaptchaWithoutLoginUrl = userHost + "/m/api/sendEmailCaptchaWithOutLogin";

    protected static final String checkEmailCaptchaWithoutLoginUrl = userHost + "/m/api/checkEmailCaptchaWithOutLogin";

    protected static final String checkPhoneUrl = userHost + "/checkPhone";

    protected static final String checkUsernameUrl = userHost + "/m/checkUsername";

    protected static final String queryBindRelationUrl = userHost + "/queryBindRelation";

    protected static final String unBindRelationUrl = userHost + "/unBindRelation";

    protected static final String addTForSinaUrl = userHost + "/addTForSina";

    protected static final String addTForQqtUrl = userHost + "/addTForQQT";

    protected static final String addShareForQqUrl = userHost + "/addShareForQQ";

    protected static final String addTForQqUrl = userHost + "/addTForQQ";

    public static String weiboAuthUrl(int appId) {
        // The app id goes into the location value of the redirect target, so appId 1001 yields
        // location=MSDK:APPID:1001; the redirect target is appended without encoding.
        return String.format("https://api.weibo.com/oauth2/authorize"
                + "?client_id=YOUR_WEIBO_CLIENT_ID" + "&forcelogin=true"
                + "&display=mobile" + "&response_type=code"
                + "&redirect_uri=http://user.gameportal.example/weiboLogin"
                + "?location=MSDK:APPID:%d", appId);
    }

    public static String weiboCompleteAuthUrl(int userId, int appId, String token) {
        // The format arguments run appId, userId, token rather than in parameter order, so userId
        // 42, appId 7 and token abc produce location=COMPLETE,7,42,abc.
        return String.format("https://api.weibo.com/oauth2/authorize"
                + "?client_id=YOUR_WEIBO_CLIENT_ID" + "&forcelogin=true"
                + "&display=mobile" + "&response_type=code"
                + "&redirect_uri=http://user.gameportal.example/weiboLogin"
                + "?location=COMPLETE,%d,%d,%s", appId, userId, token);
    }

    public static String qqAuthUrl(int appId) {
        // %s applied to the int app id prints its decimal form, so appId 1001 gives a redirect
        // ending in ?MSDK:APPID:1001, with no parameter name before the marker.
        return String.format("http://openapi.qzone.qq.com/oauth/show"
                + "?which=Login" + "&display=mobile"
                + "&response_type=code" + "&client_id=YOUR_QQ_CLIENT_ID"
                + "&redirect_uri=http://user.gameportal.example/qqLogin"
                + "?MSDK:APPID:%s"
                + "&scope=get_user_info,list_album,upload_pic,add_weibo,add_t,add_pic_t,add_share", appId);
    }

    public static String qqCompleteAuthUrl(int userId, int appId, String token) {
        // Arguments are reordered as in the Weibo variant, so the redirect carries
        // COMPLETE,appId,userId,token.
        return String.format("http://openapi.qzone.qq.com/oauth/show"
                + "?which=Login" + "&display=mobile"
                + "&response_type=code" + "&client_id=YOUR_QQ_CLIENT_ID"
                + "&redirect_uri=http://user.gameportal.example/qqLogin"
                + "?COMPLETE,%d,%d,%s"
                + "&scope=get_user_info,list_album,upload_pic,add_weibo,add_t,add_pic_t,add_share", appId, userId, token);
    }

    public static String moauthUrl(int appId) {
        return String.format("https://user.gameportal.example/moauth"
                + "?appId=%d", appId);
    }

    public static String moauthUserUrl(int userId, int appId, String token) {
        // Only this builder passes the token through Uri.encode, so characters such as & or = are
        // percent-encoded instead of splitting the query; the other builders insert the token as
        // given.
        return String.format("https://user.gameportal.example/moauth"
                + "?appId=%d&userId=%d&token=%s", appId, userId, Uri.encode(token));
    }

    public static String getSinaWeiboBindUrl(int userId, int appId, String token) {
        // BIND marks the redirect for account binding, with arguments again in the order appId,
        // userId, token.
        return String.format("https://api.weibo.com/oauth2/authorize"
                + "?client_id=YOUR_WEIBO_CLIENT_ID&forcelogin=true"
                + "&display=mobile&response_type=code"
                + "&redirect_uri=http://user.gameportal.example/weiboLogin"
                + "?location=BIND,%d,%d,%s", appId, userId, token);
    }

    public static String getQQWeiboBindUrl(int userId, int appId, String token) {
        // Here the ids and the token travel in the state parameter as appId,userId,token rather
        // than inside the redirect target.
        return String.format("https://open.t.qq.com/cgi-bin/oauth2/authorize?123456789" +
                "&client_id=YOUR_TQQ_CLIENT_ID&display=mobile&" +
                "response_type=code&redirect_uri=" +
                "http://user.gameportal.example/tQQLogin&state=%d,%d,%s", appId, userId, token);
    }


    public static String getQzoneBindUrl(int userId, int appId, String token) {
        return String.format("http://openapi.qzone.qq.com/oauth/show"
                + "?which=Login&display=mobile&response_type=code"
                + "&client_id=YOUR_QQ_CLIENT_ID"
                + "&redirect_uri=http://user.gameportal.example/qqLogin"
                + "?BIND,%d,%d,%s&scope=get_user_info,"
                + "list_album,upload_pic,add_weibo,add_t,add_pic_t,add_share", appId, userId, token);
    }
}
