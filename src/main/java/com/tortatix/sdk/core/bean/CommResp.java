/*
 * Common part of server replies, filled by ResponseParser: code 0 means success, ResponseParser
 * sets -1 for no reply and -2 for an unreadable one, and msg carries the text.
 */
package com.tortatix.sdk.core.bean;

/**
 * 服务器返回的公共部分：code为0表示成功
 */
public class CommResp {

    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
