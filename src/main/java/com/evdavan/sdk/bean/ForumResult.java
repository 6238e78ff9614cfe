/*
 * Wraps a forum reply as a numeric code plus two message strings.
 */
package com.evdavan.sdk.bean;

/**
 * ForumResult.
 */
public class ForumResult {

    /**
     * A fresh result reports code 1 with empty strings, not null, until the setters overwrite
     * them; nothing here decides which codes mean success.
     */
    private int code = 1; // 返回码

    private String messageStr = "";

    private String messageValue = ""; // 返回值

    public int getCode() {
        return code;
    }

    public String getMessageStr() {
        return messageStr;
    }

    public String getMessageValue() {
        return messageValue;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessageStr(String messageStr) {
        this.messageStr = messageStr;
    }

    public void setMessageValue(String messageValue) {
        this.messageValue = messageValue;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ForumResult{");
        sb.append("code=").append(code);
        sb.append(", messageValue='").append(messageValue).append('\'');
        sb.append(", messageStr='").append(messageStr).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
