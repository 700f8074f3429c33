/*
 * Runs once on its own thread to trim the thumbnail cache. It sums the sizes of the regular files
 * directly inside each thumbnail directory under the app's root path. When the total is over 200
 * MB, it deletes files oldest-modified first until the total falls to the limit or stopClear is
 * called. The optional listener is told 4081 after start, 4082 when run begins and 4084 when it
 * ends.
 */
package com.jieli.camera168.thread;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.JL_Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 清理缩略图缓存的线程：所有 .thumbnail 目录的总大小超过上限时，从最旧的文件开始删除
 */
public class ClearThumbTask extends Thread {
    private static final String TAG = "ClearThumbTask";
    /** 缩略图缓存上限 200MB */
    private static final long MAX_CACHE_SIZE = 200L * 1024 * 1024;

    private final IThreadActivityListener mListener;
    private volatile boolean isStop;

    public ClearThumbTask(IThreadActivityListener listener) {
        super(TAG);
        mListener = listener;
    }

    @Override
    public synchronized void start() {
        super.start();
        // Reported from the caller's thread right after the worker is launched, so it can arrive
        // after 4082 from the worker.
        notifyThreadStatus(4081);
    }

    /**
     * 停止清理
     */
    public void stopClear() {
        isStop = true;
    }

    @Override
    public void run() {
        notifyThreadStatus(4082);
        String root = FileUtil.splicingFilePath(MainApplication.getApplication().getPackageName(), null, null, null);
        List<File> files = new ArrayList<>();
        long totalSize = 0;
        List<String> dirs = FileUtil.queryThumbDirPath(root);
        if (dirs != null) {
            for (String dir : dirs) {
                File[] children = new File(dir).listFiles();
                // listFiles returns null for a missing or unreadable directory, which is skipped
                // instead of failing the scan.
                if (children == null) continue;
                for (File file : children) {
                    // Only regular files one level down are counted; subdirectories and their
                    // contents are ignored.
                    if (file.isFile()) {
                        files.add(file);
                        totalSize += file.length();
                    }
                }
            }
        }
        JL_Log.i(TAG, "thumbnail cache size=" + totalSize + ", files=" + files.size());
        if (totalSize > MAX_CACHE_SIZE) {
            // Sorting ascending by lastModified puts the oldest files first, so they are deleted
            // first.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File file : files) {
                // Example: with 210 MB in the cache, deleting a 6 MB file and then a 5 MB file
                // leaves 199 MB, so the loop stops before the third. stopClear ends the loop
                // between two deletions.
                if (isStop || totalSize <= MAX_CACHE_SIZE) break;
                long length = file.length();
                // The length is read before deleting and subtracted only when the delete succeeds,
                // so a file that cannot be removed still counts toward the total.
                if (file.delete()) {
                    totalSize -= length;
                }
            }
            JL_Log.i(TAG, "thumbnail cache size after clear=" + totalSize);
        }
        notifyThreadStatus(4084);
    }

    private void notifyThreadStatus(int status) {
        if (mListener != null) {
            mListener.onActivityStatus(status);
        }
    }
}
