/*
 * Stand-in for the outside WeChat SDK (com.tencent.mm.sdk.modelmsg.WXFileObject), which no
 * package registry serves. A file to share; only the members the app uses.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXFileObject implements WXMediaMessage.IMediaObject {
    public String filePath;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
