/*
 * Has no setters; ResponseParser fills uid and token from the JSON by field name.
 */
package com.tortatix.sdk.core.bean;

/**
 * 登录验证结果：渠道账号uid与token
 */
public class LoginResp extends CommResp {

    private String uid;
    private String token;

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
