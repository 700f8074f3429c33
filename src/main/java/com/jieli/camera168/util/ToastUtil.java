/*
 * Shows short or long toasts from any thread, using the application from MainApplication rather
 * than an activity. On the main thread the toast is shown at once. From other threads the same
 * work is posted to a Handler on the main looper, because a toast must be created on a thread that
 * has a looper.
 */
package com.jieli.camera168.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jieli.camera168.MainApplication;

/**
 * Toast 工具，总是在主线程显示
 */
public class ToastUtil {
    private static final String TAG = "ToastUtil";
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void showToastShort(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void showToastShort(int resId) {
        show(MainApplication.getApplication().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToastLong(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    public static void showToastShortAndLog(String msg) {
        JL_Log.i(TAG, msg);
        show(msg, Toast.LENGTH_SHORT);
    }

    private static void show(final String msg, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(MainApplication.getApplication(), msg, duration).show();
        } else {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainApplication.getApplication(), msg, duration).show();
                }
            });
        }
    }
}
