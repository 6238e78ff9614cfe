/*
 * Stand-in for the WeChat open SDK (a share and sign-in service, not rebuilt here):
 * the request that sends a message to a chat or the timeline.
 * WeChat is never installed here and nothing is sent.
 */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
