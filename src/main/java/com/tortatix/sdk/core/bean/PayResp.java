/*
 * ResponseParser fills orderId from the JSON by field name.
 */
package com.tortatix.sdk.core.bean;

/**
 * 下单结果
 */
public class PayResp extends CommResp {

    private String orderId;

    public String getOrderId() {
        return orderId;
    }
}
