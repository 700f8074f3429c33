/*
 * Runs tasks after a delay on the main thread through one shared Handler bound to the main looper.
 */
package com.jieli.camera168.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程延时任务
 */
public class HandlerUtil {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable runnable, long delayMillis) {
        sMainHandler.postDelayed(runnable, delayMillis);
    }
}
