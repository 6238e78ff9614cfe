/*
 * One share choice: a drawable id and a text fixed at construction, plus a click listener that is
 * null until set and can be replaced later.
 */
package com.evdavan.sdk.bean;

import android.view.View;

/**
 * ShareMethod.
 */
public class ShareMethod {

    private int icon; // drawable id

    private String description;

    private View.OnClickListener onClickListener;

    public ShareMethod(int icon, String description) {
        this.icon = icon;
        this.description = description;
    }

    public int getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
