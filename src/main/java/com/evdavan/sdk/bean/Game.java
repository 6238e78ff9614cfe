/*
 * Game record: icon, name, app id, user id, ip and creation time. Only icon has a getter, so the
 * other values can be set here but not read back through this class.
 */
package com.evdavan.sdk.bean;

/**
 * Game.
 */
public class Game {

    private String icon;

    private String name;

    private int appId;

    private int userId;

    private String ip;

    private String createTime;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
