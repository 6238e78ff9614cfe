/*
 * Collects a forum member's profile: name, avatar, group, uid, several time values and a list of
 * Credit scores. The time fields are strings stored exactly as given, with no parsing or
 * formatting.
 */
package com.evdavan.sdk.bean;

import java.util.ArrayList;

public class ForumInformation {
    private String userName;

    private String avatar;

    private String userGroup;

    private String registerTime;

    private String onlineTime;

    private String lastVisitTime;

    private String lastPublishTime;

    /**
     * Starts null; the getter returns this same list object, not a copy, so changes made through
     * it show up here.
     */
    private ArrayList<Credit> creditList;

    private int uid;

    public String getAvatar() {
        return avatar;
    }

    public ArrayList<Credit> getCreditList() {
        return creditList;
    }

    public String getLastPublishTime() {
        return lastPublishTime;
    }

    public String getLastVisitTime() {
        return lastVisitTime;
    }

    public String getOnlineTime() {
        return onlineTime;
    }

    public String getRegisterTime() {
        return registerTime;
    }

    public int getUid() {
        return uid;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public String getUserName() {
        return userName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Stores the caller's list by reference.
     */
    public void setCreditList(ArrayList<Credit> creditList) {
        this.creditList = creditList;
    }

    public void setLastPublishTime(String lastPublishTime) {
        this.lastPublishTime = lastPublishTime;
    }

    public void setLastVisitTime(String lastVisitTime) {
        this.lastVisitTime = lastVisitTime;
    }

    public void setOnlineTime(String onlineTime) {
        this.onlineTime = onlineTime;
    }

    public void setRegisterTime(String registerTime) {
        this.registerTime = registerTime;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ForumInformation{");
        sb.append("userName='").append(userName).append('\'');
        sb.append(", avatar='").append(avatar).append('\'');
        sb.append(", userGroup='").append(userGroup).append('\'');
        sb.append(", registerTime='").append(registerTime).append('\'');
        sb.append(", onlineTime='").append(onlineTime).append('\'');
        sb.append(", lastVisitTime='").append(lastVisitTime).append('\'');
        sb.append(", lastPublishTime='").append(lastPublishTime).append('\'');
        // Appending the list calls ArrayList.toString, which prints each Credit through its own
        // toString, or "null" when no list was set.
        sb.append(", creditList=").append(creditList);
        sb.append(", uid=").append(uid);
        sb.append('}');
        return sb.toString();
    }
}
