/*
 * Records a camera stream, live or played back from a device file, into a local MOV or AVI file
 * through the JieLi MovWrapper or AviWrapper. A caller builds it with or without a MediaInfo and
 * calls prepare. prepare picks a container, checks free storage and the connection, and tears down
 * any earlier wrapper. It then resolves the output path, configures the new wrapper and posts
 * onPrepared on success. Frames then go through write until close stops the wrapper. Wrapper
 * callbacks and local failures all reach the OnRecordStateListener through ClientContext.post, and
 * each start method clears both wrapper fields before setting its own, so at most one is non-null.
 */
package com.jieli.camera168.tool;

import android.text.TextUtils;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.model.DeviceSettingInfo;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.JL_Log;
import com.jieli.lib.dv.control.model.MediaInfo;
import com.jieli.lib.dv.control.player.AviWrapper;
import com.jieli.lib.dv.control.player.MovWrapper;
import com.jieli.lib.dv.control.player.OnAviWrapperListener;
import com.jieli.lib.dv.control.player.OnRecordListener;
import com.jieli.lib.dv.control.utils.ClientContext;

import java.io.File;

@SuppressWarnings({"unused"})
public class VideoRecord {
    // File kinds for setFileType; the chosen value goes to CommonUtil.createFilenameWithTime when
    // a default file name is built.
    public static final int INVALID = 0;
    public static final int NORMAL = 1;
    public static final int EMERGENCY = 2;
    public static final int LATENCY = 3;
    private final String tag = getClass().getSimpleName();
    private ClientManager mClientManager;
    private DeviceInfoManager mDeviceInfoManager;
    private MainApplication mApplication;
    private MediaInfo mMediaInfo = null;
    private MovWrapper mMovWrapper = null;
    private AviWrapper mAviWrapper;
    private OnRecordStateListener onStreamRecordListener = null;
    private String mCurrentFilePath;
    // Size assumed for one clip, used only to estimate how many clips the free storage holds and
    // so the MOV segment duration.
    private static final long DEFAULT_VIDEO_SIZE = 60 * 1024 * 1024L;   //60M
    // Both start methods refuse to record when free external storage is below this.
    private static final long MIN_STORAGE_LIMIT = 200 * 1024 * 1024L;  //200M
    // Read only when a default file name is generated, so it must be set before prepare to take
    // effect.
    private int fileType = NORMAL;

    // Set by prepare and reset by close; it decides whether a playback MOV ignores the matching
    // device file path and whether the AVI wrapper is created on a directory.
    private boolean isLoopRecording = false;

    // No MediaInfo means live-stream recording; frame rate and audio then come from the device
    // settings.
    public VideoRecord() {
        init(null);
    }

    // A MediaInfo means recording during playback; its path picks the container and its frame and
    // sample rates configure the wrapper.
    public VideoRecord(MediaInfo mediaInfo) {
        init(mediaInfo);
    }

    private void init(MediaInfo mediaInfo) {
        mMediaInfo = mediaInfo;
        mClientManager = ClientManager.getInstance();
        mDeviceInfoManager = DeviceInfoManager.getInstance();
        mApplication = MainApplication.getApplication();
    }

