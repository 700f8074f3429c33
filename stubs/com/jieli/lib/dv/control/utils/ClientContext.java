/* Stand-in for the camera maker's SDK (com.jieli.lib.dv.control) ClientContext: written for this project. */
package com.jieli.lib.dv.control.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public class ClientContext {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        sMainHandler.post(runnable);
    }
}
