/*
 * Uid and token from the channel's own login, set together by setBasicParams, plus
 * channel-specific extras from subclasses.
 */
package com.tortatix.sdk.core.param;

import java.util.HashMap;

/**
 * 登录参数：渠道(平台)登录后得到的uid与token，交给渠道服务器验证
 */
public abstract class LoginParams {

    protected String channelUid;
    protected String channelToken;

    public void setBasicParams(String uid, String token) {
        this.channelUid = uid;
        this.channelToken = token;
    }

    public String getChannelUid() {
        return channelUid;
    }

    public String getChannelToken() {
        return channelToken;
    }

    public abstract HashMap<String, String> getExtraParams();
}
