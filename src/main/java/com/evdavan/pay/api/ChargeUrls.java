/*
 * Builds signed charge URLs from the settings held by the PaySdk singleton. Each method joins
 * selected fields and the app key into one string, signs it with SignUtil.sign, then formats the
 * same values and the signature into a query on a fixed endpoint; PaySdk must hold user and app
 * data first.
 */
package com.evdavan.pay.api;

import android.text.TextUtils;

import com.evdavan.pay.PaySdk;
import com.evdavan.pay.util.SignUtil;

import java.net.URLEncoder;

public final class ChargeUrls
{
	/**
	 * 构建v2充值接口地址
	 *
	 * @param orderId
	 * @return
	 */
	public static String buildChargeV2Url(long orderId)
	{
		// Fields are joined with no separators and the app key last; the key goes only into the
		// signature, never into the URL.
		String sign = SignUtil.sign(String.format(
				"%d%d%s%d%s",
				PaySdk.getInstance().getAppId(),
				orderId,
				PaySdk.getInstance().getUserToken(),
				PaySdk.getInstance().getUserId(),

				PaySdk.getInstance().getAppKey()));

		return String.format("%s?userId=%d&appId=%d&channelId=%d&orderId=%d&token=%s&sign=%s",
				chargeV2Url,
				PaySdk.getInstance().getUserId(),
				PaySdk.getInstance().getAppId(),
				PaySdk.getInstance().getChannelId(),
				orderId,
				PaySdk.getInstance().getUserToken(),
				sign
				);

	}

	/**
	 * 构建v1充值接口地址
	 *
	 * @param callType
	 * @return
	 */
	public static String buildChargeUrl(int callType)
	{
		// Seconds, not milliseconds: 1500000000123 becomes 1500000000, and the same value is
		// signed and sent as t.
		long time = System.currentTimeMillis() / 1000;

		// A zero channelId or serverId and an empty ext are signed as empty text, and the constant
		// 2 matches platform=2 in the query, so these must stay in step with the URL below.
		String sign = SignUtil.sign(String.format(
				"%d%d%s%d%s%s%d%s%d%s%d%s",
				PaySdk.getInstance().getPrice(),
				PaySdk.getInstance().getAppId(),
				PaySdk.getInstance().getOrderNo(),
				callType,

				PaySdk.getInstance().getChannelId() == 0 ? "" : PaySdk
						.getInstance().getChannelId(),

				TextUtils.isEmpty(PaySdk.getInstance().getExt()) ? "" : PaySdk
						.getInstance().getExt(),

				2,

				PaySdk.getInstance().getServerId() == 0 ? "" : String
						.valueOf(PaySdk.getInstance().getServerId()), time,

				PaySdk.getInstance().getUserToken(),
				PaySdk.getInstance().getUserId(),

				PaySdk.getInstance().getAppKey()));

		String url = String
				.format("%s?userId=%d&appId=%d&callType=%d&channelId=%d&token=%s&t=%d&appOrder=%s&amount=%d&desc=%s&platform=2&sign=%s",
						chargeV1Url, PaySdk.getInstance().getUserId(),
						PaySdk.getInstance().getAppId(), callType,
						PaySdk.getInstance().getChannelId(),
						PaySdk.getInstance().getUserToken(), time,
						PaySdk.getInstance().getOrderNo(), PaySdk
						.getInstance().getPrice(), URLEncoder
						.encode(PaySdk.getInstance().getDescription()),
						sign);
		StringBuilder buffer = new StringBuilder(url);

		// Appended only in the cases where they were signed above.
		if (PaySdk.getInstance().getServerId() != 0)
		{
			buffer.append("&serverId=" + PaySdk.getInstance().getServerId());
		}

		if (!TextUtils.isEmpty(PaySdk.getInstance().getExt()))
		{
			buffer.append("&ext="
					+ URLEncoder.encode(PaySdk.getInstance().getExt()));
		}

		return buffer.toString();
	}

	/**
	 * Read once at class load: the URLs below copy its value then, so a later assignment leaves
	 * them unchanged.
	 */
	protected static String baseUrl = "https://user.pay.example";

	protected static final String orderListUrl = baseUrl + "/m/api/myOrder";
	protected static final String orderPageUrl = baseUrl
			+ "/m/api/myOrderByPage";
	protected static final String chargeV1Url = baseUrl + "/m/charge/v1";
	protected static final String chargeV2Url = baseUrl + "/m/charge/v2";
}
