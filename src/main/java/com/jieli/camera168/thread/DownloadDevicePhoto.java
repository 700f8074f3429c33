/*
 * Downloads device files one at a time on a worker thread. run() takes the next ThumbnailInfo from
 * the queue, passes it to DeviceFilesManager with a progress listener, then waits on the queue's
 * monitor until that listener's onStop or onError calls wakeUp(). When the queue is empty the
 * worker waits idle until addDownloadTask() or stopThread() wakes it. Two flags record whether it
 * is idle or awaiting a result, and they decide which notify is sent. After stopThread() the loop
 * exits, clears the queue and reports 4084.
 */
package com.jieli.camera168.thread;

import android.support.annotation.Nullable;

import com.jieli.camera168.model.ThumbnailInfo;
import com.jieli.camera168.tool.DeviceFilesManager;
import com.jieli.camera168.tool.IProgressListener;
import com.jieli.camera168.util.JL_Log;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 从设备下载图片文件
 */
public class DownloadDevicePhoto extends Thread {

    private static String TAG = "DownloadDevicePhoto";

    private IThreadActivityListener mListener;
    /**
     * Loop condition for run(); start() sets it before the thread runs and stopThread() clears it.
     */
    private volatile boolean isDownload;
    /**
     * True while the worker is idle on an empty queue; isWaitForResult is true while it awaits the
     * current file's onStop or onError.
     */
    private volatile boolean isWaiting;
    private volatile boolean isWaitForResult;
    /**
     * Holds pending files and doubles as the monitor the worker waits on; run() holds that monitor
     * except while inside wait().
     */
    private LinkedBlockingQueue<ThumbnailInfo> mDownloadQueue = new LinkedBlockingQueue<>();

    /**
     * onStop and onError both wake the worker, so the next file starts whether the last one
     * succeeded or failed.
     */
    private IProgressListener mIProgressListener = new IProgressListener() {

        @Override
        public void onStart(String filePath) {
        }

        @Override
        public void onStop(String filePath) {
            JL_Log.i(TAG, "mIProgressListener:: onStop = " + filePath);
            wakeUp();
        }

        @Override
        public void onProgress(float progress) {
        }

        @Override
        public void onError(int errorType, String errorMessage) {
            JL_Log.e(TAG, "mIProgressListener:: onError = " + errorMessage);
            wakeUp();
        }
    };

    public DownloadDevicePhoto(@Nullable List<ThumbnailInfo> downloadList, IThreadActivityListener listener) {
        super(TAG);
        mListener = listener;
        addDownloadTask(downloadList);
    }

    @Override
    public synchronized void start() {
        isDownload = true;
        super.start();
        notifyThreadStatus(4081);
    }

    public synchronized void stopThread() {
        isDownload = false;
        // Wakes a waiting worker at once, even while a file is still downloading; the loop then
        // sees the flag cleared and exits.
        wakeUp();
    }

    public boolean isQueueEmpty() {
        // Counts only queued files; the file being downloaded was already polled, so this is true
        // while the last file is still in progress.
        return mDownloadQueue.isEmpty();
    }

    @Override
    public void run() {
        notifyThreadStatus(4083);
        synchronized (mDownloadQueue) {
            while (isDownload) {
                isWaitForResult = false;
                if (!mDownloadQueue.isEmpty()) {
                    isWaiting = false;
                    ThumbnailInfo thumbnailInfo = mDownloadQueue.poll();
                    DeviceFilesManager.getInstance().downloadDeviceFile(thumbnailInfo, mIProgressListener);
                    isWaitForResult = true;
                    try {
                        // Woken by wakeUp() from the progress listener; an interrupt is only
                        // printed and the loop moves on to the next file.
                        mDownloadQueue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    isWaiting = true;
                    // 4083 is reported again each time the queue runs dry.
                    notifyThreadStatus(4083);
                    try {
                        mDownloadQueue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isWaiting = false;
                    }
                }
            }
            isWaiting = false;
            isWaitForResult = false;
            // Files still queued when the thread stops are dropped.
            mDownloadQueue.clear();
            notifyThreadStatus(4084);
        }
    }

    public void addDownloadTask(List<ThumbnailInfo> downloadList) {
        if (downloadList != null && downloadList.size() > 0 && mDownloadQueue != null) {
            for (ThumbnailInfo downloadInfo : downloadList) {
                try {
                    mDownloadQueue.put(downloadInfo);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Only an idle worker is woken; a worker waiting for a result takes the new items
            // after the current file's callback. The flags are read under the queue monitor, which
            // run() holds until it waits, so a worker about to go idle is not missed.
            synchronized (mDownloadQueue) {
                if (isWaiting && !isWaitForResult) {
                    isWaiting = false;
                    mDownloadQueue.notify();
                }
            }
        }
    }

    private void wakeUp() {
        JL_Log.w(TAG, " wakeUp");
        synchronized (mDownloadQueue) {
            // Both flags set sends notifyAll, one flag set sends notify, and with neither set the
            // worker is not waiting, so nothing is sent.
            if (isWaitForResult) {
                if (isWaiting) {
                    mDownloadQueue.notifyAll();
                } else {
                    mDownloadQueue.notify();
                }
            } else {
                if (isWaiting) {
                    mDownloadQueue.notify();
                }
            }
        }
    }

    /**
     * 通知线程状态变化
     *
     * @param status 线程状态
     */
    private void notifyThreadStatus(int status) {
        if (mListener != null) {
            mListener.onActivityStatus(status);
        }
    }
}
