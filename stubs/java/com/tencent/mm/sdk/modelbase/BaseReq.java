/*
 * Stand-in for the outside WeChat SDK (com.tencent.mm.sdk.modelbase.BaseReq), which no package
 * registry serves. The base of the requests IWXAPI.sendReq takes; only the members the app uses.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    /** The caller's id for this request. */
    public String transaction;
}
