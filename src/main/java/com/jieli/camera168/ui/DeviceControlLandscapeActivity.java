/*
 * Full-screen landscape screen for a connected camera device. It shows the device's live stream,
 * lets the user move a time ruler into playback or clip mode, plays recorded footage from the
 * device, and downloads a clip range into a local file that is then converted to MP4. UI
 * listeners, device notifications and SDK stream callbacks mostly post message codes to the shared
 * handler, and mOnMessageCallback runs the matching action. mWorkMode (0 live, 1 playback, 2 clip)
 * is the central state: changeWorkMode closes the live stream for modes 1 and 2, reopens it for
 * mode 0, and the tool bar and thumbnails follow the mode. Whether the device's card is online
 * decides between device-side commands and local capture or recording from live frames. Leaving
 * saves the mode and ruler times into a UserOpConfigure result, and onResume reapplies a config
 * found in the start intent.
 */
package com.jieli.camera168.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jieli.camera168.MainApplication;
import com.jieli.camera168.R;
import com.jieli.camera168.model.DeviceDesc;
import com.jieli.camera168.model.DeviceSettingInfo;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.model.JL_Error;
import com.jieli.camera168.model.UserOpConfigure;
import com.jieli.camera168.thread.RequestVideoThumb;
import com.jieli.camera168.thread.SDPServer;
import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.tool.DeviceFileListCallback;
import com.jieli.camera168.tool.DeviceFilesManager;
import com.jieli.camera168.tool.DeviceInfoManager;
import com.jieli.camera168.tool.EventCallback;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.tool.IProgressListener;
import com.jieli.camera168.tool.MovConvertMp4Helper;
import com.jieli.camera168.tool.OnDeviceFileChangeListener;
import com.jieli.camera168.tool.OnRecordStateListener;
import com.jieli.camera168.tool.OnVideoCaptureListener;
import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.tool.ThumbLoader;
import com.jieli.camera168.tool.VideoCapture;
import com.jieli.camera168.tool.VideoRecord;
import com.jieli.camera168.ui.base.BaseActivity;
import com.jieli.camera168.ui.device.LiveStreamingFragment;
import com.jieli.camera168.ui.service.CommunicationService;
import com.jieli.camera168.ui.widget.dialog.DownloadDialog;
import com.jieli.camera168.ui.widget.media.IjkVideoView;
import com.jieli.camera168.ui.widget.timeRuler.TimeRuler;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.DeviceUtil;
import com.jieli.camera168.util.FileUtil;
import com.jieli.camera168.util.JL_Code;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.PreferencesHelper;
import com.jieli.camera168.util.ScanFilesHelper;
import com.jieli.camera168.util.TimeFormat;
import com.jieli.camera168.util.ToastUtil;
import com.jieli.camera168.util.VideoManager;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.model.MediaInfo;
import com.jieli.lib.dv.control.player.OnBufferingListener;
import com.jieli.lib.dv.control.player.OnDownloadListener;
import com.jieli.lib.dv.control.player.OnPlaybackListener;
import com.jieli.lib.dv.control.player.OnProgressListener;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.PlaybackStream;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.utils.Code;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 设备控制界面 - 横屏全屏
 */
public class DeviceControlLandscapeActivity extends BaseActivity {

