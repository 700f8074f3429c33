/*
 * Scans local directory trees for photos and videos on one background looper thread, kept as a
 * process-wide singleton. Each request method posts a message delayed 200 ms and first removes any
 * still-pending request of the same kind. handleMessage then walks the tree to folders named by
 * the target, builds FileInfo entries from the .jpg and .mp4 names, sorts them newest first and
 * answers through the Response callback. The two lists are shared with the getters and with
 * addPictureFile and addVideoFile, all synchronized on this object. quit() drops pending work and
 * the singleton.
 */
package com.jieli.camera168.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.util.JL_Log;
import com.jieli.lib.dv.control.connect.response.Response;

import java.io.File;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 文件扫描器线程
 */
public final class FileScanner extends HandlerThread implements Handler.Callback {

    private static String tag = FileScanner.class.getSimpleName();

    /**
     * single instance
     */
    private static FileScanner instance = null;

    /**
     * Names are lower-cased before matching, so ".JPG" and ".MP4" files match as well.
     */
    private static String FILTER_JPG = ".jpg";
    private static String FILTER_MP4 = ".mp4";

    /**
     * Replaced by a new list at each scan of its kind; readers get it through the synchronized
     * getters.
     */
    private List<FileInfo> mVideoList = new ArrayList<>();
    private List<FileInfo> mPictureList = new ArrayList<>();

    /**
     * Bound to this thread's looper, so every scan runs on this thread, one at a time.
     */
    private Handler mWorkerHandler;

    private static final int MSG_REQ_PICTURE = 100;
    private static final int MSG_REQ_VIDEO = 101;
    private static final int MSG_REQ_MEDIA = 102;
    private static final String FILE_PATH = "file_path";
    private static final String FILE_TARGET = "target_dir";

    /**
     * The first call creates the instance, and with it starts the scanning thread.
     */
    public static FileScanner getInstance() {
        if (instance == null) {
            synchronized (FileScanner.class) {
                if (instance == null) {
                    instance = new FileScanner();
                }
            }
        }
        return instance;
    }

    private FileScanner() {
        super("FileScanner");
        // Must come before getLooper(): HandlerThread.getLooper() returns null if the thread has
        // not started, and otherwise blocks until the looper is ready.
        start();
        mWorkerHandler = new Handler(this.getLooper(), this);
    }

    @Override
    protected void onLooperPrepared() {

    }

