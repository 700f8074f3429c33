/*
 * Runs one worker thread that loads file thumbnails one at a time from a queue of ThumbInfo items.
 * The worker peeks the queue head and either asks the device for a video thumbnail through
 * DeviceFilesManager or downloads a picture over HTTP. It then waits on mTaskQueue for up to 8000
 * ms before removing that head. The cover listener and the HTTP callback pass data to
 * OnRequestThumbListener and call releaseLock() to end the wait early. mTaskQueue is both the work
 * list and the monitor, and the volatile flags tell waking code which wait the worker is in.
 */
package com.jieli.camera168.thread;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jieli.camera168.model.JL_Error;
import com.jieli.camera168.model.ThumbInfo;
import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.tool.DeviceFilesManager;
import com.jieli.camera168.tool.HttpManager;
import com.jieli.camera168.tool.OnCoverListener;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.JL_Log;
import com.jieli.lib.dv.control.model.MediaInfo;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RequestFileThumb extends Thread {
    private String TAG = this.getClass().getSimpleName();
    /**
     * The head is the item being loaded; it stays queued until its wait ends, so results can be
     * matched against it.
     */
    private final LinkedBlockingQueue<ThumbInfo> mTaskQueue = new LinkedBlockingQueue<>();
    private volatile boolean isLoading = false;
    private OnRequestThumbListener mOnRequestThumbListener;
    /**
     * True only while the worker sits in its untimed wait on an empty queue; putTaskInfo() checks
     * it to decide whether to wake the worker.
     */
    private volatile boolean isWaitingForQueueEmpty = false;
    /**
     * Set under the monitor just before the timed wait(), so a callback blocked in releaseLock()
     * gets the monitor only after the worker is waiting, and then sees this flag set.
     */
    private volatile boolean isWaitingForResult = false;
    private DeviceFilesManager mDeviceFilesManager;
    private OnCoverListener mOnCoverListener = new OnCoverListener() {
        @Override
        public void onStart(int type) {

        }

        @Override
        public void onCoverSuccess(byte[] data, int type, MediaInfo m) {
            if (type == OnCoverListener.TYPE_THUMB) {
                // The result is matched to the queue head, the item being loaded, and forwarded
                // only if it is for that file, so a late answer after the wait is not shown for the
                // next file. Only type 12 is forwarded, and the head is not removed here; run()
                // removes it after its wait ends.
                ThumbInfo it = mTaskQueue.peek();
                if (it != null && m != null && TextUtils.equals(it.getPath(), m.getPath())) {
                    if (mOnRequestThumbListener != null) {
                        mOnRequestThumbListener.onThumbCallback(data, it);
                    }
                }
            } else {
                JL_Log.e(TAG, "Error type=" + type);
            }
        }

        @Override
        public void onCoverFailed(String path, int type, MediaInfo m, JL_Error e) {
            JL_Log.e(TAG, "onCoverFailed: " + "requestPath=" + path + ", " + e.getMessage());
            releaseLock();
        }

        @Override
        public void onStop(int type) {
            releaseLock();
        }

        @Override
        public void onError(int type, JL_Error error) {
            JL_Log.e(TAG, "onError: " + "error= " + error.getMessage());
            releaseLock();
        }
    };

    public RequestFileThumb() {
        mDeviceFilesManager = DeviceFilesManager.getInstance();
    }

    public void setOnRequestThumbListener(OnRequestThumbListener listener) {
        this.mOnRequestThumbListener = listener;
    }

    @Override
    public synchronized void start() {
        // Set before super.start(), so a stopThread() call made before run() begins still stops
        // the loop.
        isLoading = true;
        super.start();
        if (mOnRequestThumbListener != null) {
            mOnRequestThumbListener.onThreadStatus(4081);
        }
    }

    public void putTaskInfo(ThumbInfo info) {
        boolean ret = false;
        try {
            if (info != null) {
                // An item already in the queue, by contains(), is dropped, including the one being
                // loaded, because the head stays queued during its wait.
                if (mTaskQueue.contains(info)) {
                    JL_Log.e(TAG, "It is the same !!!!");
                    return;
                }
                mTaskQueue.put(info);
                ret = true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The worker is woken only when it is idle on an empty queue; while it waits for a result,
        // the new item is taken after that wait ends.
        synchronized (mTaskQueue) {
            if (ret) {
                if (!isWaitingForResult && isWaitingForQueueEmpty) {
                    isWaitingForQueueEmpty = false;
                    mTaskQueue.notify();
                }
            }
        }
    }

    // Not synchronized: run() holds mTaskQueue when it calls the synchronized clearTask().
    public void stopThread() {
        this.isLoading = false;
        releaseLock();
    }

    /**
     * Setting isLoading false also ends the worker loop at its next check; run() calls this on
     * exit to reset the flags and drop the remaining items.
     */
    synchronized public void clearTask() {
        this.isLoading = false;
        this.isWaitingForQueueEmpty = false;
        this.isWaitingForResult = false;
        mTaskQueue.clear();
    }

    /**
     * Wakes the worker from whichever wait it is in. If neither flag is set, the call does
     * nothing.
     */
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
        // The worker holds the monitor for its whole life and gives it up only inside wait(), so
        // the synchronized parts of producers and callbacks run only while it waits.
        synchronized (mTaskQueue) {
            while (isLoading) {
                isWaitingForResult = false;
                if (mTaskQueue.isEmpty()) {
                    isWaitingForQueueEmpty = true;
                    if (mOnRequestThumbListener != null) {
                        mOnRequestThumbListener.onThreadStatus(4083);
                    }
                    try {
                        // Untimed: only putTaskInfo(), stopThread() or a late releaseLock() wakes
                        // it, and the loop then checks isLoading and the queue again.
                        mTaskQueue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    isWaitingForQueueEmpty = false;
                    ThumbInfo info = mTaskQueue.peek();
                    if (info != null) {
                        JL_Log.i(TAG, "isVideo= " + info.isVideoFile() + ", " + info.getPath());
                        if (info.isVideoFile()) {
                            // Asks the device for one thumbnail at offset 0. A successful cover
                            // does not call releaseLock(), so this wait ends on onStop, a failure,
                            // an error or the timeout.
                            mDeviceFilesManager.requestMulitThumb(info.getPath(), 0, 1, mOnCoverListener);
                        } else {
                            loadPictureThumb(true, info);
                        }
                    }
                    isWaitingForResult = true;
                    try {
                        mTaskQueue.wait(8000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The head is removed however the wait ended (result, failure or the 8000 ms
                    // timeout), so each queued item is attempted once.
                    mTaskQueue.poll();
                }
            }
            // Status 4084 is sent before clearTask(), and items still queued are then discarded
            // without any callback.
            if (mOnRequestThumbListener != null) {
                mOnRequestThumbListener.onThreadStatus(4084);
            }
            clearTask();
        }
    }

    private void loadPictureThumb(boolean isRetry, ThumbInfo fileInfo) {
        // Built from the connected client's IP address, port 8080 and the file path.
        String url = CommonUtil.formatUrl(ClientManager.getInstance().getClientConnectedIpAddress(), 8080, fileInfo.getPath());
        JL_Log.w(TAG, "loadPictureThumb=" + url);
        HttpManager.downloadFile(url, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                JL_Log.e(TAG, "ClientManager- onErrorResponse =" + e.getMessage() + ", isRetry=" + isRetry);
                // A failed picture download is retried once. The retry runs with isRetry false, so
                // at most two attempts are made per item. The lock is released only when no retry
                // follows, so the worker waits for the retry instead of moving on.
                if (isRetry) {
                    loadPictureThumb(false, fileInfo);
                } else {
                    releaseLock();
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // For a status other than 200 or a null body, no thumbnail is passed on, but the
                // response is still closed and the wait still ends.
                if (response.code() == 200) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        byte[] data = body.bytes();
                        if (mOnRequestThumbListener != null) {
                            mOnRequestThumbListener.onThumbCallback(data, fileInfo);
                        }
                    }
                }
                response.close();
                releaseLock();
            }
        });
    }


    /**
     * This class posts these calls to no other thread: onThreadStatus runs on start()'s caller and
     * on the worker, and onThumbCallback runs on the thread that delivers the cover or HTTP
     * result.
     */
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
         * @param cover    thumb data
         * @param fileInfo file info
         */
        void onThumbCallback(byte[] cover, ThumbInfo fileInfo);
    }
}
