/*
 * Keeps the connected device's media file list and serves it to the app. A request either parses
 * the JSON cached per device IP or asks the device. The device answers with a FORWARD or
 * BEHIND_MEDIA_FILES_LIST notification, which leads to an HTTP download of the list JSON;
 * JSonManager parses it before the all, video and picture lists are posted. Device notifications
 * arriving through the registered EventCallback add, remove or clear entries, update the per-IP
 * cache and inform the change listeners. Cover and thumbnail sessions share one OnCoverListener:
 * the device announces start and stop, VideoThumbnail receives frames, non-AVI frames pass through
 * FrameCodec to JPEG, and results are cached on a thread pool. Busy flags allow one list, one
 * cover and one thumbnail request at a time, every listener callback is posted to the main-thread
 * Handler, and the static helpers rely on getInstance having run once.
 */
package com.jieli.camera168.tool;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.ArraySet;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.model.JL_Error;
import com.jieli.camera168.model.MediaTaskInfo;
import com.jieli.camera168.model.ThumbnailInfo;
import com.jieli.camera168.thread.MediaTask;
import com.jieli.camera168.ui.widget.scaleTimeBar.RecordDataExistTimeSegment;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.JL_Code;
import com.jieli.camera168.util.JL_Log;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.model.MediaInfo;
import com.jieli.lib.dv.control.model.PictureInfo;
import com.jieli.lib.dv.control.player.OnFrameListener;
import com.jieli.lib.dv.control.player.VideoThumbnail;
import com.jieli.lib.dv.control.utils.Code;
import com.jieli.media.codec.FrameCodec;
import com.jieli.media.codec.bean.MediaMeta;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * <p>设备文件管理类
 * 维护更新设备文件列表：
 *            1.设备连接之后，请求设备文件列表；
 *            2.缓存设备文件列表；
 *            3.收到设备删除、创建的通知更新文件列表；
 *
 */
public class DeviceFilesManager implements IDeviceFileOperation{
    private static final String TAG = DeviceFilesManager.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance;
     * release sets it back to null, so the next getInstance builds a new manager and registers a
     * fresh event callback.
     */
    private static volatile DeviceFilesManager instance;
    /**
     * Static, yet assigned only in the constructor; the static helpers such as findFileInfo and
     * findSelectedFile use mJSonManager, so getInstance must have been called before them.
     */
    private static ClientManager mClientManager;
    private static DeviceInfoManager mDeviceInfoManager;
    private static JSonManager mJSonManager;
    /**
     * Set when a list request starts and cleared by parse completion or by any callbackEvent for
     * the file-list listener, errors included; volatile because OkHttp callbacks on background
     * threads read and write it as well as the main thread.
     */
    private volatile boolean isRequestFileList = false;//是否请求文件列表
    /**
     * Cleared only by callbackCoverStop or callbackCoverErrorEvent for TYPE_COVER; the thumb flag
     * below works the same way for TYPE_THUMB.
     */
    private volatile boolean isRequestCovers = false;//是否请求振多个封面
    private volatile boolean isRequestThumb = false;//是否请求缩略图列表
    /**
     * Listener of the list request in flight; the notification and download paths report to this
     * field rather than to a parameter, so a newer request changes where later results go.
     */
    private IDeviceFileListListener mFileListListener;
    /**
     * Created lazily on first registration; being a set, registering the same listener twice keeps
     * one entry.
     */
    private Set<OnDeviceFileChangeListener> mOnDeviceFileChangeListeners;

    /**
     * Select which list method callbackFileList calls: all files, videos only or pictures only.
     */
    private static final int CALLBACK_TYPE_ALL = 0;
    private static final int CALLBACK_TYPE_VIDEO = 1;
    private static final int CALLBACK_TYPE_PIC = 2;
    /******************************************************【查看封面与缩略图】***********************************************************/
    //封面回调类型：11-视频封面；12-视频内容缩略图
    private OnCoverListener mOnCoverListener; //封面查看监听
    /**
     * Created by startReceiveThumb and released and nulled by closeReceiveThumb when a session
     * stops.
     */
    private VideoThumbnail mVideoThumbnail;//视频缩略图接收模块
    /**
     * Message what for session start and stop; arg1 carries 0 for start or 1 for stop, arg2 the
     * cover or thumb type.
     */
    private static final int MSG_RESULT_THUMB = 0x6458;
    /**
     * Bound to the main looper in the constructor, so every posted listener callback runs on the
     * main thread in posting order.
     */
    private Handler mHandler;

    private static final int DEFAULT_THREAD_POOL_NUM = 5;
    /**
     * Built lazily by startRunnable as a fixed pool of DEFAULT_THREAD_POOL_NUM threads; it writes
     * cached thumbnails off the main thread.
     */
    private ExecutorService mExecutorService;//线程池

