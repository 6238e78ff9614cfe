/*
 * Stand-in for the WeChat open SDK (a share and sign-in service, not rebuilt here):
 * a web page link to share.
 * WeChat is never installed here and nothing is sent.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {

    public String webpageUrl;

    public boolean checkArgs() {
        // Any non-empty URL passes here, unlike WeChat's SDK, which also rejects an over-long URL.
        return webpageUrl != null && webpageUrl.length() > 0;
    }
}
