/*
 * Sends the SDK's order requests through HttpClient. createOrder fetches the signed v1 charge URL
 * and parses the reply with OrderResultParser; queryPayRecords signs paging parameters for the
 * order-page endpoint and maps the JSON reply with Gson. Both go through sendRequest, which gives
 * each HttpRequest a Host header and a charset-aware encoder.
 */
package com.evdavan.pay.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.evdavan.pay.PaySdk;
import com.evdavan.pay.bean.BaseResult;
import com.evdavan.pay.bean.OrderResult;
import com.evdavan.pay.bean.PayRecord;
import com.evdavan.pay.util.SignUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class OrderClient
{

	private HttpClient client;

	private Context context;

	public OrderClient(Context context)
	{
		// Only the application context is kept, not the caller's.
		this.context = context.getApplicationContext();
		client = new HttpClient();
	}

	private String sendRequest(String url, HashMap<String, String> params,
                               final String charset, short method)
	{
		HttpRequest request = new HttpRequest(context, url, method, params);

		// 按IP地址访问时设置Host头

		HashMap<String, String> headers = new HashMap<String, String>();
		// When the URL names the server by IP, the Host header carries its name; otherwise an
		// empty header map is still set.
		if (url.contains("203.0.113.10"))
		{
			headers.put("Host", "user.pay.example");
		}
		if (url.contains("203.0.113.20"))
		{
			headers.put("Host", "user.pay.example");
		}

		request.setHeaders(headers);

		request.setEncoder(new HttpRequest.ParamEncoder()
		{
			@Override
			public String encode(Map<String, String> params)
			{
				try
				{
					if (params == null)
					{
						return null;
					}

					StringBuilder buffer = new StringBuilder();
					// A null or empty charset falls back to UTF-8; an unsupported one is caught
					// below and the encoder returns empty text.
					String encoding = TextUtils.isEmpty(charset) ? "UTF-8" : charset;

					for (String key : params.keySet())
					{
						String value = params.get(key);
						if (!TextUtils.isEmpty(value))
						{
							buffer.append(key).append("=")
									.append(URLEncoder.encode(value, encoding))
									.append("&");
						}
					}

					if (buffer.length() > 1)
					{
						buffer.deleteCharAt(buffer.length() - 1);
					}

					return buffer.toString();
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}

				return "";
			}
		});
		return client.send(request);
	}

	public OrderResult createOrder(int callType)
	{
		// The query is already in the URL, so params is null and the encoder returns null.
		String json = sendRequest(ChargeUrls.buildChargeUrl(callType), null,
				"UTF-8", (short) 0);
		return OrderResultParser.parseOrderResult(json);
	}

	public BaseResult<ArrayList<PayRecord>> getPayRecords(int page)
	{
		return queryPayRecords(page);
	}

	/**
	 * 获取充值记录
	 *
	 * @param page
	 * @return
	 */
	public BaseResult<ArrayList<PayRecord>> queryPayRecords(int page)
	{
		long time = System.currentTimeMillis() / 1000;
		// Signs userId, appId, token and the seconds timestamp with the app key; page, page_size
		// and channel_id are sent unsigned.
		String sign = SignUtil.sign(String.format(
				"%d%d%s%d%s",
				PaySdk.getInstance().getUserId(),
				PaySdk.getInstance().getAppId(),
				PaySdk.getInstance().getUserToken(),
				time,
				PaySdk.getInstance().getAppKey()));

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("t", Long.toString(time));
		params.put("app_id", Integer.toString(PaySdk.getInstance().getAppId()));
		params.put("channel_id",Integer.toString(PaySdk.getInstance().getChannelId())); //渠道id
		params.put("sign", sign);
		params.put("access_token", PaySdk.getInstance().getUserToken());
		params.put("user_id", Integer.toString(PaySdk.getInstance().getUserId()));
		params.put("page", page + "");
		params.put("page_size", "10");

		String json = sendRequest(ChargeUrls.orderPageUrl, params,
				"UTF-8", (short) 1);

		// No answer at all reads as a network failure (BaseResult starts with code -1).
		if (TextUtils.isEmpty(json)) return new BaseResult<ArrayList<PayRecord>>();

		// The anonymous TypeToken subclass keeps the generic type, so Gson builds PayRecord items;
		// only fields marked @Expose are filled.
		Type type = new TypeToken<BaseResult<ArrayList<PayRecord>>>()
		{
		}.getType();

		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
				.fromJson(json, type);
	}
}
