/*
 * Thin wrapper over android.util.Log at four levels. String.valueOf turns a null message into the
 * text "null", so Log never receives null.
 */
package com.jieli.camera168.util;

import android.util.Log;

/**
 * 日志工具
 */
public class JL_Log {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
