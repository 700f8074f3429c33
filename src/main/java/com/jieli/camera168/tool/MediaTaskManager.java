/*
 * Holds one shared MediaTask worker thread for the app: create starts it, the two tryTo methods
 * forward stop and start requests to it, and release shuts it down and drops the reference.
 */
package com.jieli.camera168.tool;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.model.MediaTaskInfo;
import com.jieli.camera168.thread.MediaTask;

public final class MediaTaskManager {
    private static MediaTaskManager sInstance;

    public static MediaTaskManager getInstance() {
        if (sInstance == null) {
            sInstance = new MediaTaskManager();
        }
        return sInstance;
    }

    private MediaTask mediaTask;

    public void create() {
        // A new thread is built and started only when none exists or the old one was interrupted;
        // until create runs, the tryTo methods silently do nothing.
        if (mediaTask == null || mediaTask.isInterrupted()) {
            mediaTask = new MediaTask(MainApplication.getApplication(), "media_task");
            mediaTask.start();
        }
    }

    public void tryToStopTask() {
        if (mediaTask != null) {
            mediaTask.tryToStopTask();
        }
    }

    public void tryToStartTask(MediaTaskInfo info) {
        if (mediaTask != null) {
            mediaTask.tryToStartTask(info);
        }
    }

    public void release() {
        if (mediaTask != null) {
            mediaTask.release();
            mediaTask.interrupt();
            mediaTask.quit();
        }
        // Cleared so the next create builds and starts a fresh thread.
        mediaTask = null;
    }
}
