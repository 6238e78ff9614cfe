/*
 * Describes a forum section, its fid, name and thread/post counts, and is Parcelable so Android
 * can pass it between components. writeToParcel and CREATOR.createFromParcel must handle the
 * fields in the same order and types: int, String, int, int, int.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Section.
 */
public class Section implements Parcelable {
    private int fid;
    private String mForumName;
    private int totalThreads;
    private int totalPosts;
    private int todayPosts;

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the value of the id field.
     *
     * @return The value of the id field.
     */
    public int getFid() {
        return fid;
    }

    /**
     * Returns the value of the forum name field.
     *
     * @return The value of the forum name field.
     */
    public String getForumName() {
        return mForumName;
    }

    public int getTodayPosts() {
        return todayPosts;
    }

    public int getTotalPosts() {
        return totalPosts;
    }

    public int getTotalThreads() {
        return totalThreads;
    }

    // Getter/Setter methods
    public void setFid(int fid) {
        this.fid = fid;
    }

    /**
     * Sets the value of the forum name field.
     *
     * @param forumName the value for the forum name field.
     */
    public void setForumName(String forumName) {
        mForumName = forumName;
    }

    public void setTodayPosts(int todayPosts) {
        this.todayPosts = todayPosts;
    }

    public void setTotalPosts(int totalPosts) {
        this.totalPosts = totalPosts;
    }

    public void setTotalThreads(int totalThreads) {
        this.totalThreads = totalThreads;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Section{");
        sb.append("fid=").append(fid);
        sb.append(", mForumName='").append(mForumName).append('\'');
        sb.append(", totalThreads=").append(totalThreads);
        sb.append(", totalPosts=").append(totalPosts);
        sb.append(", todayPosts=").append(todayPosts);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The write order fid, name, threads, posts, today must match the reads in createFromParcel; a
     * new field has to go into both at the same position, or every later value is read from the
     * wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fid);
        dest.writeString(mForumName);
        dest.writeInt(totalThreads);
        dest.writeInt(totalPosts);
        dest.writeInt(todayPosts);
    }

    /**
     * Android finds this public static field named CREATOR to rebuild Section objects; it fills
     * the private fields directly after the no-argument constructor.
     */
    public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
        @Override
        public final Section createFromParcel(final Parcel in) {
            final Section section = new Section();
            section.fid = in.readInt();
            section.mForumName = in.readString();
            section.totalThreads = in.readInt();
            section.totalPosts = in.readInt();
            section.todayPosts = in.readInt();
            return section;
        }

        @Override
        public final Section[] newArray(final int size) {
            // Returns an array of nulls of the requested size, as the Parcelable contract expects.
            return new Section[size];
        }
    };
}