    // The listener is read when the runnable runs, not when it is posted, so a listener already
    // cleared by close is not called.
    private void dispatchErrorMessage(final String msg) {
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                if (onStreamRecordListener != null) {
                    onStreamRecordListener.onError(msg);
                }
            }
        });
    }

    // Affects only file names generated by later prepare calls; an existing recording keeps its
    // name.
    public void setFileType(int type) {
        fileType = type;
    }

    public void prepare(boolean isPlaybackRecording, OnRecordStateListener listener) {
        prepare(isPlaybackRecording, null, listener);
    }

    public void prepare(OnRecordStateListener listener) {
        prepare(false, null, listener);
    }

    // Returns nothing; success is reported by posting onPrepared and failures by the start methods
    // dispatching onError. An empty MediaInfo path only logs and returns, so the listener hears
    // nothing at all in that case.
    public void prepare(boolean isPlaybackRecording, String path, OnRecordStateListener listener) {
        isLoopRecording = isPlaybackRecording;
        onStreamRecordListener = listener;
        boolean isCreateAviWrapper = true;
        if (mMediaInfo != null) {
            String filename = mMediaInfo.getPath();
            if (TextUtils.isEmpty(filename)) {
                JL_Log.e(tag, "Filename is null");
                return;
            }
            // Only a name ending in exactly "AVI" or "avi" takes the AVI path; a name such as
            // "clip.mov" takes the MOV path with the given path.
            isCreateAviWrapper = filename.endsWith("AVI") || filename.endsWith("avi");
            if (isCreateAviWrapper) {
                isCreateAviWrapper = startAviWrapper();
            } else {
                isCreateAviWrapper = startMovWrapper(path);
            }
        } else {
            // For live recording the device description of the connected address decides the
            // container: 0 selects AVI and every other value selects MOV.
            int rtsType = CommonUtil.convertToInt(mDeviceInfoManager.getDeviceDesc(mClientManager.
                    getClientConnectedIpAddress()).getRts_type());
            //0:startAVIWrapper(), 1: startMOVWrapper()
            if (rtsType == 0) {
                isCreateAviWrapper = startAviWrapper();
            } else {
                isCreateAviWrapper = startMovWrapper(path);
            }
        }
        // Despite its name the flag holds the result of whichever start method ran.
        if (isCreateAviWrapper) {
            ClientContext.post(new Runnable() {
                @Override
                public void run() {
                    if (onStreamRecordListener != null) {
                        onStreamRecordListener.onPrepared();
                    }
                }
            });
        }
    }

    // Prepares a MOV file whose recording follows the frames passed to write. Storage and
    // connection are checked first, so nothing is torn down when either check fails.
    private boolean startMovWrapper(String path) {
        String outputPath;
        long availableStorage = FileUtil.getAvailableExternalMemorySize();
        if (availableStorage < MIN_STORAGE_LIMIT) {
            JL_Log.e(tag, "Not enough storage space");
            dispatchErrorMessage("Not enough storage space");
            return false;
        }
        if (!mClientManager.isClientConnected()) {
            JL_Log.e(tag, "device is disconnected.");
            dispatchErrorMessage("device is disconnected.");
            return false;
        }
        // Both old wrappers are released before the new one is made, so write never sends frames
        // to a stale wrapper.
        if (mAviWrapper != null) {
            if (mAviWrapper.isRecording()) {
                mAviWrapper.stopRecording();
            }
            mAviWrapper.destroy();
            mAviWrapper = null;
        }
        if (mMovWrapper != null) {
            mMovWrapper.close();
            mMovWrapper = null;
        }
        // Estimates how many 60 MB clips fit in free storage.
        long capacity = availableStorage / DEFAULT_VIDEO_SIZE;
        // Example: about 2048 MB free gives 2048/60 = 34 clips, not above 35, so duration is 34 -
        // 5 = 29. At 3072 MB free, 51 clips gives the cap of 30.
        int duration = capacity > 35 ? 30 : (int) capacity - 5;
        mMovWrapper = new MovWrapper();
        mMovWrapper.setVideoDuration(duration);
        mMovWrapper.setOnRecordListener(onRecordListener);
        String clientConnectedIpAddress = mClientManager.getClientConnectedIpAddress();
        DeviceSettingInfo settingInfo = mDeviceInfoManager.getDeviceSettingInfo(clientConnectedIpAddress);
        // Camera type 2 is rear, any other value front. Live recording takes rates from the device
        // settings and playback takes them from MediaInfo. A failed setter is only logged and
        // recording still goes ahead.
        if (2 == settingInfo.getCameraType()) {//后置
            if (mMediaInfo == null) {
                if (!mMovWrapper.setFrameRate(settingInfo.getRearRate())) {
                    JL_Log.e(tag, "Set frame rate failed");
                }
                if (!mMovWrapper.setAudioTrack(settingInfo.getRearSampleRate(), 1, 16)) {
                    JL_Log.e(tag, "Set audio track failed");
                }
            } else {
                if (!mMovWrapper.setFrameRate(mMediaInfo.getFrameRate())) {
                    JL_Log.e(tag, "Set frame rate failed");
                }
                if (!mMovWrapper.setAudioTrack(mMediaInfo.getSampleRate(), 1, 16)) {
                    JL_Log.e(tag, "Set audio track failed");
                }
            }
        } else {//前置
            if (mMediaInfo == null) {
                if (!mMovWrapper.setFrameRate(settingInfo.getFrontRate())) {
                    JL_Log.e(tag, "Set frame rate failed");
                }
                if (!mMovWrapper.setAudioTrack(settingInfo.getFrontSampleRate(), 1, 16)) {
                    JL_Log.e(tag, "Set audio track failed");
                }
            } else {
                if (!mMovWrapper.setFrameRate(mMediaInfo.getFrameRate())) {
                    JL_Log.e(tag, "Set frame rate failed");
                }
                if (!mMovWrapper.setAudioTrack(mMediaInfo.getSampleRate(), 1, 16)) {
                    JL_Log.e(tag, "Set audio track failed");
                }
            }
        }
        // An explicit path wins during playback. Otherwise non-loop playback reuses the download
        // path of the matching device file. Loop playback, an unmatched file and live recording
        // all fall through to a generated name.
        if (mMediaInfo != null) {
            if (TextUtils.isEmpty(path)) {
                if (!isLoopRecording) {//不在回放循环录制的情况
                    FileInfo findInfo = DeviceFilesManager.findFileInfo(mMediaInfo.getPath());
                    if (findInfo != null) {
                        outputPath = DeviceFilesManager.getDownloadPath(findInfo);
                    } else {//回放时
                        outputPath = null;
                    }
                } else {//回放循环录制
                    outputPath = null;
                }
            } else {
                outputPath = path;
            }
        } else {//直播录制
            outputPath = null;
        }
        // The generated path is the download folder built from package name, device UUID and
        // camera folder, plus a timestamped ".mov" name of the current fileType.
        if (TextUtils.isEmpty(outputPath)) {
            //存储到下载目录
            outputPath = FileUtil.splicingFilePath(mApplication.getPackageName(),
                    mDeviceInfoManager.getUUID(clientConnectedIpAddress),
                    settingInfo.getCameraDirName(), "Download")
                    + File.separator + CommonUtil.createFilenameWithTime(fileType, ".mov");
        }
        // Only reached as empty if the generated path itself came back empty.
        if (TextUtils.isEmpty(outputPath)) {
            JL_Log.e(tag, "Output path is incorrect");
            dispatchErrorMessage("Output path is incorrect");
            return false;
        }
        JL_Log.i(tag, "output path " + outputPath);
        // Stored before create, so a path is recorded even when create then fails. The wrapper's
        // state 1 callback may replace it later.
        mCurrentFilePath = outputPath;
        if (!mMovWrapper.create(outputPath)) {
            JL_Log.e(tag, "Create MOV wrapper failed");
            dispatchErrorMessage("Create MOV wrapper failed");
            return false;
        }

        return true;
    }

    // Unlike the MOV path this ignores any caller path. It uses a fixed duration and audio rate
    // for live streams, takes the size from the stream resolution level, and starts recording
    // before returning true.
    private boolean startAviWrapper() {
        String outputPath = null;
        long availableStorage = FileUtil.getAvailableExternalMemorySize();
        if (availableStorage < MIN_STORAGE_LIMIT) {
            JL_Log.e(tag, "Not enough storage space");
            dispatchErrorMessage("Not enough storage space");
            return false;
        }
        if (!mClientManager.isClientConnected()) {
            JL_Log.e(tag, "device is disconnected.");
            dispatchErrorMessage("device is disconnected.");
            return false;
        }
        if (mMovWrapper != null) {
            mMovWrapper.close();
            mMovWrapper = null;
        }

        if (mAviWrapper != null) {
            if (mAviWrapper.isRecording()) {
                mAviWrapper.stopRecording();
            }
            mAviWrapper.destroy();
            mAviWrapper = null;
        }
        String clientConnectedIpAddress = mClientManager.getClientConnectedIpAddress();
        DeviceSettingInfo settingInfo = mDeviceInfoManager.getDeviceSettingInfo(clientConnectedIpAddress);
        // The download folder is computed up front because loop recording creates the wrapper on
        // the folder, not on a file.
        String dirPath = FileUtil.splicingFilePath(mApplication.getPackageName(),
                mDeviceInfoManager.getUUID(clientConnectedIpAddress),
                settingInfo.getCameraDirName(), "Download");
        // Any playback file with a matching device entry reuses its download path, whether or not
        // loop recording is on.
        if (mMediaInfo != null) {
            FileInfo findInfo = DeviceFilesManager.findFileInfo(mMediaInfo.getPath());
            if (findInfo != null) {
                outputPath = DeviceFilesManager.getDownloadPath(findInfo);
            }
        }
        if (TextUtils.isEmpty(outputPath)) {
            //存储到下载目录
            outputPath = dirPath + File.separator + CommonUtil.createFilenameWithTime(fileType, ".avi");
        }
        if (TextUtils.isEmpty(outputPath)) {
            JL_Log.e(tag, "Output path is incorrect");
            dispatchErrorMessage("Output path is incorrect");
            return false;
        }
        JL_Log.i(tag, "Output path " + outputPath);
        mCurrentFilePath = outputPath;
        mAviWrapper = new AviWrapper();
        // In loop mode the wrapper gets only the folder, so the file it writes may differ from
        // mCurrentFilePath until state 1 reports it. Otherwise the resolved file path is set after
        // create.
        if (isLoopRecording) {//循环录制时
            if (!mAviWrapper.create(dirPath)) {
                dispatchErrorMessage("Create failed");
                return false;
            }
        } else {
            if (!mAviWrapper.create()) {
                dispatchErrorMessage("Create failed");
                return false;
            }
            mAviWrapper.setPath(outputPath);
        }
        // Fixed at 5 * 60 for AVI, while MOV derives its duration from free storage.
        mAviWrapper.setVideoDuration(5 * 60);
        mAviWrapper.setOnRecordListener(onAviWrapperListener);
        if (mMediaInfo == null) {//直播
            // Live streams use a fixed 8000 sample rate; playback uses the rate from MediaInfo.
            mAviWrapper.setAudioTrack(8000, 1, 16);
        } else {//回放
            mAviWrapper.setAudioTrack(mMediaInfo.getSampleRate(), 1, 16);
        }
        int frameRate;
        if (2 == settingInfo.getCameraType()) {//后置
            if (mMediaInfo == null) {//直播
                frameRate = settingInfo.getRearRate();
            } else {//回放
                frameRate = mMediaInfo.getFrameRate();
            }
        } else {//前置
            if (mMediaInfo == null) {//直播
                frameRate = settingInfo.getFrontRate();
            } else {//回放
                frameRate = mMediaInfo.getFrameRate();
            }
        }
        // Width and height come from the stream resolution level of the connected device, even
        // during playback.
        int[] rtsResolution = CommonUtil.getRtsResolution(CommonUtil.
                getStreamResolutionLevel(mApplication, clientConnectedIpAddress));
        int videoWidth = rtsResolution[0];
        int videoHeight = rtsResolution[1];
        // A zero or negative frame rate, width or height aborts before configureVideo and
        // startRecording.
        if (frameRate <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            dispatchErrorMessage("params is incorrect");
            return false;
        }
        mAviWrapper.configureVideo(frameRate, videoWidth, videoHeight);
        mAviWrapper.startRecording();
        return true;
    }

    // MOV callbacks. State 1 updates the path at once on the callback's thread, states 2 and 3 are
    // posted to the listener as completion and stop, and any other state is ignored.
    private final OnRecordListener onRecordListener = new OnRecordListener() {
        @Override
        public void onStateChanged(int state, final String msg) {
            switch (state) {
                case 1://file path
                    mCurrentFilePath = msg;
                    break;
                case 2://file saved
                    ClientContext.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onStreamRecordListener != null) {
                                onStreamRecordListener.onCompletion(msg);
                            }
                        }
                    });
                    break;
                case 3://stopped
                    ClientContext.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onStreamRecordListener != null) {
                                onStreamRecordListener.onStop();
                            }
                        }
                    });
                    break;
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            JL_Log.e(tag, "Code " + errorCode + ", msg:" + errorMsg);
            dispatchErrorMessage(errorMsg);
        }
    };

    // AVI callbacks, handled the same way as the MOV ones so the listener sees one set of events
    // for either container.
    private final OnAviWrapperListener onAviWrapperListener = new OnAviWrapperListener() {
        @Override
        public void onError(int errorCode, String errorMsg) {
            JL_Log.e(tag, "Code " + errorCode + ", msg:" + errorMsg);
            dispatchErrorMessage(errorMsg);
        }

        @Override
        public void onStateChanged(int state, final String msg) {
            switch (state) {
                case 1://file path
                    mCurrentFilePath = msg;
                    break;
                case 2://file saved
                    ClientContext.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onStreamRecordListener != null) {
                                onStreamRecordListener.onCompletion(msg);
                            }
                        }
                    });
                    break;
                case 3://stopped
                    ClientContext.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onStreamRecordListener != null) {
                                onStreamRecordListener.onStop();
                            }
                        }
                    });
                    break;
            }
        }
    };

    // Synchronized so that a frame write does not interleave with another write or with close.
    // Any failed write, including one made with no wrapper set up, closes the recording.
    public synchronized boolean write(int videoFrameType, byte[] data) {
        // When an AVI wrapper exists it takes the frame; with neither wrapper the write counts as
        // failed and triggers close.
        boolean isWriteVideo;
        if (mMovWrapper == null && mAviWrapper == null) {
            isWriteVideo = false;
        } else if (mAviWrapper != null) {
            isWriteVideo = mAviWrapper.write(videoFrameType, data);
        } else {
            isWriteVideo = mMovWrapper.write(videoFrameType, data);
        }
        if (!isWriteVideo) {
            JL_Log.w(tag, "write data failed.");
            close();
        }
        return isWriteVideo;
    }

    // Stops and releases the active wrapper, posts onStop and clears the listener inside the
    // posted runnable, then resets path and loop state. With no wrapper it only logs and resets.
    public synchronized void close() {
        if (mAviWrapper == null && mMovWrapper == null) {
            JL_Log.w(tag, "mAviWrapper or mMovWrapper not init.");
        } else if (mAviWrapper != null) {
            if (mAviWrapper.isRecording()) {
                mAviWrapper.stopRecording();
            }
            ClientContext.post(new Runnable() {
                @Override
                public void run() {
                    if (onStreamRecordListener != null) {
                        onStreamRecordListener.onStop();
                    }
                    onStreamRecordListener = null;
                }
            });
            mAviWrapper.destroy();
            mAviWrapper = null;
        } else {
            // If the MOV close fails, no onStop is posted and the listener stays set, but the
            // wrapper is still dropped.
            boolean isClosed = mMovWrapper.close();
            if (isClosed) {
                ClientContext.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onStreamRecordListener != null) {
                            onStreamRecordListener.onStop();
                        }
                        onStreamRecordListener = null;
                    }
                });
            } else {
                JL_Log.e(tag, "Mov close failed");
            }
            mMovWrapper = null;
        }
        // After close, getCurrentFilePath returns null until the next prepare sets a path.
        mCurrentFilePath = null;
        isLoopRecording = false;
    }

    // Returns the path set during prepare or reported later by a wrapper state 1 callback. It is
    // null before any prepare and after close.
    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }
}
