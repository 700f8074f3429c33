/*
 * Static helpers that send asynchronous HTTP requests with OkHttp: one downloads a given URL, the
 * other posts a local file to the connected device. Each call builds a new client with a 20 second
 * write timeout, retry on connection failure and body-level logging through HttpLogger. The call
 * is then enqueued, so the Callback runs on an OkHttp worker thread.
 */
package com.jieli.camera168.tool;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.JL_Log;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpManager {
    public static void downloadFile(String url,
                                    Callback callback) {
        // For an empty URL the error is logged and the callback is never invoked.
        if(TextUtils.isEmpty(url)){
            JL_Log.e("downloadFile","url is null");
            return;
        }
        Request request = new Request.Builder().url(url).build();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLogger());
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient okHttpClient = new OkHttpClient()
                .newBuilder()
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(logging)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Here url is a path: CommonUtil.formatUrl joins it with the connected device address and port
     * 8080. Each early return (empty url, missing path, directory, empty formatted URL) exits
     * without calling the callback.
     */
    public static void uploadFile(final String url, String filePath, Callback callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (TextUtils.isEmpty(filePath)) return;
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) return;
        String getUrl = CommonUtil.formatUrl(ClientManager.getInstance().getClientConnectedIpAddress(), 8080, url);
        if (TextUtils.isEmpty(getUrl)) return;
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLogger());
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // The MIME type comes from the extension in the formatted URL, not from the file path;
        // when it is unknown the body is sent with a null media type.
        String mimeType = getMimeType(getUrl);
        RequestBody body = RequestBody.create(mimeType == null ? null : MediaType.parse(mimeType), file);
        Request request = new Request.Builder().url(getUrl).post(body).build();
        OkHttpClient okHttpClient = new OkHttpClient()
                .newBuilder()
                .writeTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(logging)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

    /**
     * An unknown or missing extension gives a null type.
     */
    private static String getMimeType(String url){
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if(extension !=null){
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