    /**
     * Recurses until it reaches directories whose name equals target and reads only those, without
     * descending into them; for root/a/DCIM with target "DCIM", only root/a/DCIM is read.
     */
    private boolean scanMediaFile(File directory, String target) {
        if (directory.isDirectory()) {
            if (target.equals(directory.getName())) {
                File[] files = directory.listFiles(new MediaFileFilter());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        String fileName = f.getName().toLowerCase();
                        if (fileName.endsWith(FILTER_MP4)) {
                            addVideo(f, simpleDateFormat);
                        } else if (fileName.endsWith(FILTER_JPG)) {
                            addPicture(f, simpleDateFormat);
                        }
                    }
                }
            } else {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            scanMediaFile(f, target);
                        }
                    }
                }
            }
            // True whenever the path is a directory, even if nothing was found; false only for a
            // non-directory.
            return true;
        }
        return false;
    }

    /**
     * Appends one picture and re-sorts; being synchronized, it cannot interleave with a scan in
     * handleMessage.
     */
    public synchronized void addPictureFile(File file) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        addPicture(file, simpleDateFormat);
        Collections.sort(mPictureList, new SortByCreateTime());
    }

    /**
     * Passes isNewFile true, so the entry is marked as newly downloaded.
     */
    public synchronized void addVideoFile(File file) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        addVideo(file, true, simpleDateFormat);
        Collections.sort(mVideoList, new SortByCreateTime());
    }

    private void addPicture(File file, SimpleDateFormat simpleDateFormat) {
        FileInfo fileModel = new FileInfo();
        fileModel.setPath(file.getAbsolutePath());
        String fileName = file.getName();
        // Takes the text between the last '_' and the last '.', so "P_x_123.jpg" gives "123"; with
        // no '_' the whole base name is used, so "abc.jpg" gives "abc".
        String timeStr = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
        JL_Log.i(tag, "timeStr " + timeStr + ", " + file.getPath());
        if (!TextUtils.isEmpty(timeStr)) {
            fileModel.setCreateTime(timeStr);
        } else {
            // Falls back to the file's modification time in the same yyyyMMddHHmmss form as parsed
            // names.
            String timeStamp = simpleDateFormat.format(new Date(file.lastModified()));
            fileModel.setCreateTime(timeStamp);
        }
        fileModel.setName(file.getName());
        fileModel.setSize(file.length());
        mPictureList.add(fileModel);
    }

    private boolean scanPictures(File directory, String target) {
        if (directory.isDirectory()) {
            if (target.equals(directory.getName())) {
                File[] files = directory.listFiles(new PictureFilter());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        addPicture(f, simpleDateFormat);
                    }
                }
            } else {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            scanPictures(f, target);
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    private void addVideo(File file, SimpleDateFormat simpleDateFormat) {
        addVideo(file, false, simpleDateFormat);
    }

    /**
     * Expects at least four '_'-separated parts: part 2 is the start time in yyyyMMddHHmmss and
     * part 3 the duration in seconds; names that are too short or have an unparsable time are
     * skipped.
     */
    private void addVideo(File file, boolean isNewFile, SimpleDateFormat simpleDateFormat) {
        String fileName = file.getName();
        String timeStr;
        String name[] = fileName.split("_");
        if (name.length < 4) {
            return;
        }
        timeStr = name[2];

        Date createTime = null;
        try {
            createTime = simpleDateFormat.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        FileInfo fileModel = new FileInfo();
        fileModel.setNewDownloaded(isNewFile);
        fileModel.setPath(file.getAbsolutePath());
        // Digits-only is needed, so "V_1_t_30.mp4" gives "30.mp4" and no duration, while
        // "V_1_t_30_x.mp4" gives 30.
        if (TextUtils.isDigitsOnly(name[3])) {
            fileModel.setDuration(Integer.parseInt(name[3]));
        }
        fileModel.setType(0);
        fileModel.setCreateTime(timeStr);

        Calendar start = Calendar.getInstance();
        if (createTime != null) {
            start.setTime(createTime);
            fileModel.setStartTime(start);
        } else {
            JL_Log.e(tag, "Parse start time string fail!");
        }

        Calendar stop = Calendar.getInstance();
        if (createTime != null) {
            stop.setTime(createTime);
            // Calendar is lenient, so seconds past 59 roll over: a start of 10:59:50 plus 30 s
            // gives an end of 10:00:20 past the next hour, i.e. 11:00:20.
            stop.set(Calendar.SECOND, stop.get(Calendar.SECOND) + fileModel.getDuration());
            fileModel.setEndTime(stop);
        } else {
            JL_Log.e(tag, "Parse end time string fail!");
        }

        if (mVideoList == null) return;
        // Drops any entry equal under FileInfo.equals before appending, so re-adding a video
        // replaces it.
        mVideoList.remove(fileModel);
        mVideoList.add(fileModel);
    }

    private boolean scanVideos(File directory, String target) {
        if (directory.isDirectory()) {
            JL_Log.i(tag, "directory.getName " + directory.getName());
            if (target.equals(directory.getName())) {
                File[] files = directory.listFiles(new VideoFilter());
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                JL_Log.w(tag, "directory: " + directory.getName());
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        addVideo(f, simpleDateFormat);
                    }
                    JL_Log.i(tag, "mVideoList=" + mVideoList.size());
                }
            } else {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            scanVideos(f, target);
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runs under this object's lock, like the getters, so no getter returns a list while a scan
     * fills it.
     */
    @Override
    public synchronized boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        String filePath;
        Response callback;
        // Every path returns false; the Handler has no handleMessage override, so nothing else
        // runs.
        switch (msg.what) {
            case MSG_REQ_MEDIA:
                // Returns right after the guard; a missing path answers false, as a failed scan
                // does, but without data the callback is never invoked.
                if (data == null) return false;
                filePath = data.getString(FILE_PATH, "");
                String target = data.getString(FILE_TARGET, "");
                JL_Log.w(tag, "File path " + filePath);
                File dir = new File(filePath);
                if (!dir.exists()) {
                    JL_Log.e(tag, "Not exist:" + filePath);
                    if (msg.obj != null) {
                        ((Response) msg.obj).onResponse(false);
                    }
                    // Only a media scan answers false for a missing path; picture and video scans
                    // then invoke no callback.
                    return false;
                }
                // The scan fills new lists, so a list handed out by a getter earlier is not
                // cleared and refilled while another thread reads it.
                mPictureList = new ArrayList<>();
                mVideoList = new ArrayList<>();

                if (msg.obj != null) {
                    callback = (Response) msg.obj;
                } else {
                    callback = null;
                }
                // scanMediaFile is true for any directory, so true is answered even when nothing
                // was found.
                if (scanMediaFile(dir, target)) {
                    Collections.sort(mPictureList, new SortByCreateTime());
                    Collections.sort(mVideoList, new SortByCreateTime());
                    if (callback != null) {
                        callback.onResponse(true);
                    }
                } else {
                    // Reached when the path exists but is not a directory.
                    if (callback != null) {
                        callback.onResponse(false);
                    }
                    JL_Log.w(tag, "No file found");
                }
                break;
            case MSG_REQ_PICTURE:
                if (data == null) return false;
                filePath = data.getString(FILE_PATH, "");
                String dir_picture = data.getString(FILE_TARGET, "");
                JL_Log.w(tag, "File path " + filePath + ", " + dir_picture);
                File directory = new File(filePath);
                if (!directory.exists()) {
                    JL_Log.e(tag, "Not exist:" + filePath);
                    return false;
                }
                mPictureList = new ArrayList<>();

                if (msg.obj != null) {
                    callback = (Response) msg.obj;
                } else {
                    callback = null;
                }
                if (scanPictures(directory, dir_picture)) {
                    Collections.sort(mPictureList, new SortByCreateTime());
                    if (callback != null) {
                        // The callback gets the live list that getPictureList() also returns, not
                        // a copy.
                        callback.onResponse(mPictureList);
                    }
                } else {
                    // A path that is not a directory ends here without invoking the callback.
                    JL_Log.w(tag, "No file found");
                }
                break;
            case MSG_REQ_VIDEO:
                if (data == null) return false;
                filePath = data.getString(FILE_PATH, "");
                String dir_video = data.getString(FILE_TARGET, "");
                JL_Log.w(tag, "File path " + filePath);
                File fd = new File(filePath);
                if (fd.exists()) {
                    mVideoList = new ArrayList<>();
                    if (msg.obj != null) {
                        callback = (Response) msg.obj;
                    } else {
                        callback = null;
                    }
                    if (scanVideos(fd, dir_video)) {
                        Collections.sort(mVideoList, new SortByCreateTime());
                        if (callback != null) {
                            // As with pictures, the callback receives the same list object the
                            // getter returns.
                            callback.onResponse(mVideoList);
                        }
                    } else {
                        JL_Log.e(tag, "Scan fail");
                    }
                } else {
                    JL_Log.e(tag, "File not exist ");
                }
                break;
            default:
                break;
        }
        return false;
    }

    static class SortByCreateTime implements Comparator<FileInfo> {

        @Override
        public int compare(FileInfo a, FileInfo b) {
            // Integer.compare(0, x) reverses the sign of the string comparison, so larger time
            // strings sort first; for "2" vs "1", compareTo is positive, the result is -1 and "2"
            // comes first.
            return Integer.compare(0, a.getCreateTime().compareTo(b.getCreateTime()));
        }
    }

    static class PictureFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(FILTER_JPG);
        }
    }

    static class VideoFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(FILTER_MP4);
        }
    }

    /**
     * Used by the combined media scan; the single-kind scans use PictureFilter or VideoFilter.
     */
    static class MediaFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            String filename = name.toLowerCase();
            return filename.endsWith(FILTER_JPG) || filename.endsWith((FILTER_MP4));
        }
    }

    /**
     * synchronized waits for a running scan; the caller gets the current list itself, not a copy,
     * and a later scan replaces it with a new list.
     */
    public synchronized List<FileInfo> getVideoList() {
        return mVideoList;
    }

    public synchronized List<FileInfo> getPictureList() {
        // Same as getVideoList(): waits for a running scan and returns the live list.
        return mPictureList;
    }

    /**
     * 请求扫描视频
     *
     * @param filePath 目录
     * @param target   目标文件夹名字
     * @param callback 回调
     */
    public void requestVideos(String filePath, String target, Response<List<FileInfo>> callback) {
        if (mWorkerHandler != null) {
            // A pending video request is replaced; one already running is not cancelled, so calls
            // within 200 ms of each other lead to a single scan with the last arguments.
            mWorkerHandler.removeMessages(MSG_REQ_VIDEO);  //移除之前可能未执行的任务
            Message msg = Message.obtain();
            msg.what = MSG_REQ_VIDEO;
            msg.obj = callback;
            Bundle data = new Bundle();
            data.putString(FILE_PATH, filePath);
            data.putString(FILE_TARGET, target);
            msg.setData(data);
            // The 200 ms delay is what gives replacement by the next call its window.
            mWorkerHandler.sendMessageDelayed(msg, 200);
        } else {
            JL_Log.e(tag, "requestVideos: mWorkerHandler is null");
        }
    }

    /**
     * 请求扫描照片
     *
     * @param filePath 目录
     * @param target   目标文件夹名字
     * @param callback 回调
     */
    public void requestPictures(String filePath, String target, Response<List<FileInfo>> callback) {
        if (mWorkerHandler != null) {
            mWorkerHandler.removeMessages(MSG_REQ_PICTURE);  //移除之前可能未执行的任务
            Message msg = Message.obtain();
            msg.what = MSG_REQ_PICTURE;
            msg.obj = callback;
            Bundle data = new Bundle();
            data.putString(FILE_PATH, filePath);
            data.putString(FILE_TARGET, target);
            msg.setData(data);
            mWorkerHandler.sendMessageDelayed(msg, 200);
        }
    }

    public void requestMediaFiles(String filePath, String target, Response<Boolean> callback) {
        // Same queuing as the other requests, but the callback gets only a Boolean and the results
        // are read through the getters.
        if (mWorkerHandler != null) {
            mWorkerHandler.removeMessages(MSG_REQ_MEDIA);
            Message msg = Message.obtain();
            msg.what = MSG_REQ_MEDIA;
            msg.obj = callback;
            Bundle data = new Bundle();
            data.putString(FILE_PATH, filePath);
            data.putString(FILE_TARGET, target);
            msg.setData(data);
            mWorkerHandler.sendMessageDelayed(msg, 200);
        } else {
            JL_Log.e(tag, "requestMediaFiles: mWorkerHandler is null");
        }
    }

    @Override
    public boolean quit() {
        if (mWorkerHandler != null) {
            // Removes every pending request of all three kinds; a scan already running still
            // finishes.
            mWorkerHandler.removeCallbacksAndMessages(null);
        }
        // The next getInstance() then creates and starts a new scanner thread.
        instance = null;
        // The lists are cleared in place, so any caller holding one from a getter sees it empty.
        mVideoList.clear();
        mPictureList.clear();
        return super.quit();
    }
}
