package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Theme.
 *
 */
public class Theme implements Parcelable {

    private int id;

    private String title;

    private String publishName;

    private long publishTime;

    /**
     * Kept as a string, so it is printed and parcelled as given.
     */
    private String commentNum;

    /**
     * Returns the value of the commentNum field.
     * @return The value of the commentNum field.
     */
    public String getCommentNum() {
        return commentNum;
    }

    /**
     * Returns the value of the id field.
     * @return The value of the id field.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the value of the publishName field.
     * @return The value of the publishName field.
     */
    public String getPublishName() {
        return publishName;
    }

    /**
     * Returns the value of the publishTime field.
     * @return The value of the publishTime field.
     */
    public long getPublishTime() {
        return publishTime;
    }

    /**
     * Returns the value of the title field.
     * @return The value of the title field.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the commentNum field.
     * @param commentNum the value for the commentNum field.
     */
    public void setCommentNum(String commentNum) {
        this.commentNum = commentNum;
    }

    /**
     * Sets the value of the id field.
     * @param id the value for the id field.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Sets the value of the publishName field.
     * @param publishName the value for the publishName field.
     */
    public void setPublishName(String publishName) {
        this.publishName = publishName;
    }

    /**
     * Sets the value of the publishTime field.
     * @param publishTime the value for the publishTime field.
     */
    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    /**
     * Sets the value of the title field.
     * @param title the value for the title field.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Theme{");
        sb.append("id=").append(id);
        sb.append(", title='").append(title).append('\'');
        sb.append(", publishName='").append(publishName).append('\'');
        sb.append(", publishTime=").append(publishTime);
        sb.append(", commentNum='").append(commentNum).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the parcel format. publishTime goes out with writeLong, so reading it
        // with readInt would misread every later field.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(publishName);
        dest.writeLong(publishTime);
        // A new field must be added at the same position here and in createFromParcel.
        dest.writeString(commentNum);
    }

    /**
     * Android finds this field by the name CREATOR to rebuild a Theme.
     */
    public static final Parcelable.Creator<Theme> CREATOR = new Parcelable.Creator<Theme>() {
        @Override
        public final Theme createFromParcel(final Parcel in) {

            final Theme theme = new Theme();
            // Reads in the write order: int, string, string, long, string.
            theme.id = in.readInt();
            theme.title = in.readString();
            theme.publishName = in.readString();
            theme.publishTime = in.readLong();
            theme.commentNum = in.readString();

            return theme;
        }

        @Override
        public final Theme[] newArray(final int size) {
            return new Theme[size];
        }
    };
}
