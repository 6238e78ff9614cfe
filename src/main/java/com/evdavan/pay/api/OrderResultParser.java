/*
 * Turns the JSON reply of an order request into an OrderResult, reading code, msg and orderId in
 * that order.
 */
package com.evdavan.pay.api;

import com.evdavan.pay.bean.OrderResult;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrderResultParser
{
	public static OrderResult parseOrderResult(String json)
	{
		OrderResult result = new OrderResult();
		try
		{
			JSONObject jsonObject = new JSONObject(json);
			result.setCode(jsonObject.getInt("code"));
			result.setMsg(jsonObject.getString("msg"));
			result.setOrderId(jsonObject.getInt("orderId"));
		} catch (JSONException e)
		{
			// Fields are set one by one, so a missing msg or orderId leaves the code already read
			// in place.
			e.printStackTrace();
			// an order answer read only in part is no order made
			if (result.getCode() == 0)
			{
				result.setCode(-1);
			}
		}
		return result;
	}
}
