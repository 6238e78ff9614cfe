/*
 * Stand-in for the WeChat open SDK (a share and sign-in service, not rebuilt here):
 * the message card (title, description, thumbnail, shared object).
 * WeChat is never installed here and nothing is sent.
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXMediaMessage {

    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    private Bitmap thumbImage;

    public void setThumbImage(Bitmap thumbImage) {
        // Stores the Bitmap as it is, unlike WeChat's SDK, which compresses it into the thumbData
        // bytes.
        this.thumbImage = thumbImage;
    }
}
