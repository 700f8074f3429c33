/*
 * Sends OkHttp logging-interceptor output to JL_Log under the "okHttp" tag, but only while the
 * static flag set by setLog is true. The flag is shared by every instance and starts false.
 */
package com.jieli.camera168.tool;

import android.support.annotation.NonNull;

import com.jieli.camera168.util.JL_Log;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogger implements HttpLoggingInterceptor.Logger{

    private static boolean isLog;

    public static void setLog(boolean isLog) {
        HttpLogger.isLog = isLog;
    }

    @Override
    public void log(@NonNull String message) {
        if (isLog) {
            JL_Log.i("okHttp", message);
        }
    }
}
