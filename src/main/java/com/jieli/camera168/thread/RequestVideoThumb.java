package com.jieli.camera168.thread;

import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.model.JL_Error;
import com.jieli.camera168.tool.DeviceFilesManager;
import com.jieli.camera168.tool.OnCoverListener;
import com.jieli.camera168.util.JL_Log;
import com.jieli.lib.dv.control.model.MediaInfo;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * This worker thread loads video thumbnails one at a time. It keeps a small backlog so recent
 * requests win over stale ones, and it reports the same status codes 4081 to 4084.
 */
public class RequestVideoThumb extends Thread {
    private String tag = this.getClass().getSimpleName();
    private final LinkedBlockingQueue<FileInfo> mTaskQueue = new LinkedBlockingQueue<>();
    private volatile boolean isLoading = false;
    private OnRequestThumbListener mOnRequestThumbListener;
    private volatile boolean isWaitingForQueueEmpty = false;
    private volatile boolean isWaitingForResult = false;
    /**
     * The item being loaded; it is taken off the queue when its request is sent.
     */
    private volatile FileInfo mLoadingInfo;
    private DeviceFilesManager mDeviceFilesManager;
    private OnCoverListener mOnCoverListener = new OnCoverListener() {
        @Override
        public void onStart(int type) {

        }

        @Override
        public void onCoverSuccess(byte[] data, int type, MediaInfo m) {
            if (type == OnCoverListener.TYPE_THUMB) {
                // The cover is paired with the item being loaded, and its MediaInfo is passed on.
                // Results of any type other than 12 are ignored without a log entry.
                FileInfo it = mLoadingInfo;
                if (it != null) {
                    if (mOnRequestThumbListener != null) {
                        mOnRequestThumbListener.onThumbCallback(data, it, m);
                    }
                }
            }
        }

        @Override
        public void onCoverFailed(String path, int type, MediaInfo m, JL_Error e) {
            releaseLock();
        }

        @Override
        public void onStop(int type) {
            releaseLock();
        }

        @Override
        public void onError(int type, JL_Error error) {
            releaseLock();
        }
    };

    public RequestVideoThumb() {
        mDeviceFilesManager = DeviceFilesManager.getInstance();
    }

    public void setOnRequestThumbListener(OnRequestThumbListener listener) {
        this.mOnRequestThumbListener = listener;
    }

    @Override
    public synchronized void start() {
        // isLoading is set before super.start(), so the run loop never sees false at its start.
        isLoading = true;
        super.start();
        if (mOnRequestThumbListener != null) {
            mOnRequestThumbListener.onThreadStatus(4081);
        }
    }

    public void putTaskInfo(FileInfo info) {
        boolean ret = false;
        try {
            if (info != null) {
                // The backlog is capped by dropping the queue head when more than 3 items are
                // queued. The item being loaded is no longer in the queue, so only a waiting item
                // is removed.
                if (mTaskQueue.size() > 3) {
                    mTaskQueue.poll();
                }
                mTaskQueue.put(info);
                ret = true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (mTaskQueue) {
            if (ret) {
                // The idle worker is woken only when it is not waiting for a result. Waking it
                // during a result wait would cut short the current load.
                if (!isWaitingForResult && isWaitingForQueueEmpty) {
                    isWaitingForQueueEmpty = false;
                    mTaskQueue.notify();
                }
            }
        }
    }

    synchronized public void stopThread() {
        this.isLoading = false;
        releaseLock();
    }

    synchronized public void clearTask() {
        mTaskQueue.clear();
        // The item being loaded is off the queue; it is dropped too, so its late cover is not shown.
        mLoadingInfo = null;
    }

    private void releaseLock() {
        synchronized (mTaskQueue) {
            if (isWaitingForResult) {
                if (isWaitingForQueueEmpty) {
                    mTaskQueue.notifyAll();
                } else {
                    mTaskQueue.notify();
                }
            } else {
                if (isWaitingForQueueEmpty) {
                    mTaskQueue.notify();
                }
            }
        }
    }

    @Override
    public void run() {
        if (mOnRequestThumbListener != null) {
            mOnRequestThumbListener.onThreadStatus(4082);
        }
        synchronized (mTaskQueue) {
            while (isLoading) {
                isWaitingForResult = false;
                if (mTaskQueue.isEmpty()) {
                    isWaitingForQueueEmpty = true;
                    if (mOnRequestThumbListener != null) {
                        mOnRequestThumbListener.onThreadStatus(4083);
                    }
                    try {
                        mTaskQueue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    isWaitingForQueueEmpty = false;
                    FileInfo info = mTaskQueue.poll();
                    mLoadingInfo = info;
                    // Unlike RequestFileThumb, the thumbnail is requested at the file's own offset
                    // rather than at 0.
                    if (info != null)
                        mDeviceFilesManager.requestMulitThumb(info.getPath(), info.getOffset(), 1, mOnCoverListener);
                    isWaitingForResult = true;
                    try {
                        // The wait is capped at 8000 ms per item. The next item is then taken
                        // whether or not a cover arrived.
                        mTaskQueue.wait(8000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // On exit, the state is reset inline while still holding the queue lock, and pending
            // tasks are discarded.
            JL_Log.e(tag, "RequestVideoThumb exit.... isLoading" + isLoading);
            isLoading = false;
            isWaitingForQueueEmpty = false;
            isWaitingForResult = false;
            mTaskQueue.clear();
            if (mOnRequestThumbListener != null) {
                mOnRequestThumbListener.onThreadStatus(4084);
            }
        }
    }

    public interface OnRequestThumbListener {
        /**
         * Request Thumb status change callback
         *
         * @param status thread status code
         */
        void onThreadStatus(int status);

        /**
         * Request Thumb result callback
         *
         * @param cover:     thumb data
         * @param fileInfo:  file info
         * @param mediaInfo: media info
         */
        void onThumbCallback(byte[] cover, FileInfo fileInfo, MediaInfo mediaInfo);
    }
}
