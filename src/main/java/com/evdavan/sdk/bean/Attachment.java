/*
 * Data holder for one attachment: a numeric id, a name, the file's url, a thumbnail url and an int
 * image state. Fields start as 0 or null, and no method checks them.
 */
package com.evdavan.sdk.bean;

/**
 * Attachment.
 */
public class Attachment {

    private int id;

    private String name;

    private String url;

    private String thumbUrl;

    /**
     * Held as an int rather than a boolean; this class gives no meaning to any value.
     */
    private int imageStateValue; // 是否图片

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public int getImageStateValue() {
        return imageStateValue;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setImageStateValue(int imageStateValue) {
        this.imageStateValue = imageStateValue;
    }
}
