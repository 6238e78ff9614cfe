/*
 * Holds everything needed to send one HTTP request (URL, method, form parameters, headers,
 * timeouts, charset, content type and user agent) and exposes it through getters to whatever sends
 * it. The constructor may attach an HTTP proxy. buildQueryString turns the parameter map into form
 * text through a swappable ParamEncoder, so setEncoder must come before it for a custom encoding.
 */
package com.evdavan.pay.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.evdavan.pay.util.NetworkUtil;
import com.evdavan.pay.util.StringUtil;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class HttpRequest
{
	public HttpRequest(Context context, String url, short method,
			Map<String, String> params)
	{
		this.url = url;
		this.method = method;
		this.params = params;

		// A proxy is set only on a mobile connection, on SDK versions up to JELLY_BEAN, and when
		// an address exists; otherwise getProxy returns null.
		NetworkUtil network = NetworkUtil.getInstance(context);
		if (network.getNetworkType() == ConnectivityManager.TYPE_MOBILE)
		{
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
			{
				InetSocketAddress endPoint = network.getProxyAddress();
				if (endPoint != null)
					proxy = new Proxy(Proxy.Type.HTTP, endPoint);
			}
		}
	}

	public String getCookie()
	{
		return cookie;
	}

	public void setEncoder(ParamEncoder encoder)
	{
		this.encoder = encoder;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setHeaders(HashMap<String, String> headers)
	{
		this.headers = headers;
	}

	public HashMap<String, String> getHeaders()
	{
		return headers;
	}

	public void setReferer(String referer)
	{
		this.referer = referer;
	}

	public String getUrl()
	{
		return url;
	}

	public short getMethod()
	{
		return method;
	}

	public Map<String, String> getParams()
	{
		return params;
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public Proxy getProxy()
	{
		return proxy;
	}

	public String getReferer()
	{
		return referer;
	}

	public String getCharset()
	{
		return charset;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String buildQueryString()
	{
		// Uses defaultEncoder unless setEncoder replaced it.
		return encoder.encode(params);
	}

	private static ParamEncoder defaultEncoder = new ParamEncoder()
	{
		@Override
		public String encode(Map<String, String> params)
		{
			if (params == null)
				return null;

			StringBuilder buffer = new StringBuilder();
			// Entries with empty values are dropped, and the one-argument URLEncoder.encode uses
			// the platform default charset, not the charset field.
			for (String key : params.keySet())
			{
				String value = params.get(key);
				if (!StringUtil.isEmpty(value))
				{
					buffer.append(key).append("=")
							.append(URLEncoder.encode(value)).append("&");
				}
			}

			// Drops the trailing separator: {a=1, b=2} gives a=1&b=2& in map order, then a=1&b=2;
			// if every value is empty the result is empty text.
			if (buffer.length() > 1)
			{
				buffer.deleteCharAt(buffer.length() - 1);
			}
			return buffer.toString();
		}
	};

	public interface ParamEncoder
	{
		String encode(Map<String, String> params);
	}

	private String url;
	private String charset = "UTF-8";
	private String cookie;
	private String referer = "";
	private short method;
	private Map<String, String> params;
	/**
	 * Milliseconds, so 25 seconds each.
	 */
	private int connectTimeout = 25 * 1000;
	private int readTimeout = 25 * 1000;
	private String contentType = "application/x-www-form-urlencoded;charset=UTF-8";

	private String userAgent = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; .NET4.0C; .NET4.0E)";

	/**
	 * 自定义的HTTP头
	 */
	private HashMap<String, String> headers;

	private ParamEncoder encoder = defaultEncoder;

	/**
	 * 仅在网络类型为0且系统版本不高于JELLY_BEAN时使用的HTTP代理
	 */
	private Proxy proxy;
}
