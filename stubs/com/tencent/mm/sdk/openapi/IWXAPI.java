/*
 * Stand-in for the WeChat open SDK (a share and sign-in service, not rebuilt here):
 * the API the app registers with and sends through.
 * WeChat is never installed here and nothing is sent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /** The API level of the installed WeChat; 0 when there is none. */
    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);
}
