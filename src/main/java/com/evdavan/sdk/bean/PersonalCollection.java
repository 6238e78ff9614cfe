/*
 * Holds an entry with a tid, a favId, a title and a long time value, behind plain getters and
 * setters.
 */
package com.evdavan.sdk.bean;

public class PersonalCollection {
    private int tid;

    private int favId;

    private String title;

    /**
     * Stored as given; no unit or conversion is applied here.
     */
    private long time;

    public int getFavId() {
        return favId;
    }

    public int getTid() {
        return tid;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public void setFavId(int favId) {
        this.favId = favId;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PersonalCollection{");
        sb.append("tid=").append(tid);
        sb.append(", favId=").append(favId);
        sb.append(", title='").append(title).append('\'');
        sb.append(", time=").append(time);
        sb.append('}');
        return sb.toString();
    }
}
