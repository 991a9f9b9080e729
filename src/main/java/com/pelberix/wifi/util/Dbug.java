package com.pelberix.wifi.util;

/**
 * 日志工具：the app's log calls, the same as the SDK's (四个级别都交给 android.util.Log)。
 */
public class Dbug extends com.jieli.lib.stream.util.Dbug {
}
