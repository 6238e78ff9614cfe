/*
 * Reply envelope holding only a code and a message. msg starts empty rather than null, so a fresh
 * instance prints as BaseResult{code=1, msg=''}.
 */
package com.evdavan.sdk.bean;

/**
 * BaseResult.
 */
public class BaseResult<T> {

    /**
     * Code starts at 1, a failure, so a result nobody filled in is not taken for success.
     */
    private int code = 1; // 返回码

    private String msg = "";

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BaseResult{");
        sb.append("code=").append(code);
        sb.append(", msg='").append(msg).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