    /**
     * Each code is taken from HandlerManage when the class loads. It must also be added to the
     * filter built in initHandler, because mOnMessageCallback is registered only through that
     * filter.
     */
    private static final int MSG_CONTROL_RTS_OPEN = HandlerManage.getFreeMessageCode();
    private static final int MSG_CONTROL_RTS_CLOSE = HandlerManage.getFreeMessageCode();
    private static final int MSG_CONTROL_VIDEO = HandlerManage.getFreeMessageCode();
    private static final int MSG_CONTROL_TAKE_PHOTO = HandlerManage.getFreeMessageCode();
    private static final int MSG_UPDATE_TIME_BAR = HandlerManage.getFreeMessageCode();
    private static final int MSG_SYNC_DEVICE_STATUS = HandlerManage.getFreeMessageCode();
    private static final int MSG_PLAYBACK_STATE = HandlerManage.getFreeMessageCode();
    private static final int MSG_UPDATE_PLAYER_TIME = HandlerManage.getFreeMessageCode();
    private static final int MSG_DOWNLOAD_STATUS = HandlerManage.getFreeMessageCode();
    private static final int MSG_PLAYBACK_CTRL = HandlerManage.getFreeMessageCode();
    private static final int MSG_UPDATE_PLAYBACK_UI = HandlerManage.getFreeMessageCode();
    private static final int MSG_RESULT_VIDEO = HandlerManage.getFreeMessageCode();
    private static final int MSG_RESULT_TAKE_PHOTO = HandlerManage.getFreeMessageCode();
    private static final int MSG_RESULT_PLAYBACK = HandlerManage.getFreeMessageCode();
    private static final int MSG_RESULT_FAST_FORWARD = HandlerManage.getFreeMessageCode();
    private static final int MSG_CHANGE_DEVICE_CARD_STATUS = HandlerManage.getFreeMessageCode();
    /**
     * mHandler comes from mHandlerManage.getMainHandler(). mHandlerFilter ties this screen's
     * message codes to mOnMessageCallback and is unregistered in onDestroy.
     */
    private HandlerManage mHandlerManage;
    private HandlerManage.HandlerFilter mHandlerFilter;
    private Handler mHandler;
    private IjkVideoView mIjkVideoView;
    private ImageButton ibReplay;
    private RelativeLayout mPreviewLayout;
    private TimeRuler mTimeRuler;
    private TextView mTimeRulerDateTv, mTimeRulerTimeTv;
    private ImageView mRecordFlagIcon, mCenterPreview, mLeftPreview, mRightPreview;
    private LinearLayout mLeftControlLayout, mRightControlLayout;
    private ImageView mPreviewPlay, mPreviousStep, mTakePhoto, mSoundControl, mCutVideo, mDownloadFile;
    private ImageView mVideoControl, mExitFullScreen, mPlaySpeed;
    private ProgressBar pbLoadingStream;
    private ClientManager mClientManager;
    private DeviceInfoManager mDeviceInfoManager;
    private DeviceFilesManager mDeviceFilesManager;
    private SDPServer mServer;
    private RealtimeStream mRealtimeStream;
    private PlaybackStream mPlaybackStream;
    private SystemHelper mSystemHelper;
    private MainApplication mApplication;
    private VideoCapture mVideoCapture;//拍照数据捕获器
    private VideoRecord mRecordVideo;//视频录制
    private VideoRecord mVideoRecord;//视频下载
    private DownloadDialog mDownloadDialog;
    /**
     * File being played back on the device. It is set after the device accepts a startPlayback
     * command or by OnPlaybackListener.onUpdate. While it is non-null, ruler moves, mode changes
     * and onStop send stopDownloadTask so the device stops the current playback.
     */
    private FileInfo mPlayInfo;
    /**
     * A non-null value marks download mode. TIME_AXIS_PLAY replies use it to choose download
     * handling, and TIME_AXIS_PLAY_CTRL errors are only reported while it is set. It is cleared by
     * dismissDownloadDialog and releasePlaybackStream.
     */
    private FileInfo mDownloadInfo;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set once the native ijkplayer libraries have been loaded and profiling has begun.
     * releasePlayer ends profiling and clears it, so the next initPlayer starts profiling again.
     */
    private volatile boolean isIJKPlayerOpen = false;
    /**
     * Blocks a second photo request until a MSG_RESULT_TAKE_PHOTO message or the capture listener
     * clears it.
     */
    private volatile boolean isTakingPhoto = false;
    /**
     * Set only after the device accepts a record command, and cleared by any MSG_RESULT_VIDEO.
     * While it is set, videoWithCard ignores further taps.
     */
    private boolean isVideoWaiting = false;
    /**
     * Set when the device accepts the open-stream command. handleCmdEvent acts on one
     * OPEN_RT_STREAM or OPEN_PULL_RT_STREAM notice per command and clears it, so repeated notices
     * are ignored.
     */
    private boolean isSentOpenRtsCmd = false;
    /**
     * True while the user drags the ruler. The one-second clock tick then leaves the ruler's time
     * alone.
     */
    private boolean isTimeBarMoving = false;
    /**
     * Shared by the local recorder (mRecordVideo) and the download writer (mVideoRecord). Both
     * writers read it, and both stopLocalRecording and stopDownloadVideo clear it, which is why
     * startLocalRecording stops any download first.
     */
    public boolean isRecordPrepared = false;
    private boolean isCapturePrepared = false;
    private int mWorkMode = 0;//0-实时, 1-回放, 2-剪辑
    /**
     * Clip-preview length checked by mOnProgressListener. Each onProgress adds one to
     * mDurationCount, and the preview stops when the count reaches this value. For example, a
     * duration of 10 stops it on the 10th callback. A value of 0 turns the check off.
     */
    private int mDownloadDuration = 0;//剪辑预览时长
    private int mDurationCount = 0;
    private BitmapFactory.Options mOptions;
    /**
     * Index in this array is the playback speed level, 0 to 4. updateSpeedLevel rejects any index
     * outside it, and fastForwardDeviceVideo cycles through it with a modulo of the length.
     */
    private int[] mFastForwardRes = {R.mipmap.ic_fast_forward_landscape_1, R.mipmap.ic_fast_forward_landscape_2,
            R.mipmap.ic_fast_forward_landscape_4, R.mipmap.ic_fast_forward_landscape_8, R.mipmap.ic_fast_forward_landscape_16};
    private int mFastForwardLevel = 0;
    private RequestVideoThumb mRequestVideoThumb;
    private UserOpConfigure configure;//用户操作的配置
    //是否尝试下载
    private boolean isTryToDownload = false;
    /**
     * Single dispatcher for this screen's message codes. Every message is dropped once the screen
     * is finishing or the client is disconnected, including result messages, so their flags stay
     * as they are in that case.
     */
    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @SuppressLint("SwitchIntDef")
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing() || null == msg) return;
            // The disconnect check comes before every branch, so control and result messages alike
            // are discarded while no device is connected.
            if (!mClientManager.isClientConnected()) return;
            if (msg.what == MSG_CONTROL_RTS_OPEN) {
                openRTS();
                return;
            }
            if (msg.what == MSG_CONTROL_RTS_CLOSE) {
                closeRTS();
                return;
            }
            //录制视频
            if (msg.what == MSG_CONTROL_VIDEO) {
                video();
                return;
            }
            if (msg.what == MSG_CONTROL_TAKE_PHOTO) {
                takePhoto();
                return;
            }
            //更新时间刻度
            if (msg.what == MSG_UPDATE_TIME_BAR) {
                // Clock tick for live mode. removeMessages before re-posting keeps a single
                // pending tick even when several places start it. changeWorkMode removes the tick
                // on every switch and re-posts it only for mode 0, so in playback the ruler is
                // driven by MSG_UPDATE_PLAYER_TIME instead.
                if (null != mTimeRuler && !isTimeBarMoving) {
                    mTimeRuler.setCurrentTimeMs(System.currentTimeMillis());
                    updateTimeRulerTime(mTimeRuler.getCurrentTimeMs());
                }
                mHandler.removeMessages(MSG_UPDATE_TIME_BAR);
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME_BAR, 1000);
                return;
            }
            //同步设备信息
            if (msg.what == MSG_SYNC_DEVICE_STATUS) {
                syncDeviceStatus();
                return;
            }
            //录像结果
            if (msg.what == MSG_RESULT_VIDEO) {
                // Any video result ends the wait for the device's reply, so a failed command does
                // not lock the record button.
                isVideoWaiting = false;
                String errorDesc = "";
                // arg1 == 1 means recording is running. Any other value hides the recording UI and
                // closes local recording. A toast is shown only when arg2 == 1, which marks a
                // failure (a device error, a failed command or the local recorder's error).
                final boolean result = (msg.arg1 == 1);
                if (result) {
                    showVideoRecordingUI();
                } else {
                    if (msg.arg2 == 1) {//处理录像失败
                        Object obj = msg.obj;
                        if (obj instanceof Integer) {
                            errorDesc = Code.getCodeDescription((Integer) obj);
                        } else if (obj instanceof String) {
                            errorDesc = (String) obj;
                        }
                        videoFailed(errorDesc);
                    }
                    hideVideoRecordingUI();
                    stopLocalRecording();
                }
                return;
            }
            //拍摄结果
            if (msg.what == MSG_RESULT_TAKE_PHOTO) {
                // Any photo result clears the busy flag. A device error arrives as an Integer code
                // and is turned into text by Code.getCodeDescription. A local error arrives as
                // ready-made String text.
                isTakingPhoto = false;
                String errorDesc = "";
                final boolean result = (msg.arg1 == 1);
                if (result) {
                    shootSound();
                } else {
                    Object obj = msg.obj;
                    if (obj instanceof Integer) {
                        errorDesc = Code.getCodeDescription((Integer) obj);
                    } else if (obj instanceof String) {
                        errorDesc = (String) obj;
                    }
                    takePhotoFailed(errorDesc);
                }
                return;
            }
            //更新播放器状态
            if (msg.what == MSG_PLAYBACK_STATE) {
                // Posted from OnPlaybackListener.onStateChanged so that handlePlayerState runs
                // through this dispatcher.
                int status = msg.arg1;
                handlePlayerState(status);
                return;
            }
            // Polls the playback position once a second. Re-posting stops as soon as the stream or
            // mPlayInfo is null, and handlePlayerState cancels it for states 4 and 5. A position
            // of 0 or less leaves the ruler where it is.
            if (msg.what == MSG_UPDATE_PLAYER_TIME) {
                if (!(null == mPlaybackStream || null == mPlayInfo)) {
                    long currentTimeMs = mPlaybackStream.getCurrentPosition();
                    if (currentTimeMs > 0) {
                        mTimeRuler.setCurrentTimeMs(currentTimeMs);
                        updateTimeRulerTime(currentTimeMs);
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PLAYER_TIME, 1000);
                }
                return;
            }
            // arg1 selects the download phase: 1 start with the file name in obj, 2 progress with
            // a percent in arg2, 3 done with the output path in obj, 4 failed with message text in
            // obj.
            if (msg.what == MSG_DOWNLOAD_STATUS) {
                String path;
                switch (msg.arg1) {
                    case 1: //开始下载
                        path = (String) msg.obj;
                        showDownloadDialog(path);
                        break;
                    case 2: //下载进度
                        int progress = msg.arg2;
                        updateDownloadProgress(progress);
                        break;
                    case 3: //下载完成
                        path = (String) msg.obj;
                        JL_Log.d(tag, "stopDownloadTask >>>> 000, outPath : " + path);
                        stopDownloadTask();
                        stopDownloadVideo();
                        if (!TextUtils.isEmpty(path)) {
                            ScanFilesHelper.getInstance().scanFiles(path);
                            // Replaces the text after the last dot with "mp4". For example,
                            // ".../CLIP.MOV" becomes ".../CLIP.mp4". The dialog stays open here;
                            // mConvertListener dismisses it when conversion stops or fails.
                            String mp4OutPath = path.substring(0, path.lastIndexOf(".")) + ".mp4";
                            JL_Log.d(tag, "mp4OutPath >>>> " + mp4OutPath);
                            // mDownloadInfo is still set at this point because
                            // dismissDownloadDialog, which clears it, runs only from
                            // mConvertListener or the empty-path branch.
                            MovConvertMp4Helper.getInstance().movConvertMp4(path, mDownloadInfo.getDuration(), mp4OutPath, mConvertListener);
                        } else {
                            dismissDownloadDialog();
                        }
                        closePlaybackStream();
                        break;
                    case 4: //下载失败
                        String errorInfo = (String) msg.obj;
                        if (!TextUtils.isEmpty(errorInfo)) {
                            ToastUtil.showToastShort(errorInfo);
                        }
                        dismissDownloadDialog();
                        stopDownloadVideo();
                        closePlaybackStream();
                        break;
                    default:
                        break;
                }
                return;
            }
            // Reply to a playback start outside mode 1. arg1 and arg2 are both 1 in download mode.
            // Status "0" opens the stream in the matching mode. Status "1" reports a download
            // failure in download mode, and otherwise closes the playback stream.
            if (msg.what == MSG_RESULT_PLAYBACK) {
                boolean isDownloadMode = (msg.arg1 == 1);
                String status = (String) msg.obj;
                if (!TextUtils.isEmpty(status)) {
                    switch (status) {
                        case "0":
                            JL_Log.w(tag, "msg isDownloadMode=" + isDownloadMode + ", status=" + status + ", arg1=" + msg.arg1 + ", " + msg.arg2);
                            startPlaybackStream(isDownloadMode);
                            break;
                        case "1": //Stop
                            if (isDownloadMode) {
                                if (msg.arg2 == 1) {
                                    callDownloadFailed(JL_Code.CODE_DEVICE_RESPONSE_ERROR, "response error.");
                                }
                            } else {
                                closePlaybackStream();
                            }
                            break;
                    }
                }
                return;
            }
            // On success arg2 is the level the device confirmed. On failure arg2 is a device error
            // code from handleErrorCmd, or 0 with optional text in obj. For example, a failed send
            // shows the set_failed text plus ":" plus the send_cmd_failed text. Either way the
            // button is redrawn for the resulting level.
            if (msg.what == MSG_RESULT_FAST_FORWARD) {
                boolean isSuccess = (msg.arg1 == 1);
                if (isSuccess) {
                    updateSpeedLevel(msg.arg2);
                } else {
                    String errorInfo = getString(R.string.set_failed);
                    int errorType = msg.arg2;
                    if (errorType != 0) {
                        errorInfo = Code.getCodeDescription(errorType);
                    } else {
                        if (null != msg.obj && msg.obj instanceof String) {
                            errorInfo += ":" + msg.obj;
                        }
                    }
                    ToastUtil.showToastShort(errorInfo);
                    updateSpeedLevel(mFastForwardLevel);
                }
                return;
            }
            if (msg.what == MSG_PLAYBACK_CTRL) {
                int status = msg.arg1;
                switch (status) {
                    default:
                        break;
                }
                return;
            }
            // arg1 0 means the card is offline. The screen is forced back to live mode and the
            // ruler is given an empty file list. arg1 1 means the card is online: local recording,
            // which is only used without a card, is stopped and the file list is fetched again.
            // The tool bar is refreshed 200 ms later using the mode current at that time.
            if (msg.what == MSG_CHANGE_DEVICE_CARD_STATUS) {
                switch (msg.arg1) {
                    case 0:
                        changeWorkMode(0);
                        updateVideoFileListView(null);
                        break;
                    case 1:
                        if (isVideoRecording()) {
                            stopLocalRecording();
                        }
                        mDeviceFilesManager.requestDeviceFileList(mDeviceFileListCallback);
                        break;
                    default:
                        break;
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateFunctionView(mWorkMode);
                    }
                }, 200);
                return;
            }
            // Delayed message from onSingleTapUp; arg1 1 shows and 0 hides the play button and
            // preview layout. Tapping while playing shows the controls, and 5 s later arg1 0 hides
            // them again. Tapping while paused hides them, and 5 s later shows them.
            if (msg.what == MSG_UPDATE_PLAYBACK_UI) {
                View view = (View) msg.obj;
                if (view == null) return;
                if (view == mPreviewPlay) {
                    boolean isReceiving = msg.arg1 == 1;
                    enableViewUI(mPreviewLayout, isReceiving);
                    enableViewUI(mPreviewPlay, isReceiving);
                }
            }
        }
    };
    /**
     * 设备事件监听器
     */
    private EventCallback mEventCallback = new EventCallback() {
        // Device event hook registered in initTools and removed in onDestroy. Any non-zero
        // connection status resets the photo and record waits and leaves the screen. Notices go to
        // handleCmdEvent.
        @Override
        public void onStateChanged(Integer status) {//连接状态变化
            if (status != 0) {
                isTakingPhoto = false;
                isVideoWaiting = false;
                backToDeviceList();
            }
        }

        @Override
        public void onNotify(NotifyInfo info) {//处理设备发来的信息
            handleCmdEvent(info);
        }
    };
    /**
     * 视频准备完成的监听器
     */
    private final IMediaPlayer.OnPreparedListener onPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {

        }
    };
    /**
     * 视频播放完毕的监听器
     */
    private final IMediaPlayer.OnCompletionListener onCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {


        }
    };
    /**
     * 视频View的触摸事件
     */
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        // The GestureDetector is created on the first touch and reused afterwards. Returning its
        // result lets the detector receive the rest of the gesture.
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            JL_Log.e(tag, "mOnTouchListener.........onTouch");
            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(DeviceControlLandscapeActivity.this, mSimpleOnGestureListener);
            }
            return gestureDetector.onTouchEvent(motionEvent);
        }
    };
    /**
     * 手势监听器
     */
    private GestureDetector gestureDetector;
    private final GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Returning true from onDown is required for the detector to report onSingleTapUp later in
        // the same gesture.
        @Override
        public boolean onDown(MotionEvent e) {
            JL_Log.e(tag, "onDown.........");
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            JL_Log.e(tag, "onSingleTapUp......... ");
            // Taps only matter while a device playback is active. The controls are set to match
            // the stream, and a reversal is scheduled for 5 s later through
            // MSG_UPDATE_PLAYBACK_UI. Removing any earlier pending reversal first restarts the 5 s
            // window.
            if (!(mPlayInfo == null || null == mPlaybackStream)) {
                boolean isPlaying = mPlaybackStream.isStreamReceiving();
                JL_Log.e(tag, "onSingleTapUp :: isPlaying = " + isPlaying);
                enableViewUI(mPreviewLayout, isPlaying);
                enableViewUI(mPreviewPlay, isPlaying);
                mHandler.removeMessages(MSG_UPDATE_PLAYBACK_UI);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PLAYBACK_UI, isPlaying ? 0 : 1, 0, mPreviewPlay), 5000);
            }
            return true;
        }
    };
    /**
     * 播放出错的监听器
     */
    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        // Both branches return true, so every player error is logged and reported to ijkplayer as
        // handled.
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            JL_Log.e(tag, "Error: " + "framework_err=" + what + ",impl_err=" + extra);
            if (what == -10000) {
                return true;
            }
            return true;
        }
    };
    /**
     * 时光标视图中滑动中的监听器
     */
    private TimeRuler.OnTimeRulerMoveListener mOnTimeRulerMoveListener = new TimeRuler.OnTimeRulerMoveListener() {
        // While dragging, the flag stops the clock tick from overwriting the ruler, and the date
        // and time labels follow the center time.
        @Override
        public void onRulerMove(long left, long centerTimeMs, long right) {
            isTimeBarMoving = true;
            updateTimeRulerTime(centerTimeMs);
        }

        @Override
        public void onRulerMoveFinish(long left, long centerTimeMs, long right) {
            // In playback mode the center thumbnail is refreshed for the new time. Any running
            // device playback is stopped because it no longer matches the ruler position.
            JL_Log.w(tag, "OnTimeRulerMoveListener :: onRulerMoveFinish >> " + TimeFormat.formatYMDHMS(centerTimeMs));
            isTimeBarMoving = false;
            updateTimeRulerTime(centerTimeMs);
            if (mWorkMode == 1) {
                updatePreview(0, centerTimeMs);
            }
            if (mPlayInfo != null) {
                JL_Log.d(tag, "stopDownloadTask >>>> 1111");
                stopDownloadTask();
            }
        }
    };
    /**
     * 时光标试图中剪辑和缩放事件的监听器
     */
    private TimeRuler.OnTimeRulerScaleListener mOnTimeRulerScaleListener = new TimeRuler.OnTimeRulerScaleListener() {
        @Override
        public void onRulerScale(long left, long centerTimeMs, long right) {
            // Zooming only updates the labels. Playback is stopped once the zoom finishes, as
            // after a drag.
            JL_Log.i(tag, "OnTimeRulerScaleListener :: onRulerScale >> " + TimeFormat.formatYMDHMS(centerTimeMs));
            updateTimeRulerTime(centerTimeMs);
        }

        @Override
        public void onRulerScaleFinish(long left, long centerTimeMs, long right) {
            JL_Log.w(tag, "OnTimeRulerScaleListener :: onRulerScaleFinish >> " + TimeFormat.formatYMDHMS(centerTimeMs));
            updateTimeRulerTime(centerTimeMs);
            if (mPlayInfo != null) {
                JL_Log.d(tag, "stopDownloadTask >>>> 222");
                stopDownloadTask();
            }
        }

        @Override
        public void onRulerWorkModeChange(int workMode) {
            changeWorkMode(workMode);
        }
    };
    /**
     * 剪辑拖拽中的监听
     */
    private TimeRuler.OnCutValueListener mOnCutValueListener = new TimeRuler.OnCutValueListener() {
        @Override
        public void onCutValueChangeFinish(int flag, long cutTimeMs) {
            JL_Log.w(tag, "onCutValueChangeFinish :: cutLeftTime >> " + TimeFormat.formatYMDHMS(cutTimeMs));
            enableViewUI(mLeftPreview, true);
            enableViewUI(mRightPreview, true);
            enableViewUI(mCenterPreview, true);
            updatePreview(flag, cutTimeMs);
            if (mPlayInfo != null) {
                JL_Log.d(tag, "stopDownloadTask >>>> 333");
                stopDownloadTask();
            }
        }
    };
    /**
     * View的点击事件监听
     */
    private View.OnClickListener mOnClickListener = v -> {
        // Photo and video taps go through the handler, so they pass the same connection check as
        // other control messages.
        if (null == v) return;
        if (v == mTakePhoto) {
            mHandler.sendEmptyMessage(MSG_CONTROL_TAKE_PHOTO);
            return;
        }

        if (v == mVideoControl) {
            mHandler.sendEmptyMessage(MSG_CONTROL_VIDEO);
            return;
        }
        if (v == mSoundControl) {//声音控制
            // The mute state is kept in preferences under "playback_mute_state", and
            // initPlaybackStream applies it to every new stream. Each tap flips the stored value
            // and the icon together.
            if (null == mPlaybackStream) return;
            SharedPreferences spf = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
            if (spf.getBoolean("playback_mute_state", false)) {
                mPlaybackStream.setMute(false);
                mSoundControl.setImageResource(R.mipmap.ic_sound_on_l);
                PreferencesHelper.putBooleanValue(mApplication, "playback_mute_state", false);
            } else {
                mPlaybackStream.setMute(true);
                mSoundControl.setImageResource(R.mipmap.ic_sound_off_l);
                PreferencesHelper.putBooleanValue(mApplication, "playback_mute_state", true);
            }
            return;
        }
        if (v == mCutVideo) {//进入剪辑模式
            // Only asks the ruler to enter clip mode; this listener does not call changeWorkMode
            // itself.
            mTimeRuler.changeWorkMode(2);
            return;
        }
        if (v == mPreviousStep) {//回退一步
            // Case 1 has no break, so it falls through into case 2. From playback, the speed is
            // first reset to level 0, and then playback and clip both step back to live mode 0.
            // Live mode stays in mode 0.
            int nextMode;
            switch (mWorkMode) {
                case 1:
                    if (mFastForwardLevel > 0) {
                        updateSpeedLevel(0);
                    }
                case 2:
                    nextMode = 0;
                    break;
                default:
                    nextMode = mWorkMode;
                    break;
            }
            mTimeRuler.changeWorkMode(nextMode);
            return;
        }

        if (v == mDownloadFile) {//下载剪辑
            // If a preview is playing, it must stop first. isTryToDownload makes handlePlayerState
            // state 5 start downloadCutVideo once the stream has closed. Otherwise the download
            // starts at once.
            if (null != mPlayInfo) {
                isTryToDownload = true;
                stopClippingPreview();
            } else {
                downloadCutVideo();
            }
            return;
        }
        //退出全屏
        if (v == mExitFullScreen) {//退出该界面
            backToDeviceList();
            return;
        } else if (v == mPreviewPlay) {
            // A pending show/hide from a tap is cancelled. With no active playback a preview is
            // started; otherwise the button pauses a receiving stream or resumes a paused one.
            mHandler.removeMessages(MSG_UPDATE_PLAYBACK_UI);
            if (null == mPlaybackStream || null == mPlayInfo) {
                playPreviewClipVideo();
            } else {
                if (mPlaybackStream.isStreamReceiving()) {
                    pausePlaybackStream();
                } else if (mPlaybackStream.isStreamPausing() && mPlayInfo != null) {
                    resumePlaybackStream();
                }
            }
            return;

        } else if (v == ibReplay) {
            // ibReplay is only visible in live mode (see enableViewUI), so this reopens the live
            // stream.
            openRTS();
            return;
        } else if (v == mPlaySpeed) {//快放
            // The current level is passed in, and fastForwardDeviceVideo computes the next level
            // from it.
            fastForwardDeviceVideo(mFastForwardLevel);
        }
    };
    /**
     * 播放器状态更改的监听器
     */
    private OnPlaybackListener mOnPlaybackListener = new OnPlaybackListener() {
        @Override
        public void onUpdate(MediaInfo mediaInfo) {
            JL_Log.i(tag, "OnPlaybackListener:: onUpdate >> mediaInfo = " + mediaInfo);
            String path = mediaInfo.getPath();
            String oldPath = (mPlayInfo == null ? "" : mPlayInfo.getPath());
            if (!oldPath.equals(path)) {
                mPlayInfo = DeviceFilesManager.findFileInfo(path);
            }
        }

        @Override
        public void onStateChanged(int state) {
            JL_Log.i(tag, "OnPlaybackListener:: onStateChanged >> state = " + state);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PLAYBACK_STATE, state, 0));
        }

        @Override
        public void onError(int code, String message) {
            JL_Log.e(tag, "OnPlaybackListener:: onError >> code = " + code + ", message : " + message);
            mDownloadDuration = 0;
            mDurationCount = 0;
        }

        @Override
        public void onAudio(int writeIndex, int audioSize, byte[] pcm, long timestamp, long duration) {

        }

        @Override
        public void onVideo(int type, int size, byte[] frame, long timestamp, long duration) {

        }
    };
    /**
     * 流播放进度监听器
     */
    private OnProgressListener mOnProgressListener = new OnProgressListener() {
        @Override
        public void onStart() {
            JL_Log.i(tag, "mOnProgressListener::onStart=" + mDurationCount);
        }

        @Override
        public void onProgress(int progress) {
            JL_Log.d(tag, "mOnProgressListener :: onProgress = " + progress + ", mDurationCount = " + mDurationCount + ", mDownloadDuration = " + mDownloadDuration);
            if (mDownloadDuration > 0) {
                mDurationCount++;
                if (mDurationCount >= mDownloadDuration) {
                    JL_Log.d(tag, "stopDownloadTask >>>> 4444");
                    stopClippingPreview();
                    mDownloadDuration = 0;
                    mDurationCount = 0;
                }
            }
        }

        @Override
        public void onFinish() {
            JL_Log.i(tag, "mOnProgressListener::onFinish");
        }
    };
    /**
     * 流下载监听器
     */
    private OnDownloadListener mOnDownloadListener = new OnDownloadListener() {
        @Override
        public void onStart() {
            startDownloadVideo(mPlaybackStream.getCurrentMediaInfo());
        }

        @Override
        public void onProgress(float progress) {
            JL_Log.d(tag, "mOnDownloadListener:: onProgress = " + progress);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_STATUS, 2, (int) (progress * 100)));
        }

        @Override
        public void onReceived(int dataType, byte[] data) {
            addDownloadData(dataType, data);
        }

        @Override
        public void onStop() {
            JL_Log.d(tag, "mOnDownloadListener:: onStop");
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DOWNLOAD_STATUS, 3, 1, mDownloadInfo == null ? null : DeviceFilesManager.getDownloadPath(mDownloadInfo)), 100);
        }

        @Override
        public void onError(int code, String message) {
            callDownloadFailed(code, message);
        }
    };
    /**
     * 流播放监听器
     */
    private OnRealTimeListener mOnRealTimeListener = new OnRealTimeListener() {
        @Override
        public void onVideo(int type, int format, byte[] frame, long pts, long seq) {
            writeRecordData(type, frame);
            writeCaptureData(frame);
        }

        @Override
        public void onAudio(int type, int format, byte[] buf, long pts, long seq) {
            writeRecordData(type, buf);
        }

        @Override
        public void onStateChanged(int stateCode) {
            switch (stateCode) {
                case 1:
                    enableViewUI(ibReplay, false);
                    enableViewUI(pbLoadingStream, true);
                    break;
                case 2:
                    enableViewUI(pbLoadingStream, false);
                    break;
                case 5:
                    enableViewUI(ibReplay, true);
                    enableViewUI(pbLoadingStream, false);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(int code, String message) {
            JL_Log.e(tag, "OnRealTimeListener::onError >> code : " + code + ", message : " + message);
            // Stream errors close the live stream through the handler, so closeRTS still runs
            // through the connection check.
            mHandler.sendEmptyMessage(MSG_CONTROL_RTS_CLOSE);
        }
    };
    /**
     * 设备文件更改状态的监听器
     */
    private OnDeviceFileChangeListener mOnDeviceFileChangeListener = new OnDeviceFileChangeListener() {
        @Override
        public void onFileChange(String path, int type, FileInfo info) {
            mDeviceFilesManager.parseFileListJson(path, mDeviceFileListCallback);
        }
    };
    /**
     * 设备文件变更的监听器
     */
    private DeviceFileListCallback mDeviceFileListCallback = new DeviceFileListCallback() {
        @Override
        public void onVideoFileList(List<FileInfo> list) {
            JL_Log.i(tag, "IDeviceFileListListener::onVideoFileList >> data = " + (list == null ? 0 : list.size()));
            updateVideoFileListView(list);
        }

        @Override
        public void onError(JL_Error error) {
            super.onError(error);
        }
    };

    /**
     * 预览视频缩略图监听
     */
    private RequestVideoThumb.OnRequestThumbListener mOnRequestThumbListener = new RequestVideoThumb.OnRequestThumbListener() {
        @Override
        public void onThumbCallback(byte[] thumbData, FileInfo finfo, MediaInfo mediaInfo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    int thumbType = (finfo != null) ? finfo.getThumbType() : -1;
                    JL_Log.e(tag, "onThumbCallback :: type : " + thumbType);
                    if (mOptions == null) {
                        mOptions = new BitmapFactory.Options();
                        mOptions.inSampleSize = 2;
                        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                        mOptions.inPreferQualityOverSpeed = false;
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length, mOptions);//JPEG格式
                    if (bitmap != null) {
                        updatePreview(thumbType, bitmap);
                    }
                }
            });
        }

        @Override
        public void onThreadStatus(int status) {
            if (status == 4084) {//缩略图线程已退出
                mRequestVideoThumb = null;
            }
        }
    };
    /**
     * MOV转MP4的进度监听器
     */
    private IProgressListener mConvertListener = new IProgressListener() {

        @Override
        public void onStart(String path) {
            updateConvertProgress(0);
        }

        @Override
        public void onProgress(float progress) {
            int value = progress > 100.f ? 100 : Math.round(progress);
            updateConvertProgress(value);
        }

        @Override
        public void onStop(String path) {
            ScanFilesHelper.getInstance().scanFiles(path);
            dismissDownloadDialog();
        }

        @Override
        public void onError(int code, String message) {
            JL_Log.e(tag, "转换视频失败 ： " + message);
            dismissDownloadDialog();
        }
    };
    /**
     * 播放器Buffering缓冲改变时监听的回调
     */
    private final OnBufferingListener onBufferingListener = new OnBufferingListener() {
        @Override
        public void onBuffering(int percent) {
            if (percent == 1) {
                pbLoadingStream.setVisibility(View.VISIBLE);
            } else {
                pbLoadingStream.setVisibility(View.GONE);
            }
        }
    };

    /**
     * requestWindowFeature must run before setContentView, as Android requires. initTools runs
     * before initView because initHandler reads mHandlerManage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去标题栏
        //去状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_device_control_landscape);
        initTools();
        initView();
    }

    /**
     * Paired with onStop, so the file-change listener is only active while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mDeviceFilesManager.registerOnDeviceFileChangeListener(mOnDeviceFileChangeListener);
    }

    /**
     * Runs on every resume with the same start intent, so a saved config is reapplied each time.
     * With no config, or mode 0, the ruler is reset and live streaming opens, with any pending
     * open removed first so only one is queued. Otherwise position, mode, cut range and thumbnails
     * are restored after a 1 s delay. Both paths queue a device status sync 300 ms later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent != null) {
            configure = (UserOpConfigure) intent.getSerializableExtra(LiveStreamingFragment.KEY_USER_OP_CONFIG);
        }
        JL_Log.i(tag, "onResume:: configure = " + configure);
        if (configure == null || configure.getTimerMode() == 0) {
            mTimeRuler.resetToStandardWidth();
            mHandler.sendEmptyMessage(MSG_UPDATE_TIME_BAR);
            mHandler.removeMessages(MSG_CONTROL_RTS_OPEN);
            mHandler.sendEmptyMessage(MSG_CONTROL_RTS_OPEN);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int mode = configure.getTimerMode();
                    long currentTimeMs = configure.getCurrentTimeMs();
                    JL_Log.w(tag, "onResume :: currentTimeMs : " + TimeFormat.formatYMDHMS(currentTimeMs));
                    mTimeRuler.setCurrentTimeMs(currentTimeMs);
                    updateTimeRulerTime(currentTimeMs);
                    changeWorkMode(mode);
                    mTimeRuler.changeWorkMode(mode);
                    if (mode == 2) {
                        mTimeRuler.updateCutVideoRange(configure.getCutLeftTimeMs(), configure.getCutCenterTimeMS(), configure.getCutRightTimeMs());
                        updatePreview(0, mTimeRuler.getCutCenterTimeMs());
                        updatePreview(1, mTimeRuler.getCutLeftTimeMs());
                        updatePreview(2, mTimeRuler.getCutRightTimeMs());
                    } else {
                        updatePreview(0, currentTimeMs);
                    }
                }
            }, 1000);
        }
        mHandler.removeMessages(MSG_SYNC_DEVICE_STATUS);
        mHandler.sendEmptyMessageDelayed(MSG_SYNC_DEVICE_STATUS, 300);
    }

    /**
     * The live stream is closed whenever the screen is paused, and onResume or changeWorkMode
     * reopens it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        closeRTS();
    }

    /**
     * Stops the device playback when a file is playing, and unregisters the listener added in
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mPlayInfo != null && mPlaybackStream != null) {
            JL_Log.d(tag, "stopDownloadTask >>>> 7777");
            stopDownloadTask();
        }
        mDeviceFilesManager.unregisterOnDeviceFileChangeListener(mOnDeviceFileChangeListener);
    }

    /**
     * Undoes initTools and initHandler. Nulling mHandlerFilter keeps a second unregister from
     * running. Unregistering the file listener repeats what onStop already did.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mClientManager.unregisterEventCallback(mEventCallback);
        mDeviceFilesManager.unregisterOnDeviceFileChangeListener(mOnDeviceFileChangeListener);
        if (mHandlerFilter != null) {
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
        stopRequestVideoThumb();
    }

    /**
     * 初始化工具类
     */
    private void initTools() {
        // All managers are process-wide singletons. The event callback registered here is removed
        // in onDestroy.
        mApplication = MainApplication.getApplication();
        mClientManager = ClientManager.getInstance();
        mDeviceFilesManager = DeviceFilesManager.getInstance();
        mDeviceInfoManager = DeviceInfoManager.getInstance();
        mSystemHelper = SystemHelper.getInstance();
        mHandlerManage = HandlerManage.getInstance();
        initWakeLock();
        // 注册设备事件监听器
        mClientManager.registerEventCallback(mEventCallback);
    }

    /**
     * 初始化View
     */
    private void initView() {
        // The sound button starts hidden and is shown only by updateFunctionView in playback mode.
        // The handler must exist before the listeners and ruler can post messages.
        mIjkVideoView = findViewById(R.id.player_view);
        mTimeRuler = findViewById(R.id.landscape_time_ruler);
        mRecordFlagIcon = findViewById(R.id.landscape_record_flag);
        mTimeRulerDateTv = findViewById(R.id.time_ruler_date);
        mTimeRulerTimeTv = findViewById(R.id.time_ruler_time);
        mPreviewLayout = findViewById(R.id.landscape_preview_layout);
        mCenterPreview = findViewById(R.id.landscape_center_thumb);
        mLeftPreview = findViewById(R.id.landscape_left_thumb);
        mRightPreview = findViewById(R.id.landscape_right_thumb);
        mPreviewPlay = findViewById(R.id.landscape_play);
        mLeftControlLayout = findViewById(R.id.landscape_left_control_bar);
        mPreviousStep = findViewById(R.id.landscape_previous_step);
        mTakePhoto = findViewById(R.id.landscape_take_photo);
        mSoundControl = findViewById(R.id.landscape_sound_control);
        mSoundControl.setVisibility(View.GONE);
        mRightControlLayout = findViewById(R.id.landscape_right_control_bar);
        mCutVideo = findViewById(R.id.landscape_cut_video);
        mDownloadFile = findViewById(R.id.landscape_download);
        mVideoControl = findViewById(R.id.landscape_video_control);
        mExitFullScreen = findViewById(R.id.landscape_exit_full_screen);
        mPlaySpeed = findViewById(R.id.landscape_play_speed);
        ibReplay = findViewById(R.id.rts_play_ibtn);
        pbLoadingStream = findViewById(R.id.rts_loading_pbar);
        initHandler();
        initIjkPlayerView();
        initTimeRuler(System.currentTimeMillis());
        initListener();
    }

    /**
     * The null check makes setup run once. Every code handled in mOnMessageCallback appears in
     * this filter.
     */
    private void initHandler() {
        if (mHandler == null) {
            mHandler = mHandlerManage.getMainHandler();
            mHandlerFilter = new HandlerManage.HandlerFilter();
            mHandlerFilter.addMessageCode(MSG_CONTROL_RTS_OPEN);
            mHandlerFilter.addMessageCode(MSG_CONTROL_RTS_CLOSE);
            mHandlerFilter.addMessageCode(MSG_CONTROL_VIDEO);
            mHandlerFilter.addMessageCode(MSG_CONTROL_TAKE_PHOTO);
            mHandlerFilter.addMessageCode(MSG_UPDATE_TIME_BAR);
            mHandlerFilter.addMessageCode(MSG_SYNC_DEVICE_STATUS);
            mHandlerFilter.addMessageCode(MSG_RESULT_VIDEO);
            mHandlerFilter.addMessageCode(MSG_RESULT_TAKE_PHOTO);
            mHandlerFilter.addMessageCode(MSG_PLAYBACK_STATE);
            mHandlerFilter.addMessageCode(MSG_UPDATE_PLAYER_TIME);
            mHandlerFilter.addMessageCode(MSG_DOWNLOAD_STATUS);
            mHandlerFilter.addMessageCode(MSG_RESULT_PLAYBACK);
            mHandlerFilter.addMessageCode(MSG_RESULT_FAST_FORWARD);
            mHandlerFilter.addMessageCode(MSG_PLAYBACK_CTRL);
            mHandlerFilter.addMessageCode(MSG_CHANGE_DEVICE_CARD_STATUS);
            mHandlerFilter.addMessageCode(MSG_UPDATE_PLAYBACK_UI);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }
    }

    /**
     * Wires the player view to this screen's listeners. Touches on the video go to the gesture
     * detector that drives the tap-to-show controls.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initIjkPlayerView() {
        mIjkVideoView.setAspectRatio(IjkVideoView.AR_MATCH_PARENT);
        mIjkVideoView.setOnPreparedListener(onPreparedListener);
        mIjkVideoView.setOnErrorListener(mOnErrorListener);
        mIjkVideoView.setOnCompletionListener(onCompletionListener);
        mIjkVideoView.setOnTouchListener(mOnTouchListener);
    }

    /**
     * 初始化时光刻度尺
     */
    private void initTimeRuler(long currentTime) {
        // Example: for a current time T, the end is T + 10,800,000 ms and the start is that end
        // minus 1,209,600,000 ms, giving a range of 14 days ending 3 hours after T. Both products
        // fit in an int, whose maximum is 2,147,483,647.
        long endTime = currentTime + 60 * 60 * 3 * 1000; //  End time : Current time + 3 hours
        long startTime = endTime - 60 * 60 * 24 * 14 * 1000; // start time : End time - 14 days
        mTimeRuler.initTimeRulerRange(startTime, endTime, currentTime);
        mTimeRuler.setOnTimeRulerMoveListener(mOnTimeRulerMoveListener);
        mTimeRuler.setOnTimeRulerScaleListener(mOnTimeRulerScaleListener);
        mTimeRuler.setOnCutValueListener(mOnCutValueListener);
        updateTimeRulerTime(currentTime);
    }

    /**
     * 初始化各种监听器
     */
    private void initListener() {
        // One shared click listener serves all ten buttons and tells them apart by reference.
        mPreviewPlay.setOnClickListener(mOnClickListener);
        mPreviousStep.setOnClickListener(mOnClickListener);
        mTakePhoto.setOnClickListener(mOnClickListener);
        mSoundControl.setOnClickListener(mOnClickListener);
        mCutVideo.setOnClickListener(mOnClickListener);
        mDownloadFile.setOnClickListener(mOnClickListener);
        mVideoControl.setOnClickListener(mOnClickListener);
        mExitFullScreen.setOnClickListener(mOnClickListener);
        ibReplay.setOnClickListener(mOnClickListener);
        mPlaySpeed.setOnClickListener(mOnClickListener);
    }

    /**
     * A screen-dim wake lock with reference counting turned off, so one release undoes any number
     * of acquires.
     */
    @SuppressLint("InvalidWakeLockTag")
    private void initWakeLock() {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (null != pm) {
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, tag);
        }

        wakeLock.setReferenceCounted(false);
    }

    /**
     * The isHeld check keeps a held lock from being acquired again. showVideoRecordingUI passes
     * one hour, 3,600,000 ms.
     */
    private void startWakeLock(long timeout) {
        if (null != wakeLock && !wakeLock.isHeld()) {
            wakeLock.acquire(timeout);
        }
    }

    private void releaseWakeLock() {
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * A null list means the card is offline, and the ruler is given an empty list in real-time
     * form. Otherwise the real-time flag follows the current mode.
     */
    private void updateVideoFileListView(List<FileInfo> list) {
        if (list != null) {
            boolean isRealTime = (mWorkMode == 0);
            mTimeRuler.setFileInfoList(list, isRealTime);
        } else {
            mTimeRuler.setFileInfoList(new ArrayList<>(), true);
        }
    }

    /**
     * The date and time labels are set separately from the same millisecond value.
     */
    private void updateTimeRulerTime(long currentTimeMs) {
        if (mTimeRulerDateTv != null) {
            mTimeRulerDateTv.setText(TimeFormat.formatYMD(currentTimeMs));
        }
        if (mTimeRulerTimeTv != null) {
            mTimeRulerTimeTv.setText(TimeFormat.formatHMS(currentTimeMs));
        }
    }

    /**
     * 录像中的动画展示
     */
    private void showVideoRecordingUI() {
        // Holds the screen for up to an hour while recording. The icon fades out over 500 ms and
        // back in over 500 ms, forever, so one blink takes 1 s.
        startWakeLock(60 * 60 * 1000);
        mRecordFlagIcon.setVisibility(View.VISIBLE);
        Animation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(500); // duration - half a second
        anim.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        anim.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        anim.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
        mRecordFlagIcon.startAnimation(anim);
        if (mVideoControl != null) {
            mVideoControl.setImageResource(R.mipmap.ic_pause_landscape);
        }
    }

    //隐藏录像时的动画
    private void hideVideoRecordingUI() {
        // Reverses showVideoRecordingUI: the lock is released, the blink stops, the icon is hidden
        // and the button goes back to the play image.
        releaseWakeLock();
        mRecordFlagIcon.clearAnimation();
        mRecordFlagIcon.setVisibility(View.GONE);
        if (mVideoControl != null) {
            mVideoControl.setImageResource(R.mipmap.ic_play_landscape);
        }
    }

    /**
     * Leaves the screen if the device has disconnected. The recording UI follows isVideoRecording,
     * which uses the device's status with a card and the local flag without one. The file list is
     * only requested when a card is online.
     */
    private void syncDeviceStatus() {
        if (!mClientManager.isClientConnected()) {
            backToDeviceList();
            return;
        }
        String deviceId = mClientManager.getClientConnectedIpAddress();
        if (isVideoRecording()) {
            showVideoRecordingUI();
        } else {
            hideVideoRecordingUI();
        }
        if (mDeviceInfoManager.isCardOnLine(deviceId)) {
            mDeviceFilesManager.requestDeviceFileList(mDeviceFileListCallback);
        }
    }

    /**
     * 拍摄时的声音
     */
    private void shootSound() {
        // The alarm stream volume gates the shutter sound, so a volume of 0 plays nothing. A new
        // MediaPlayer is created for each shot and released in its completion callback.
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int volume = 0;
        if (null != audioManager) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        JL_Log.i(tag, "volume=:" + volume);
        if (volume != 0) {
            MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.camera_click);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp != null) {
                        mp.stop();
                        mp.release();
                    }
                }
            });
            mp.start();
        }
    }

    /**
     * 显示下载窗口
     */
    private void showDownloadDialog(String path) {
        // One dialog is reused for the whole download and conversion. The file name is updated on
        // every call, but the dialog is only shown when it is hidden and the screen is not
        // finishing.
        if (mDownloadDialog == null) {
            mDownloadDialog = new DownloadDialog();
            mDownloadDialog.resetDownloadUI();
            mDownloadDialog.setLayoutEnable(true, false);
        }
        mDownloadDialog.updateFileName(path);
        if (!mDownloadDialog.isShow() && !isFinishing()) {
            mDownloadDialog.show(getSupportFragmentManager(), "download_Dialog");
        }
    }

    /**
     * 更新下载的进度
     */
    private void updateDownloadProgress(int progress) {
        // Progress is dropped when no dialog is showing.
        if (mDownloadDialog != null && mDownloadDialog.isShow()) {
            mDownloadDialog.updateDownloadProgress(progress);
        }
    }

    /**
     * 更新转换进度
     */
    private void updateConvertProgress(int progress) {
        if (mDownloadDialog != null && mDownloadDialog.isShow()) {
            mDownloadDialog.updateConvertProgress(progress);
        }
    }

    /**
     * 隐藏下载进度窗
     */
    private void dismissDownloadDialog() {
        // The dialog reference is dropped only after an actual dismiss. mDownloadInfo is cleared
        // in every case, which ends download mode.
        if (mDownloadDialog != null && mDownloadDialog.isShow()) {
            mDownloadDialog.dismiss();
            mDownloadDialog = null;
        }
        mDownloadInfo = null;
    }

    /**
     * 更新缩略图
     *
     * @param type      缩略图类型
     * @param timestamp 时间戳
     */
    private void updatePreview(int type, long timestamp) {
        // Looks in the thumbnail cache by formatted timestamp first. On a miss, the file covering
        // that time is queued for a thumbnail request, and the result comes back through
        // mOnRequestThumbListener. With no file, the play button is hidden and the slot is
        // cleared.
        Bitmap bitmap = ThumbLoader.getInstance().getCacheBitmap(ThumbLoader.formatTimestamp(timestamp));
        JL_Log.e(tag, "updatePreview :: thumbType = " + type + ",bitmap = " + bitmap);
        if (null != bitmap) {//有预览缩略图
            updatePreview(type, bitmap);
        } else {//无预览缩略图
            FileInfo info = DeviceFilesManager.findSelectedFile(timestamp);
            if (info != null) {
                addRequestThumbTask(info, type);
            } else {
                JL_Log.e(tag, "cut time can not find file. thumbType : " + type + ", timestamp : " + timestamp);
                enableViewUI(mPreviewPlay, false);
                updatePreview(type, null);
            }
        }
    }

    /**
     * Slot 0 is only drawn outside live mode; in live mode the whole preview layout is hidden
     * instead. Slots 1 and 2 are only drawn in clip mode. A null image hides the center slot but
     * shows the default image in the side slots, and a center image also shows the play button.
     */
    private void updatePreview(int type, Bitmap bitmap) {
        switch (type) {
            case 0://中间
                if (null != mCenterPreview) {
                    if (mWorkMode == 0) {
                        mPreviewLayout.setVisibility(View.GONE);
                        return;
                    }
                    if (mCenterPreview.getVisibility() != View.VISIBLE) {
                        mCenterPreview.setVisibility(View.VISIBLE);
                    }
                    Bitmap oldBitmap = mCenterPreview.getDrawingCache();
                    if (null != oldBitmap && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                    if (null == bitmap) {
                        mCenterPreview.setVisibility(View.GONE);
                    } else {
                        mCenterPreview.setImageBitmap(bitmap);
                    }
                    if (bitmap != null) {
                        enableViewUI(mPreviewPlay, true);
                    }
                }
                break;
            case 1://左边
                if (null != mLeftPreview) {
                    if (mWorkMode != 2) {
                        return;
                    }
                    if (mLeftPreview.getVisibility() != View.VISIBLE) {
                        mLeftPreview.setVisibility(View.VISIBLE);
                    }
                    Bitmap oldBitmap = mLeftPreview.getDrawingCache();
                    if (null != oldBitmap && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                    if (null == bitmap) {
                        mLeftPreview.setImageResource(R.mipmap.bg_thumbnail_default);
                    } else {
                        mLeftPreview.setImageBitmap(bitmap);
                    }
                }
                break;
            case 2://右边
                if (null != mRightPreview) {
                    if (mWorkMode != 2) {
                        return;
                    }
                    if (mRightPreview.getVisibility() != View.VISIBLE) {
                        mRightPreview.setVisibility(View.VISIBLE);
                    }
                    Bitmap oldBitmap = mRightPreview.getDrawingCache();
                    if (null != oldBitmap && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                    if (null == bitmap) {
                        mRightPreview.setImageResource(R.mipmap.bg_thumbnail_default);
                    } else {
                        mRightPreview.setImageBitmap(bitmap);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears all three slots. Slots 1 and 2 are skipped outside clip mode, and slot 0 in live mode
     * hides the whole layout.
     */
    private void releasePreview() {
        updatePreview(0, null);
        updatePreview(1, null);
        updatePreview(2, null);
    }

    /**
     * Only a real change of visibility resets the children. Hiding clears the images and sets the
     * side defaults directly, since updatePreview skips the side slots outside clip mode. Showing
     * hides all children until thumbnails arrive. Playback mode always hides both side slots.
     */
    private void changePreviewLayout(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (null != mPreviewLayout && mPreviewLayout.getVisibility() != visibility) {
            mPreviewLayout.setVisibility(visibility);
            if (!visible) {
                releasePreview();
                mLeftPreview.setImageResource(R.mipmap.bg_thumbnail_default);
                mRightPreview.setImageResource(R.mipmap.bg_thumbnail_default);
            } else {
                mCenterPreview.setVisibility(View.GONE);
                mLeftPreview.setVisibility(View.GONE);
                mRightPreview.setVisibility(View.GONE);
                mPreviewPlay.setVisibility(View.GONE);
            }
        }
        if (visible && mWorkMode == 1) { //回放模式只展示中间的画面
            updatePreview(1, null);
            updatePreview(2, null);
            mLeftPreview.setVisibility(View.GONE);
            mRightPreview.setVisibility(View.GONE);
        }
    }

    /**
     * Change visibility of the view's UI
     */
    private void changeViewVisibility(View view, int visibility) {
        // Sets visibility only when it differs from the current value.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }


    /**
     * The exit button is always shown. Live mode shows photo, and cut only when a card is online.
     * Playback mode shows back, sound, cut and speed. Clip mode shows back and download. Any other
     * mode value changes only the exit button.
     */
    private void updateFunctionView(int mode) {//更新工具栏
        changeViewVisibility(mExitFullScreen, View.VISIBLE);//退出全屏
        String deviceId = mClientManager.getClientConnectedIpAddress();
        boolean isDeviceOnline = mDeviceInfoManager.isCardOnLine(deviceId);
        switch (mode) {
            case 0://实时
                changeViewVisibility(mPreviousStep, View.GONE);
                changeViewVisibility(mTakePhoto, View.VISIBLE);
                changeViewVisibility(mSoundControl, View.GONE);
                if (isDeviceOnline) {
                    changeViewVisibility(mCutVideo, View.VISIBLE);
                } else {
                    changeViewVisibility(mCutVideo, View.GONE);
                }
                changeViewVisibility(mDownloadFile, View.GONE);
                changeViewVisibility(mPlaySpeed, View.GONE);
                break;
            case 1://回放
                changeViewVisibility(mPreviousStep, View.VISIBLE);
                changeViewVisibility(mTakePhoto, View.GONE);
                changeViewVisibility(mSoundControl, View.VISIBLE);
                changeViewVisibility(mCutVideo, View.VISIBLE);
                changeViewVisibility(mDownloadFile, View.GONE);
                changeViewVisibility(mPlaySpeed, View.VISIBLE);
                break;
            case 2://剪辑
                changeViewVisibility(mPreviousStep, View.VISIBLE);
                changeViewVisibility(mTakePhoto, View.GONE);
                changeViewVisibility(mSoundControl, View.GONE);
                changeViewVisibility(mCutVideo, View.GONE);
                changeViewVisibility(mDownloadFile, View.VISIBLE);
                changeViewVisibility(mPlaySpeed, View.GONE);
                break;
        }

    }

    /**
     * 通过点击时光刻度尺的动作,修改设备的工作模式,实时,回放,剪辑
     *
     * @param mode 模式
     */
    private void changeWorkMode(int mode) {
        // A card that is not online forces live mode, whatever mode was asked for. Device playback
        // is stopped and the stream closed before switching. Mode 0 stops thumbnails, hides
        // previews, restarts the clock and sync, and opens live streaming after 100 ms. Modes 1
        // and 2 cancel a pending open, close live streaming, start thumbnails and prepare the
        // playback stream.
        JL_Log.w(tag, "changeWorkMode::" + mode);
        String deviceId = mClientManager.getClientConnectedIpAddress();
        //设备卡不在线的话,工作模式设置为实时
        mWorkMode = mDeviceInfoManager.isCardOnLine(deviceId) ? mode : 0;
        mHandler.removeMessages(MSG_UPDATE_TIME_BAR);
        if (mPlayInfo != null) {
            JL_Log.d(tag, "stopDownloadTask >>>> 6666");
            stopDownloadTask();
        }
        closePlaybackStream();
        switch (mWorkMode) {
            case 0://回到实时模式
                stopRequestVideoThumb();//停止请求缩略图
                changePreviewLayout(false);
                updateFunctionView(mWorkMode);
                if (pbLoadingStream.getVisibility() != View.GONE) {
                    pbLoadingStream.setVisibility(View.GONE);
                }
                mHandler.sendEmptyMessage(MSG_UPDATE_TIME_BAR);
                mHandler.sendEmptyMessage(MSG_SYNC_DEVICE_STATUS);
                mHandler.sendEmptyMessageDelayed(MSG_CONTROL_RTS_OPEN, 100);
                break;
            case 1://回放模式
                mHandler.removeMessages(MSG_CONTROL_RTS_OPEN);
                mHandler.sendEmptyMessage(MSG_CONTROL_RTS_CLOSE);//关闭实时流的显示
                startRequestVideoThumb();//开始请求缩略图
                initPlaybackStream();
                updateFunctionView(mWorkMode);
                changePreviewLayout(true);
                break;
            case 2://剪辑模式
                mHandler.removeMessages(MSG_CONTROL_RTS_OPEN);
                mHandler.sendEmptyMessage(MSG_CONTROL_RTS_CLOSE);//关闭实时流的显示
                startRequestVideoThumb();//开始请求视频缩略图
                initPlaybackStream();
                updateFunctionView(mWorkMode);
                changePreviewLayout(true);
                break;
        }
    }

    /**
     * 回到设备列表
     */
    private void backToDeviceList() {
        // Tears down both streams before finishing. The saved mode and ruler times go back to the
        // caller under KEY_USER_OP_CONFIG with RESULT_CODE.
        closeRTS();
        closePlaybackStream();
        releasePlaybackStream();
        UserOpConfigure ops = saveUserOpConfigure();
        Intent intent = new Intent();
        intent.putExtra(LiveStreamingFragment.KEY_USER_OP_CONFIG, ops);
        setResult(LiveStreamingFragment.RESULT_CODE, intent);
        finish();
    }

    /**
     * 保存用户的动作配置项
     */
    private UserOpConfigure saveUserOpConfigure() {
        // Returns null when the ruler has not been set up, and that null is then put as the result
        // extra.
        UserOpConfigure ops = null;
        if (null != mTimeRuler) {
            ops = new UserOpConfigure();
            ops.setTimerMode(mWorkMode);
            ops.setCurrentTimeMs(mTimeRuler.getCurrentTimeMs());
            ops.setCutLeftTimeMs(mTimeRuler.getCutLeftTimeMs());
            ops.setCutRightTimeMs(mTimeRuler.getCutRightTimeMs());
            ops.setCutCenterTimeMS(mTimeRuler.getCutCenterTimeMs());
        }
        return ops;
    }

    /**
     * Only applied in playback mode and only for indices 0 to 4. For example, a level of 5 or -1
     * leaves both the stored level and the icon unchanged.
     */
    private void updateSpeedLevel(int fastForwardLevel) {
        if ((fastForwardLevel > -1 && fastForwardLevel < mFastForwardRes.length) && mWorkMode == 1) {
            this.mFastForwardLevel = fastForwardLevel;
            mPlaySpeed.setImageResource(mFastForwardRes[mFastForwardLevel]);
        }
    }

    /**
     * In RTSP mode the player's state counts; otherwise the SDK stream's receiving state counts.
     */
    private boolean isRTSPlaying() {
        boolean isPlaying;
        if (mSystemHelper.isOpenRTSP()) {
            isPlaying = (mIjkVideoView != null && mIjkVideoView.isPlaying());
        } else {
            isPlaying = (null != mRealtimeStream && mRealtimeStream.isReceiving());
        }
        return isPlaying;
    }

    /**
     * 启动一个SDP服务
     *
     * @param mediaInfo 媒体信息
     */
    private void startSdpServer(MediaInfo mediaInfo) {
        if (!mClientManager.isClientConnected()) {
            JL_Log.i(tag, "startSdpServer:: device not connect.");
            return;
        }
        if (mServer == null) {
            JL_Log.w(tag, "=========initSdpServer=========");
            String deviceId = mClientManager.getClientConnectedIpAddress();
            int rtsType = mDeviceInfoManager.getRtsType(deviceId);
            mServer = new SDPServer(5678, rtsType);
            if (null != mediaInfo) {
                mServer.setFrameRate(mediaInfo.getFrameRate());
                mServer.setSampleRate(mediaInfo.getSampleRate());
            } else {
                mServer.setFrameRate(DeviceUtil.getDeviceFrameRate(deviceId));
                mServer.setSampleRate(DeviceUtil.getDeviceSampleRate(deviceId));
            }
            mServer.setRtpVideoPort(6666);
            mServer.setRtpAudioPort(1234);
            mServer.start();
        }
    }

    /**
     * Stops and drops the server, so the next startSdpServer builds a new one.
     */
    private void stopSdpServer() {
        if (mServer != null) {
            JL_Log.w(tag, "=========stopSdpServer=========");
            mServer.stopRunning();
            mServer = null;
        }
    }

    /**
     * Native libraries are loaded and profiling begins only once until releasePlayer. For playback
     * the SDP server is started before the URI is set, so the player has a source to connect to.
     * Live URLs skip this step.
     */
    private void initPlayer(String rtspUrl, boolean isRealTime) {
        if (mIjkVideoView == null || TextUtils.isEmpty(rtspUrl)) {
            JL_Log.e(tag, "init player failed");
            return;
        }

        mIjkVideoView.setVisibility(View.VISIBLE);
        JL_Log.i(tag, "Init Player. url=" + rtspUrl + ", isIJKPlayerOpen = " + isIJKPlayerOpen + ", isRealTime : " + isRealTime);
        Uri uri = Uri.parse(rtspUrl);
        if (!isIJKPlayerOpen) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            isIJKPlayerOpen = true;
        }
        if (!isRealTime && null != mPlaybackStream) {
            startSdpServer(mPlaybackStream.getCurrentMediaInfo());
        }
        mIjkVideoView.setRealtime(isRealTime);
        mIjkVideoView.setVideoURI(uri);
        mIjkVideoView.start();
    }

    /**
     * 释放自定义播放器
     */
    private void releasePlayer() {
        // Stops and hides the player view, stops the SDP server and ends profiling, so the next
        // initPlayer starts fresh.
        JL_Log.w(tag, "releasePlayer");
        if (mIjkVideoView != null) {
            mIjkVideoView.stopPlayback();
            mIjkVideoView.clearSurfaceCanvas();
            mIjkVideoView.release(true);
            mIjkVideoView.stopBackgroundPlay();
            mIjkVideoView.setVisibility(View.GONE);
        }
        stopSdpServer();
        if (isIJKPlayerOpen) {
            IjkMediaPlayer.native_profileEnd();
            isIJKPlayerOpen = false;
        }
    }

    /**
     * @param netType 0-WiFi, 1-USB
     */
    private void createRTStream(int netType, int port) {
        // Only types 0 and 1 are accepted. The stream object is reused, and it is only created and
        // configured when not already receiving. WiFi passes the device address and USB passes
        // only the port. The socket timeout is 5000 ms.
        JL_Log.i(tag, "createRTStream==========mode=" + netType);
        if (netType != 0 && netType != 1) {
            JL_Log.e(tag, "Create stream failed!!!");
            return;
        }
        if (mRealtimeStream == null) {
            mRealtimeStream = new RealtimeStream(netType);
            mRealtimeStream.registerStreamListener(mOnRealTimeListener);
        }
        if (!mRealtimeStream.isReceiving()) {
            if (netType == 0) {
                mRealtimeStream.create(port, mClientManager.getClientConnectedIpAddress());//新的流控制  WiFi
            } else {
                mRealtimeStream.create(port);  //新的流控制   USB
            }
            mRealtimeStream.useDeviceTimestamp(true);
            mRealtimeStream.configure(6666, 1234);
            mRealtimeStream.setSoTimeout(5000);
        } else {
            JL_Log.w(tag, "stream not receiving");
        }
    }

    /**
     * Unregisters the listener before closing, so no callbacks from the closed stream reach the
     * screen.
     */
    private void closeRTStream() {
        if (mRealtimeStream != null) {
            mRealtimeStream.unregisterStreamListener(mOnRealTimeListener);
            mRealtimeStream.close();
            mRealtimeStream = null;
        }
    }

    /**
     * 打开实时流
     */
    private void openRTS() {
        // Disconnected leaves the screen, and an already playing stream is left alone. In RTSP
        // mode the player opens the RTSP URL directly. Otherwise an open command is sent with the
        // camera type, stream type, two resolution values and rate. On acceptance, WiFi creates
        // the stream on port 2229 here, and handleCmdEvent attaches the player when the device's
        // notice arrives.
        if (!mClientManager.isClientConnected()) {
            JL_Log.e(tag, "Device is disconnected.");
            ToastUtil.showToastShort(getString(R.string.device_not_connect));
            backToDeviceList();
            return;
        }
        if (isRTSPlaying()) {
            JL_Log.e(tag, "It is playing, please stop it first.");
            return;
        }
        mIjkVideoView.setVisibility(View.VISIBLE);
        String connectIp = mClientManager.getClientConnectedIpAddress();
        if (mSystemHelper.isOpenRTSP()) {
            initPlayer(CommonUtil.getRtspUrl(mApplication, connectIp), true);
        } else {
            DeviceDesc deviceDesc = mDeviceInfoManager.getDeviceDesc(connectIp);
            if (deviceDesc == null) {
                //离线模式
                CommunicationService.sendServiceCmd(mApplication, 2, null, 0);
                backToDeviceList();
                return;
            }
            int rtsType = CommonUtil.convertToInt(deviceDesc.getRts_type());
            int cameraType = mDeviceInfoManager.getCameraType(connectIp);
            int[] rtsResolution = CommonUtil.getRtsResolution(CommonUtil.getStreamResolutionLevel(mApplication, connectIp));
            JL_Log.i(tag, "open rts........... front=" + (cameraType == 1) + ", h264 " + (rtsType == 1));
            mClientManager.openRTStream(cameraType, rtsType, rtsResolution[0], rtsResolution[1], CommonUtil.getVideoRate(connectIp, cameraType), new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (code != 1) {
                        JL_Log.e(tag, "Send failed!!!");
                        return;
                    }
                    isSentOpenRtsCmd = true;
                    DeviceDesc deviceDesc = mDeviceInfoManager.getDeviceDesc(connectIp);
                    if (deviceDesc == null) {
                        JL_Log.e(tag, "deviceDesc is lose.");
                        isSentOpenRtsCmd = false;
                        return;
                    }
                    // The description is read again inside the reply because it may be gone by
                    // then. If it is, the flag is cleared so a later notice is ignored.
                    int connectMode = Integer.valueOf(deviceDesc.getNet_type());
                    JL_Log.i(tag, "open rts mode " + connectMode);
                    if (connectMode == 0) {//WiFi
                        createRTStream(connectMode, 2229);
                    }
                }
            });
        }
    }

    /**
     * 关闭实时流
     */
    private void closeRTS() {
        // The device close command is sent only in SDK mode while receiving, and its reply is only
        // logged. Local teardown of the player, stream and capture always runs without waiting for
        // it.
        JL_Log.i(tag, "close rts................");
        if (!mSystemHelper.isOpenRTSP() && isRTSPlaying()) {
            int cameraType = mDeviceInfoManager.getCameraType(mClientManager.getClientConnectedIpAddress());
            JL_Log.i(tag, "cameraType = " + cameraType);
            mClientManager.closeRTStream(cameraType, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (code != 1) {
                        JL_Log.e(tag, "Send failed!!!");
                    }
                }
            });
        }
        releasePlayer();
        closeRTStream();
        stopVideoCapture();
        // Closing the stream always reports "not recording". Local recording depends on stream
        // frames, so it is ended together with the stream, here, since the message is dropped
        // once the screen is finishing or the device has disconnected.
        stopLocalRecording();
        releaseWakeLock();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, 0, 0));
    }

    /**
     * A card online means the device takes the photo; without one, a frame is captured from the
     * live stream.
     */
    private void takePhoto() {
        if (!mClientManager.isClientConnected()) {
            ToastUtil.showToastShort(getString(R.string.device_not_connect));
            backToDeviceList();
            return;
        }
        if (mDeviceInfoManager.isCardOnLine(mClientManager.getClientConnectedIpAddress())) {
            takePhotoWithCard();
        } else {
            takePhotoWithoutCard();
        }
    }

    /**
     * The flag is set before sending. A rejected send posts a failure that clears it. After an
     * accepted send, the device's PHOTO_CTRL notice produces the result.
     */
    private void takePhotoWithCard() {
        if (isTakingPhoto) {
            JL_Log.i(tag, "Please wait until the photo is finished.");
            return;
        }
        isTakingPhoto = true;
        mClientManager.takePhoto(new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_TAKE_PHOTO, 0, 0, getString(R.string.send_cmd_failed)));
                }
            }
        });
    }

    /**
     * Without a card, the next live frame is captured locally. This needs a playing non-RTSP
     * stream. The shutter sound plays immediately and no success message is posted; the capture
     * listener clears isTakingPhoto.
     */
    private void takePhotoWithoutCard() {
        if (isTakingPhoto) {
            JL_Log.i(tag, "Please wait until the photo is finished.");
            return;
        }
        if (isRTSPlaying()) {
            if (mSystemHelper.isOpenRTSP()) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_TAKE_PHOTO, 0, 0, getString(R.string.not_supported_in_rtsp_mode)));
            } else {
                isTakingPhoto = true;
                startVideoCapture();
                shootSound();
            }
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_TAKE_PHOTO, 0, 0, getString(R.string.rts_not_open)));
        }
    }

    /**
     * Clears the busy flag as well, so takePhotoFailed can also be called from paths that do not
     * go through MSG_RESULT_TAKE_PHOTO.
     */
    private void takePhotoFailed(String errorDesc) {
        JL_Log.d(tag, "take photo failed.");
        isTakingPhoto = false;
        ToastUtil.showToastShort(String.format(getString(R.string.photo_failed), errorDesc));
    }

    /**
     * Has a side effect: when disconnected it shows a toast and leaves the screen. With a card, a
     * device record status of 1 means recording; without one, the local prepared flag is used.
     */
    private boolean isVideoRecording() {
        boolean isRecording = false;
        if (!mClientManager.isClientConnected()) {
            ToastUtil.showToastShort(getString(R.string.device_not_connect));
            backToDeviceList();
            return false;
        }
        String deviceId = mClientManager.getClientConnectedIpAddress();
        if (mDeviceInfoManager.isCardOnLine(deviceId)) {
            int recordStats = mDeviceInfoManager.getRecordStatus(deviceId);
            JL_Log.d(tag, "isVideoRecording :: recordStats = " + recordStats);
            if (recordStats == 1) {//录像中
                isRecording = true;
            }
        } else {
            isRecording = isRecordPrepared;
        }
        return isRecording;
    }

    /**
     * 录制视频
     */
    private void video() {
        // Toggles recording. With a card the device's status decides the direction; without one,
        // the local prepared flag decides.
        if (!mClientManager.isClientConnected()) {
            ToastUtil.showToastShort(getString(R.string.device_not_connect));
            backToDeviceList();
            return;
        }
        String deviceId = mClientManager.getClientConnectedIpAddress();
        if (mDeviceInfoManager.isCardOnLine(deviceId)) {
            int recordStats = mDeviceInfoManager.getRecordStatus(deviceId);
            videoWithCard(recordStats == 1);
        } else {
            videoWithoutCard(isRecordPrepared);
        }
    }

    /**
     * The command asks for the opposite of the current state. The wait flag is set only after the
     * device accepts the command, so a rejected send can be retried at once.
     */
    private void videoWithCard(boolean isRecording) {
        if (isVideoWaiting) {
            JL_Log.i(tag, "Please wait a moment.");
            return;
        }
        mClientManager.recordVideo(!isRecording, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, 0, 1, getString(R.string.send_cmd_failed)));
                } else {
                    isVideoWaiting = true;
                    JL_Log.i(tag, "isVideoWaiting set ok ");
                }
            }
        });
    }

    /**
     * Local recording needs a playing non-RTSP live stream. The error messages set arg2 1, so the
     * dispatcher shows a toast.
     */
    private void videoWithoutCard(boolean isRecording) {
        if (isRTSPlaying()) {
            if (mSystemHelper.isOpenRTSP()) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, 0, 1, getString(R.string.not_supported_in_rtsp_mode)));
            } else {
                if (isRecording) {
                    stopLocalRecording();
                } else {
                    startLocalRecording();
                }
            }
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, 0, 1, getString(R.string.rts_not_open)));
        }
    }

    /**
     * Also clears the wait flag, so a failure reported from any path reopens the record button.
     */
    private void videoFailed(String errorDesc) {
        JL_Log.d(tag, "video failed.");
        isVideoWaiting = false;
        ToastUtil.showToastShort(String.format(getString(R.string.video_failed), errorDesc));
    }

    /**
     * In clip mode, pending thumbnails are cleared and the file covering the cut range is played.
     * mPlayInfo is set only after the device accepts. In playback mode the file at the ruler's
     * current time is played and the clip counters are cleared, so the preview is not stopped
     * early. The device's TIME_AXIS_PLAY reply then opens the stream.
     */
    private void playPreviewClipVideo() {//播放预览的剪辑视频
        if (!mClientManager.isClientConnected()) {
            ToastUtil.showToastShort(getString(R.string.device_not_connect));
            backToDeviceList();
            return;
        }
        if (mWorkMode == 0) {
            JL_Log.e(tag, "playPreviewClipVideo: MODE_REAL_TIME");
            return;
        }
        changePreviewLayout(false);
        if (mWorkMode == 2) {
            if (null != mRequestVideoThumb) {
                mRequestVideoThumb.clearTask();
            }
            long startTime = mTimeRuler.getCutLeftTimeMs();
            long endTime = mTimeRuler.getCutRightTimeMs();
            long currentTime = mTimeRuler.getCutCenterTimeMs();
            // The range must be positive and ordered. For example, left 1000 and right 500 does
            // nothing, with no message.
            if (startTime > 0 && endTime > 0 && currentTime > 0 && startTime < endTime) {
                FileInfo fileInfo = VideoManager.getDownloadFileInfo(startTime, endTime);
                if (fileInfo == null) {
                    JL_Log.e(tag, "Can not find the file!");
                    return;
                }
                mDownloadDuration = fileInfo.getDuration();
                mDurationCount = 0;
                mClientManager.startPlayback(fileInfo.getPath(), fileInfo.getOffset(), new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1) {
                            JL_Log.e(tag, "startPlayVideo failed.");
                            mPlayInfo = null;
                        } else {
                            JL_Log.d(tag, "update mPlayInfo");
                            mPlayInfo = fileInfo;
                            if (fileInfo.getDuration() > 0) {
                                mPlayInfo.setDuration(fileInfo.getDuration());
                            }
                        }
                    }
                });
            }
        } else if (mWorkMode == 1) {
            long currentTime = mTimeRuler.getCurrentTimeMs();
            long centerTime = mTimeRuler.getCutCenterTimeMs();
            JL_Log.w(tag, "currentTimeMs=" + TimeFormat.formatYMDHMS(currentTime) + ", mCutCenterTimeMs=" + TimeFormat.formatYMDHMS(centerTime));
            FileInfo fileInfo = VideoManager.getSelectedMedia(currentTime);
            if (fileInfo != null) {
                mClientManager.startPlayback(fileInfo.getPath(), fileInfo.getOffset(), new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1) {
                            callDownloadFailed(JL_Code.CODE_SEND_CMD_FAIL, "send cmd failed.");
                        } else {
                            mPlayInfo = fileInfo;
                        }
                    }
                });
                mDownloadDuration = 0;//清除剪辑时长
                mDurationCount = 0;
            }
        }
    }

    /**
     * The ruler must report the range as editable. The create time is the left edge formatted as
     * 14 digits, yyyyMMddHHmmss, in the default locale and time zone. Checks then match
     * playPreviewClipVideo before the download starts.
     */
    private void downloadCutVideo() {
        if (!mTimeRuler.isVideoEditable()) {//可编辑视频
            ToastUtil.showToastLong(getString(R.string.clip_time_position_error));
            return;
        }
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        long startTime = mTimeRuler.getCutLeftTimeMs();
        long endTime = mTimeRuler.getCutRightTimeMs();
        long currentTime = mTimeRuler.getCutCenterTimeMs();
        if (startTime > 0 && endTime > 0 && currentTime > 0 && startTime < endTime) {
            FileInfo file = VideoManager.getDownloadFileInfo(startTime, endTime);
            if (file == null) {
                JL_Log.e(tag, "Can not find the file!");
                return;
            }
            JL_Log.e(tag, "start name=" + file.getName() + ", offset=" + file.getOffset() + ", d=" + file.getDuration());
            file.setCreateTime(dateFormat.format(new Date(startTime)));
            file.setDuration(file.getDuration());
            startDownloadClippingVideo(file);
        }

    }

    /**
     * 设置倍数播放
     */
    private void fastForwardDeviceVideo(int fastForwardLevel) {
        // Requires a receiving stream and a playing file. The next level is (level + 1) % 5, so 4
        // wraps to 0. Level 0 turns stream buffering on and other levels turn it off. The button
        // changes only when the device's TIME_AXIS_FAST_PLAY reply arrives.
        JL_Log.d(tag, "fastForwardDeviceVideo :: mPlaybackStream : " + mPlaybackStream + ", isStreamReceiving : " + mPlaybackStream.isStreamReceiving()
                + "\n mPlayInfo = " + mPlayInfo + ", level = " + fastForwardLevel);
        if (null == mPlaybackStream || !mPlaybackStream.isStreamReceiving() || mPlayInfo == null) {
            ToastUtil.showToastShort(getString(R.string.need_to_play_first));
            return;
        }
        int level = (fastForwardLevel + 1) % mFastForwardRes.length;
        if (level == 0) {
            mPlaybackStream.toggleBuffering(true);
        } else {
            mPlaybackStream.toggleBuffering(false);
        }
        mClientManager.fastForward(level, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (1 != code) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_FAST_FORWARD, 0, 0, getString(R.string.send_cmd_failed)));
                }
            }
        });

    }

    /**
     * 处理播放器的状态
     *
     * @param status 播放器状态
     */
    private void handlePlayerState(int status) {
        // State 1 attaches the player to the local SDP server URL. State 2 shows the pause icon,
        // hides the controls and, in playback mode, starts the position poll. State 4 shows the
        // play icon and stops the poll. State 5 resets the counters, player, file and speed,
        // restores the previews, and runs any pending download.
        JL_Log.i(tag, "handlePlayerState=" + status);
        switch (status) {
            case 1:
                initPlayer("tcp://127.0.0.1:5678", false);
                break;
            case 2:
                mPreviewPlay.setImageResource(R.mipmap.ic_pause_big);//暂停
                enableViewUI(mPreviewPlay, false);
                enableViewUI(mPreviewLayout, false);
                if (mWorkMode == 1) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_PLAYER_TIME);
                }
                break;
            case 4:
                mPreviewPlay.setImageResource(R.mipmap.ic_play_big);
                mHandler.removeMessages(MSG_UPDATE_PLAYER_TIME);
                break;
            case 5:
                mDownloadDuration = 0;
                mDurationCount = 0;
                releasePlayer();
                mPlayInfo = null;
                mPreviewPlay.setImageResource(R.mipmap.ic_play_big);
                /*重新设置播放窗口*/
                changePreviewLayout(true);
                if (mWorkMode == 2) {
                    updatePreview(0, mTimeRuler.getCutCenterTimeMs());
                }
                mHandler.removeMessages(MSG_UPDATE_PLAYER_TIME);
                updateSpeedLevel(0);
                if (isTryToDownload) {
                    isTryToDownload = false;
                    downloadCutVideo();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置指定View的可见性。
     *
     * @param v Target {@link View}。
     * @param isEnable Visible or not.
     */
    private void enableViewUI(View v, boolean isEnable) {
        // The replay button is always hidden outside live mode, whatever isEnable asks for.
        int visibility = isEnable ? View.VISIBLE : View.GONE;
        if (null != v) {
            if (v == ibReplay && mWorkMode != 0) {
                v.setVisibility(View.GONE);
                return;
            }
            if (v.getVisibility() != visibility) {
                v.setVisibility(visibility);
            }
        }
    }

    //处理设备端发来的错误信息
    private void handleErrorCmd(NotifyInfo notifyInfo) {
        // Turns device error notices into failure messages, carrying errorType as obj or arg2 so
        // the dispatcher can translate it. A card-status error is treated as card offline.
        // Playback-control errors are reported only in download mode.
        if (notifyInfo == null) return;
        String topic = notifyInfo.getTopic();
        if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) return;
        int errorType = notifyInfo.getErrorType();
        JL_Log.e(tag, "handleErrorCmd=\n" + notifyInfo);
        switch (topic) {
            case "VIDEO_CTRL":
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, 0, 1, errorType));
                break;
            case "PHOTO_CTRL":
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_TAKE_PHOTO, 0, 0, errorType));
                break;
            case "SD_STATUS":
            case "TF_CAP":
                mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_DEVICE_CARD_STATUS, 0, 0));
                break;
            case "TIME_AXIS_PLAY":
                break;
            case "TIME_AXIS_FAST_PLAY":
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_FAST_FORWARD, 0, errorType));
                break;
            case "TIME_AXIS_PLAY_CTRL":
                if (null != mDownloadInfo) {//下载模式
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_STATUS, 4, errorType, Code.getCodeDescription(errorType)));
                }
                break;
            case "VIDEO_CYC_SAVEFILE":
            case "FORWARD_MEDIA_FILES_LIST":
            case "BEHIND_MEDIA_FILES_LIST":
            case "MULTI_COVER_FIGURE":
                break;
        }
    }

    /**
     * 分发设备发送过来的消息
     */
    private void handleCmdEvent(NotifyInfo notifyInfo) {
        // Keep-alive notices and notices without a topic are ignored. Any non-zero error type goes
        // to handleErrorCmd. Missing params become an empty map, so each get below returns null
        // instead of failing on the map.
        if (notifyInfo == null) return;
        String topic = notifyInfo.getTopic();
        if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) return;
        int errorType = notifyInfo.getErrorType();
        if (errorType != 0) {//出错处理
            handleErrorCmd(notifyInfo);
            return;
        }
        String deviceId = mClientManager.getClientConnectedIpAddress();
        DeviceSettingInfo settingInfo = mDeviceInfoManager.getDeviceSettingInfo(deviceId);
        Map<String, String> result = notifyInfo.getParams();
        if (result == null) result = new HashMap<>();
        switch (topic) {
            case "OPEN_RT_STREAM"://开启前摄回传流
            case "OPEN_PULL_RT_STREAM"://开启后摄回传流
                boolean isFront = "OPEN_RT_STREAM".equals(topic);
                int port = isFront ? 2224 : 2225;
                JL_Log.i(tag, "handleCmdEvent::port : " + port + ", result : " + result.toString());
                if (!isSentOpenRtsCmd) {
                    JL_Log.w(tag, "Please don't do it again.");
                    return;
                }
                isSentOpenRtsCmd = false;
                if (mDeviceInfoManager.getDeviceNetType(deviceId) == 1 || null == mRealtimeStream) {
                    createRTStream(1, port);//新的流控制   USB模式
                }
                if (isFront) {//预览前摄流的帧率和采样率
                    mRealtimeStream.setFrameRate(settingInfo.getFrontRate());
                    mRealtimeStream.setSampleRate(settingInfo.getFrontSampleRate());
                } else {//预览后摄流的帧率和采样率
                    mRealtimeStream.setFrameRate(settingInfo.getRearRate());
                    mRealtimeStream.setSampleRate(settingInfo.getRearSampleRate());
                }
                initPlayer("tcp://127.0.0.1:6789", true);
                break;
            case "CLOSE_PULL_RT_STREAM":
            case "CLOSE_RT_STREAM":
                // The close result is only logged, since closeRTS has already torn everything down
                // locally.
                boolean isSuccess = "1".equals(result.get("status"));
                JL_Log.w(tag, "close rt stream result : " + isSuccess + ", receiving=" + isRTSPlaying());
                break;
            case "PHOTO_CTRL":
                // Success arrives as arg1 1, which plays the shutter sound.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_TAKE_PHOTO, 1, 0, errorType));
                break;
            case "VIDEO_CTRL":
                // The status converts to arg1, and 1 shows the recording UI while anything else
                // hides it. arg2 is 0 here, so no error toast is shown. VIDEO_FINISH is handled
                // the same way.
                String state = result.get("status");
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, CommonUtil.convertToInt(state), 0, errorType));
                break;
            case "VIDEO_FINISH":
                String status = result.get("status");
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, CommonUtil.convertToInt(status), 0, errorType));
                break;
            case "PULL_VIDEO_STATUS":
                break;
            case "TIME_AXIS_PLAY":
                // In playback mode the stream is opened at once. In other modes the reply goes to
                // MSG_RESULT_PLAYBACK, and mDownloadInfo selects download mode in both arguments.
                if (mWorkMode == 1) {
                    JL_Log.w(tag, "Enter playback... ");
                    startPlaybackStream(false);
                } else {
                    String cmdStatus = result.get("status");
                    if (!TextUtils.isEmpty(cmdStatus)) {
                        int mode = (mDownloadInfo == null) ? 0 : 1;
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_PLAYBACK, mode, mode, cmdStatus));
                    }
                }
                break;
            case "TIME_AXIS_FAST_PLAY":
                // A level of -1 or below is reported as a failure with no code and no text, so the
                // toast uses the plain set_failed string.
                int level = CommonUtil.convertToInt(result.get("level"));
                if (level > -1) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_FAST_FORWARD, 1, level));
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_FAST_FORWARD, 0, 0));
                }
                break;
            case "TIME_AXIS_PLAY_CTRL":
                // Only non-negative states are forwarded.
                int playbackState = CommonUtil.convertToInt(result.get("status"));
                if (playbackState > -1) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_PLAYBACK_CTRL, playbackState, 0));
                }
                break;
            case "SD_STATUS":
                // Only the exact string "1" for "online" counts as online; anything else,
                // including a missing value, means offline.
                if ("1".equals(result.get("online"))) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_DEVICE_CARD_STATUS, 1, 0));
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_DEVICE_CARD_STATUS, 0, 0));
                }
                break;
            case "VIDEO_CYC_SAVEFILE":
            case "FORWARD_MEDIA_FILES_LIST":
            case "BEHIND_MEDIA_FILES_LIST":
            case "MULTI_COVER_FIGURE":
                break;
            default:
                break;
        }
    }

    /**
     * 初始化拍照捕获工具
     */
    private void startVideoCapture() {
        // The capturer is created once and reused. Setting the flag arms writeCaptureData for
        // incoming frames. Completion clears both flags, and failure posts a photo error that
        // clears isTakingPhoto in the dispatcher.
        if (mVideoCapture == null) {
            mVideoCapture = new VideoCapture();

            mVideoCapture.setOnCaptureListener(new OnVideoCaptureListener() {
                @Override
                public void onCompleted() {
                    isCapturePrepared = false;
                    isTakingPhoto = false;
                }

                @Override
                public void onFailed() {
                    isCapturePrepared = false;
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_TAKE_PHOTO, 0, 0, getString(R.string.capture_picture_failed)));
                }
            });
        }
        isCapturePrepared = true;
    }

    /**
     * 写入捕获到的数据
     *
     * @param frame JFIF Data
     */
    private void writeCaptureData(byte[] frame) {
        // Frames are passed on only while a capture is armed.
        if (mVideoCapture != null && frame != null && isCapturePrepared) {
            mVideoCapture.capture(frame);
        }
    }

    /**
     * 停止拍照捕获
     */
    private void stopVideoCapture() {
        // Destroys the capturer and disarms capture, so the next photo builds a new one.
        if (mVideoCapture != null) {
            mVideoCapture.destroy();
            mVideoCapture = null;
        }
        isCapturePrepared = false;
    }

    /**
     * Any download writer is stopped first because both writers share isRecordPrepared. onPrepared
     * arms writing and posts arg1 1 to show the recording UI. onStop posts a plain stop, and
     * onError posts a failure with its text so a toast is shown.
     */
    private void startLocalRecording() {
        stopDownloadVideo();
        if (mRecordVideo == null) {
            mRecordVideo = new VideoRecord();
        }
        JL_Log.i(tag, "startLocalRecording");
        mRecordVideo.prepare(true, new OnRecordStateListener() {
            @Override
            public void onPrepared() {
                JL_Log.i(tag, "LocalRecord: onPrepared");
                isRecordPrepared = true;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, 1, 0));
            }

            @Override
            public void onCompletion(String path) {
                JL_Log.i(tag, "LocalRecord: onCompletion");
            }

            @Override
            public void onStop() {
                JL_Log.i(tag, "LocalRecord: onStop");
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, 0, 0));
            }

            @Override
            public void onError(String error) {
                JL_Log.e(tag, "Record error:" + error);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, 0, 1, error));
            }
        });
    }

    /**
     * 数据流写入
     *
     * @param dataType 数据类型
     * @param data     AVFrame Data
     */
    private void writeRecordData(int dataType, byte[] data) {
        // Null frames and frames arriving before onPrepared are dropped. A failed write is only
        // logged.
        if (mRecordVideo != null && isRecordPrepared) {
            if (data != null) {
                if (!mRecordVideo.write(dataType, data)) {
                    JL_Log.w(tag, "Write video failed");
                }
            }
        }
    }

    /**
     * 停止录制视频
     */
    public void stopLocalRecording() {
        // Safe to call when nothing is recording: it only closes an existing recorder and clears
        // the shared flag.
        JL_Log.w(tag, "stopLocalRecording");
        if (mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
        }
        isRecordPrepared = false;
    }

    /**
     * The stream is created once and kept until releasePlaybackStream. The stored mute state and
     * its icon are applied on every call.
     */
    private void initPlaybackStream() {
        if (null == mPlaybackStream) {
            mPlaybackStream = new PlaybackStream();
            mPlaybackStream.setOnProgressListener(mOnProgressListener);
            mPlaybackStream.setOnBufferingListener(onBufferingListener);
        }
        boolean isMute = PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).getBoolean("playback_mute_state", false);
        mPlaybackStream.setMute(isMute);
        if (isMute) {
            mSoundControl.setImageResource(R.mipmap.ic_sound_off_l);
        } else {
            mSoundControl.setImageResource(R.mipmap.ic_sound_on_l);
        }
    }

    /**
     * Download mode sets the download length to the file duration plus one and creates the stream
     * with type 3, with data going to mOnDownloadListener. Playback mode registers the player
     * listener and configures RTP ports 6666 and 1234, which feed the SDP server used by the
     * player.
     */
    private void startPlaybackStream(boolean isDownloadMode) {
        JL_Log.i(tag, "startPlaybackStream : isDownloadMode : " + isDownloadMode);
        initPlaybackStream();
        if (mPlaybackStream != null) {
            String deviceId = mClientManager.getClientConnectedIpAddress();
            if (isDownloadMode) {
                if (mDownloadInfo != null) {
                    mPlaybackStream.setDownloadDuration(mDownloadInfo.getDuration() + 1);//downloadTime
                }
                mPlaybackStream.setOnDownloadListener(mOnDownloadListener);
                mPlaybackStream.create(2223, deviceId, 3);
            } else {
                mPlaybackStream.registerPlayerListener(mOnPlaybackListener);
                mPlaybackStream.create(2223, deviceId);
                mPlaybackStream.configure(6666, 1234);
            }
        }
    }

    /**
     * 暂停视频播放
     */
    private void pausePlaybackStream() {
        // Pauses the device stream and the local player together, so they stay in step.
        if (mPlaybackStream != null && mPlaybackStream.isStreamReceiving()) {
            mPlaybackStream.pauseStream();
            if (null != mIjkVideoView) {
                mIjkVideoView.pause();
            }
        }
    }

    /**
     * 恢复视频播放
     */
    private void resumePlaybackStream() {
        // Resumes only a paused stream that still has a playing file, restarting the local player
        // with it.
        if (mPlaybackStream != null && mPlaybackStream.isStreamPausing()) {
            if (null != mPlayInfo) {
                mPlaybackStream.playStream();
                if (null != mIjkVideoView) {
                    mIjkVideoView.start();
                }
            }
        }
    }

    /**
     * 停止视频播放
     */
    private void closePlaybackStream() {
        // Only closes the stream. The object and its listeners stay for reuse until
        // releasePlaybackStream.
        if (null != mPlaybackStream) {
            mPlaybackStream.close();
        }
    }

    private void releasePlaybackStream() {
        // Clears the play, download and retry state before closing, unregistering and releasing
        // the stream for good.
        JL_Log.i(tag, "-releasePlaybackStream-");
        /*清理下播放文件信息*/
        mPlayInfo = null;
        mDownloadInfo = null;
        isTryToDownload = false;
        if (null != mPlaybackStream) {
            closePlaybackStream();
            mPlaybackStream.unregisterPlayerListener(mOnPlaybackListener);
            mPlaybackStream.release();
            mPlaybackStream = null;
        }
    }

    /**
     * Only one writer exists at a time. With no media info from the stream, one is built from
     * mDownloadInfo, and with neither the download fails. Type 1 is used when there is no download
     * info. On a writer error, the partial file is deleted before the writer is closed.
     */
    private void startDownloadVideo(MediaInfo mi) {
        if (null == mVideoRecord) {
            if (mi == null && mDownloadInfo != null) {
                mi = new MediaInfo();
                mi.setWidth(mDownloadInfo.getWidth());
                mi.setHeight(mDownloadInfo.getHeight());
                mi.setFrameRate(mDownloadInfo.getRate());
                mi.setPath(mDownloadInfo.getPath());
                mi.setDuration(mDownloadInfo.getDuration());
            }
            if (mi == null) {
                callDownloadFailed(JL_Code.CODE_INVALID_ARG, "param is error.");
                return;
            }
            mVideoRecord = new VideoRecord(mi);

            String filePath = DeviceFilesManager.getDownloadPath(mDownloadInfo);
            /* 设置文件类型*/
            int fileType = (mDownloadInfo == null) ? 1 : mDownloadInfo.getType();
            mVideoRecord.setFileType(fileType);
            mVideoRecord.prepare(false, filePath, new OnRecordStateListener() {
                @Override
                public void onPrepared() {
                    JL_Log.d(tag, "OnRecordStateListener::onPrepared ");
                    isRecordPrepared = true;
                }

                @Override
                public void onCompletion(String path) {
                    JL_Log.i(tag, "OnRecordStateListener::onCompletion >> " + path);
                }

                @Override
                public void onStop() {
                    JL_Log.i(tag, "OnRecordStateListener::onStop ");
                    stopDownloadVideo();
                }

                @Override
                public void onError(String error) {
                    JL_Log.e(tag, "OnRecordStateListener::onError >> " + error);
                    removeDownloadFailedFile();
                    stopDownloadVideo();
                }
            });
        }
    }

    /**
     * Data arriving before onPrepared is dropped. A failed write is only logged.
     */
    private void addDownloadData(int dataType, byte[] data) {
        if (mVideoRecord != null && isRecordPrepared) {
            if (data != null) {
                if (!mVideoRecord.write(dataType, data)) {
                    JL_Log.e(tag, "addDownloadData :: Write failed");
                }
            }
        }
    }

    /**
     * 删除下载失败的文件
     */
    private void removeDownloadFailedFile() {
        // Must run before stopDownloadVideo, which drops mVideoRecord and with it the path being
        // deleted.
        if (mVideoRecord != null) {
            String path = mVideoRecord.getCurrentFilePath();
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.exists()) {
                    if (!file.delete()) {
                        JL_Log.w(tag, "Delete failed:" + file.getAbsolutePath());
                    }
                }

            }
        }
    }

    /**
     * Closes the writer and clears the shared flag.
     */
    private void stopDownloadVideo() {
        if (mVideoRecord != null) {
            mVideoRecord.close();
            mVideoRecord = null;
        }
        isRecordPrepared = false;
    }

    /**
     * A download quality setting other than 0 rewrites "/2/" to "/1/" in the path and sets the
     * camera type to "0". For example, "a/2/b" becomes "a/1/b". An existing file under 102,400
     * bytes is deleted and downloaded again; a larger one fails with CODE_FILE_IS_EXIST.
     * mDownloadInfo is set before the command is sent, so the device's TIME_AXIS_PLAY reply is
     * handled as a download.
     */
    private void startDownloadClippingVideo(FileInfo info) {
        if (info == null) {
            JL_Log.e(tag, "Fail to download");
            return;
        }

        if (TextUtils.isEmpty(info.getPath())) {
            callDownloadFailed(JL_Code.CODE_INVALID_ARG, "file path is null.");
            return;
        }
        int downloadQuality = (SystemHelper.getInstance().getDownloadQuality() == 0) ? 1 : 0;
        String path = info.getPath();
        if (downloadQuality == 0 && !TextUtils.isEmpty(path)) {
            info.setPath(path.replace("/2/", "/1/"));
            info.setCameraType("0");
        }
        String outPath = DeviceFilesManager.getDownloadPath(info);
        File file = new File(outPath);
        if (file.exists() && file.isFile()) {//存在同名文件
            if (file.length() < 100 * 1024) {//删除异常文件
                FileUtil.deleteFile(file);
            } else {//同名文件正好是之前下载的
                callDownloadFailed(JL_Code.CODE_FILE_IS_EXIST, "file is exist.");
                return;
            }
        }
        JL_Log.w(tag, "startDownloadClippingVideo >> ");
        mDownloadInfo = info;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_STATUS, 1, 0, FileUtil.getDownloadFilename(info)));
        mClientManager.startPlayback(info.getPath(), info.getOffset(), new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    callDownloadFailed(JL_Code.CODE_SEND_CMD_FAIL, "send cmd failed.");
                }
            }
        });
    }

    /**
     * 停止剪辑视频预览
     */
    private void stopClippingPreview() {
        // Sends playback state 2. Only an accepted reply closes the stream and clears mPlayInfo.
        // Closing the stream is what allows a pending isTryToDownload to run from
        // handlePlayerState.
        if (!mClientManager.isClientConnected()) {
            ToastUtil.showToastShort(getString(R.string.device_not_connect));
            backToDeviceList();
            return;
        }
        mClientManager.changePlaybackState(2, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    JL_Log.e(tag, "change Play back State failed");
                } else {
                    closePlaybackStream();
                    mPlayInfo = null;
                }
            }
        });
    }

    /**
     * 停止下载动作
     */
    private void stopDownloadTask() {
        // Sends the same state-2 request as stopClippingPreview, but only clears mPlayInfo on
        // success and leaves the stream open.
        if (!mClientManager.isClientConnected()) {
            ToastUtil.showToastShort(getString(R.string.device_not_connect));
            backToDeviceList();
            return;
        }
        mClientManager.changePlaybackState(2, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    JL_Log.e(tag, "change Play back State failed");
                } else {
                    JL_Log.e(tag, "stopDownloadTask >> set mPlayInfo null");
                    mPlayInfo = null;
                }
            }
        });
    }

    /**
     * Posts through MSG_DOWNLOAD_STATUS phase 4 so failure handling runs in the dispatcher,
     * whichever thread reports it.
     */
    private void callDownloadFailed(int errorCode, String errorMsg) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_STATUS, 4, errorCode, errorMsg));
    }

    /**
     * 开启缩略图请求模块
     */
    private void startRequestVideoThumb() {
        // Creates and starts the thumbnail thread only when none exists.
        if (mRequestVideoThumb == null) {
            mRequestVideoThumb = new RequestVideoThumb();
            mRequestVideoThumb.setOnRequestThumbListener(mOnRequestThumbListener);
            mRequestVideoThumb.start();
        }
    }

    /**
     * 添加缩略图请求任务
     *
     * @param info      文件信息
     * @param thumbType 请求缩略图类型
     */
    private void addRequestThumbTask(FileInfo info, int thumbType) {
        // Queues a copy of the file info tagged with its slot, so the reply can tell which preview
        // to fill. If the thread is missing it is started and the call retried once. With null
        // info, the retry finds the thread and only logs an error.
        if (mRequestVideoThumb != null && info != null) {
            FileInfo taskInfo = info.clone();
            taskInfo.setThumbType(thumbType);
            mRequestVideoThumb.putTaskInfo(taskInfo);
        } else {
            if (mRequestVideoThumb != null) {
                JL_Log.e(tag, "addRequestThumbTask failed: mRequestVideoThumb=" + mRequestVideoThumb);
            } else {
                startRequestVideoThumb();
                addRequestThumbTask(info, thumbType);
            }
        }
    }

    /**
     * 停止请求视频缩略图
     */
    private void stopRequestVideoThumb() {
        // Stops the thread and drops the reference, so later requests start a new thread.
        if (mRequestVideoThumb != null) {
            mRequestVideoThumb.stopThread();
            mRequestVideoThumb = null;
        }
    }
}
