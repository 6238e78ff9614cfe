/*
 * Order reply: the BaseResult fields with an untyped payload, plus the platform order id.
 */
package com.evdavan.pay.bean;

/**
 * Answer of the order request: the platform's order id.
 */
public class OrderResult extends BaseResult<Object> {

	private long orderId;

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}
}