    /**
     * Runs on the main thread. Status 0 reports onStart. Status 1 reports onStop and clears the
     * busy flag through callbackCoverStop, then tears down the receiver and the converter so the
     * next session builds fresh objects. Returning false lets the Handler's own handleMessage run
     * as well.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null){
                return false;
            }
            switch (msg.what) {
                case MSG_RESULT_THUMB:
                    int status = msg.arg1;
                    int type = msg.arg2;
                    switch (status) {
                        case 0:
                            callbackCoverStart(mOnCoverListener, type);
                            break;
                        case 1:
                            callbackCoverStop(mOnCoverListener, type);
                            closeReceiveThumb();
                            closeConverter();
                            break;
                    }
                    break;
            }
            return false;
        }
    };
    /*****************************************************【JL Device Communication Listener】********************************************************/
    private EventCallback mEventCallback = new EventCallback() {
        @Override
        public void onStateChanged(Integer state) {
            switch (state) {
                case -1:
                case 0:
                case 2:
                    break;
                // Any state other than -1, 0 or 2 is treated as a disconnect, and requests in
                // flight are failed with JL_Code.CODE_DEVICE_NOT_CONNECT.
                default:
                    if (isRequestFileList) {
                        callbackErrorEvent(mFileListListener,new JL_Error(JL_Code.CODE_DEVICE_NOT_CONNECT, "device is disconnected."));
                    }
                    if (isRequestCovers) {
                        callbackCoverErrorEvent(mOnCoverListener, OnCoverListener.TYPE_COVER,new JL_Error(JL_Code.CODE_DEVICE_NOT_CONNECT, "device is disconnected."));
                    }
                    if (isRequestThumb) {
                        callbackCoverErrorEvent(mOnCoverListener, OnCoverListener.TYPE_THUMB,new JL_Error(JL_Code.CODE_DEVICE_NOT_CONNECT, "device is disconnected."));
                    }
                    break;
            }
        }

        @Override
        public void onNotify(NotifyInfo notifyInfo) {
            if (notifyInfo == null) {
                return;
            }
            String topic = notifyInfo.getTopic();
            if(TextUtils.isEmpty(topic)){
                return;
            }
            // The IP connected when the notification arrives keys every cache update below.
            String connectedIP = ClientManager.getInstance().getClientConnectedIpAddress();
            int errCode = notifyInfo.getErrorType();
            Map<String, String> mParams = notifyInfo.getParams();
            if(mParams == null){
                mParams = new HashMap<>();
            }
            if(errCode != 0){
                //错误命令
                handleErrorCmd(connectedIP, notifyInfo);
                return;
            }
            String param;
            FileInfo fInfo;
            switch (topic){
                // Answer to requestMediaFiles. A type of "0" means the device has no media file
                // index, and the pending request gets CODE_FILE_NOT_FOUND. Otherwise path names
                // the list JSON, which downloadFileListJson fetches and then parses with isFlush
                // set.
                case "FORWARD_MEDIA_FILES_LIST":
                case "BEHIND_MEDIA_FILES_LIST":
                    mDeviceInfoManager.getCameraType(connectedIP);
                    if ("0".equals(mParams.get("type"))) {
                        //索引文件为空
                        callbackErrorEvent(mFileListListener,new JL_Error(JL_Code.CODE_FILE_NOT_FOUND, "not found media files."));
                        break;
                    }
                    String url = mParams.get("path");
                    if (TextUtils.isEmpty(url)) {
                        //文件名为空
                        callbackErrorEvent(mFileListListener,new JL_Error(JL_Code.CODE_INVALID_ARG, "download url is error."));
                        break;
                    }
                    //获取文件列表json
                    downloadFileListJson(connectedIP,url);
                    break;
                // Backslashes are stripped before the desc JSON is parsed. Only entries whose
                // camera type is "1" are added to the list; other recordings are ignored here.
                case "VIDEO_FINISH":
                    param = mParams.get("desc");
                    if(TextUtils.isEmpty(param)){
                        break;
                    }
                    param = param.replaceAll("\\\\", "");
                    JL_Log.d(TAG,"handleCmdEvent::video : "+param);
                    fInfo = JSonManager.parseFileInfo(param);
                    if(fInfo != null && "1".equals(fInfo.getCameraType())){
                        addNewFileInfo(connectedIP, fInfo);
                    }
                    break;
                // A new capture is added to the list. For a picture a download task is also queued
                // with MediaTaskManager, while a video returns right after being added.
                case "PHOTO_CTRL":
                    param = mParams.get("desc");
                    if(TextUtils.isEmpty(param)){
                        break;
                    }
                    param = param.replaceAll("\\\\", "");
                    JL_Log.d(TAG,"handleCmdEvent::take photo : "+param);
                    fInfo = JSonManager.parseFileInfo(param);
                    if(fInfo != null){
                        addNewFileInfo(connectedIP, fInfo);
                        if (fInfo.isVideo()) {
                            return;
                        }
                        MediaTaskInfo mTask = new MediaTaskInfo();
                        mTask.setInfo(fInfo);
                        mTask.setOp(MediaTask.OP_DOWNLOAD);
                        MediaTaskManager.getInstance().tryToStartTask(mTask);
                    }
                    break;
                // Drops the deleted path from the parsed list and the JSON cache; removeFileInfo
                // ignores paths not in the list.
                case "FILES_DELETE"://删除文件
                    String delPath = mParams.get("path");
                    if(TextUtils.isEmpty(delPath)){
                        break;
                    }
                    JL_Log.d(TAG,"handleCmdEvent::delPath : "+delPath);
                    removeFileInfo(connectedIP, delPath);
                    break;
                // Any online value other than "1", null included, counts as the card going
                // offline. The per-IP JSON cache becomes null, so the next requestDeviceFileList
                // asks the device again, and change listeners get OP_FORMAT_CARD with a null JSON.
                case "SD_STATUS"://卡状态改变
                    String status = mParams.get("online");
                    if(!"1".equals(status)){
                        //卡不在线，清除文件json缓存
                        mDeviceInfoManager.updateDeviceFileListJson(connectedIP, null);
                        //清空缓存数据
                        mJSonManager.clearData();
                        notifyDeviceFileChange(null, OnDeviceFileChangeListener.OP_FORMAT_CARD, null);
                    }
                    break;
                // Unlike SD_STATUS, formatting stores the JSON of an empty list instead of null,
                // and change listeners receive that same JSON with OP_FORMAT_CARD.
                case "FORMAT"://卡格式化
                    String fJson = JSonManager.convertJson(new ArrayList<FileInfo>());
                    mDeviceInfoManager.updateDeviceFileListJson(connectedIP, fJson);
                    //清空缓存数据
                    mJSonManager.clearData();
                    notifyDeviceFileChange(fJson, OnDeviceFileChangeListener.OP_FORMAT_CARD, null);
                    break;
                // Session status from the device. "0" posts the start message and opens the frame
                // receiver for this type. "1" posts the stop message one second later, so frames
                // arriving within that second are still handled before the stop message closes the
                // receiver.
                case "THUMBNAILS": //缩略图
                case "MULTI_COVER_FIGURE": //封面
                    int type = topic.equals("MULTI_COVER_FIGURE") ? OnCoverListener.TYPE_COVER : OnCoverListener.TYPE_THUMB;
                    switch (mParams.get("status")) {
                        case "0":
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_THUMB, 0, type));
                            startReceiveThumb(type);
                            break;
                        case "1":
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RESULT_THUMB, 1, type), 1000);
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Frames from the receiver during a cover session; both frame listeners share
     * handleOnFrameEvent and differ only in the type they pass.
     */
    private OnFrameListener mOnFrameListener = new OnFrameListener() {
        @Override
        public void onFrame(byte[] frame, PictureInfo info) {
            handleOnFrameEvent(OnCoverListener.TYPE_COVER, frame, info);
        }
    };

    private OnFrameListener mThumbListener = new OnFrameListener() {
        @Override
        public void onFrame(byte[] frame, PictureInfo info) {
            handleOnFrameEvent(OnCoverListener.TYPE_THUMB, frame, info);
        }
    };

