/*
 * Stand-in for the WeChat open SDK (a share and sign-in service, not rebuilt here):
 * the callback that receives what WeChat hands back.
 * WeChat is never installed here and nothing is sent.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
