/*
 * Mutable holder of one uid and token; LibCore keeps a single instance, and both read null until
 * set.
 */
package com.tortatix.sdk.core.bean;

/**
 * 当前渠道账号
 */
public class UserAccount {

    private String userId;
    private String token;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
