/*
 * Holds everything needed to send one HTTP request: target URL, method code, parameter map,
 * timeouts, content type, user agent, headers, referer and an optional HTTP proxy chosen at
 * construction from the current network. Callers read these through getters. encodeParams turns
 * the parameter map into request text through a pluggable ParamEncoder, which by default produces
 * form-urlencoded pairs. Both timeouts start at 25 seconds and the reset methods can only lower
 * them to 5 seconds.
 */
package com.evdavan.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.evdavan.sdk.util.NetworkHelper;
import com.evdavan.sdk.util.StringUtil;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 封装http请求的数据
 */
public final class HttpRequest {
    /**
     * Default encoder shared by every instance: joins key=value pairs with '&', URL-encoding only
     * the values, and drops any pair whose value StringUtil.isEmpty reports as empty. For example
     * {a="1", b="", c="x y"} gives a=1&c=x+y, in the map's key iteration order. A null map returns
     * null, while an empty map gives the empty string.
     */
    private static ParamEncoder defaultEncoder = new ParamEncoder() {
        @Override
        public final String encode(Map<String, String> params) {
            if (params == null) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            Iterator i = params.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                String value = params.get(key);
                if (!StringUtil.isEmpty(value)) {
                    sb.append(key).append("=").append(URLEncoder.encode(value)).append("&");
                }
            }

            // Strips the trailing '&' left by the loop, so 'a=1&' becomes 'a=1'; an empty builder
            // is left as is.
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        }
    };

    private String charset = "UTF-8";
    private int connectTimeout = 25000; // default 25 seconds
    private int readTimeout = 25000; // default 25 seconds

    private String url; // 请求的url
    private short method; // 请求方式
    private Map<String, String> params; // 请求参数
    private String response; // 返回数据

    /**
     * Built once from charset during field initialisation, and charset has no setter here, so the
     * value stays UTF-8 form encoding.
     */
    private String contentType = "application/x-www-form-urlencoded;charset=" + charset;
    private String userAgent = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; .NET4.0C; .NET4.0E)";
    private HashMap<String, String> headers;
    private String referer = "";

    /**
     * setEncoder replaces this per instance; a null encoder would make encodeParams throw
     * NullPointerException.
     */
    private ParamEncoder encoder = defaultEncoder;
    private Proxy proxy;

    public HttpRequest(Context context, String url, short method, Map<String, String> params) {
        this.url = url;
        this.method = method;
        this.params = params;

        NetworkHelper helper = NetworkHelper.getInstance(context);
        // A proxy is set only when the network type is TYPE_MOBILE and the SDK level is JELLY_BEAN or lower.
        // In every other case the request goes without a proxy.
        if (helper.getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                InetSocketAddress addr = helper.getProxyAddress();
                // When the helper has no proxy address, the field stays null and the request goes
                // direct even on an old mobile connection.
                if (addr != null) {
                    proxy = new Proxy(Proxy.Type.HTTP, addr);
                }
            } else {
                proxy = null;
            }
        } else {
            proxy = null;
        }
    }

    public String getResponse() {
        return response;
    }

    public void setEncoder(ParamEncoder encoder) {
        this.encoder = encoder;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getUrl() {
        return url;
    }

    public short getMethod() {
        return method;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Lowers the connect timeout from the 25000 ms default to 5000 ms; no method restores the
     * default.
     */
    public void resetConnectTimeout() {
        connectTimeout = 5000;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void resetReadTimeout() {
        readTimeout = 5000;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public String getReferer() {
        return referer;
    }

    public String getContentType() {
        return contentType;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Delegates to the current encoder; with the default one a null params map yields null, not an
     * empty string.
     */
    public String encodeParams() {
        return encoder.encode(params);
    }

    public interface ParamEncoder {
        String encode(Map<String, String> params);
    }
}
