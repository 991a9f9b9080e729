package com.pelberix.wifi.util;

import android.util.Log;

/**
 * 日志工具：四个级别都交给 android.util.Log。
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
