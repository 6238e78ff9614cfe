/*
 * Login check request that RequestSender.send turns into form fields: platUid becomes plat_uid,
 * platToken becomes plat_token, and every extraMap entry becomes its own field; null or empty
 * values are left out.
 */
package com.tortatix.sdk.core.bean;

import java.util.HashMap;

/**
 * 登录验证请求
 */
public class LoginReq {

    private String platUid;
    private String platToken;
    private HashMap<String, String> extraMap;

    public String getPlatUid() {
        return platUid;
    }

    public void setPlatUid(String platUid) {
        this.platUid = platUid;
    }

    public String getPlatToken() {
        return platToken;
    }

    public void setPlatToken(String platToken) {
        this.platToken = platToken;
    }

    public HashMap<String, String> getExtraMap() {
        return extraMap;
    }

    public void setExtraMap(HashMap<String, String> extraMap) {
        this.extraMap = extraMap;
    }
}
