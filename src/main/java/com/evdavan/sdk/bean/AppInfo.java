/*
 * Holds an app's numeric id, key and channel id behind plain getters and setters.
 */
package com.evdavan.sdk.bean;

public class AppInfo {

    private int appId;

    /**
     * Starts as an empty string rather than null, so callers see "" until it is set; the int
     * fields start at 0.
     */
    private String appKey = "";

    private int channelId;

    public int getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AppInfo{");
        sb.append("appId=").append(appId);
        sb.append(", appKey='").append(appKey).append('\'');
        sb.append(", channelId=").append(channelId);
        sb.append("} ");
        sb.append(super.toString());
        return sb.toString();
    }
}
