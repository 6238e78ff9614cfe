/*
 * One tile of an image gallery: a file path and a tile type, where type 0, the int default, marks
 * a picture.
 */
package com.evdavan.sdk.bean;

/**
 * GalleryItem.
 */
public class GalleryItem {

    private String filePath;

    /**
     * 0: picture, 1: the "add" tile.
     */
    private int type;

    public String getFilePath() {
        return filePath;
    }

    public int getType() {
        return type;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setType(int type) {
        this.type = type;
    }
}
