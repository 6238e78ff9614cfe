/*
 * Order data set in one setBasicParams call and read by RequestSender.send. Subclasses supply
 * extras, which RequestSender copies before the named fields so that the named fields win.
 */
package com.tortatix.sdk.core.param;

import java.util.HashMap;

/**
 * 下单参数
 */
public abstract class OrderParams {

    private String appOrder;
    private String money;
    private int serverId;
    private String productName;
    private String productDesc;
    private String ext;
    private String apporderId;

    public void setBasicParams(String appOrder, String money, int serverId, String productName,
            String productDesc, String ext) {
        this.appOrder = appOrder;
        this.money = money;
        this.serverId = serverId;
        this.productName = productName;
        this.productDesc = productDesc;
        this.ext = ext;
    }

    /**
     * 渠道服务器返回的订单号
     */
    public void setApporderId(String apporderId) {
        this.apporderId = apporderId;
    }

    public String getAppOrder() {
        return appOrder;
    }

    public int getMoney() {
        // money is kept as text and parsed on every call: "600" returns 600, while null or
        // non-numeric text throws NumberFormatException.
        return Integer.parseInt(money);
    }

    public int getServerId() {
        return serverId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getExt() {
        return ext;
    }

    public abstract HashMap<String, String> getExtraParams();
}
