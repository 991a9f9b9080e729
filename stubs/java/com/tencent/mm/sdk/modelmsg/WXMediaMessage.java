/*
 * Stand-in for the outside WeChat SDK (com.tencent.mm.sdk.modelmsg.WXMediaMessage), which no
 * package registry serves. The message a share request carries; only the members the app uses.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public String title;
    public IMediaObject mediaObject;

    /** What a message carries (a file, for the app). */
    public interface IMediaObject {
    }
}
