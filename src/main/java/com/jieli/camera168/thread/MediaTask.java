/*
 * Queues media requests onto one HandlerThread, so they are handled one at a time in arrival
 * order. Each download is added to a running set, passed to DeviceFilesManager, and answered
 * through reply, which sends a result only while the task is still in that set. tryToStopTask
 * clears both the message queue and the set, so results from downloads already under way are
 * dropped. The thread must be started before the first task, because the handler is built on its
 * looper.
 */
package com.jieli.camera168.thread;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.model.MediaTaskInfo;
import com.jieli.camera168.tool.DeviceFilesManager;
import com.jieli.camera168.tool.IProgressListener;
import com.jieli.camera168.tool.OnResponseListener;
import com.jieli.camera168.util.JL_Code;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.ScanFilesHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 媒体任务线程：按顺序处理 MediaTaskInfo。
 * <p>
 * 操作 163：下载设备文件，结果以 Message(what=83) 回复任务的监听器，arg1 为 1 下载完成、2 文件已存在、
 * 0 失败（arg2 错误码，obj 错误描述）。
 */
public class MediaTask extends HandlerThread {
    private static final String TAG = "MediaTask";
    public static final int OP_DOWNLOAD = 163;
    public static final int MSG_RESULT = 83;
    private static final int MSG_TASK = 1;

    private Handler mHandler;
    /** 已开始、尚未返回结果的任务 */
    private final Set<MediaTaskInfo> mRunningTasks = new HashSet<>();

    public MediaTask(Context context, String name) {
        super(name);
    }

    private synchronized Handler getHandler() {
        if (mHandler == null) {
            // Created lazily under the method's lock, so only one handler is built. getLooper
            // waits until the started thread is looping and returns null if the thread was never
            // started.
            mHandler = new Handler(getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == MSG_TASK) {
                        handleTask((MediaTaskInfo) msg.obj);
                    }
                    // Returns true so that messages with any other what value are consumed here
                    // and not passed on.
                    return true;
                }
            });
        }
        return mHandler;
    }

    /**
     * 加入任务
     */
    public void tryToStartTask(MediaTaskInfo info) {
        if (info == null) return;
        getHandler().obtainMessage(MSG_TASK, info).sendToTarget();
    }

    /**
     * 取消等待中的任务，正在进行的任务不再回复结果
     */
    public void tryToStopTask() {
        // Removes only queued tasks. A download already inside handleTask keeps going, but
        // clearing the set below suppresses its reply.
        getHandler().removeMessages(MSG_TASK);
        synchronized (mRunningTasks) {
            mRunningTasks.clear();
        }
    }

    /**
     * 释放：清空任务和监听
     */
    public void release() {
        // Does the same as tryToStopTask; the thread and its looper keep running.
        tryToStopTask();
    }

    private void handleTask(final MediaTaskInfo task) {
        JL_Log.i(TAG, "handleTask: " + task);
        switch (task.getOp()) {
            case OP_DOWNLOAD:
                final FileInfo info = task.getInfo();
                // The task is added before the download starts, so even a callback that fires at
                // once finds it in the set. The set uses identity equality, so two separate
                // requests for the same file are tracked apart.
                synchronized (mRunningTasks) {
                    mRunningTasks.add(task);
                }
                DeviceFilesManager.getInstance().downloadDeviceFile(info, new IProgressListener() {
                    @Override
                    public void onStart(String url) {
                        JL_Log.i(TAG, "download start: " + url);
                    }

                    @Override
                    public void onProgress(float progress) {
                    }

                    @Override
                    public void onStop(String savePath) {
                        JL_Log.i(TAG, "download finish: " + savePath);
                        ScanFilesHelper scanFilesHelper = ScanFilesHelper.getInstance();
                        if (scanFilesHelper != null) {
                            scanFilesHelper.scanFiles(savePath);
                        }
                        // Only pictures are added to FileScanner; videos and a null info are
                        // skipped.
                        if (info != null && !info.isVideo()) {
                            FileScanner.getInstance().addPictureFile(new File(savePath));
                        }
                        // arg1 1 means the download finished, and obj carries the saved path.
                        reply(task, 1, 0, savePath);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        JL_Log.w(TAG, "download error: " + code + ", " + msg);
                        // Example: an error code equal to JL_Code.CODE_FILE_IS_EXIST yields arg1
                        // 2, and any other code yields arg1 0. In both cases the code goes in arg2
                        // and the message in obj.
                        reply(task, code == JL_Code.CODE_FILE_IS_EXIST ? 2 : 0, code, msg);
                    }
                });
                break;
            default:
                JL_Log.w(TAG, "unknown op: " + task.getOp());
                break;
        }
    }

    private void reply(MediaTaskInfo task, int arg1, int arg2, Object obj) {
        synchronized (mRunningTasks) {
            // Removing under the lock makes each task reply at most once, and silently drops
            // replies for tasks cleared by tryToStopTask.
            if (!mRunningTasks.remove(task)) return;
        }
        OnResponseListener<Message> listener = task.getListener();
        if (listener != null) {
            // A pooled Message handed over to the listener; it is not recycled here.
            Message message = Message.obtain();
            message.what = MSG_RESULT;
            message.arg1 = arg1;
            message.arg2 = arg2;
            message.obj = obj;
            listener.response(message);
        }
    }
}
