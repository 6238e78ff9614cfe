/*
 * Holds one forum post or reply as a mutable bean: ids (pid, tid, authorid), author details,
 * message text, a long timestamp and an isReply flag that defaults to false.
 */
package com.evdavan.sdk.bean;

/**
 * Comment 回复信息
 */
public class Comment {
    /**
     * anonymous and number are kept as text exactly as set, with no conversion to boolean or int.
     */
    private String anonymous;
    private String author;
    private int authorid;
    private String message;
    private String number;
    /**
     * A long, unlike the int ids; it is stored as given, with no unit conversion.
     */
    private long dbdateline;
    private int pid;
    private int tid;
    private String avatar;

    // 是否是回复贴
    private boolean isReply = false;

    public String getAnonymous() {
        return anonymous;
    }

    public String getAuthor() {
        return author;
    }

    public int getAuthorid() {
        return authorid;
    }

    public String getAvatar() {
        return avatar;
    }

    public long getDbdateline() {
        return dbdateline;
    }

    public String getMessage() {
        return message;
    }

    public String getNumber() {
        return number;
    }

    public int getPid() {
        return pid;
    }

    public int getTid() {
        return tid;
    }

    public boolean isReply() {
        return isReply;
    }

    public void setAnonymous(String anonymous) {
        this.anonymous = anonymous;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setAuthorid(int authorid) {
        this.authorid = authorid;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setDbdateline(long dbdateline) {
        this.dbdateline = dbdateline;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    /**
     * Pairs with isReply() as the JavaBean boolean property "reply", which is why it is not named
     * setIsReply.
     */
    public void setReply(boolean isReply) {
        this.isReply = isReply;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Comment{");
        sb.append("pid=").append(pid);
        sb.append(", tid=").append(tid);
        sb.append(", author='").append(author).append('\'');
        sb.append(", authorid=").append(authorid);
        sb.append(", message='").append(message).append('\'');
        sb.append(", anonymous='").append(anonymous).append('\'');
        sb.append(", number='").append(number).append('\'');
        sb.append(", dbdateline=").append(dbdateline);
        sb.append(", avatar='").append(avatar).append('\'');
        sb.append(", isReply=").append(isReply);
        sb.append("} ");
        // Appends Object.toString, so the output ends with the class name and hash code.
        sb.append(super.toString());
        return sb.toString();
    }
}
