/*
 * Keeps the system media database in step with files on storage. scanFiles asks the media scanner
 * to index a path, and updateToDeleteFile removes the MediaStore rows whose file path equals a
 * deleted file's path. init creates one instance from the Application and later calls reuse it;
 * getInstance returns null until init has run.
 */
package com.jieli.camera168.util;

import android.app.Application;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 媒体库更新：新文件加入 MediaStore，删除的文件从 MediaStore 移除
 */
public class ScanFilesHelper {
    private static final String TAG = "ScanFilesHelper";
    /**
     * volatile so that the double-checked locking in init hands other threads a fully built
     * instance.
     */
    private static volatile ScanFilesHelper instance;
    private final Context mContext;

    private ScanFilesHelper(Context context) {
        mContext = context;
    }

    public static void init(Application application) {
        if (instance == null) {
            synchronized (ScanFilesHelper.class) {
                if (instance == null) {
                    instance = new ScanFilesHelper(application);
                }
            }
        }
    }

    public static ScanFilesHelper getInstance() {
        return instance;
    }

    /**
     * 扫描文件，使其加入媒体库
     */
    public void scanFiles(String path) {
        // Scanning is asynchronous; this method returns at once, and the listener only logs the
        // result.
        MediaScannerConnection.scanFile(mContext, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                JL_Log.i(TAG, "onScanCompleted: " + path + ", uri=" + uri);
            }
        });
    }

    /**
     * 文件已删除，移除其媒体库记录
     */
    public void updateToDeleteFile(String path) {
        // Runs synchronously on the calling thread; count is 0 when no row matched the path.
        int count = mContext.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        JL_Log.i(TAG, "updateToDeleteFile: " + path + ", count=" + count);
    }
}
