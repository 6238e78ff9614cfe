/*
 * Upload reply: the BaseResult code and message plus the new avatar address, which is null until
 * set.
 */
package com.evdavan.sdk.bean;

/**
 * AvatarUploadResult.
 */
public class AvatarUploadResult extends BaseResult {

    private String avatar; // 头像地址

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
