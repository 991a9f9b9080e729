package com.jieli.lib.stream.util;

import android.util.Log;

/**
 * 日志工具类: the SDK's log calls, passed on to android.util.Log with the caller's tag.
 */
public class Dbug {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
