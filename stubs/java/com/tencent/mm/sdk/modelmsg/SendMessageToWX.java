/*
 * Stand-in for the outside WeChat SDK (com.tencent.mm.sdk.modelmsg.SendMessageToWX), which no
 * package registry serves. Only the share request the app builds.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        /** 0: a chat (session). */
        public int scene;
    }
}
