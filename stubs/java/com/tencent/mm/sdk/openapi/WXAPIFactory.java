/*
 * Stand-in for the outside WeChat SDK (com.tencent.mm.sdk.openapi.WXAPIFactory), which no package
 * registry serves. A plain stand-in: the api it makes answers as the real one does when WeChat is
 * not installed on the phone: registerApp returns false, and sendReq sends nothing, logs that it
 * sent nothing, and returns false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXFileObject;

public class WXAPIFactory {
    private static final String tag = "WXAPIFactory";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.w(tag, "registerApp " + id + ": WeChat is not installed, not registered");
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                String what = req == null ? "null" : req.transaction;
                if (req instanceof SendMessageToWX.Req) {
                    SendMessageToWX.Req send = (SendMessageToWX.Req) req;
                    if (send.message != null) {
                        what += ", title " + send.message.title;
                        if (send.message.mediaObject instanceof WXFileObject) {
                            what += ", file " + ((WXFileObject) send.message.mediaObject).filePath;
                        }
                    }
                    what += ", scene " + send.scene;
                }
                Log.w(tag, "sendReq (" + what + "): WeChat is not installed, sent nothing");
                return false;
            }
        };
    }
}
