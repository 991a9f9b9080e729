/*
 * Stand-in for the outside push-service SDK (com.igexin.sdk.PushManager), which no package
 * registry serves. A plain stand-in: there is no push server to register with, so the client
 * never registers and getClientid answers null, as the real SDK does before its registration has
 * succeeded (SplishActivity then leaves "cid" empty and asks again on a later launch).
 */
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final String tag = "PushManager";
    private static PushManager instance;

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /** Starts the push client; with no push server reachable it stays unregistered. */
    public void initialize(Context context) {
        Log.i(tag, "initialize: " + context.getPackageName() + ", no push server, client stays unregistered");
    }

    /** The client id the push server gave at registration: null, as no registration happened. */
    public String getClientid(Context context) {
        Log.i(tag, "getClientid: not registered, no client id");
        return null;
    }
}
