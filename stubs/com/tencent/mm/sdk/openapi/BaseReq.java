/*
 * Stand-in for the WeChat open SDK (a share and sign-in service, not rebuilt here):
 * the base of a request to WeChat.
 * WeChat is never installed here and nothing is sent.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

    public String transaction;
}
