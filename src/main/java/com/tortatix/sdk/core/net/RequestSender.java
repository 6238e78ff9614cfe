/*
 * Posts login checks and orders to the channel server. Each send copies its fields into a TreeMap,
 * and post adds the app id, the channel id and name, and a timestamp. It then signs the values in
 * key order, writes them as a form body and returns the reply text, or null on any failure.
 * LibCore.init must have run first, since post reads its init parameters outside the try.
 */
package com.tortatix.sdk.core.net;

import android.content.Context;
import android.util.Log;

import com.tortatix.sdk.core.LibCore;
import com.tortatix.sdk.core.bean.LoginReq;
import com.tortatix.sdk.core.bean.UserAccount;
import com.tortatix.sdk.core.param.InitParams;
import com.tortatix.sdk.core.param.OrderParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 向渠道服务器发送登录验证与下单请求（表单POST，UTF-8），附带公共参数与签名。
 * 签名 = md5(按参数名排序后的参数值依次拼接 + appKey)，小写十六进制。
 */
public class RequestSender {

    private static final String TAG = "RequestSender";
    /**
     * loginUrl and orderUrl are built from host once when the class loads, so assigning host later
     * does not change them.
     */
    protected static String host = "https://sdk.tortatix.example";
    protected static final String loginUrl = host + "/core/login";
    protected static final String orderUrl = host + "/core/order";
    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 15000;

    public RequestSender(Context context) {
    }

    /**
     * @return 服务器返回的内容，请求失败时为null
     */
    public String send(LoginReq req) {
        // A TreeMap keeps keys in ascending order, which fixes the order the signature depends on.
        TreeMap<String, String> params = new TreeMap<String, String>();
        // Extras go in first, so a named field that follows replaces an extra with the same key,
        // unless the named value is null or empty.
        putAll(params, req.getExtraMap());
        put(params, "plat_uid", req.getPlatUid());
        put(params, "plat_token", req.getPlatToken());
        return post(loginUrl, params);
    }

    /**
     * @return 服务器返回的内容，请求失败时为null
     */
    public String send(OrderParams order) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        putAll(params, order.getExtraParams());
        // Before login the account's uid and token are null, and put then leaves them out of the
        // request.
        UserAccount account = LibCore.getInstance().getAccount();
        put(params, "uid", account.getUserId());
        put(params, "token", account.getToken());
        put(params, "app_order", order.getAppOrder());
        // getMoney parses the stored text, so a null or non-numeric amount throws
        // NumberFormatException here, before anything is sent.
        put(params, "money", String.valueOf(order.getMoney()));
        put(params, "server_id", String.valueOf(order.getServerId()));
        put(params, "product_name", order.getProductName());
        put(params, "product_desc", order.getProductDesc());
        put(params, "ext", order.getExt());
        return post(orderUrl, params);
    }

    private static void putAll(TreeMap<String, String> params, HashMap<String, String> extra) {
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                put(params, entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Drops null and empty values, so they are neither sent nor signed, and an existing entry
     * under that key is kept.
     */
    private static void put(TreeMap<String, String> params, String key, String value) {
        if (value != null && value.length() > 0) {
            params.put(key, value);
        }
    }

    /**
     * Adds the common fields to the caller's own map, replacing any same-named extras; t is the
     * current time in seconds.
     */
    private String post(String url, TreeMap<String, String> params) {
        LibCore core = LibCore.getInstance();
        InitParams initParams = core.getInitParams();
        put(params, "app_id", String.valueOf(initParams.getCommonAppId()));
        put(params, "channel_id", String.valueOf(core.getChannelId()));
        put(params, "channel_name", core.getChannelName());
        put(params, "t", String.valueOf(System.currentTimeMillis() / 1000));
        // Values are joined with no separator: for a map holding only app_id=7 and t=100 with key
        // K, the signature is md5 of "7100K". sign is appended after the loop, so it is not part
        // of its own input and always ends the body.
        StringBuilder signText = new StringBuilder();
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                signText.append(entry.getValue());
                // Only the body values are URL-encoded; the signature uses the raw values.
                body.append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
            }
            signText.append(initParams.getCommonAppKey());
            body.append("sign=").append(md5(signText.toString()));

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                // Any status other than 200 is logged and returns null, the same as a network
                // error.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, url + " http " + conn.getResponseCode());
                    return null;
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] bytes = new byte[4096];
                int count;
                while ((count = in.read(bytes)) != -1) {
                    buffer.write(bytes, 0, count);
                }
                in.close();
                return buffer.toString("UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, url + " failed: " + e);
            return null;
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Masking to 0..255 gives each byte exactly two hex digits, so the 16-byte digest
            // becomes 32 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
