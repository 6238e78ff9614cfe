/*
 * Holds the app id and key given to the game: RequestSender sends the id as app_id and appends the
 * key to the signature text, and each channel supplies its own extras.
 */
package com.tortatix.sdk.core.param;

import java.util.HashMap;

/**
 * 初始化参数：渠道核心分配给游戏的appId与appKey，以及各渠道自己的参数
 */
public abstract class InitParams {

    private int commonAppId;
    private String commonAppKey;

    public int getCommonAppId() {
        return commonAppId;
    }

    public void setCommonAppId(int commonAppId) {
        this.commonAppId = commonAppId;
    }

    public String getCommonAppKey() {
        return commonAppKey;
    }

    public void setCommonAppKey(String commonAppKey) {
        this.commonAppKey = commonAppKey;
    }

    public abstract HashMap<String, String> getExtraParams();
}
