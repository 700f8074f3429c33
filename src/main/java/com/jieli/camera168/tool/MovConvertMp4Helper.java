/*
 * Converts a .mov video into an .mp4 by running ffmpeg with the video stream copied, one
 * conversion at a time, through a lazily created shared instance. movConvertMp4 checks its
 * arguments, removes any old output file and hands the command to FFmpeg; the callbacks then
 * update the isConverting flag and report start, progress, finish or failure to an
 * IProgressListener. Every listener call is posted to a main-looper Handler, so results reach the
 * caller on the UI thread. On finish the source .mov is deleted and the new .mp4 is added to the
 * FileScanner.
 */
package com.jieli.camera168.tool;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jieli.camera168.thread.FileScanner;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.JL_Code;
import com.jieli.camera168.util.JL_Log;

import java.io.File;

import tv.danmaku.ijk.media.player.ffmpeg.cmd.ExecuteResponse;
import tv.danmaku.ijk.media.player.ffmpeg.cmd.FFmpeg;

/**
 * 视频格式转换帮助类
 */
public class MovConvertMp4Helper {
    private static String TAG = "MovConvertMp4Helper";

    private FFmpeg mFFmpeg;
    private Handler mHandler;
    /**
     * Paths of the running conversion, read by the ffmpeg callbacks; a new call can only overwrite
     * them once isConverting is false again.
     */
    private String mConvertPath;
    private String mOutFilePath;
    /**
     * Divisor for progress percentages; zero or negative lets raw progress values pass through
     * unchanged.
     */
    private int mDuration;
    /**
     * Volatile because it is written by the calling thread and by the ffmpeg callbacks; while
     * true, any new conversion request is refused.
     */
    private volatile boolean isConverting = false;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built helper.
     */
    private static volatile MovConvertMp4Helper instance;

    private MovConvertMp4Helper() {
        initFFmpeg();
        // Main-thread Handler used by every notify method.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static MovConvertMp4Helper getInstance() {
        if (instance == null) {
            synchronized (MovConvertMp4Helper.class) {
                // Checked again inside the lock so two threads racing past the first check create
                // only one helper.
                if (instance == null)
                    instance = new MovConvertMp4Helper();
            }
        }
        return instance;
    }

    /**
     * 初始化 FFmpeg
     */
    private void initFFmpeg() {
        if (mFFmpeg == null) {
            mFFmpeg = new FFmpeg();
            mFFmpeg.setEnableFFmpegLog(true);
        }
    }

    /**
     * 视频格式转换
     */
    public void movConvertMp4(final String inFilePath, final int duration, final String outFilePath, final IProgressListener listener) {
        // Each rejection below reports through onError on the main thread and returns before any
        // conversion state is changed.
        if (mFFmpeg == null) {
            notifyConvertError(listener, JL_Code.CODE_NOT_INIT, "ffmpeg not init.");
            return;
        }
        // isConverting is set as soon as a conversion is handed to ffmpeg, so a second call made
        // before the first start callback is refused here.
        if (isConverting) {
            notifyConvertError(listener, JL_Code.CODE_TASK_HAVE_IN_HAND, "conventing, please wait unit convert finish.");
            return;
        }
        // Paths with the wrong extension are refused with an error, like the other rejections.
        if (TextUtils.isEmpty(inFilePath) || !(inFilePath.endsWith(".mov") || inFilePath.endsWith(".MOV"))) {
            notifyConvertError(listener, JL_Code.CODE_INVALID_ARG, "param is error.");
            return;
        }
        if (TextUtils.isEmpty(outFilePath) || !(outFilePath.endsWith(".mp4") || outFilePath.endsWith(".MP4"))) {
            notifyConvertError(listener, JL_Code.CODE_INVALID_ARG, "param is error.");
            return;
        }
        if (!FileUtil.checkFileExist(inFilePath)) {
            notifyConvertError(listener, JL_Code.CODE_FILE_NOT_FOUND, "input file not found.");
            return;
        }
        // An existing output file is removed first so the result is written to a fresh file.
        if (FileUtil.checkFileExist(outFilePath)) {
            FileUtil.deleteFile(new File(outFilePath));
        }
        // The command is an argument list, so a path containing whitespace stays one argument.
        final String[] CMD = {"ffmpeg", "-i", inFilePath, "-vcodec", "copy", outFilePath};
        // Kept in fields so the callbacks can report them; the start and stop reports use these
        // fields rather than the parameters.
        mConvertPath = inFilePath;
        mOutFilePath = outFilePath;
        this.mDuration = duration;
        isConverting = true;
        mFFmpeg.execute(CMD, new ExecuteResponse() {
            @Override
            public void onProgress(long progress) {
                // Progress arriving after finish or failure is dropped.
                if (isConverting) {
                    // Without a positive duration the raw value is reported; otherwise it becomes
                    // a percentage, e.g. progress 30 with duration 120 gives 30 × 100 / 120 =
                    // 25.0.
                    float percent = progress;
                    if (MovConvertMp4Helper.this.mDuration > 0) {
                        percent = progress * 100.0f / MovConvertMp4Helper.this.mDuration;
                    }
                    notifyConvertProgress(listener, percent);
                }
            }

            @Override
            public void onSuccess() {
                // Only logs; clearing the flag, cleanup and the listener report all happen in
                // onFinish.
                JL_Log.d(TAG, "movConvertMp4 :: onSuccess");
            }

            @Override
            public void onFailure(String s) {
                // Clearing the flag lets the next conversion start and drops any later progress
                // reports.
                isConverting = false;
                notifyConvertError(listener, JL_Code.CODE_DECODE_DATA_FAIL, s);
            }

            @Override
            public void onStart() {
                JL_Log.d(TAG, "movConvertMp4 :: onStart");
                isConverting = true;
                // Start is reported with the stored input path.
                notifyConvertStart(listener, mConvertPath);
            }

            @Override
            public void onFinish() {
                // Clears the flag, deletes the source .mov (a failed delete is only logged),
                // registers the new .mp4 with the FileScanner, then reports onStop with the output
                // path.
                JL_Log.i(TAG, "movConvertMp4 :: onFinish");
                isConverting = false;
                File file = new File(inFilePath);
                if (file.exists()) {
                    if (!file.delete()) {
                        JL_Log.e(TAG, "Delete failed");
                    }
                }
                FileScanner.getInstance().addVideoFile(new File(outFilePath));
                notifyConvertStop(listener, mOutFilePath);
            }
        });
    }

    /**
     * Each notify method posts to the main-thread Handler and skips the call when the listener is
     * null, so a null listener is allowed.
     */
    private void notifyConvertStart(final IProgressListener listener, final String url) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onStart(url);
            }
        });
    }

    private void notifyConvertProgress(final IProgressListener listener, final float progress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onProgress(progress);
            }
        });
    }

    private void notifyConvertStop(final IProgressListener listener, final String savePath) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onStop(savePath);
            }
        });
    }

    private void notifyConvertError(final IProgressListener listener, final int code, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onError(code, msg);
            }
        });
    }
}