    /**
     * Info of the frame currently in FrameCodec; startConvertJpeg sets it and mThumbCodecListener
     * reads it, so one thumbnail conversion is tracked at a time.
     */
    private PictureInfo mPictureInfo;
    /**
     * Conversion results for content thumbnails. A clone of mPictureInfo goes to the listener
     * because the field is nulled below, and the media meta is converted when it is absent. A
     * frame marked last removes pending MSG_RESULT_THUMB messages, including a delayed stop, and
     * ends the session at once. The frame is cached under its time only when mPictureInfo is set.
     */
    private FrameCodec.OnFrameCodecListener mThumbCodecListener = new FrameCodec.OnFrameCodecListener() {
        @Override
        public void onCompleted(byte[] frame, MediaMeta mediaMeta) {
            JL_Log.d(TAG,"mThumbCodecListener::onCompleted >> mPictureInfo : "+mPictureInfo);
            MediaInfo info = (mPictureInfo == null) ? convertByMediaMeta(mediaMeta) : (PictureInfo)mPictureInfo.clone();
            callbackCoverSuccess(mOnCoverListener, OnCoverListener.TYPE_THUMB, frame, info);
            if(mPictureInfo != null && mPictureInfo.isLast()) {
                //接收到终帧
                mHandler.removeMessages(MSG_RESULT_THUMB);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_THUMB, 1, OnCoverListener.TYPE_THUMB));
            }
            if(mPictureInfo != null) {
                startRunnable(new CacheThumb(frame, mPictureInfo.getTime()));
                mPictureInfo = null;
            }
        }

        @Override
        public void onError(String msg) {
            JL_Log.w(TAG,"mThumbCodecListener::onError >> message : "+msg);
            mPictureInfo = null;
            callbackCoverErrorEvent(mOnCoverListener, OnCoverListener.TYPE_THUMB, new JL_Error(JL_Code.CODE_DECODE_DATA_FAIL, msg));
        }
    };
    /**
     * Conversion results for covers: the JPEG goes to the listener with info built from the media
     * meta, and it is saved as the cached thumbnail of the file at the meta path.
     */
    private FrameCodec.OnFrameCodecListener mOnFrameCodecListener = new FrameCodec.OnFrameCodecListener() {
        @Override
        public void onCompleted(byte[] data, MediaMeta mediaMeta) {
            JL_Log.d(TAG,"OnFrameCodecListener::onCompleted >> path : "+mediaMeta.getPath());
            callbackCoverSuccess(mOnCoverListener, OnCoverListener.TYPE_COVER, data, convertByMediaMeta(mediaMeta));
            startRunnable(new SaveCacheThumb(data, mediaMeta.getPath(), mSaveCacheThumbListener));
        }

        @Override
        public void onError(String msg) {
            JL_Log.w(TAG,"OnFrameCodecListener::onError >> message : "+msg);
            callbackCoverErrorEvent(mOnCoverListener, OnCoverListener.TYPE_COVER, new JL_Error(JL_Code.CODE_DECODE_DATA_FAIL, msg));
        }
    };
    /********************************************************************************************************************************/

    private FrameCodec mFrameCodec;

    /**
     * Private, so only getInstance builds it. Assigns the shared static managers and creates the
     * main-thread Handler before registering the event callback, since notification handling posts
     * to mHandler.
     */
    private DeviceFilesManager() {
        mClientManager = ClientManager.getInstance();
        mDeviceInfoManager = DeviceInfoManager.getInstance();
        mJSonManager = JSonManager.getInstance();
        mHandler = new Handler(Looper.getMainLooper(),mHandlerCallback);
        mClientManager.registerEventCallback(mEventCallback);
    }

    /**
     * 获取实例
     * @return DeviceFilesManager
     */
    public static DeviceFilesManager getInstance() {
        // Double-checked locking: the unlocked check skips synchronization once the instance
        // exists, and the locked check stops two threads from both constructing managers and
        // registering two callbacks.
        if (instance == null) {
            synchronized (DeviceFilesManager.class) {
                if (instance == null) {
                    instance = new DeviceFilesManager();
                }
            }
        }
        return instance;
    }

    /**
     * 注册设备文件变化监听
     * @param mOnDeviceFileChangeListener 文件变化监听
     */
    public void registerOnDeviceFileChangeListener(OnDeviceFileChangeListener mOnDeviceFileChangeListener) {
        // Uses ArraySet on API level 23 and above, where android.util.ArraySet exists, and HashSet
        // below; null listeners are ignored.
        if (mOnDeviceFileChangeListener != null){
            if(mOnDeviceFileChangeListeners == null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    mOnDeviceFileChangeListeners = new ArraySet<>();
                }else {
                    mOnDeviceFileChangeListeners = new HashSet<>();
                }
            }
            mOnDeviceFileChangeListeners.add(mOnDeviceFileChangeListener);
        }
    }
    /**
     * 注销设备文件变化监听
     * @param mOnDeviceFileChangeListener 文件变化监听
     */
    public void unregisterOnDeviceFileChangeListener(OnDeviceFileChangeListener mOnDeviceFileChangeListener) {
        if (mOnDeviceFileChangeListener != null && mOnDeviceFileChangeListeners != null){
            mOnDeviceFileChangeListeners.remove(mOnDeviceFileChangeListener);
        }
    }
    /**
     * Converts the FileInfo list to a list of record data
     * @param fileInfoList source file info list
     * @return Array of segments that have recorded data
     */
    public static List<RecordDataExistTimeSegment> convertByFileInfoList(List<FileInfo> fileInfoList) {
        // Returns null, not an empty list, for null or empty input. Entries that
        // RecordDataExistTimeSegment.convertByFileInfo turns into null are skipped, so the result
        // can be shorter than the input.
        List<RecordDataExistTimeSegment> recordList = null;
        if (fileInfoList != null && fileInfoList.size() > 0) {
            recordList = new ArrayList<>();
            for (FileInfo info : fileInfoList) {
                RecordDataExistTimeSegment item = RecordDataExistTimeSegment.convertByFileInfo(info);
                if (item != null)
                    recordList.add(item);
            }
        }
        return recordList;
    }

    /**
     * 将文件数据信息转换为缩略图列表显示样式
     * @param info 数据信息
     * @return 缩略图数据信息
     */
    public static ThumbnailInfo convertByFileInfo(FileInfo info) {
        // Returns null for null input. Videos point their save URL at the cached thumbnail path,
        // and pictures at the downloaded file path; both paths are null while no device is
        // connected.
        ThumbnailInfo item = null;
        if (info != null) {
            item = new ThumbnailInfo();
            if (info.isVideo()) {
                item.setSaveUrl(getCacheThumbPath(info));
            } else {//拍照文件，直接显示原图，如果原图过大，请自行处理压缩
                item.setSaveUrl(getDownloadPath(info));
            }
            item.setPath(info.getPath());
            item.setName(info.getName());
            item.setCameraType(info.getCameraType());
            item.setCreateTime(info.getCreateTime());
            item.setDuration(info.getDuration());
            item.setVideo(info.isVideo());
            item.setType(info.getType());
            item.setStartTime(info.getStartTime());
            item.setEndTime(info.getEndTime());
            item.setSize(info.getSize());
            item.setRate(info.getRate());
            item.setWidth(info.getWidth());
            item.setHeight(info.getHeight());
            item.setSource(info.getSource());
            item.setFileEndTime(info.getFileEndTime());
        }
        return item;
    }
    /**
     * 将文件数据信息转换为缩略图列表数据信息
     * @param infoList 文件数据信息列表
     * @return 缩略图数据信息列表
     */
    public static List<ThumbnailInfo> convertThumbByFileInfo(List<FileInfo> infoList) {
        // Null for null or empty input; a null element in the input gives a null element in the
        // output, because convertByFileInfo returns null for it.
        List<ThumbnailInfo> thumbList = null;
        if (infoList != null && infoList.size() > 0) {
            thumbList = new ArrayList<>();
            for (FileInfo info : infoList) {
                thumbList.add(convertByFileInfo(info));
            }
        }
        return thumbList;
    }

    /**
     * 根据时间戳查找对应数据
     * @param timestamp 时间戳
     * @return 视频文件数据信息
     */
    public static FileInfo findSelectedFile(long timestamp) {
        // Searches only the video list, in list order, for the first file whose inclusive
        // start–end range covers the timestamp. The offset set on the match is rounded down to
        // whole seconds: with a timestamp 2.5 s after the start, off is 2 and the offset becomes
        // 2000 ms. Returns null for a timestamp of zero or less, an empty list or no covering
        // file.
        List<FileInfo> infoList = mJSonManager.getVideoInfoList();
        if(timestamp <= 0 || infoList == null || infoList.size() <= 0){
            return null;
        }
        FileInfo findInfo = null;
        for(FileInfo info :infoList){
            long startTs = info.getStartTime().getTimeInMillis();
            long endTs = info.getEndTime().getTimeInMillis();
            if(timestamp >= startTs && timestamp <= endTs){
                findInfo = info;
                int off = (int)(timestamp - startTs) / 1000;
                findInfo.setOffset(off * 1000);
                break;
            }
        }
        return findInfo;
    }

    /**
     * 根据当前播放点时间戳，返回指定时长的时间戳列表
     * @param curPlayPath 当前播放视频路径
     * @param offset 偏移值
     * @param number 获取缩略图数量（小于30）
     * @return 时间戳列表
     */
    public static List<Long> gainThumbTimestampList(String curPlayPath, int offset, int number) {
        // Builds one timestamp per second from the file's start time plus offset and continues
        // into following video files when this one runs out. Example: duration 10 s, offset 7000
        // ms and number 5 give offDuration 3, so start+7000, +8000 and +9000 come from here, then
        // a recursive call on the next video with offset 0 and number 2. Each value passes through
        // ThumbLoader.formatTimestamp. Number must be 1 to 29, and null is returned for bad input,
        // an unknown path or an offset past the duration.
        JL_Log.i(TAG, "gainThumbTimestampList :: videoPath = " + curPlayPath + ", offset : " + offset+", number : "+number);
        List<Long> mTimestampList = null;
        if(TextUtils.isEmpty(curPlayPath) || offset < 0 || number <= 0 || number >= 30){
            JL_Log.e(TAG,"gainThumbTimestampList :: timestampList = "+mTimestampList);
            return null;
        }
        FileInfo cInfo = findFileInfo(curPlayPath); //获取当前文件信息
        JL_Log.w(TAG,"gainThumbTimestampList :: cInfo = "+cInfo);
        if(cInfo != null){
            int duration = cInfo.getDuration();
            long firstFocusTs = cInfo.getStartTime().getTimeInMillis();
            // offset is in milliseconds and duration in seconds, so offset is divided by 1000
            // first; integer division drops the fraction, so 7500 ms counts as 7 s here while
            // focus still uses the full 7500.
            int offDuration = duration - (offset/1000);
            JL_Log.w(TAG,"gainThumbTimestampList :: offset = "+offset+", duration = "+duration);
            if(offDuration >= 0){
                mTimestampList = new ArrayList<>();
                long focus = firstFocusTs + offset;
                // When offDuration is 0, this file adds no timestamp and all number come from the
                // next video.
                int countInFile = (offDuration > number) ? number : offDuration;
                for (int i=0; i < countInFile; i++){
                    mTimestampList.add(ThumbLoader.formatTimestamp(focus + (i * 1000)));
                }
                if(offDuration < number){
                    //开下一个点
                    FileInfo next = findNextFileInfo(curPlayPath);
                    if(next != null){
                        List<Long> nextList = gainThumbTimestampList(next.getPath(),0,number - offDuration);
                        if(nextList != null && nextList.size() > 0){
                            JL_Log.w(TAG,"gainThumbTimestampList :: nextList = "+nextList);
                            mTimestampList.addAll(nextList);
                        }
                    }
                }
            }
        }
        JL_Log.e(TAG,"gainThumbTimestampList :: timestampList = "+mTimestampList);
        return mTimestampList;
    }
    /********************************************************【Interface Implement】****************************************************/

    @Override
    public void requestDeviceFileList(IDeviceFileListListener listener) {
        // A lost connection is reported through callbackErrorEvent, which also clears the busy
        // flag.
        if (!mClientManager.isClientConnected()) {
            callbackErrorEvent(listener,new JL_Error(JL_Code.CODE_DEVICE_NOT_CONNECT, "device is disconnected."));
            return;
        }
        // Only one file list request may be in flight. The flag is cleared by parse completion or
        // by any callbackEvent for this listener type, so this refusal is posted without it.
        if (isRequestFileList) {
            if (listener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(new JL_Error(JL_Code.CODE_TASK_HAVE_IN_HAND, "Asking for device file list.Don't request again."));
                    }
                });
            }
            return;
        }
        // Stored before any device traffic, because the notification and download paths report to
        // mFileListListener rather than to the parameter.
        this.mFileListListener = listener;
        String connectedIP = mClientManager.getClientConnectedIpAddress();
        // Card state comes from DeviceInfoManager per connected IP. A cached JSON for that IP is
        // parsed at once without isFlush, so onFirstUpdate is not called. Without a cache the
        // device is asked, and its answer arrives later as a FORWARD or BEHIND_MEDIA_FILES_LIST
        // notification; here only a send result other than 1 is handled.
        if(mDeviceInfoManager.isCardOnLine(connectedIP)){
            isRequestFileList = true;
            String json = mDeviceInfoManager.getDeviceFileListJson(connectedIP); //先从缓存中获取
            if(!TextUtils.isEmpty(json)){
                parseFileListJson(json, listener);
            }else {
                //json为空，
                mClientManager.requestMediaFiles(2, new SendResponse() {
                    @Override
                    public void onResponse(Integer integer) {
                        if(integer != 1){
                            JL_Log.e(TAG,"requestDeviceFileList failed");
                            callbackErrorEvent(DeviceFilesManager.this.mFileListListener,new JL_Error(JL_Code.CODE_SEND_CMD_FAIL, "send command file."));
                        }
                    }
                });
            }
        }else {
            // With no card the flag was never set, and callbackErrorEvent leaves it cleared.
            callbackErrorEvent(listener,new JL_Error(JL_Code.CODE_DEVICE_NO_CARD, "please insert the card first."));
        }
    }

    /**
     * 解析json数据
     * @param json 数据
     * @param listener 监听
     */
    @Override
    public void parseFileListJson(final String json, final IDeviceFileListListener listener) {
        parseFileListJson(false, json, listener);
    }

    /**
     * 解析json数据
     * @param isFlush 是否刷新
     * @param json 数据
     * @param listener 监听
     */
    private void parseFileListJson(final boolean isFlush, final String json, final IDeviceFileListListener listener) {
        // Completion clears the busy flag first. On success, onFirstUpdate is called directly, not
        // posted, and only for freshly downloaded lists. The JSON is then cached for the connected
        // IP, and the JSON plus the all, video and picture lists are posted in that order. On
        // failure the listener gets CODE_PARSE_DATA_FAIL.
        mJSonManager.parseJSonData(json, new OnCompletedListener<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                isRequestFileList = false;
                if (result) {
                    //更新缓存
                    if(isFlush && listener != null){
                        listener.onFirstUpdate();
                    }
                    mDeviceInfoManager.updateDeviceFileListJson(mClientManager.getClientConnectedIpAddress(), json);
                    callbackJsonData(listener, json);
                    callbackFileList(listener, CALLBACK_TYPE_ALL, mJSonManager.getInfoList());
                    callbackFileList(listener, CALLBACK_TYPE_VIDEO, mJSonManager.getVideoInfoList());
                    callbackFileList(listener, CALLBACK_TYPE_PIC, mJSonManager.getPictureInfoList());
                } else {
                    callbackErrorEvent(listener, new JL_Error(JL_Code.CODE_PARSE_DATA_FAIL, "parse json failed,please check the file."));
                }
            }
        });
    }

    /**
     * 设备文件列表请求是否忙碌
     * @return true:是；
     *         false:否；
     */
    public boolean isRequestFileList() {
        return isRequestFileList;
    }

    /**
     * 检测设备封面获取是否忙碌
     * @return true:是；
     *         false:否；
     */
    public boolean isRequestCovers() {
        return isRequestCovers;
    }
    @Override
    public void requestMulitCover(List<String> coverPathList, OnCoverListener listener) {
        if (!mClientManager.isClientConnected()) {
            callbackCoverErrorEvent(listener, OnCoverListener.TYPE_COVER, new JL_Error(JL_Code.CODE_DEVICE_NOT_CONNECT, "device is disconnected."));
            return;
        }
        // The refusal leaves the busy flag of the session in flight set.
        if (isRequestCovers) {
            callbackEvent(listener, new Runnable() {
                @Override
                public void run() {
                    listener.onError(OnCoverListener.TYPE_COVER, new JL_Error(JL_Code.CODE_TASK_HAVE_IN_HAND, "Asking for device cover list.Don't request again."));
                }
            });
            return;
        }
        if(coverPathList == null || coverPathList.size() == 0){
            callbackCoverErrorEvent(listener, OnCoverListener.TYPE_COVER, new JL_Error(JL_Code.CODE_INVALID_ARG, "param is error."));
            return;
        }
        this.mOnCoverListener = listener;
        isRequestCovers = true;
        //发送请求
        mClientManager.requestVideoCover(coverPathList, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    callbackCoverErrorEvent(DeviceFilesManager.this.mOnCoverListener, OnCoverListener.TYPE_COVER, new JL_Error(JL_Code.CODE_SEND_CMD_FAIL, "send cmd failed.."));
                }
            }
        });
    }

    /**
     * Same sequence as requestMulitCover for content thumbnails of one video, starting at offset
     * and asking for number frames; 1000 is passed to requestVideoContentThumbnail as given. An
     * empty path, negative offset or non-positive number returns without a callback. The listener
     * replaces mOnCoverListener, which cover sessions use too.
     */
    public void requestMulitThumb(String coverPath, int offset, int number, OnCoverListener listener) {
        if (!mClientManager.isClientConnected()) {
            callbackCoverErrorEvent(listener, OnCoverListener.TYPE_THUMB, new JL_Error(JL_Code.CODE_DEVICE_NOT_CONNECT, "device is disconnected."));
            return;
        }
        if (isRequestThumb) {
            callbackEvent(listener, new Runnable() {
                @Override
                public void run() {
                    listener.onError(OnCoverListener.TYPE_THUMB, new JL_Error(JL_Code.CODE_TASK_HAVE_IN_HAND, "Asking for device thumb list.Don't request again."));
                }
            });
            return;
        }
        if(TextUtils.isEmpty(coverPath) || offset < 0 || number <= 0){
            return;
        }
        this.mOnCoverListener = listener;
        isRequestThumb = true;
        //发送请求
        mClientManager.requestVideoContentThumbnail(coverPath, offset, 1000, number, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {
                    callbackCoverErrorEvent(DeviceFilesManager.this.mOnCoverListener, OnCoverListener.TYPE_THUMB, new JL_Error(JL_Code.CODE_SEND_CMD_FAIL, "send cmd failed.."));
                }
            }
        });
    }

    /**
     * 下载文件
     * @param fileInfo 文件信息
     * @param listener 下载监听
     */
    public void downloadDeviceFile(FileInfo fileInfo, IProgressListener listener){
        // Every result reaches the listener through the main-thread Handler, and a null listener
        // is tolerated.
        if(fileInfo == null){
            notifyDownloadError(listener,JL_Code.CODE_INVALID_ARG, "param is error.");
            return;
        }
        int source = fileInfo.getSource();
        String path = fileInfo.getPath();
        String saveFilePath = getDownloadPath(fileInfo);
        JL_Log.i(TAG,"downloadDeviceFile :: saveFilePath = "+saveFilePath);
        // Stops with CODE_FILE_IS_EXIST when FileUtil.checkFileExist reports either the device
        // path or the local save path, so an existing file is not written again.
        if(FileUtil.checkFileExist(path) || FileUtil.checkFileExist(saveFilePath)){
            notifyDownloadError(listener,JL_Code.CODE_FILE_IS_EXIST, "file is exist.");
            return;
        }
        // Only source 0 is downloaded, over HTTP from the connected IP with 8080 passed to
        // formatUrl; any other source gets CODE_NOT_SUPPORT_FUNCTION. onStart is posted before the
        // request is enqueued.
        switch (source){
            case 0:
                if (!mClientManager.isClientConnected()) {
                    notifyDownloadError(listener,JL_Code.CODE_DEVICE_NOT_CONNECT, "device is not connected.");
                    return;
                }
                String connectedIP = mClientManager.getClientConnectedIpAddress();
                String fileUrl = CommonUtil.formatUrl(connectedIP,8080, path);
                JL_Log.i(TAG,"downloadDeviceFile :: fileUrl = "+fileUrl);
                //下载
                notifyDownloadStart(listener,fileUrl);
                HttpManager.downloadFile(fileUrl, new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        JL_Log.e(TAG,"downloadDeviceFile:: exception : "+e.getMessage());
                        notifyDownloadError(listener,JL_Code.CODE_NETWORK_EXCEPTION, "network ec :: "+e.getMessage());
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        JL_Log.w(TAG,"downloadDeviceFile:: onResponse : "+response.toString());
                        // Codes outside 200 to 299 fail. The whole body is read into memory and
                        // written to the save path in one step; onStop carries that path, and a
                        // failed write gives CODE_WRITE_DATA_FAIL. The response is closed after
                        // handling.
                        int resCode = response.code();
                        if(resCode < 200 || resCode >= 300){
                            notifyDownloadError(listener,JL_Code.CODE_NETWORK_EXCEPTION, "server response code is error.");
                        }else {
                            ResponseBody responseBody = response.body();
                            if(responseBody != null){
                                byte[] data = responseBody.bytes();
                                JL_Log.i(TAG,"downloadDeviceFile:: data : "+data.length);
                                if(FileUtil.bytesToFile(data,saveFilePath)){
                                    notifyDownloadStop(listener,saveFilePath);
                                }else {
                                    notifyDownloadError(listener,JL_Code.CODE_WRITE_DATA_FAIL, "write data error");
                                }
                            }else {
                                notifyDownloadError(listener,JL_Code.CODE_NETWORK_EXCEPTION, "server response is error.");
                            }
                        }
                        response.close();
                    }
                });
                break;
            default:
                notifyDownloadError(listener,JL_Code.CODE_NOT_SUPPORT_FUNCTION, "un-support function : source = "+source);
                break;
        }
    }

    /**
     * 设备文件管理器释放资源
     */
    public void release(){
        // Drops pending posted callbacks and session messages, stops device notifications and
        // clears the singleton, so getInstance builds a new manager afterwards.
        mHandler.removeCallbacksAndMessages(null);
        mClientManager.unregisterEventCallback(mEventCallback);
        instance = null;
    }
    /***********************************************************************************************************/
    private void notifyDownloadStart(final IProgressListener listener,final String url){
        // Each download notification is posted to the main thread and checks the listener for null
        // when it runs, so callers may pass null.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onStart(url);
                }
            }
        });
    }

    private void notifyDownloadProgress(final IProgressListener listener,final float prog){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onProgress(prog);
                }
            }
        });
    }

    private void notifyDownloadStop(final IProgressListener listener,final String savePath){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onStop(savePath);
                }
            }
        });
    }

    private void notifyDownloadError(final IProgressListener listener,final int code,final String msg){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onError(code, msg);
                }
            }
        });
    }

    /**
     * 文件数据列表获取成功回调
     * @param listener 监听
     * @param json json数据
     */
    private void callbackJsonData(final IDeviceFileListListener listener,final String json){
        // Posted through callbackEvent, so even this success callback clears isRequestFileList.
        callbackEvent(listener, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onJsonData(json);
                }
            }
        });
    }

    /**
     * type selects onAllFileList, onVideoFileList or onPictureFileList. Any other type calls
     * nothing on the listener but still clears the busy flag.
     */
    private void callbackFileList(final IDeviceFileListListener listener, final int type,final List<FileInfo> list){
        callbackEvent(listener, new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                switch (type){
                    case CALLBACK_TYPE_ALL:
                        listener.onAllFileList(list);
                        break;
                    case CALLBACK_TYPE_VIDEO:
                        listener.onVideoFileList(list);
                        break;
                    case CALLBACK_TYPE_PIC:
                        listener.onPictureFileList(list);
                        break;
                }
            }
        });
    }

    private void callbackErrorEvent(final IDeviceFileListListener listener,final JL_Error error){
        callbackEvent(listener, new Runnable() {
            @Override
            public void run() {
                if(listener != null){
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Posts only for a non-null listener and runnable, yet clears isRequestFileList in every case,
     * so any file-list callback, success or error, ends the request.
     */
    private void callbackEvent(final IDeviceFileListListener listener,final Runnable runnable){
        if(listener != null && runnable != null){
            mHandler.post(runnable);
        }
        isRequestFileList = false;
    }

    /**
     * 封面开始获取回调
     * @param listener 监听
     */
    private void callbackCoverStart(OnCoverListener listener,int type) {
        // Uses the OnCoverListener overload of callbackEvent, which changes no busy flag.
        callbackEvent(listener, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart(type);
                }
            }
        });
    }

    /**
     * 封面接收成功数据回调
     * @param listener 监听
     * @param frame 封面数据
     */
    private void callbackCoverSuccess(OnCoverListener listener,int type,byte[] frame,MediaInfo info){
        callbackEvent(listener, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCoverSuccess(frame, type, info);
                }
            }
        });
    }

    /**
     * 封面接收停止
     * @param listener 监听
     */
    private void callbackCoverStop(OnCoverListener listener,int type) {
        callbackEvent(listener, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStop(type);
                }
            }
        });

        // Any type other than TYPE_COVER is treated as a thumbnail, so only the thumb flag is
        // cleared for it.
        if(type == OnCoverListener.TYPE_COVER){
            isRequestCovers = false;
        }else {
            isRequestThumb = false;
        }
    }

    /**
     * 封面错误回调
     * @param listener 监听
     * @param error 错误
     */
    private void callbackCoverErrorEvent(OnCoverListener listener,int type,JL_Error error) {
        // Posts onError with the type and clears the busy flag of that type, so a new request of
        // the same type is accepted afterwards.
        JL_Log.w(TAG,"callbackCoverErrorEvent :: error : "+error);
        callbackEvent(listener, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(type, error);
                }
            }
        });
        //退出停止接收
        if(type == OnCoverListener.TYPE_COVER){
            isRequestCovers = false;
        }else {
            isRequestThumb = false;
        }
    }

    /**
     * Unlike the file-list overload, this one changes no flag; callbackCoverStop and
     * callbackCoverErrorEvent handle the cover and thumb flags.
     */
    private void callbackEvent(OnCoverListener listener, Runnable runnable){
        if(listener != null && runnable != null) {
            mHandler.post(runnable);
        }
    }

    /**
     * 通知设备文件变化
     * @param json json数据
     * @param operation 操作 3:ALL;1:Add;2:Remove
     * @param findInfo 发生变化的FileInfo数据
     */
    private void notifyDeviceFileChange(final String json,final int operation, final FileInfo findInfo) {
        // Runs on the main thread and iterates over a copy of the listener set, so a listener may
        // register or unregister inside onFileChange without disturbing the loop.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnDeviceFileChangeListeners != null) {
                    Set<OnDeviceFileChangeListener> listeners;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        listeners = new ArraySet<>();
                        listeners.addAll(mOnDeviceFileChangeListeners);
                    }else {
                        listeners = new HashSet<>(mOnDeviceFileChangeListeners);
                    }
                    for (OnDeviceFileChangeListener listener : listeners) {
                        listener.onFileChange(json, operation, findInfo);
                    }
                }
            }
        });
    }

    /*********************************************** private methods ********************************************************/
    /**
     * Handle wrong commands
     * @param notifyInfo 命令信息
     */
    private void handleErrorCmd(String connectedIP,NotifyInfo notifyInfo) {
        // For list topics, the cache is cleared only when the topic's camera type matches the one
        // DeviceInfoManager holds for the IP. FORWARD sets 1 and falls through; BEHIND keeps 2. A
        // BEHIND error while the stored type is 2 clears the JSON cache and parsed data and fails
        // a pending request with the device's code; while it is 1 the error is ignored. Cover and
        // thumbnail errors fail only a session in flight.
        if(notifyInfo == null){
            return;
        }
        String topic = notifyInfo.getTopic();
        if(TextUtils.isEmpty(topic)){
            return;
        }
        int errCode = notifyInfo.getErrorType();
        int cameraType = 2;
        switch (topic){
            case "FORWARD_MEDIA_FILES_LIST":
                cameraType = 1;
                //继续执行下一分支
            case "BEHIND_MEDIA_FILES_LIST":
                if(cameraType == mDeviceInfoManager.getCameraType(connectedIP)){
                    mDeviceInfoManager.updateDeviceFileListJson(connectedIP, null);
                    //清空缓存数据
                    mJSonManager.clearData();
                    if(isRequestFileList){
                        callbackErrorEvent(mFileListListener,new JL_Error(errCode, Code.getCodeDescription(errCode)));
                    }
                }
                break;
            case "THUMBNAILS": //缩略图出错
                if(isRequestThumb) {
                    callbackCoverErrorEvent(mOnCoverListener, OnCoverListener.TYPE_THUMB, new JL_Error(errCode, Code.getCodeDescription(errCode)));
                }
                break;
            case "MULTI_COVER_FIGURE": //视频封面出错
                if(isRequestCovers) {
                    callbackCoverErrorEvent(mOnCoverListener, OnCoverListener.TYPE_COVER, new JL_Error(errCode, Code.getCodeDescription(errCode)));
                }
                break;
        }
    }

    /**
     * 获取json文件列表
     * @param fileListUrl 文件列表url
     */
    private void downloadFileListJson(String connectedIP,String fileListUrl) {
        // Returns without a callback for an empty IP or path. Otherwise it fetches the list JSON
        // over HTTP; failures and codes outside 200 to 299 report CODE_NETWORK_EXCEPTION to
        // mFileListListener. A body is parsed with isFlush true, so the listener gets
        // onFirstUpdate first.
        if(TextUtils.isEmpty(connectedIP) || TextUtils.isEmpty(fileListUrl)){
            return;
        }
        String url = CommonUtil.formatUrl(connectedIP, 8080, fileListUrl);
        JL_Log.i(TAG,"downloadFileListJson :: url = "+url);
        HttpManager.downloadFile(url, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callbackErrorEvent(mFileListListener,new JL_Error(JL_Code.CODE_NETWORK_EXCEPTION, "network exception."));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int resCode = response.code();
                if(resCode < 200 || resCode >= 300){
                    callbackErrorEvent(mFileListListener,new JL_Error(JL_Code.CODE_NETWORK_EXCEPTION, "network exception : response code is error."));
                }else {
                    ResponseBody responseBody = response.body();
                    if(responseBody != null){
                        // The body bytes are decoded with the platform default charset.
                        String json = new String(responseBody.bytes());
                        JL_Log.d(TAG,"content length : "+json.length());
                        parseFileListJson(true, json,mFileListListener);
                    }
                }
                response.close();
            }
        });
    }

    /**
     * Returns the entry in the full list at the index JSonManager finds for the path, or null for
     * an empty path or no match.
     */
    public static FileInfo findFileInfo(String filePath) {
        if(!TextUtils.isEmpty(filePath)){
            int i = mJSonManager.findFileInfo(filePath);
            if(i > -1){
                return mJSonManager.getInfoList().get(i);
            }
        }
        return null;
    }

    /**
     * Walks forward from the matched index through the full list and returns the first later entry
     * that is a video, skipping pictures and null entries; null when the path is unmatched or no
     * video follows.
     */
    public static FileInfo findNextFileInfo(String filePath) {
        if(!TextUtils.isEmpty(filePath)){
            int i = mJSonManager.findFileInfo(filePath);
            if(i > -1 && (i+1) <= mJSonManager.getInfoList().size()) {
                for (int j=i+1; j < mJSonManager.getInfoList().size(); j++){
                    FileInfo info = mJSonManager.getInfoList().get(j);
                    if(info != null && info.isVideo()){
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 拍照完成之后，添加新拍摄文件
     * @param connectedIP 已连接设备IP
     * @param newFileInfo 新文件信息
     */
    private void addNewFileInfo(String connectedIP,FileInfo newFileInfo){
        // Only an entry not yet in the list is inserted and cached for the IP; a duplicate keeps
        // the current description JSON. Listeners get OP_ADD_FILE in both cases.
        if(TextUtils.isEmpty(connectedIP) || newFileInfo == null){
            return;
        }
        int findIndex = mJSonManager.findFileInfo(newFileInfo);
        String newJson = mJSonManager.getVideosDescription();
        if(findIndex == -1){//未找到，新文件
            //添加到文件列表
            newJson = mJSonManager.putFileInfo(newFileInfo);
            //更新最新信息到缓存中
            mDeviceInfoManager.updateDeviceFileListJson(connectedIP, newJson);
        }
        notifyDeviceFileChange(newJson, OnDeviceFileChangeListener.OP_ADD_FILE, newFileInfo);
    }

    /**
     * 删除文件
     * @param connectedIP 已连接设备IP
     * @param delPath 删除的文件路径
     */
    private void removeFileInfo(String connectedIP,String delPath) {
        // The entry is looked up before removal so the notification can still carry it. A path not
        // in the list causes no removal, cache update or OP_DEL_FILE notification.
        if(TextUtils.isEmpty(connectedIP)){
            return;
        }
        FileInfo findInfo = findFileInfo(delPath);
        if(findInfo != null){
            String newJson = mJSonManager.removeFileInfo(delPath);
            //更新最新信息到缓存中
            mDeviceInfoManager.updateDeviceFileListJson(connectedIP, newJson);
            notifyDeviceFileChange(newJson, OnDeviceFileChangeListener.OP_DEL_FILE, findInfo);
        }
    }

    /**
     * Camera type "1" maps to the RMedia folder; every other value, null included, maps to FMedia.
     */
    private static String checkCameraDir(String cameraType){
        return  "1".equals(cameraType) ? "RMedia" : "FMedia";
    }

    /**
     * Both path helpers need a live connection, since the folder includes the UUID
     * DeviceInfoManager keeps for the connected IP; they return null otherwise. The layout is
     * package name, UUID, camera folder, then .thumbnail or Download, joined by
     * FileUtil.splicingFilePath and followed by the file name from FileUtil.
     */
    public static String getCacheThumbPath(FileInfo info){
        if(info == null || !ClientManager.getInstance().isClientConnected())
            return null;
        return FileUtil.splicingFilePath(
                MainApplication.getApplication().getPackageName(),
                DeviceInfoManager.getInstance().getUUID(
                        ClientManager.getInstance().getClientConnectedIpAddress()),
                checkCameraDir(info.getCameraType()), ".thumbnail")+ File.separator+FileUtil.getVideoThumbName(info);
    }

    public static String getDownloadPath(FileInfo info){
        if(info == null || !ClientManager.getInstance().isClientConnected())
            return null;
        return FileUtil.splicingFilePath(
                MainApplication.getApplication().getPackageName(),
                DeviceInfoManager.getInstance().getUUID(
                        ClientManager.getInstance().getClientConnectedIpAddress()),
                checkCameraDir(info.getCameraType()), "Download") + File.separator + FileUtil.getDownloadFilename(info);
    }
    /**
     * Rebuilds the pool when it was never made or has been shut down, then submits; a null task is
     * dropped.
     */
    private void startRunnable(Runnable task) {
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_NUM);
        }
        if (task != null && mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.submit(task);
        }
    }

    /**
     * shutdown lets queued tasks finish but accepts no new ones; the field is nulled so the next
     * startRunnable creates a new pool.
     */
    private void stopRunnables() {
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }

    /**
     * Reuses one VideoThumbnail within a session. create takes 2226 and the connected IP; when it
     * returns false, the earlier receiver is closed and create is tried once more.
     */
    private void startReceiveThumb(int type) {
        if (mVideoThumbnail == null) {
            mVideoThumbnail = new VideoThumbnail();
        }
        String connectedIP = mClientManager.getClientConnectedIpAddress();
        JL_Log.i(TAG,"startReceiveThumb:: isReceiving : "+mVideoThumbnail.isReceiving()+", connectedIP : "+connectedIP);
        // The listener decides the callback type: 12 for content thumbnails, and 11 otherwise for
        // covers. It is set before the receiver opens, so the first frames are not lost.
        if(type == OnCoverListener.TYPE_THUMB) {
            mVideoThumbnail.setOnFrameListener(mThumbListener);
        }else {
            mVideoThumbnail.setOnFrameListener(mOnFrameListener);
        }
        if (!mVideoThumbnail.create(2226, connectedIP)) {
            JL_Log.w(TAG, "Maybe has created. Close previous and create again!");
            mVideoThumbnail.close();
            mVideoThumbnail.create(2226, connectedIP);
        }
    }

    /**
     * close is called only while receiving, then release; nulling the field makes the next session
     * build a new receiver.
     */
    private void closeReceiveThumb() {
        if (mVideoThumbnail != null) {
            if (mVideoThumbnail.isReceiving()) {
                mVideoThumbnail.close();
            }
            mVideoThumbnail.release();
            mVideoThumbnail = null;
        }
    }

    /**
     * The codec listener is chosen by type, and mPictureInfo is set before convertToJPG so the
     * completion callback finds it; a failed start clears it again. A width or height of 0 falls
     * back to 640 or 480. Null info fails the session of that type.
     */
    private void startConvertJpeg(byte[] data, int type, PictureInfo mPicInfo){
        if(mFrameCodec == null){
            mFrameCodec = new FrameCodec();
        }
        if(mPicInfo != null){
            if(type == OnCoverListener.TYPE_THUMB){
                mFrameCodec.setOnFrameCodecListener(mThumbCodecListener);
            }else {
                mFrameCodec.setOnFrameCodecListener(mOnFrameCodecListener);
            }
            mPictureInfo = mPicInfo;
            boolean ret = mFrameCodec.convertToJPG(data, mPicInfo.getWidth() == 0 ? 640 : mPicInfo.getWidth(), mPicInfo.getHeight() == 0 ? 480 : mPicInfo.getHeight(), mPicInfo.getPath());
            JL_Log.i(TAG,"startConvertJpeg:: convertToJPG >> ret = "+ret);
            if(!ret){
                mPictureInfo = null;
            }
        }else {
            callbackCoverErrorEvent(mOnCoverListener, type, new JL_Error(JL_Code.CODE_INVALID_ARG, "param is error...."));
        }
    }

    /**
     * The listener is detached before destroy so no result arrives after teardown, and the field
     * is nulled so a new codec is built next time.
     */
    private void closeConverter(){
        if(mFrameCodec != null){
            mFrameCodec.setOnFrameCodecListener(null);
            mFrameCodec.destroy();
            mFrameCodec = null;
        }
    }

    /**
     * A null frame or null info fails the session. Paths ending in .AVI or .avi are delivered as
     * received and cached at once: covers by file path through SaveCacheThumb, and thumbnails by
     * frame time through CacheThumb. All other frames are converted to JPEG first, and the codec
     * listeners do the caching.
     */
    private void handleOnFrameEvent(int type, byte[] data, PictureInfo info){
        if (data == null || info == null) {
            callbackCoverErrorEvent(mOnCoverListener, type, new JL_Error(JL_Code.CODE_INVALID_ARG, "response arg is error."));
            return;
        }
        JL_Log.i(TAG, "mOnFrameListener:: onFrame >> type = " + type + ", info = " + info);
        //回调出去
        String path = info.getPath();
        boolean isAviFile = !TextUtils.isEmpty(path) && (path.endsWith(".AVI") || path.endsWith(".avi"));
        if(isAviFile){
            callbackCoverSuccess(mOnCoverListener, type, data, info);
            if(type == OnCoverListener.TYPE_COVER) {
                startRunnable(new SaveCacheThumb(data, path, mSaveCacheThumbListener));
            }else {
                startRunnable(new CacheThumb(data, info.getTime()));
            }
        }else {
            startConvertJpeg(data, type, info);
        }
    }

    /**
     * Receives SaveCacheThumb results on the main thread; both methods are empty, so a save result
     * changes no state.
     */
    private IActionListener<String> mSaveCacheThumbListener = new IActionListener<String>() {
        @Override
        public void onSuccess(String path) {
        }

        @Override
        public void onError(JL_Error error) {
        }
    };

    /**
     * Copies duration, path, width and height into a new MediaInfo; null meta gives null.
     */
    private MediaInfo convertByMediaMeta(MediaMeta mediaMeta) {
        MediaInfo info = null;
        if (mediaMeta != null) {
            info = new MediaInfo();
            info.setDuration(mediaMeta.getDuration());
            info.setPath(mediaMeta.getPath());
            info.setWidth(mediaMeta.getWidth());
            info.setHeight(mediaMeta.getHeight());
        }
        return info;
    }

    /**
     * Runs on the pool. The frame is written to the cached-thumbnail path of the list entry
     * matching its path. A null frame, an empty path or a path not in the list reports
     * CODE_INVALID_ARG, and a failed write reports CODE_WRITE_DATA_FAIL. Results are posted to the
     * main thread.
     */
    private class SaveCacheThumb implements Runnable{
        private byte[] data;
        private String path;
        private IActionListener<String> mListener;
        private SaveCacheThumb(byte[] data,String path,IActionListener<String> listener){
            this.data = data;
            this.path = path;
            this.mListener = listener;
        }

        @Override
        public void run() {
            if(data == null || TextUtils.isEmpty(path)){
                callbackOnError(new JL_Error(JL_Code.CODE_INVALID_ARG, "param is error."));
                return;
            }
            FileInfo findInfo = findFileInfo(path);
            if(findInfo != null){
                String saveCacheThumbPath = getCacheThumbPath(findInfo);
                if(FileUtil.bytesToFile(data, saveCacheThumbPath)){
                    callbackOnSuccess(saveCacheThumbPath);
                }else {
                    callbackOnError(new JL_Error(JL_Code.CODE_WRITE_DATA_FAIL, "write data failed."));
                }
            }else {
                callbackOnError(new JL_Error(JL_Code.CODE_INVALID_ARG, "param is error."));
            }
        }

        private void callbackOnSuccess(final String outPath){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null){
                        mListener.onSuccess(outPath);
                    }
                }
            });
        }

        private void callbackOnError(final JL_Error error){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null){
                        mListener.onError(error);
                    }
                }
            });
        }
    }

    /**
     * Copies a stream to the file's download path in 4 KB chunks until read returns -1, then
     * flushes and reports onStop with that path. Failing to open the output reports
     * CODE_FILE_NOT_FOUND and returns before reading; read or write errors report
     * CODE_WRITE_DATA_FAIL. Once the output is open, both streams are closed in finally.
     */
    private class SaveDownloadFile implements Runnable{
        private InputStream mInputStream;
        private FileInfo mFileInfo;
        private IProgressListener mIProgressListener;
        private SaveDownloadFile(InputStream in, FileInfo info,IProgressListener listener){
            this.mInputStream = in;
            this.mFileInfo = info;
            this.mIProgressListener = listener;
        }

        @Override
        public void run() {
            JL_Log.i(TAG,"SaveDownloadFile start.");
            if(mInputStream == null || mFileInfo == null){
                notifyDownloadError(mIProgressListener,JL_Code.CODE_INVALID_ARG, "invalid args.");
                return;
            }
            String mSavePath = getDownloadPath(mFileInfo);
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(mSavePath);
            } catch (FileNotFoundException e) {
                notifyDownloadError(mIProgressListener, JL_Code.CODE_FILE_NOT_FOUND, "save file is not found.");
                e.printStackTrace();
            }
            if(fos == null){
                return;
            }
            byte[] buf = new byte[1024 * 4];
            int len;
            try {
                while ((len = mInputStream.read(buf)) > -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
                notifyDownloadStop(mIProgressListener, mSavePath);
            } catch (IOException e) {
                e.printStackTrace();
                notifyDownloadError(mIProgressListener, JL_Code.CODE_WRITE_DATA_FAIL, "write data exception : "+e.getMessage());
            }finally {
                try {
                    mInputStream.close();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the pool and stores the frame in ThumbLoader's bitmap cache, keyed by the frame
     * time.
     */
    private class CacheThumb implements Runnable{
        private byte[] data;
        private long timestamp;
        private CacheThumb(byte[] data,long timestamp){
            this.data = data;
            this.timestamp = timestamp;
        }

        @Override
        public void run() {
            ThumbLoader.getInstance().saveCacheBitmap(timestamp, data);
        }
    }
}
