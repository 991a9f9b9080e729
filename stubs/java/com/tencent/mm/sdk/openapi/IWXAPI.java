/*
 * Stand-in for the outside WeChat SDK (com.tencent.mm.sdk.openapi.IWXAPI), which no package
 * registry serves. Only the calls the app makes; see WXAPIFactory for what answers them.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    /** Registers the app id with WeChat; false when that could not be done. */
    boolean registerApp(String appId);

    /** Hands a request to WeChat; false when nothing was sent. */
    boolean sendReq(BaseReq req);
}
