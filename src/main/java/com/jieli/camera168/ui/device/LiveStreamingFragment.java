/*
 * Shows a connected camera's live stream and lets the user move, through a time ruler, into
 * playback of recorded files and into a cut mode that previews and downloads a chosen span.
 * Clicks, device notifications and stream listeners mostly post message codes to one main-thread
 * Handler, and mOnMessageCallback dispatches them to openRTS, closeRTS, video, takePhoto and the
 * result handlers. Live video comes either as RTSP played by IjkVideoView, or as a RealtimeStream
 * whose frames also feed local recording and photo capture. Playback and downloads share one
 * PlaybackStream, and downloaded data is written by a VideoRecord and then converted to MP4.
 * mWorkMode (0 live, 1 playback, 2 cut) decides which function buttons and previews appear, and
 * changeWorkMode moves between modes after closing the streams of the old one.
 */
package com.jieli.camera168.ui.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.camera168.MainApplication;
import com.jieli.camera168.R;
import com.jieli.camera168.model.CommonItem;
import com.jieli.camera168.model.DeviceDesc;
import com.jieli.camera168.model.DeviceSettingInfo;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.model.JL_Error;
import com.jieli.camera168.model.UserOpConfigure;
import com.jieli.camera168.thread.RequestVideoThumb;
import com.jieli.camera168.thread.SDPServer;
import com.jieli.camera168.tool.DeviceFileListCallback;
import com.jieli.camera168.tool.DeviceFilesManager;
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
import com.jieli.camera168.ui.DeviceControlLandscapeActivity;
import com.jieli.camera168.ui.MainActivity;
import com.jieli.camera168.ui.base.BaseFragment;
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
import java.text.ParseException;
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
 * 实时录像
 */
public class LiveStreamingFragment extends BaseFragment {
    /**
     * Result flags carried in arg1 of the result messages; for MSG_RESULT_VIDEO a failure also
     * carries arg2, and arg2 == RESULT_SUCCESS (1) means a toast with the reason in obj is shown.
     */
    public static final int RESULT_FAIL = 0;
    public static final int RESULT_SUCCESS = 1;
    /**
     * Stage codes sent as arg1 of MSG_DOWNLOAD_STATUS; the message callback switches on them to
     * show the dialog, update progress, finish or abort the download.
     */
    public static final int DOWNLOAD_STATUS_START = 1;
    public static final int DOWNLOAD_STATUS_PROGRESS = 2;
    public static final int DOWNLOAD_STATUS_STOP = 3;
    public static final int DOWNLOAD_STATUS_ERROR = 4;
    /**
     * Extra key for the UserOpConfigure snapshot, used both in the intent that opens the landscape
     * screen and in the result data read back by onActivityResult.
     */
    public static final String KEY_USER_OP_CONFIG = "user_op_config";
    /**
     * onActivityResult restores the saved work mode only when the request code is REQUEST_CODE and
     * the result code is RESULT_CODE.
     */
    public static final int REQUEST_CODE = 1122;//跳转到横屏
    public static final int RESULT_CODE = 3344;
    /**
     * Tab ids passed to updateTabStatus and showFragment; any other value leaves the tabs and
     * child fragments unchanged.
     */
    private static final int TABLE_PICTURE = 2;
    private static final int TABLE_VIDEO = 1;

    /**
     * Delay in ms before the live stream is reopened after changeWorkMode returns to mode 0.
     */
    public static final int DELAY_TIME = 100;
    /**
     * 1 * 60 * 60 * 1000 = 3,600,000 ms; passed to acquire so the screen lock lapses after one
     * hour even if the recording UI is never hidden.
     */
    public static final long WAKE_LOCK_TIMEOUT = 1 * 60 * 60 * 1000L; // 1 hour
    /**
     * Message codes handled by this fragment; initHandler adds each one to mHandlerFilter, so the
     * shared main handler routes only these codes to mOnMessageCallback.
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

    private MainActivity mActivity;
    private HandlerManage.HandlerFilter mHandlerFilter;
    private GestureDetector gestureDetector;
    private Handler mHandler;
    private RequestVideoThumb mRequestVideoThumb;
    /**
     * Created as non-reference-counted in initWakeLock, so a single release clears the lock
     * however many times it was acquired.
     */
    private PowerManager.WakeLock wakeLock = null;
    private TextView mTopbarTitle;
    private TimeRuler mTimeRuler;
    private RecyclerView mFunctionView;
    private ImageView mRecordFlagIcon;
    private TextView mTimeRulerDateTv, mTimeRulerTimeTv;
    private DeviceControlAdapter mAdapter;
    private ImageView mVoiceControlBtn, mPlayControlBtn, mPlaySpeedBtn;
    private TextView mStartTimeTv, mEndTimeTv;
    private ProgressBar mProgressBar;

    private ImageButton ibReplay;
    private ProgressBar pbLoadingStream;

    private IjkVideoView mIjkVideoView;
    /**
     * True while the user drags the ruler; the one-second clock update skips moving the ruler so
     * it does not jump under the finger.
     */
    private boolean isTimeBarMoving = false;
    /**
     * Set when the device acknowledges the open-stream command; an OPEN_RT_STREAM or
     * OPEN_PULL_RT_STREAM notification is acted on only while it is true, and acting on it clears
     * it, so a repeated notification does not start a second player.
     */
    private boolean isSentOpenRtsCmd = false;
    private VideoRecord mRecordVideo;//本地录像时记录数据
    private VideoRecord mVideoRecord;//下载时记录数据
    /**
     * Tracks whether the ijk native libraries were loaded and profiling begun, so releasePlayer
     * calls native_profileEnd only after a matching begin.
     */
    private volatile boolean isIJKPlayerOpen = false;
    private SDPServer mServer;
    private VideoCapture mVideoCapture;
    /**
     * Blocks a second photo request until the first resolves; cleared by MSG_RESULT_TAKE_PHOTO, by
     * VideoCapture completion, or by a lost connection.
     */
    private volatile boolean isTakingPhoto = false;
    /**
     * Set once the device acknowledges a card recording toggle; videoWithCard ignores taps until
     * MSG_RESULT_VIDEO clears it.
     */
    private boolean isVideoWaiting = false;
    /**
     * Shared by the local recorder and the download recorder: either one's onPrepared sets it and
     * either stop method clears it; with no card, isVideoRecording reports this flag as the
     * recording state.
     */
    public boolean isRecordPrepared = false;
    /**
     * While true, every live video frame is handed to mVideoCapture; set by startVideoCapture and
     * cleared on completion, failure or stop.
     */
    private boolean isCapturePrepared = false;
    private int mWorkMode = 0;//0:实时 1:回放 2:剪切
    private PlaybackStream mPlaybackStream;
    private RealtimeStream mRealtimeStream;
    /**
     * The file a preview is currently playing on the device; non-null means a preview runs, which
     * is why ruler moves, scales, cut changes, mode changes and onStop send stopDownloadTask when
     * it is set.
     */
    private FileInfo mPlayInfo;
    /**
     * mDurationCount counts playback progress callbacks and the cut preview is stopped once it
     * reaches mDownloadDuration; a zero duration disables the limit.
     */
    private int mDownloadDuration = 0, mDurationCount = 0;
    private ImageView mCenterPreview, mLeftPreview, mRightPreview, mPreviewPlay;
    private RelativeLayout mPreviewLayout, mPlayerControllerLayout;
    private TextView mVideoTab, mPictureTab;
    private BitmapFactory.Options mOptions;
    private SimpleDateFormat mDateFormat;
    /**
     * Five speed icons; mFastForwardLevel is an index into this array, and fastForwardDeviceVideo
     * requests (level + 1) % 5, so level 4 wraps back to 0.
     */
    private int[] mFastForwardRes = {R.mipmap.ic_fast_forward_1, R.mipmap.ic_fast_forward_2, R.mipmap.ic_fast_forward_4, R.mipmap.ic_fast_forward_8, R.mipmap.ic_fast_forward_16};
    private SystemHelper mSystemHelper;
    private int mFastForwardLevel = 0;
    private DownloadDialog mDownloadDialog;
    /**
     * Non-null while a clip download is pending or running; a TIME_AXIS_PLAY notification outside
     * playback mode is treated as a download start when it is set, and a preview otherwise.
     */
    private FileInfo mDownloadInfo;
    /**
     * Set together by setChangedFromDevicePageState; onResume clears the flag and restores the
     * saved mode from mLastUserOpConfigure.
     */
    private boolean isChangedFromDevicePage = false;
    private UserOpConfigure mLastUserOpConfigure;
    private DeviceFilesManager mDeviceFilesManager;
    private DeviceVideoFragment mDeviceVideoFragment;
    private DevicePhotoFragment mDevicePhotoFragment;

    private int mTable = TABLE_PICTURE;

    /**
     * Last file passed to enterWorkModeFromDeviceFile; the same file is ignored while already in
     * cut mode.
     */
    private FileInfo mLastFileInfo;

    /**
     * handlePlayerState starts downloadCutVideo when the preview reaches state 5 while this is
     * true, so a download requested during a preview waits for the preview to stop.
     */
    private boolean isTryToDownload = false;//是否以下载的方式结束预览的播放。

    public static LiveStreamingFragment newInstance() {
        return new LiveStreamingFragment();
    }

    /**
     * The host must be a MainActivity; the cast throws ClassCastException for any other context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
    }

    /**
     * The file-change listener registered here is removed in onDetach; initWakeLock needs
     * getActivity, which is available after onAttach.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mActivity == null) {
            mActivity = (MainActivity) getActivity();
        }
        mSystemHelper = SystemHelper.getInstance();
        initWakeLock();
        mDeviceFilesManager = DeviceFilesManager.getInstance();
        mDeviceFilesManager.registerOnDeviceFileChangeListener(mOnDeviceFileChangeListener);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_streaming, container, false);
        initView(view);
        return view;
    }

    /**
     * mDateFormat is used by the cut listener and enterWorkModeFromDeviceFile, so neither may run
     * before this point.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    }

    /**
     * Forces portrait, since the landscape screen may have changed orientation, and re-enables
     * client callbacks that onStop or the full-screen action disabled.
     */
    @Override
    public void onResume() {
        super.onResume();
        JL_Log.d(tag, "==onResume==");
        setScreenOrientationPortrait();
        if (!isEnableCallback) {
            enableClientCallback();
        }
        if (mWorkMode == 0) {//实时模式时，就更新时间条
            mTimeRuler.resetToStandardWidth();
            mHandler.sendEmptyMessage(MSG_UPDATE_TIME_BAR);
            // Any pending open is removed before scheduling a new one 300 ms later, so repeated
            // resumes queue only one openRTS.
            mHandler.removeMessages(MSG_CONTROL_RTS_OPEN);
            mHandler.sendEmptyMessageDelayed(MSG_CONTROL_RTS_OPEN, 300);
        }
        // Posted in every mode so the recording icon and the file list are refreshed from the
        // device.
        mHandler.sendEmptyMessage(MSG_SYNC_DEVICE_STATUS);
        if (isChangedFromDevicePage) {
            isChangedFromDevicePage = false;
            restoreLastWorkerMode(mLastUserOpConfigure);
        }
    }

    /**
     * Closes the live stream, asks the device to stop a running preview and disables callbacks, so
     * notifications arriving while stopped are not handled.
     */
    @Override
    public void onStop() {
        super.onStop();
        JL_Log.d(tag, "==onStop==");
        closeRTS();
        if (mPlayInfo != null && mPlaybackStream != null) {//人为取消预览
            JL_Log.d(tag, "stopDownloadTask >>>> 7777");
            stopDownloadTask();
        }
        disabledClientCallback();
    }

    /**
     * Unregistering the filter stops the shared handler from routing this fragment's codes; the
     * thumbnail thread and playback stream are released last.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mDeviceFilesManager.unregisterOnDeviceFileChangeListener(mOnDeviceFileChangeListener);
        if (mHandlerFilter != null) {
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
        stopRequestVideoThumb();
        releasePlaybackStream();
    }

    /**
     * Only a result with REQUEST_CODE, RESULT_CODE, non-null data and a non-null configuration
     * restores a mode; anything else is logged and ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JL_Log.w(tag, "onActivityResult::requestCode : " + requestCode + ", resultCode : " + resultCode + ", data : " + data);
        if (requestCode == REQUEST_CODE && data != null) {
            if (resultCode == RESULT_CODE) {
                UserOpConfigure configure = (UserOpConfigure) data.getSerializableExtra(KEY_USER_OP_CONFIG);
                if(null!=configure){
                    restoreLastWorkerMode(configure);
                }
            }
        }
    }

    /**
     * Reapplies a saved UserOpConfigure: mode 0 only resets the ruler's file list, while modes 1
     * and 2 restore the ruler time, the fragment mode and then the ruler mode.
     */
    private void restoreLastWorkerMode(UserOpConfigure configure){
        if(null==configure){
            JL_Log.e(tag,"configure is null");
            return;
        }
        int timerMode = configure.getTimerMode();
        JL_Log.w(tag,"restoreLastWorkerMode: timerMode : "+timerMode+", mWorkMode="+mWorkMode);
        // changeWorkMode runs before the previews are requested because the bitmap updater hides
        // the centre slot in mode 0 and ignores the side slots outside mode 2; with no card
        // changeWorkMode forces mode 0 and the previews then have no effect.
        if(timerMode!=0){
            long currentTimeMs = configure.getCurrentTimeMs();
            mTimeRuler.setCurrentTimeMs(currentTimeMs);
            changeWorkMode(timerMode);
            mTimeRuler.changeWorkMode(timerMode);
            // In cut mode the three marks are restored and thumbnails requested for slot 0
            // (centre), 1 (left) and 2 (right).
            if (timerMode == 2) {
                mTimeRuler.updateCutVideoRange(configure.getCutLeftTimeMs(),configure.getCutCenterTimeMS(),configure.getCutRightTimeMs());
                updatePreview(0, mTimeRuler.getCutCenterTimeMs());
                updatePreview(1, mTimeRuler.getCutLeftTimeMs());
                updatePreview(2, mTimeRuler.getCutRightTimeMs());
            } else {
                updatePreview(0, currentTimeMs);
            }
        }else{
            mTimeRuler.setFileInfoList(null,true);
        }

    }

    /**
     * Returns without binding anything when no activity is attached; the title view belongs to the
     * activity's top bar, not this layout.
     */
    @Override
    public void initView(View view) {
        if (getActivity() == null) {
            return;
        }
        mTopbarTitle = getActivity().findViewById(R.id.top_bar_center_tv);
        mIjkVideoView = view.findViewById(R.id.live_view);
        mTimeRuler = view.findViewById(R.id.live_time_ruler);
        mFunctionView = view.findViewById(R.id.live_control_view);
        mRecordFlagIcon = view.findViewById(R.id.record_flag);
        mTimeRulerDateTv = view.findViewById(R.id.time_ruler_date);
        mTimeRulerTimeTv = view.findViewById(R.id.time_ruler_time);

        mPlayerControllerLayout = view.findViewById(R.id.player_controller_layout);
        mVoiceControlBtn = view.findViewById(R.id.player_controller_voice);
        mPlayControlBtn = view.findViewById(R.id.player_controller_play);
        mPlaySpeedBtn = view.findViewById(R.id.player_controller_speed);
        mStartTimeTv = view.findViewById(R.id.player_controller_start_time);
        mEndTimeTv = view.findViewById(R.id.player_controller_end_time);
        mProgressBar = view.findViewById(R.id.player_controller_progress_bar);
        mProgressBar.setMax(100);

        ibReplay = view.findViewById(R.id.rts_play_ibtn);
        pbLoadingStream = view.findViewById(R.id.rts_loading_pbar);
        mPreviewLayout = view.findViewById(R.id.preview_view_layout);
        mCenterPreview = view.findViewById(R.id.preview_center_thumb);
        mLeftPreview = view.findViewById(R.id.preview_left_thumb);
        mRightPreview = view.findViewById(R.id.preview_right_thumb);
        mPreviewPlay = view.findViewById(R.id.preview_play);
        mVideoTab = view.findViewById(R.id.device_video_txt);
        mPictureTab = view.findViewById(R.id.device_picture_txt);

        // Selecting the starting tab also adds its child list fragment, because updateTabStatus
        // calls showFragment.
        updateTabStatus(mTable);
        initHandler();
        initIjkPlayerView();
        initTimeBar(System.currentTimeMillis());
        mFunctionView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        mFunctionView.setHasFixedSize(true);
        initListener();
        updateFunctionView();

    }

    @Override
    public void updateTopBar() {
        JL_Log.e(tag,"updateTopBar");
        if (mActivity != null) {
            mActivity.updateTopBar(getString(R.string.live_streaming), -1, null, -1, null);
        }
    }

    /**
     * Creates the filter only on the first call; onDetach unregisters it and sets it to null, so a
     * later call registers a fresh one.
     */
    @Override
    public void initHandler() {
        if (mHandlerFilter == null) {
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
            mHandlerFilter.addMessageCode(MSG_UPDATE_PLAYBACK_UI);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }
    }

    /**
     * Touches on the video view go to a GestureDetector, which mOnTouchListener creates on first
     * use.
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
     * The ruler spans seven days ending three hours after the given time; its listeners are
     * attached here, and the date and time labels show the start time.
     */
    private void initTimeBar(long time) {
        //右边界为当前时间后3小时,范围为7天
        long rightTimeMs = time + 3 * 60 * 60 * 1000L;
        // Example: with time T, right = T + 10,800,000 ms and left = right - 604,800,000 ms, so
        // the range runs from T minus 6 days 21 hours to T plus 3 hours.
        long leftTimeMs = rightTimeMs - 7 * 24 * 60 * 60 * 1000L;
        mTimeRuler.initTimeRulerRange(leftTimeMs, rightTimeMs, time);

        mTimeRuler.setOnTimeRulerMoveListener(mOnTimeRulerMoveListener);
        mTimeRuler.setOnTimeRulerScaleListener(mOnTimeRulerScaleListener);
        mTimeRuler.setOnCutValueListener(mOnCutValueListener);
        updateTimeRulerTime(time);
    }

    private void initListener() {
        mVoiceControlBtn.setOnClickListener(mOnClickListener);
        mPlayControlBtn.setOnClickListener(mOnClickListener);
        mPlaySpeedBtn.setOnClickListener(mOnClickListener);
        mPreviewPlay.setOnClickListener(mOnClickListener);
        ibReplay.setOnClickListener(mOnClickListener);
        mVideoTab.setOnClickListener(mOnClickListener);
        mPictureTab.setOnClickListener(mOnClickListener);
    }

    private void updateTopBarTitle(String title) {
        if (mTopbarTitle != null) {
            mTopbarTitle.setText(title);
        }
    }

    /**
     * Only in live mode may the ruler move to fit the new files; in other modes the user's
     * position is kept. A null list clears the ruler with an empty list.
     */
    private void updateVideoFileListView(List<FileInfo> infoList) {
        if (infoList != null) {
            boolean enableMoveIfNeed = mWorkMode == 0;
            mTimeRuler.setFileInfoList(infoList, enableMoveIfNeed);
        } else {
            mTimeRuler.setFileInfoList(new ArrayList<FileInfo>(), true);
        }
    }

    private void updateTimeRulerTime(long timestamp) {
        if (mTimeRulerDateTv != null) {
            mTimeRulerDateTv.setText(TimeFormat.formatYMD(timestamp));
        }

        if (mTimeRulerTimeTv != null) {
            mTimeRulerTimeTv.setText(TimeFormat.formatHMS(timestamp));
        }
    }

    /**
     * Rebuilds the function bar from the device_control_list array, keeping each entry only when
     * its mode condition holds; entries not named below are always kept.
     */
    private void updateFunctionView() {
        if (getActivity() == null) {
            return;
        }
        String[] mControlList = getResources().getStringArray(R.array.device_control_list);
        List<CommonItem> modeList = new ArrayList<>();

        for (String modeName : mControlList) {
            CommonItem commonItem = new CommonItem();
            commonItem.setName(modeName);
            boolean enable = false;
            if (getString(R.string.take_photo).equals(modeName)) {
                enable = mWorkMode == 0;
                if (enable) {
                    commonItem.setValue(R.mipmap.ic_take_photo);
                }
            } else if (getString(R.string.record_sound).equals(modeName)) {
                enable = mWorkMode == 1;
                if (enable) {
                    SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
                    boolean muteState = sharedPreferences.getBoolean("playback_mute_state", false);
                    if (muteState) {
                        commonItem.setValue(R.mipmap.ic_sound_off);
                    } else {
                        commonItem.setValue(R.mipmap.ic_sound_on);
                    }
                }
            } else if (getString(R.string.cut_out_video).equals(modeName)) {
                enable = mWorkMode != 2 && mDeviceInfoManager.isCardOnLine(mClientManager.getClientConnectedIpAddress());
                if (enable) {
                    commonItem.setValue(R.mipmap.ic_cut_out_video);
                }
            } else if (getString(R.string.op_back).equals(modeName)) {
                enable = mWorkMode != 0;
                if (enable) {
                    commonItem.setValue(R.mipmap.ic_preivous_step);
                }
            } else if (getString(R.string.download_file).equals(modeName)) {
                enable = mWorkMode == 2;
                if (enable) {
                    commonItem.setValue(R.mipmap.ic_download);
                }
            } else if (getString(R.string.play_speed).equals(modeName)) {
                enable = mWorkMode == 1;
                if (enable) {
                    // The level is taken modulo the array length, so the index stays within the
                    // five speed icons.
                    int value = mFastForwardLevel % (mFastForwardRes.length);
                    commonItem.setValue(mFastForwardRes[value]);
                }
            } else {
                // Only the full-screen entry gets an icon here; other unmatched entries are kept
                // without a value.
                if (getString(R.string.full_screen).equals(modeName)) {
                    commonItem.setValue(R.mipmap.ic_full_screen);
                }
                enable = true;
            }
            if (enable) {
                modeList.add(commonItem);
            }
        }
        // The adapter is created once and later receives new data, so the click listener is
        // attached only once.
        if (mAdapter == null) {
            mAdapter = new DeviceControlAdapter(modeList);
            mAdapter.setOnItemClickListener(mOnItemClickListener);
        } else {
            mAdapter.setNewData(modeList);
        }
        mFunctionView.setAdapter(mAdapter);
    }

    /**
     * Uses a screen-dim lock tagged with the fragment's tag; it stays null when no activity is
     * attached.
     */
    private void initWakeLock() {
        if (getActivity() != null) {
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, tag);
            }
            wakeLock.setReferenceCounted(false);
        }
    }

    /**
     * A lock already held is not re-acquired, so the timeout from the first acquire stands.
     */
    private void startWakeLock(long time) {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire(time);
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Holds the screen on while recording and blinks the record icon.
     */
    private void showVideoRecordingUI() {
        startWakeLock(WAKE_LOCK_TIMEOUT);
        mRecordFlagIcon.setVisibility(View.VISIBLE);
        // Alpha 1 to 0 over 500 ms, reversed and repeated forever, gives one full blink per second
        // until hideVideoRecordingUI clears it.
        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        mRecordFlagIcon.startAnimation(alphaAnimation);
        updateFunctionView();
    }

    private void hideVideoRecordingUI() {
        releaseWakeLock();
        mRecordFlagIcon.clearAnimation();
        mRecordFlagIcon.setVisibility(View.GONE);
        updateFunctionView();
    }

    /**
     * Leaves for the device list when disconnected; otherwise shows the recording state and, with
     * a card present, requests the file list, which reaches the ruler through
     * mDeviceFileListCallback.
     */
    private void syncDeviceStatus() {
        if (!mClientManager.isClientConnected()) {
            backToDeviceList();
            return;
        }
        String connectedIp = mClientManager.getClientConnectedIpAddress();
        if (isVideoRecording()) { // 录像中状态
            showVideoRecordingUI();
        } else {
            hideVideoRecordingUI();
        }
        boolean isCardOnLine = mDeviceInfoManager.isCardOnLine(connectedIp);
        if (isCardOnLine) {
            mDeviceFilesManager.requestDeviceFileList(mDeviceFileListCallback);
        }
    }

    /**
     * Acts only when disconnected, so callers may call it whatever the connection state.
     */
    private void backToDeviceList() {
        if (!mClientManager.isClientConnected()) {
            ToastUtil.showToastShort(getString(R.string.device_disconnected));
            if (mActivity != null) {
                mActivity.toDeviceConnect();
            }
        }
    }

    /**
     * Any non-zero state is treated as a lost connection; clearing both waits keeps the next photo
     * or recording tap from being ignored after reconnecting.
     */
    @Override
    protected void onConnectState(int state) {
        if (state != 0) {
            isTakingPhoto = false;
            isVideoWaiting = false;
            backToDeviceList();
        }
    }

    @Override
    protected void onCmdCallback(NotifyInfo notifyInfo) {
        handleCmdEvent(notifyInfo);
    }

    @Override
    protected void onCardStatusChange(final int status) {
        // Handled after every listener of the notification has run, as the landscape screen does,
        // so that the card state CommunicationService stores from it is the one read here.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleCardStatusChange(status);
            }
        });
    }

    /**
     * Status 1 stops a recording reported by isVideoRecording and requests the file list; status 0
     * empties the ruler and forces live mode. Other values only refresh the function bar.
     */
    private void handleCardStatusChange(int status) {
        if (status == 1) {
            if (isVideoRecording()) {
                stopLocalRecording();
            }
            // 请求文件列表
            mDeviceFilesManager.requestDeviceFileList(mDeviceFileListCallback);
        } else if (status == 0) {
            updateVideoFileListView(null);
            changeWorkMode(0);
        }
        // The bar is rebuilt after 200 ms, once the card state in the device manager is current,
        // since the cut entry depends on it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateFunctionView();
            }
        }, 200);
    }

    /**
     * With RTSP enabled the video view's playing state decides; otherwise the RealtimeStream's
     * receiving state does.
     */
    private boolean isRTSPlaying() {
        boolean isPlaying = false;
        if (mSystemHelper.isOpenRTSP()) {
            if (mIjkVideoView != null && mIjkVideoView.isPlaying()) {
                isPlaying = true;
            }
        } else {
            if (mRealtimeStream != null && mRealtimeStream.isReceiving()) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    private void startSdpServer(MediaInfo mediaInfo) {
        if (!mClientManager.isClientConnected()) {
            JL_Log.i(tag, "startSdpServer:: device not connect.");
            return;
        }
        if (mServer == null) {
            JL_Log.w(tag, "=========initSdpServer=========");
            String connectIp = mClientManager.getClientConnectedIpAddress();
            // The RTP ports set just below, 6666 for video and 1234 for audio, match those given
            // to RealtimeStream.configure and PlaybackStream.configure.
            mServer = new SDPServer(5678, mDeviceInfoManager.getRtsType(connectIp));
            if (null != mediaInfo) {
                mServer.setFrameRate(mediaInfo.getFrameRate());
                mServer.setSampleRate(mediaInfo.getSampleRate());
            } else {
                mServer.setFrameRate(DeviceUtil.getDeviceFrameRate(connectIp));
                mServer.setSampleRate(DeviceUtil.getDeviceSampleRate(connectIp));
            }
            mServer.setRtpVideoPort(6666);
            mServer.setRtpAudioPort(1234);
            mServer.start();
        }
    }

    private void stopSdpServer() {
        if (mServer != null) {
            JL_Log.w(tag, "=========stopSdpServer=========");
            mServer.stopRunning();
            mServer = null;
        }
    }

    /**
     * Does nothing without a video view or with an empty URL; the native libraries are loaded and
     * profiling begun only once, until releasePlayer resets the flag.
     */
    private void initPlayer(String url, boolean isRealTime) {
        if (mIjkVideoView == null || TextUtils.isEmpty(url)) {
            JL_Log.e(tag, "init player failed");
            return;
        }
        mIjkVideoView.setVisibility(View.VISIBLE);
        JL_Log.i(tag, "Init Player. url=" + url + ", isIJKPlayerOpen = " + isIJKPlayerOpen + ", isRealTime : " + isRealTime);
        Uri uri = Uri.parse(url);
        if (!isIJKPlayerOpen) {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            isIJKPlayerOpen = true;
        }
        // Playback URLs point at the local SDP server, so it must be running before the player
        // connects; live URLs skip it.
        if (!isRealTime && mPlaybackStream != null) {//回放模式时,开启sdp服务
            startSdpServer(mPlaybackStream.getCurrentMediaInfo());
        }
        mIjkVideoView.setRealtime(isRealTime);
        mIjkVideoView.setVideoURI(uri);
        mIjkVideoView.start();

    }

    /**
     * Undoes initPlayer: stops and clears the view, shuts the SDP server and ends native
     * profiling, leaving the view hidden until the next initPlayer.
     */
    private void releasePlayer() {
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
     * Accepts only net types 0 and 1; type 0 binds with the device IP while type 1 binds only the
     * port. An existing stream object is reused, and it is created again only when it is not
     * receiving.
     */
    private void createRTStream(int netType, int port) {
        JL_Log.i(tag, "createRTStream==========mode=" + netType);
        if (netType != 0 && netType != 1) {
            JL_Log.e(tag, "Create stream failed!!!");
            return;
        }

        if (mRealtimeStream == null) {
            mRealtimeStream = new RealtimeStream(netType);
            mRealtimeStream.registerStreamListener(mOnRealTimeListener);
        }
        // A stream that is already receiving keeps its socket; reconfiguring it would break the
        // running feed.
        if (!mRealtimeStream.isReceiving()) {
            if (netType == 0) {
                mRealtimeStream.create(port, mClientManager.getClientConnectedIpAddress());
            } else {
                mRealtimeStream.create(port);
            }
            // After creation the stream uses the device's timestamps, forwards to the same RTP
            // ports as the SDP server and times its socket out after 5000 ms.
            mRealtimeStream.useDeviceTimestamp(true);//是否使用设备端动态时间戳
            mRealtimeStream.configure(6666, 1234);
            mRealtimeStream.setSoTimeout(5000);
        } else {
            JL_Log.w(tag, "stream not receiving");
        }
    }

    /**
     * Listener removal comes before close so no callbacks arrive on the fragment while the stream
     * shuts down.
     */
    private void closeRTStream() {
        if (mRealtimeStream != null) {
            mRealtimeStream.unregisterStreamListener(mOnRealTimeListener);
            mRealtimeStream.close();
            mRealtimeStream = null;
        }
    }

    /**
     * 流播放监听器：视频帧供本地录像和拍照，音频供录像
     */
    private final OnRealTimeListener mOnRealTimeListener = new OnRealTimeListener() {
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
            // 1 opening, 2 receiving, 5 closed
            if (stateCode == 1) {
                enableViewUI(ibReplay, false);
                enableViewUI(pbLoadingStream, true);
            } else if (stateCode == 2 || stateCode == 5) {
                enableViewUI(pbLoadingStream, false);
                if (stateCode == 5) enableViewUI(ibReplay, true);
            }
        }

        // Errors are turned into MSG_CONTROL_RTS_CLOSE so teardown runs through closeRTS on the
        // main handler.
        @Override
        public void onError(int code, String message) {
            JL_Log.e(tag, "OnRealTimeListener::onError >> code : " + code + ", message : " + message);
            mHandler.sendEmptyMessage(MSG_CONTROL_RTS_CLOSE);
        }
    };

    /**
     * Leaves for the device list when disconnected and does nothing when a stream already plays.
     * With RTSP the device URL is played directly; otherwise an open command is sent and the
     * stream is built when it is acknowledged or notified.
     */
    private void openRTS() {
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
        final String connectIp = mClientManager.getClientConnectedIpAddress();
        // RTSP frames go only to IjkVideoView, so photo capture and local recording, which read
        // frames from RealtimeStream, are unavailable in this branch.
        if (mSystemHelper.isOpenRTSP()) { // RTSP流
            initPlayer(CommonUtil.getRtspUrl(mApplication, connectIp), true);
        } else { // RTS流
            final DeviceDesc deviceDesc = mDeviceInfoManager.getDeviceDesc(connectIp);
            // Without a device description the service is sent command 2 with no payload and the
            // user is sent back to the device list.
            if (deviceDesc == null) {
                CommunicationService.sendServiceCmd(mApplication, 2, null, 0);
                backToDeviceList();
                return;
            }
            final int rtsType = CommonUtil.convertToInt(deviceDesc.getRts_type());
            final int cameraType = mDeviceInfoManager.getCameraType(connectIp);

            // The two resolution values come from the stream level stored for this device and are
            // passed with camera type, stream type and frame rate.
            final int[] resolution = CommonUtil.getRtsResolution(CommonUtil.getStreamResolutionLevel(mApplication, connectIp));
            JL_Log.i(tag, "open rts........... front=" + (cameraType == 1) + ", h264 " + (rtsType == 1));
            mClientManager.openRTStream(cameraType, rtsType, resolution[0], resolution[1], CommonUtil.getVideoRate(connectIp, cameraType),
                    new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            if (code != 1) {
                                JL_Log.e(tag, "Send failed!!!");
                            } else {
                                // The flag lets handleCmdEvent accept the following open
                                // notification; a missing description cancels it again.
                                isSentOpenRtsCmd = true;
                                DeviceDesc deviceDesc = mDeviceInfoManager.getDeviceDesc(connectIp);
                                if (null == deviceDesc) {
                                    JL_Log.e(tag, "deviceDesc is lose.");
                                    isSentOpenRtsCmd = false;
                                    return;
                                }
                                int netType = Integer.valueOf(deviceDesc.getNet_type());
                                JL_Log.i(tag, "open rts mode " + netType);
                                // For net type 0 the stream is created now on port 2229; other net
                                // types wait for the open notification, where handleCmdEvent
                                // creates it on 2224 or 2225.
                                if (netType == 0) {
                                    createRTStream(netType, 2229);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Sends the close command only for a receiving RTS stream, then always releases the player,
     * stream, capture, local recording and wake lock.
     */
    private void closeRTS() {
        JL_Log.i(tag, "close rts................");
        if (!mSystemHelper.isOpenRTSP() && isRTSPlaying()) {
            String connectIp = mClientManager.getClientConnectedIpAddress();
            int cameraType = mDeviceInfoManager.getCameraType(connectIp);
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
        // Local recording is ended here, since the message below is dropped once disconnected.
        stopLocalRecording();
        releaseWakeLock();
        // A failure result with arg2 0 hides the recording UI without a toast.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, RESULT_FAIL, 0));
    }

    /**
     * With a card the device takes the photo itself; without one a frame is captured from the live
     * stream.
     */
    private void takePhoto() {
        if (!mClientManager.isClientConnected()) {
            ToastUtil.showToastShort(getString(R.string.device_not_connect));
            backToDeviceList();
            return;
        }

        String connectIp = mClientManager.getClientConnectedIpAddress();
        if (mDeviceInfoManager.isCardOnLine(connectIp)) {
            takePhotoWithCard();
        } else {
            takePhotoWithoutCard();
        }

    }

    /**
     * The flag is set before sending and cleared when MSG_RESULT_TAKE_PHOTO is handled, which
     * comes either from a send failure here or from the PHOTO_CTRL notification.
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
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_TAKE_PHOTO, RESULT_FAIL, 0, getString(R.string.send_cmd_failed)));
                }
            }
        });
    }

    /**
     * Requires a receiving RTS stream, because capture takes the next frames from
     * mOnRealTimeListener; RTSP and a closed stream are reported as failures.
     */
    private void takePhotoWithoutCard() {
        if (isTakingPhoto) {
            JL_Log.i(tag, "Please wait until the photo is finished.");
            return;
        }
        if (isRTSPlaying()) {
            if (mSystemHelper.isOpenRTSP()) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_TAKE_PHOTO, RESULT_FAIL, 0, getString(R.string.not_supported_in_rtsp_mode)));
                return;
            }
            isTakingPhoto = true;
            startVideoCapture();
            shootSound();

        } else {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_TAKE_PHOTO, RESULT_FAIL, 0, getString(R.string.rts_not_open)));
        }
    }


    /**
     * 拍照声音
     */
    private void shootSound() {
        // Plays the shutter sound only when the alarm stream volume is non-zero; each player is
        // stopped and released on completion.
        if (getActivity() == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int volume = 0;
        if (audioManager != null) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        JL_Log.i(tag, "volume=:" + volume);
        if (volume != 0) {
            MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.camera_click);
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

    private void takePhotoFailed(String msg) {
        JL_Log.d(tag, "take photo failed.");
        isTakingPhoto = false;
        ToastUtil.showToastShort(String.format(getString(R.string.photo_failed), msg));
    }

    /**
     * Has a side effect: when disconnected it shows a toast and leaves for the device list before
     * returning false. With a card it reports the device's record status 1, without a card the
     * local flag.
     */
    private boolean isVideoRecording() {
        boolean isRecording = false;

        if (!mClientManager.isClientConnected()) {
            ToastUtil.showToastShort(getString(R.string.device_not_connect));
            backToDeviceList();
            return false;
        }
        String connectedIp = mClientManager.getClientConnectedIpAddress();
        if (mDeviceInfoManager.isCardOnLine(connectedIp)) {
            int recordStats = mDeviceInfoManager.getRecordStatus(connectedIp);
            JL_Log.d(tag, "isVideoRecording :: recordStats = " + recordStats);
            isRecording = recordStats == 1;
        } else {
            isRecording = isRecordPrepared;
        }

        return isRecording;
    }

    /**
     * Toggles recording: with a card the device's record status chooses start or stop, otherwise
     * isRecordPrepared does.
     */
    private void video() {
        if (!mClientManager.isClientConnected()) {
            ToastUtil.showToastShort(getString(R.string.device_not_connect));
            backToDeviceList();
            return;
        }

        String connectedIp = mClientManager.getClientConnectedIpAddress();
        if (mDeviceInfoManager.isCardOnLine(connectedIp)) {
            videoWithCard(mDeviceInfoManager.getRecordStatus(connectedIp) == 1);
        } else {
            videoWithoutCard(isRecordPrepared);
        }
    }

    /**
     * Sends the opposite of the current state; an acknowledged send waits for the VIDEO_CTRL
     * notification, while a failed send posts a failure with arg2 1 so its reason is shown.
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
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, RESULT_FAIL, 1, getString(R.string.send_cmd_failed)));
                } else {
                    isVideoWaiting = true;
                    JL_Log.i(tag, "isVideoWaiting set ok ");
                }
            }
        });
    }

    /**
     * Local recording needs RTS frames, so RTSP mode and a closed stream fail with a message
     * instead of toggling.
     */
    private void videoWithoutCard(boolean isRecording) {
        if (isRTSPlaying()) {
            if (mSystemHelper.isOpenRTSP()) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, RESULT_FAIL, 1, getString(R.string.not_supported_in_rtsp_mode)));
                return;
            }
            if (isRecording) {
                stopLocalRecording();
            } else {
                startLocalRecording();
            }
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, RESULT_FAIL, 1, getString(R.string.rts_not_open)));
        }
    }

    private void videoFailed(String msg) {
        JL_Log.d(tag, "video failed.");
        isVideoWaiting = false;
        ToastUtil.showToastShort(String.format(getString(R.string.video_failed), msg));
    }

    /**
     * Only fast forward, recording, photo and, during a download, playback control errors reach
     * the UI. The error type travels as an Integer in obj, except for fast forward, where it is
     * arg2, and the message callback turns it into text with Code.getCodeDescription.
     */
    private void handleErrorCmd(NotifyInfo notifyInfo) {
        if (notifyInfo == null) return;
        String topic = notifyInfo.getTopic();
        if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) {
            return;
        }
        int errType = notifyInfo.getErrorType();
        JL_Log.e(tag, "handleErrorCmd=\n" + notifyInfo.toString());
        switch (topic) {
            case "OPEN_RT_STREAM":
                //处理打开ap模式下的流程
                break;
            case "OPEN_PULL_RT_STREAM":
                //处理打开sta模式下的流程
                break;
            case "CLOSE_RT_STREAM":
            case "CLOSE_PULL_RT_STREAM":
                //处理关闭实时流
                break;
            case "TIME_AXIS_FAST_PLAY":
                //快进时间轴
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_FAST_FORWARD, RESULT_FAIL,errType));
                break;
            case "VIDEO_CTRL":
                //实时录像
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, RESULT_FAIL, 1, errType));
                break;
            case "PHOTO_CTRL":
                //拍照
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_TAKE_PHOTO, RESULT_FAIL, 0, errType));
                break;
            case "FORWARD_MEDIA_FILES_LIST":
                //请求正向文件列表
                break;
            case "BEHIND_MEDIA_FILES_LIST":
                //请求反向文件列表
                break;
            case "TIME_AXIS_PLAY":
                //触发播放时间轴或截取回放
                break;
            case "MULTI_COVER_FIGURE":
                break;
            case "TIME_AXIS_PLAY_CTRL":
                //控制播放时间轴视频
                if (mDownloadInfo != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_STATUS, DOWNLOAD_STATUS_ERROR, errType, Code.getCodeDescription(errType)));
                }
                break;
            case "VIDEO_CYC_SAVEFILE":
                break;
        }
    }

    /**
     * Empty topics and keep-alives are ignored and any non-zero error type goes to handleErrorCmd;
     * successful events are converted into handler messages or stream actions.
     */
    private void handleCmdEvent(NotifyInfo notifyInfo) {//处理回调
        if (notifyInfo == null) return;
        String topic = notifyInfo.getTopic();
        if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) {
            return;
        }
        int errType = notifyInfo.getErrorType();
        if(errType!=0){
            handleErrorCmd(notifyInfo);
            return;
        }
        String connectIp = mClientManager.getClientConnectedIpAddress();
        int port = 2224;
        DeviceSettingInfo settingInfo = mDeviceInfoManager.getDeviceSettingInfo(connectIp);
        Map params = notifyInfo.getParams();
        // A missing params map is replaced by an empty one, so the get calls below return null
        // instead of throwing.
        if (params == null) {
            params = new HashMap<>();
        }
        switch (topic) {
            case "PHOTO_CTRL": //拍照回调
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_TAKE_PHOTO, RESULT_SUCCESS, 0, errType));
                break;
            // The status string becomes arg1, so "1" equals RESULT_SUCCESS and shows the recording
            // UI; any other value hides it, and arg2 0 means no failure toast.
            case "VIDEO_CTRL": //实时录像
                String mode = (String) params.get("status");
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, CommonUtil.convertToInt(mode), 0, errType));
                break;
            case "VIDEO_FINISH"://结束录像回调
                mode = (String) params.get("status");
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, CommonUtil.convertToInt(mode), 0, errType));
                break;
            // Falls through on purpose: the pull variant sets port 2225 and continues into the
            // same code, while OPEN_RT_STREAM keeps the default 2224.
            case "OPEN_PULL_RT_STREAM":
                port = 2225;//sta模式
            case "OPEN_RT_STREAM"://ap模式

                JL_Log.i(tag, "handleCmdEvent::port : " + port + ", result : " + params.toString());
                // Only a notification that follows an acknowledged open command is acted on; a
                // repeat is ignored.
                if (!isSentOpenRtsCmd) {
                    JL_Log.w(tag, "Please don't do it again.");
                    return;
                }
                isSentOpenRtsCmd = false;
                boolean isFront = port == 2224;
                // For net type 1 the stream is recreated for the new port; otherwise a stream is
                // created only if none exists yet.
                if (mDeviceInfoManager.getDeviceNetType(connectIp) == 1 || mRealtimeStream == null) {//防止创建多次播放实例
                    createRTStream(1, port);
                }
                // Port 2224 selects the front camera's frame and sample rates, and any other port
                // the rear ones.
                if (isFront) {
                    mRealtimeStream.setFrameRate(settingInfo.getFrontRate());
                    mRealtimeStream.setSampleRate(settingInfo.getFrontSampleRate());
                } else {
                    mRealtimeStream.setFrameRate(settingInfo.getRearRate());
                    mRealtimeStream.setSampleRate(settingInfo.getRearSampleRate());
                }
                initPlayer("tcp://127.0.0.1:6789", true);
                break;

            // In playback mode the preview stream starts at once; in other modes the status is
            // passed on as MSG_RESULT_PLAYBACK, since it may belong to a clip preview or a
            // download.
            case "TIME_AXIS_PLAY"://开启playback流,不代表预览或者下载
                String videoMode = (String) params.get("status");
                if (mWorkMode == 1) {
                    JL_Log.w(tag, "Enter playback... ");
                    startPlaybackStream(false);
                } else {
                    if (!TextUtils.isEmpty(videoMode)) {
                        // arg1 and arg2 are both 1 when a download is pending and 0 for a clip
                        // preview; the handler uses arg1 to choose the stream mode.
                        int what = mDownloadInfo == null ? RESULT_FAIL : RESULT_SUCCESS;
                        JL_Log.w(tag, "Clipping playback... funcType=" + what);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_PLAYBACK, what, what, videoMode));
                    }
                }
                break;
            // A level above -1 is applied as the new speed; anything else reports a failure with
            // error code 0.
            case "TIME_AXIS_FAST_PLAY":
                int value = CommonUtil.convertToInt((String) params.get("level"));
                if (value > -1) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_FAST_FORWARD, RESULT_SUCCESS, value));
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_FAST_FORWARD, RESULT_FAIL, 0));
                }
                break;
            case "TIME_AXIS_PLAY_CTRL":
                int playStatus = CommonUtil.convertToInt((String) params.get("status"));
                if (playStatus > -1) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_PLAYBACK_CTRL, playStatus, 0));
                }
                break;
            case "PULL_VIDEO_STATUS":
                break;
            case "CLOSE_PULL_RT_STREAM":
            case "CLOSE_RT_STREAM":
                boolean result = "1".equals(params.get("status"));
                JL_Log.w(tag, "close rt stream result : " + result + ", receiving=" + isRTSPlaying());
                break;
        }
    }

    /**
     * Builds the capture helper once; each call arms it, so the next incoming frames are captured.
     * Completion clears both flags, while failure posts a result that clears isTakingPhoto.
     */
    private void startVideoCapture() {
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
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_TAKE_PHOTO, RESULT_FAIL, 0, getString(R.string.capture_picture_failed)));
                }
            });
        }
        isCapturePrepared = true;
    }

    /**
     * Frames are passed on only while a capture is armed.
     */
    private void writeCaptureData(byte[] data) {
        if (mVideoCapture != null && data != null) {
            if (isCapturePrepared) {
                mVideoCapture.capture(data);
            }
        }
    }

    /**
     * Destroying the helper and clearing the flag stops frames from reaching capture until
     * startVideoCapture runs again.
     */
    private void stopVideoCapture() {
        if (mVideoCapture != null) {
            mVideoCapture.destroy();
            mVideoCapture = null;
        }
        isCapturePrepared = false;
    }


    /**
     * Any download recorder is stopped first, since both recorders share isRecordPrepared.
     */
    private void startLocalRecording() {
        stopDownloadVideo();
        if (mRecordVideo == null) {
            mRecordVideo = new VideoRecord();
        }
        JL_Log.i(tag, "startLocalRecording");
        // onPrepared arms writing and posts success so the recording UI appears; onStop posts a
        // silent failure and onError posts a failure with arg2 1 and the error text shown.
        mRecordVideo.prepare(true, new OnRecordStateListener() {
            @Override
            public void onPrepared() {
                JL_Log.i(tag, "LocalRecord: onPrepared");
                isRecordPrepared = true;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, RESULT_SUCCESS, 0));
            }

            @Override
            public void onCompletion(String outPath) {
                JL_Log.i(tag, "LocalRecord: onCompletion");
            }

            @Override
            public void onStop() {
                JL_Log.i(tag, "LocalRecord: onStop");
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, RESULT_FAIL, 0));
            }

            @Override
            public void onError(String error) {
                JL_Log.e(tag, "Record error:" + error);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_VIDEO, RESULT_FAIL, 1, error));
            }
        });
    }

    /**
     * Frames are written only after the recorder reports prepared; a failed write is logged and
     * the stream continues.
     */
    private void writeRecordData(int type, byte[] data) {
        if (mRecordVideo != null && isRecordPrepared && data != null) {
            if (!mRecordVideo.write(type, data)) {
                JL_Log.w(tag, "Write video failed");
            }
        }
    }

    /**
     * The flag is cleared even without a recorder, so the no-card recording state always ends as
     * not recording.
     */
    public void stopLocalRecording() {
        JL_Log.w(tag, "stopLocalRecording");
        if (mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
        }
        isRecordPrepared = false;
    }

    /**
     * One PlaybackStream is created lazily and reused; progress and buffering listeners are
     * attached only at creation.
     */
    private void initPlaybackStream() {
        if (mPlaybackStream == null) {
            mPlaybackStream = new PlaybackStream();
            mPlaybackStream.setOnProgressListener(mOnProgressListener);
            mPlaybackStream.setOnBufferingListener(onBufferingListener);
        }
    }

    /**
     * Builds the same stream for downloads or previews; only the preview path registers the player
     * listener and RTP ports.
     */
    private void startPlaybackStream(boolean isDownloadMode) {
        JL_Log.i(tag, "startPlaybackStream : isDownloadMode : " + isDownloadMode);
        initPlaybackStream();
        if (mPlaybackStream != null) {
            String userId = mClientManager.getClientConnectedIpAddress();
            if (isDownloadMode) {
                if (mDownloadInfo != null) {
                    mPlaybackStream.setDownloadDuration(mDownloadInfo.getDuration());
                }
                mPlaybackStream.setOnDownloadListener(mOnDownloadListener);
                // Download mode passes the file duration and a third argument of 3 to create, and
                // data arrives through mOnDownloadListener instead of the player.
                mPlaybackStream.create(2223, userId, 3);
            } else {
                mPlaybackStream.registerPlayerListener(mOnPlaybackListener);
                mPlaybackStream.create(2223, userId);
                // Previews forward to the SDP server's RTP ports and take the saved mute choice,
                // which defaults to not muted.
                mPlaybackStream.configure(6666, 1234);

                SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
                boolean muteState = sharedPreferences.getBoolean("playback_mute_state", false);
                mPlaybackStream.setMute(muteState);//设置是否静音
            }
        }
    }

    /**
     * Pauses the device stream and the local player together so their positions stay in step.
     */
    private void pausePlaybackStream() {
        if (mPlaybackStream != null && mPlaybackStream.isStreamReceiving()) {
            mPlaybackStream.pauseStream();
            if (mIjkVideoView != null) {
                mIjkVideoView.pause();
            }

        }
    }

    /**
     * Resumes only a paused stream with a known file, restarting the local player as well.
     */
    private void resumePlaybackStream() {
        if (mPlaybackStream != null && mPlaybackStream.isStreamPausing() && mPlayInfo != null) {
            mPlaybackStream.playStream();
            if (mIjkVideoView != null) {
                mIjkVideoView.start();
            }

        }
    }

    private void closePlaybackStream() {
        if (mPlaybackStream != null) {
            mPlaybackStream.close();//并不销毁此对象
        }
    }

    /**
     * Clears the preview, download and pending-download state before closing and dropping the
     * stream, so no later callback sees stale file info.
     */
    private void releasePlaybackStream() {
        JL_Log.i(tag, "-releasePlaybackStream-");
        mPlayInfo = null;
        mDownloadInfo = null;
        isTryToDownload = false;
        if (mPlaybackStream != null) {
            closePlaybackStream();
            mPlaybackStream.unregisterPlayerListener(mOnPlaybackListener);
            mPlaybackStream.release();
            mPlaybackStream = null;
        }
    }

    /**
     * Creates a download recorder only when none exists; otherwise the call is logged and ignored.
     */
    private void startDownloadVideo(MediaInfo mediaInfo) {
        JL_Log.i(tag, "startDownloadVideo");
        if (mVideoRecord == null) {
            // When the stream supplies no media info, one is built from mDownloadInfo's size,
            // rate, path and duration; with neither, the download fails with CODE_INVALID_ARG.
            if (mediaInfo == null && mDownloadInfo != null) {
                mediaInfo = new MediaInfo();
                mediaInfo.setWidth(mDownloadInfo.getWidth());
                mediaInfo.setHeight(mDownloadInfo.getHeight());
                mediaInfo.setFrameRate(mDownloadInfo.getRate());
                mediaInfo.setPath(mDownloadInfo.getPath());
                mediaInfo.setDuration(mDownloadInfo.getDuration());
            }
            if (mediaInfo == null) {
                callDownloadFailed(JL_Code.CODE_INVALID_ARG, "param is error.");
                return;
            }
            mVideoRecord = new VideoRecord(mediaInfo);
            String savePath = DeviceFilesManager.getDownloadPath(mDownloadInfo);
            mVideoRecord.setFileType(mDownloadInfo == null ? 1 : mDownloadInfo.getType());
            // The save path comes from mDownloadInfo and the file type defaults to 1 without it;
            // onPrepared arms addDownloadData.
            mVideoRecord.prepare(false, savePath, new OnRecordStateListener() {
                @Override
                public void onPrepared() {
                    JL_Log.d(tag, "OnRecordStateListener::onPrepared ");
                    isRecordPrepared = true;
                }

                @Override
                public void onCompletion(String outPath) {
                    JL_Log.i(tag, "OnRecordStateListener::onCompletion >> " + outPath);
                }

                @Override
                public void onStop() {
                    JL_Log.i(tag, "OnRecordStateListener::onStop ");
                    stopDownloadVideo();
                }

                // The partial file is deleted before stopDownloadVideo, because stopping sets
                // mVideoRecord to null and its path could no longer be read.
                @Override
                public void onError(String error) {
                    JL_Log.e(tag, "OnRecordStateListener::onError >> " + error);
                    removeDownloadFailedFile();
                    stopDownloadVideo();

                }
            });
        } else {
            JL_Log.w(tag, "startDownloadVideo: please wait for last download finish");
        }
    }

    private void addDownloadData(int type, byte[] data) {
        if (mVideoRecord != null && isRecordPrepared && data != null) {
            if (!mVideoRecord.write(type, data)) {
                JL_Log.e(tag, "addDownloadData :: Write failed");
            }
        }
    }

    private void removeDownloadFailedFile() {
        if (mVideoRecord != null) {
            String downloadFilePath = mVideoRecord.getCurrentFilePath();
            if (!TextUtils.isEmpty(downloadFilePath)) {
                File file = new File(downloadFilePath);
                if (file.exists() && !file.delete()) {
                    JL_Log.w(tag, "Delete failed:" + file.getAbsolutePath());
                }
            }
        }
    }

    private void stopDownloadVideo() {
        JL_Log.i(tag, "stopDownloadVideo");
        if (mVideoRecord != null) {
            mVideoRecord.close();
            mVideoRecord = null;
        }
        isRecordPrepared = false;
    }

    /**
     * Checks the path and any existing target file, records mDownloadInfo, shows the dialog and
     * asks the device to play the file from its offset; the device's TIME_AXIS_PLAY reply then
     * starts the stream in download mode.
     */
    private void startDownloadClippingVideo(final FileInfo info) {
        if(null!=info){
            if (TextUtils.isEmpty(info.getPath())) {
                callDownloadFailed(JL_Code.CODE_INVALID_ARG, "file path is null.");
                return;
            }
            // The stored quality is inverted: a setting of 0 gives 1, and any other value gives 0.
            int saveQuality = SystemHelper.getInstance().getDownloadQuality();
            if (saveQuality == 0) {
                saveQuality = 1;
            } else {
                saveQuality = 0;
            }

            String path = info.getPath();
            // For quality 0 the first "/2/" in the path becomes "/1/" and the camera type becomes
            // "0"; this changes the passed FileInfo itself.
            if (saveQuality == 0 && !TextUtils.isEmpty(path)) {
                info.setPath(path.replace("/2/", "/1/"));
                info.setCameraType("0");//设置为前置摄像头
            }
            String saveFilePath = DeviceFilesManager.getDownloadPath(info);
            JL_Log.w(tag, "saveFilePath=" + saveFilePath);
            if (TextUtils.isEmpty(saveFilePath)) {
                JL_Log.e(tag, "saveFilePath is null");
                return;
            }
            File saveFile = new File(saveFilePath);
            // An existing file of 102400 bytes (100 KiB) or more fails as already existing; a
            // smaller one is deleted and downloaded again.
            if (saveFile.exists() && saveFile.isFile()) {
                if (saveFile.length() >= 102400L) {
                    callDownloadFailed(JL_Code.CODE_FILE_IS_EXIST, "file is exist.");
                    return;
                }
                FileUtil.deleteFile(saveFile);//删除已经存在的几k的文件
            }
            JL_Log.w(tag, "startDownloadClippingVideo: " + FileUtil.getDownloadFilename(info));
            // Setting mDownloadInfo before the command makes the device's TIME_AXIS_PLAY reply
            // count as a download.
            mDownloadInfo = info;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_STATUS, DOWNLOAD_STATUS_START, 0,
                    FileUtil.getDownloadFilename(info)));
            // A failed send reports CODE_SEND_CMD_FAIL through the download error path, which
            // closes the dialog.
            mClientManager.startPlayback(info.getPath(), info.getOffset(), new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (code != 1) {
                        callDownloadFailed(JL_Code.CODE_SEND_CMD_FAIL, "send cmd failed.");
                    }
                }
            });
        }else {
            JL_Log.e(tag,"Fail to download");
        }

    }

    /**
     * Sends playback state 2 and, once acknowledged, closes the stream and clears mPlayInfo; the
     * stream's later state 5 then runs the stop handling in handlePlayerState.
     */
    private void stopClippingPreview() {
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
     * Sends the same state 2 command but only clears mPlayInfo on acknowledgement; the stream
     * itself is closed by the download or player-state handling.
     */
    private void stopDownloadTask() {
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
                    mPlayInfo = null;
                }
            }
        });
    }

    /**
     * Every download failure ends in DOWNLOAD_STATUS_ERROR with the code in arg2 and the text in
     * obj, which closes the dialog, recorder and stream.
     */
    private void callDownloadFailed(int errCode, String error) {//总调用失败的回调
        mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_STATUS, DOWNLOAD_STATUS_ERROR, errCode, error));
    }


    /**
     * Applies playback stream states posted by mOnPlaybackListener on the main handler.
     */
    private void handlePlayerState(int state) {
        JL_Log.i(tag, "handlePlayerState=" + state);
        switch (state) {
            // State 1 starts the local player against the SDP server, which initPlayer starts for
            // non-realtime playback.
            case 1:
                initPlayer("tcp://127.0.0.1:5678", false);
                break;
            // State 2 shows pause icons and hides the preview overlay; only playback mode starts
            // the one-second ruler tracking loop.
            case 2:
                mPlayControlBtn.setImageResource(R.mipmap.ic_player_pause);
                mPreviewPlay.setImageResource(R.mipmap.ic_pause_big);
                enableViewUI(mPreviewPlay, false);
                enableViewUI(mPreviewLayout, false);
                if (mWorkMode == 1) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_PLAYER_TIME);
                }
                break;
            // State 4 shows play icons and stops the ruler tracking loop.
            case 4:
                mPlayControlBtn.setImageResource(R.mipmap.ic_player_play);
                mPreviewPlay.setImageResource(R.mipmap.ic_play_big);
                mHandler.removeMessages(MSG_UPDATE_PLAYER_TIME);
                break;
            // State 5 resets the duration counters and player, shows the preview layout, refreshes
            // the centre thumbnail in cut mode and resets the speed, which updateSpeedLevel
            // applies only in playback mode.
            case 5:
                mDownloadDuration = 0;
                mDurationCount = 0;
                mPlayInfo = null;
                releasePlayer();
                changePreviewLayout(true);
                JL_Log.i(tag, "playback stop! " + TimeRuler.getWorkModeString(mWorkMode));
                if (mWorkMode == 2) {
                    updatePreview(0, mTimeRuler.getCutCenterTimeMs());
                }
                mProgressBar.setProgress(100);
                mPlayControlBtn.setImageResource(R.mipmap.ic_player_play);
                mPreviewPlay.setImageResource(R.mipmap.ic_play_big);
                updateSpeedLevel(0);
                mHandler.removeMessages(MSG_UPDATE_PLAYER_TIME);
                // A download requested during the preview starts here, after the device has ended
                // the preview.
                if (isTryToDownload) {
                    isTryToDownload = false;
                    downloadCutVideo();
                }
                break;
        }
    }

    private void updateStartTime(int initStartSeconds) {
        String startTime = TimeFormat.getTimeFormatValue(initStartSeconds);
        mStartTimeTv.setText(startTime);
    }

    private void updateEndTime(int totalDuration) {
        String endTime = TimeFormat.getTimeFormatValue(totalDuration);
        mEndTimeTv.setText(endTime);
    }

    /**
     * The start label shows 0 and the end label the file's duration; a null file leaves the
     * controls unchanged.
     */
    private void updatePlayMediaInfo(FileInfo info) {
        if (info != null) {
            int start = 0;
            int total = info.getDuration();
            updateStartTime(start);
            updateEndTime(total);
            mPlayControlBtn.setImageResource(R.mipmap.ic_player_pause);
        }
    }

    /**
     * The dialog is built once and reused for the next file name; it is shown only when not
     * already showing and the fragment is attached.
     */
    private void showDownloadDialog(String fileName) {
        if (getActivity() == null) {
            return;
        }
        if (mDownloadDialog == null) {
            mDownloadDialog = new DownloadDialog();
            mDownloadDialog.resetDownloadUI();
            mDownloadDialog.setLayoutEnable(true, false);
        }
        mDownloadDialog.updateFileName(fileName);

        if (!mDownloadDialog.isShow() && !isDetached()) {
            mDownloadDialog.show(getFragmentManager(), "download_Dialog");
        }
    }

    private void updateDownloadProgress(int progress) {
        if (mDownloadDialog != null && mDownloadDialog.isShow()) {
            mDownloadDialog.updateDownloadProgress(progress);
        }
    }

    private void updateConvertProgress(int progress) {
        if (mDownloadDialog != null && mDownloadDialog.isShow()) {
            mDownloadDialog.updateConvertProgress(progress);
        }
    }

    /**
     * Clearing mDownloadInfo makes a later TIME_AXIS_PLAY count as a preview again; the dialog is
     * set to null only when it was showing.
     */
    private void dismissDownloadDialog() {
        mDownloadInfo = null;
        if (mDownloadDialog != null && mDownloadDialog.isShow()) {
            mDownloadDialog.dismiss();
            mDownloadDialog = null;
        }
    }

    /**
     * Without a card the requested mode is replaced by 0. Before switching, the clock loop stops,
     * a running preview is stopped on the device and the playback stream is closed.
     */
    private void changeWorkMode(int mode) {//无卡时只能处于实时模式
        String connectedIp = mClientManager.getClientConnectedIpAddress();
        boolean cardState = mDeviceInfoManager.isCardOnLine(connectedIp);
        // Example: a request for mode 2 with the card removed sets mWorkMode to 0, so the
        // live-mode branch below runs.
        mWorkMode = cardState ? mode : 0;
        mHandler.removeMessages(MSG_UPDATE_TIME_BAR);
        if (mPlayInfo != null) {//人为取消预览
            JL_Log.d(tag, "stopDownloadTask >>>> 6666");
            stopDownloadTask();
        }
        closePlaybackStream();
        // Mode 0 stops thumbnails, hides previews and restarts the clock, status sync and stream
        // open after DELAY_TIME; modes 1 and 2 cancel a pending open, close the live stream and
        // prepare thumbnails and the playback stream.
        switch (mWorkMode) {
            case 0:
                stopRequestVideoThumb();
                changePreviewLayout(false);
                updateFunctionView();
                updateTopBarTitle(getString(R.string.live_streaming));
                if(pbLoadingStream.getVisibility()!=View.GONE){
                    pbLoadingStream.setVisibility(View.GONE);
                }
                mHandler.sendEmptyMessage(MSG_UPDATE_TIME_BAR);
                mHandler.sendEmptyMessage(MSG_SYNC_DEVICE_STATUS);
                mHandler.sendEmptyMessageDelayed(MSG_CONTROL_RTS_OPEN, DELAY_TIME);
                break;
            // Playback and cut differ only in title; both close RTS through the handler so
            // closeRTS runs on the main thread.
            case 1:
                mHandler.removeMessages(MSG_CONTROL_RTS_OPEN);
                mHandler.sendEmptyMessage(MSG_CONTROL_RTS_CLOSE);
                startRequestVideoThumb();
                initPlaybackStream();
                updateTopBarTitle(getString(R.string.playback));
                updateFunctionView();
                changePreviewLayout(true);
                break;
            case 2:
                mHandler.removeMessages(MSG_CONTROL_RTS_OPEN);
                mHandler.sendEmptyMessage(MSG_CONTROL_RTS_CLOSE);
                startRequestVideoThumb();
                initPlaybackStream();
                updateTopBarTitle(getString(R.string.cut_video));
                updateFunctionView();
                changePreviewLayout(true);
                break;
        }
    }

    /**
     * Dispatches function-bar taps by item label; photo and recording go through handler messages,
     * which drop them while disconnected.
     */
    private BaseQuickAdapter.OnItemClickListener mOnItemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(com.chad.library.adapter.base.BaseQuickAdapter adapter, View view, int position) {
            if (mAdapter != null) {
                CommonItem item = mAdapter.getItem(position);
                if (item == null) return;
                String title = item.getName();
                if (getString(R.string.take_photo).equals(title)) {
                    mHandler.sendEmptyMessage(MSG_CONTROL_TAKE_PHOTO);
                } else if (getString(R.string.record_sound).equals(title)) {
                    // Flips the saved mute choice and applies it to the stream; with no stream the
                    // tap is ignored, and the icon updates through updateFunctionView.
                    if (mPlaybackStream == null) {
                        return;
                    }
                    SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
                    boolean muteState = sharedPreferences.getBoolean("playback_mute_state", false);
                    if (muteState) {
                        mPlaybackStream.setMute(false);
                        PreferencesHelper.putBooleanValue(mApplication, "playback_mute_state", false);
                    } else {
                        PreferencesHelper.putBooleanValue(mApplication, "playback_mute_state", true);
                        mPlaybackStream.setMute(true);
                    }
                    updateFunctionView();
                } else if (getString(R.string.video).equals(title) || getString(R.string.pause_recording).equals(title)) {
                    mHandler.sendEmptyMessage(MSG_CONTROL_VIDEO);
                } else if (getString(R.string.cut_out_video).equals(title)) {
                    // Only the ruler is switched here; its work-mode callback then calls
                    // changeWorkMode.
                    mTimeRuler.changeWorkMode(2);
                } else if (getString(R.string.op_back).equals(title)) {
                    // Back from playback resets a non-zero speed and from cut clears the child
                    // lists' selection; both then switch the ruler to mode 0, while in mode 0 the
                    // ruler is given its current mode.
                    int workMode = 0;
                    switch (mWorkMode) {
                        case 1:
                            if (mFastForwardLevel > 0) {
                                updateSpeedLevel(0);
                            }
                            break;
                        case 2:
                            cleanDeviceSelectState();
                            break;
                        default:
                            workMode = mWorkMode;
                            break;
                    }
                    mTimeRuler.changeWorkMode(workMode);
                } else if (getString(R.string.download_file).equals(title)) {
                    // With a preview playing the download is deferred: the flag is set and the
                    // preview stopped, and state 5 later calls downloadCutVideo.
                    if (mPlayInfo != null) {
                        isTryToDownload = true;
                        stopClippingPreview();//发送取消播放指令
                    } else {
                        downloadCutVideo();
                    }

                } else if (getString(R.string.play_speed).equals(title)) {
                    // Requests the level after the current one; the icon changes only when the
                    // device confirms.
                    fastForwardDeviceVideo(mFastForwardLevel);
                } else if (getString(R.string.full_screen).equals(title)) {
                    // Live and playback streams and callbacks are torn down before the landscape
                    // activity starts.
                    closeRTS();
                    releasePlaybackStream();
                    disabledClientCallback();
                    toDeviceLandscapeActivity();
                }
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) return;
            if (v == mVoiceControlBtn) {
                //不处理
            } else if (v == mPlayControlBtn) {
                //不处理
            } else if (v == mPlaySpeedBtn) {
                //不处理
            } else if (v == mPreviewPlay) {//控制预览视频的播放或者暂停
                // Any pending overlay auto-hide is cancelled first. With a preview file and stream
                // the button toggles pause and resume; without them it starts a new preview.
                mHandler.removeMessages(MSG_UPDATE_PLAYBACK_UI);
                if (mPlaybackStream != null && mPlayInfo != null) {
                    if (mPlaybackStream != null && mPlaybackStream.isStreamReceiving()) {
                        pausePlaybackStream();
                    } else if (mPlaybackStream.isStreamPausing() && mPlayInfo != null) {
                        resumePlaybackStream();
                    } else {
                        JL_Log.e(tag, "Cannot preview clip view");
                    }
                } else {
                    playPreviewClipVideo();
                }
            } else if (v == ibReplay) {//重试实时流
                openRTS();
            } else if (v == mVideoTab) {
                updateTabStatus(TABLE_VIDEO);
            } else if (v == mPictureTab) {
                updateTabStatus(TABLE_PICTURE);
            }

        }
    };

    /**
     * The gesture detector is created on the first touch; its result becomes the touch listener's
     * return value.
     */
    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(getActivity(), mSimpleOnGestureListener);
            }
            return gestureDetector.onTouchEvent(event);
        }
    };

    private final GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        //在Android中，所有的手势都是由一个Down事件开始的。若用户触摸屏幕后并立即松开，会发生一个Single TapUp事件；
        //若用户触摸屏幕后，可能会有滚动或长按，最后松开，这会发生一系列的Scroll或Fling事件。
        @Override
        public boolean onDown(MotionEvent e) {
            JL_Log.d(tag, "onDown.........");
            // Returning true on down makes the touch listener consume the gesture, so the view
            // keeps getting the events that lead to onSingleTapUp.
            return true;
        }

        // While a preview streams, a tap toggles the preview overlay; showing it schedules
        // MSG_UPDATE_PLAYBACK_UI with arg1 0 after 3000 ms, which hides it again.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            JL_Log.d(tag, "onSingleTapUp......... ");
            if (mPlayInfo != null && mPlaybackStream != null && mPlaybackStream.isStreamReceiving()) {
                boolean isShow = !(mPreviewLayout != null && mPreviewLayout.getVisibility() == View.VISIBLE);
                JL_Log.d(tag, "onSingleTapUp :: isShow = " + isShow);
                enableViewUI(mPreviewLayout, isShow);
                enableViewUI(mPreviewPlay, isShow);
                if (isShow) {
                    mHandler.removeMessages(MSG_UPDATE_PLAYBACK_UI);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PLAYBACK_UI, 0, 0, mPreviewPlay), 3 * 1000);
                }
            }

            return true;
        }
    };

    /**
     * Every player error is logged and reported as handled by returning true.
     */
    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int framework_err, int impl_err) {
            JL_Log.e(tag, "Error: framework_err=" + framework_err + ",impl_err=" + impl_err);
            if (framework_err == -10000) {
                return true;
            }
            return true;
        }
    };

    private final IMediaPlayer.OnPreparedListener onPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
        }
    };

    private final IMediaPlayer.OnCompletionListener onCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mediaPlayer) {
        }
    };

    /**
     * During a drag the labels follow the centre time and the clock loop leaves the ruler alone.
     */
    private TimeRuler.OnTimeRulerMoveListener mOnTimeRulerMoveListener = new TimeRuler.OnTimeRulerMoveListener() {
        @Override
        public void onRulerMove(long leftTimeMs, long centerTimeMs, long rightTimeMs) {
            isTimeBarMoving = true;
            updateTimeRulerTime(centerTimeMs);
        }

        // In playback mode the centre thumbnail is reloaded for the new time, and a running
        // preview is stopped because it no longer matches the ruler.
        @Override
        public void onRulerMoveFinish(long leftTimeMs, long centerTimeMs, long rightTimeMs) {
            JL_Log.w(tag, "onRulerMoveFinish >> " + TimeRuler.getWorkModeString(mWorkMode) + ", center="
                    + TimeFormat.formatYMDHMS(centerTimeMs) + ", left=" + TimeFormat.formatYMDHMS(leftTimeMs) + ", right="
                    + TimeFormat.formatYMDHMS(rightTimeMs));
            isTimeBarMoving = false;
            updateTimeRulerTime(centerTimeMs);
            if (mWorkMode == 1) {
                updatePreview(0, centerTimeMs);
            }
            if (mPlayInfo != null) {//人为取消预览
                JL_Log.d(tag, "stopDownloadTask >>>> 1111");
                stopDownloadTask();
            }
        }
    };

    /**
     * Scaling updates the labels and stops a running preview at the end.
     */
    private TimeRuler.OnTimeRulerScaleListener mOnTimeRulerScaleListener = new TimeRuler.OnTimeRulerScaleListener() {
        @Override
        public void onRulerScale(long leftTimeMs, long centerTimeMs, long rightTimeMs) {
            JL_Log.i(tag, "OnTimeRulerScaleListener :: onRulerScale >> " + TimeFormat.formatYMDHMS(centerTimeMs));
            updateTimeRulerTime(centerTimeMs);
        }

        @Override
        public void onRulerScaleFinish(long leftTimeMs, long centerTimeMs, long rightTimeMs) {
            JL_Log.w(tag, "OnTimeRulerScaleListener :: onRulerScaleFinish >> " + TimeFormat.formatYMDHMS(centerTimeMs));
            updateTimeRulerTime(centerTimeMs);
            if (mPlayInfo != null) {//人为取消预览
                JL_Log.d(tag, "stopDownloadTask >>>> 222");
                stopDownloadTask();
            }
        }

        // The ruler reports each mode change here, including ones it makes after changeWorkMode
        // calls from other handlers.
        @Override
        public void onRulerWorkModeChange(int workMode) {
            JL_Log.i(tag, "onRulerWorkModeChange>> " + TimeRuler.getWorkModeString(workMode));
            changeWorkMode(workMode);
        }
    };

    /**
     * The cut mark type is used directly as the thumbnail slot, so the changed mark's preview is
     * reloaded after all three slots are shown.
     */
    private TimeRuler.OnCutValueListener mOnCutValueListener = new TimeRuler.OnCutValueListener() {
        @Override
        public void onCutValueChangeFinish(int cutValueType, long cutTime) {
            JL_Log.w(tag, "onCutValueChangeFinish :: cutTime >> " + mDateFormat.format(cutTime));
            enableViewUI(mLeftPreview, true);
            enableViewUI(mRightPreview, true);
            enableViewUI(mCenterPreview, true);
            updatePreview(cutValueType, cutTime);
            if (mPlayInfo != null) {//人为取消预览
                JL_Log.d(tag, "stopDownloadTask >>>> 333");
                stopDownloadTask();
            }
        }
    };


    /**
     * Runs on the main handler for the codes in mHandlerFilter; every message is dropped while
     * detached or disconnected.
     */
    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // This early return also drops the failure message closeRTS posts after a disconnect.
            if (isDetached() || msg == null) return;
            if (!mClientManager.isClientConnected()) {
                return;
            }
            String connectIp = mClientManager.getClientConnectedIpAddress();
            mDeviceInfoManager.getDeviceSettingInfo(connectIp);
            if (msg.what == MSG_CONTROL_RTS_OPEN) {
                openRTS();
            } else if (msg.what == MSG_CONTROL_RTS_CLOSE) {
                closeRTS();
            } else if (msg.what == MSG_CONTROL_VIDEO) {
                video();
            } else if (msg.what == MSG_CONTROL_TAKE_PHOTO) {
                takePhoto();
            } else if (msg.what == MSG_UPDATE_TIME_BAR) {
                if (mTimeRuler != null && !isTimeBarMoving) {
                    mTimeRuler.setCurrentTimeMs(System.currentTimeMillis());
                    updateTimeRulerTime(mTimeRuler.getCurrentTimeMs());
                }
                // Removing pending copies before reposting keeps exactly one one-second clock tick
                // queued.
                mHandler.removeMessages(MSG_UPDATE_TIME_BAR);
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME_BAR, 1000);

            } else if (msg.what == MSG_SYNC_DEVICE_STATUS) {
                syncDeviceStatus();
            } else if (msg.what == MSG_RESULT_VIDEO) {
                // Any video result ends the wait for a device reply.
                isVideoWaiting = false;
                if (msg.arg1 == RESULT_SUCCESS) {
                    showVideoRecordingUI();
                } else {
                    // Only failures with arg2 1 show a toast; an Integer obj is translated with
                    // Code.getCodeDescription and a String is used as is. Every failure hides the
                    // UI and stops local recording.
                    if (msg.arg2 == RESULT_SUCCESS) {
                        Object err = msg.obj;
                        String result = "";
                        if(err instanceof Integer){
                            result = Code.getCodeDescription((int)err);
                        }else{
                            if(err instanceof String){
                                result  = (String)err;
                            }
                        }
                        videoFailed(result);
                    }
                    hideVideoRecordingUI();
                    stopLocalRecording();
                }
            } else if (msg.what == MSG_RESULT_TAKE_PHOTO) {
                // The photo lock is released on any result; success plays the shutter sound.
                isTakingPhoto = false;
                if (msg.arg1 == RESULT_SUCCESS) {
                    shootSound();
                } else {
                    Object err = msg.obj;
                    String result = "";
                    if(err instanceof Integer){
                        result = Code.getCodeDescription((int)err);
                    }else{
                        if(err instanceof String){
                            result  = (String)err;
                        }
                    }
                    takePhotoFailed(result);
                }
            } else if (msg.what == MSG_PLAYBACK_STATE) {//服务器返回 msg:playback
                // arg1 holds the playback stream state forwarded by mOnPlaybackListener.
                int state = msg.arg1;
                handlePlayerState(state);
            } else if (msg.what == MSG_UPDATE_PLAYER_TIME) {
                // The loop ends without reposting once the stream or the previewed file is gone;
                // otherwise the ruler follows the stream position every second.
                if (mPlaybackStream == null || mPlayInfo == null) {
                    return;
                }
                long currentTimestamp = mPlaybackStream.getCurrentPosition(); //拿到播放数据的时间
                if (currentTimestamp > 0) {
                    mTimeRuler.setCurrentTimeMs(currentTimestamp);
                    updateTimeRulerTime(currentTimestamp);
                }
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PLAYER_TIME, 1000);
            } else if (msg.what == MSG_DOWNLOAD_STATUS) {
                // Drives the download dialog and cleanup from the download, error and command
                // paths, all posted to this handler.
                int downloadStatus = msg.arg1;
                JL_Log.i(tag, "downloadStatus : " + downloadStatus);
                switch (downloadStatus) {
                    case DOWNLOAD_STATUS_START:
                        String fileName = (String) msg.obj;
                        showDownloadDialog(fileName);
                        break;
                    case DOWNLOAD_STATUS_PROGRESS:
                        int progress = msg.arg2;
                        updateDownloadProgress(progress);
                        break;
                    // Stops the device task and closes the recorder. With a saved path the file is
                    // scanned and converted to MP4; otherwise the dialog closes. The stream is
                    // closed in both cases.
                    case DOWNLOAD_STATUS_STOP:
                        String outPath = (String) msg.obj;
                        JL_Log.d(tag, "stopDownloadTask >>>> 000, outPath : " + outPath);
                        stopDownloadTask();
                        stopDownloadVideo();
                        if (!TextUtils.isEmpty(outPath)) {
                            ScanFilesHelper.getInstance().scanFiles(outPath);
                            // The MP4 path replaces the extension after the last dot, e.g.
                            // "clip.mov" becomes "clip.mp4"; mDownloadInfo supplies the duration
                            // for the conversion.
                            String mp4OutPath = outPath.substring(0, outPath.lastIndexOf(".")) + ".mp4";
                            JL_Log.d(tag, "mp4OutPath >>>> " + mp4OutPath);
                            //转换mov-》mp4
                            MovConvertMp4Helper.getInstance().movConvertMp4(outPath,mDownloadInfo.getDuration(),mp4OutPath,mConvertListener);
                        } else {
                            dismissDownloadDialog();
                        }
                        // The object stays, so the next preview or download reuses it.
                        closePlaybackStream();//下载结束自动关闭下载流
                        break;
                    // Logs any text, then closes the dialog, recorder and stream.
                    case DOWNLOAD_STATUS_ERROR:
                        String error = (String) msg.obj;
                        if (!TextUtils.isEmpty(error)) {
                            JL_Log.e(tag, "DOWNLOAD_STATUS_ERROR:" + error);
                        }
                        dismissDownloadDialog();
                        stopDownloadVideo();
                        closePlaybackStream();//下载出错也需要给流格式关闭
                        break;
                }
            } else if (msg.what == MSG_RESULT_PLAYBACK) {//时间轴播放
                // arg1 is 1 when a download was pending, so the stream opens in download mode;
                // otherwise as a preview.
                boolean isDownloadMode = msg.arg1 == RESULT_SUCCESS;
                String result = (String) msg.obj;
                if (!TextUtils.isEmpty(result)) {
                    JL_Log.w(tag, "msg isDownloadMode=" + isDownloadMode + ", status=" + result + ", arg1=" + msg.arg1 + ", " + msg.arg2);
                    switch (result) {
                        // Status "0" starts the stream, and a preview also fills in the time
                        // labels from mPlayInfo.
                        case "0":
                            startPlaybackStream(isDownloadMode);
                            if (!isDownloadMode) {//预览
                                updatePlayMediaInfo(mPlayInfo);
                            }
                            break;
                        // Status "1" fails a download with CODE_DEVICE_RESPONSE_ERROR when arg2 is
                        // 1, or closes the stream of a preview.
                        case "1":
                            if (isDownloadMode) {//下载
                                String error = "response error.";
                                if (msg.arg2 == RESULT_SUCCESS) {
                                    callDownloadFailed(JL_Code.CODE_DEVICE_RESPONSE_ERROR, error);
                                }
                            } else {//预览
                                closePlaybackStream();
                            }
                            break;
                    }
                }
            } else if (msg.what == MSG_RESULT_FAST_FORWARD) {
                // Success sets the level from arg2 and refreshes the icon.
                if (msg.arg1 == RESULT_SUCCESS) {
                    updateSpeedLevel(msg.arg2);
                } else {
                    // A non-zero code is described through Code.getCodeDescription; otherwise the
                    // generic text gets any String obj appended after a colon. Reapplying the
                    // current level restores the icon.
                    int errCode = msg.arg2;
                    String error = getString(R.string.set_failed);
                    if(errCode!=0){
                        error = Code.getCodeDescription(errCode);
                    }else{
                        if(null!=msg.obj&&msg.obj instanceof String){//服务器文字返回错误.
                            error +=(":"+ msg.obj);
                        }
                    }
                    ToastUtil.showToastShort(error);
                    updateSpeedLevel(mFastForwardLevel);
                }
            } else if (msg.what == MSG_PLAYBACK_CTRL) {
                switch (msg.arg1) {
                    default:
                        break;
                }
            } else if (msg.what == MSG_UPDATE_PLAYBACK_UI) {
                View uiView = (View) msg.obj;
                if (null == uiView) return;
                if (uiView == mPreviewPlay) {
                    // arg1 1 shows the overlay and anything else hides it; only the preview play
                    // button is handled.
                    boolean isShow = msg.arg1 == 1;
                    enableViewUI(mPreviewLayout, isShow);
                    enableViewUI(mPreviewPlay, isShow);
                }
            }
        }
    };

    /**
     * Reports the MOV-to-MP4 conversion in the download dialog.
     */
    private IProgressListener mConvertListener = new IProgressListener() {
        @Override
        public void onStart(String outPath) {
            updateConvertProgress(0);
        }

        @Override
        public void onProgress(float progress) {
            // Progress above 100 is clamped and other values rounded, e.g. 42.6 shows as 43.
            int value = progress > 100 ? 100:Math.round(progress);
            updateConvertProgress(value);
        }

        // The finished MP4 is scanned and the dialog closed before the host moves to its record
        // fragment.
        @Override
        public void onStop(String outPath) {
            ScanFilesHelper.getInstance().scanFiles(outPath);
            dismissDownloadDialog();
            if(getActivity()!=null){
                ((MainActivity)getActivity()).toRecordFragment();
            }

        }

        @Override
        public void onError(int code, String error) {
            JL_Log.e(tag,"转换视频失败 ： "+error);
            dismissDownloadDialog();
        }
    };


    /**
     * A file change with JSON is parsed through the same callback as a list request, so the ruler
     * updates the same way.
     */
    private OnDeviceFileChangeListener mOnDeviceFileChangeListener = new OnDeviceFileChangeListener() {
        @Override
        public void onFileChange(String json, int type, FileInfo info) {
            if(TextUtils.isEmpty(json)){
                JL_Log.e(tag,"onFileChange: json is null. "+type);
                return;
            }
            mDeviceFilesManager.parseFileListJson(json, mDeviceFileListCallback);
        }
    };

    /**
     * File lists go to the ruler; the first update also prepares the photo list fragment when it
     * has been added.
     */
    private DeviceFileListCallback mDeviceFileListCallback = new DeviceFileListCallback() {

        @Override
        public void onVideoFileList(List<FileInfo> videoFileList) {
            JL_Log.i(tag, "IDeviceFileListListener::onVideoFileList >> data = " + (videoFileList == null ? 0 : videoFileList.size()));
            updateVideoFileListView(videoFileList);
        }

        @Override
        public void onFirstUpdate() {
            JL_Log.w(tag, "IDeviceFileListListener::onFirstUpdate ");
            Fragment fragment = getChildFragmentManager().findFragmentByTag(DevicePhotoFragment.class.getSimpleName());
            if (fragment instanceof DevicePhotoFragment) {
                ((DevicePhotoFragment) fragment).prepare();
            }
        }

        @Override
        public void onError(JL_Error error) {
            super.onError(error);

        }
    };

    /**
     * Tracks which file the device is previewing and forwards stream states to the handler.
     */
    private OnPlaybackListener mOnPlaybackListener = new OnPlaybackListener() {
        @Override
        public void onUpdate(MediaInfo mediaInfo) {
            String playUrl = mediaInfo.getPath();
            String lastUrl = mPlayInfo == null ? "" : mPlayInfo.getPath();
            // Only a path change looks up the FileInfo; the progress reset and label update are
            // posted to the main handler.
            if (!lastUrl.equals(playUrl)) {
                mPlayInfo = DeviceFilesManager.findFileInfo(playUrl);
                if (mPlayInfo != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setProgress(0);
                            updatePlayMediaInfo(mPlayInfo);
                        }
                    });
                }
            }
        }

        @Override
        public void onAudio(int writeIndex, int audioSize, byte[] pcm, long timestamp, long duration) {
        }

        @Override
        public void onVideo(int type, int size, byte[] frame, long timestamp, long duration) {
        }

        // States are forwarded as MSG_PLAYBACK_STATE and handled by handlePlayerState.
        @Override
        public void onStateChanged(int state) {
            JL_Log.i(tag, "OnPlaybackListener:: onStateChanged >> state = " + state);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PLAYBACK_STATE, state, 0));
        }

        // An error resets the duration counters, so a clip limit does not carry into the next
        // preview.
        @Override
        public void onError(int code, String error) {
            JL_Log.e(tag, "OnPlaybackListener:: onError >> code = " + code + ", message : " + error);
            mDownloadDuration = 0;
            mDurationCount = 0;
        }
    };

    //统计发过来的视频的总时间
    private OnProgressListener mOnProgressListener = new OnProgressListener() {
        @Override
        public void onStart() {
            JL_Log.i(tag, "mOnProgressListener::onStart");

        }

        // Each callback adds one to the count while a clip duration is set; e.g. with a duration
        // of 30 the 30th callback stops the preview and resets both counters.
        @Override
        public void onProgress(int progress) {
            JL_Log.d(tag, "mOnProgressListener :: onProgress = " + progress + ", mDurationCount = " + mDurationCount
                    + ", mDownloadDuration = " + mDownloadDuration);
            if (mDownloadDuration > 0) {
                mDurationCount++;
                if (mDurationCount >= mDownloadDuration) {
                    JL_Log.i(tag, "stopDownloadTask >>>> 4444");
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
     * Links the download stream to the recorder and the dialog.
     */
    private OnDownloadListener mOnDownloadListener = new OnDownloadListener() {
        @Override
        public void onStart() {
            JL_Log.d(tag, "mOnDownloadListener:: onStart");
            startDownloadVideo(mPlaybackStream.getCurrentMediaInfo());
        }

        @Override
        public void onProgress(float progress) {
            JL_Log.d(tag, "mOnDownloadListener:: onProgress = " + progress);
            // A fraction is sent as a whole percentage, e.g. 0.42 becomes 42 in arg2.
            mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_STATUS, DOWNLOAD_STATUS_PROGRESS, (int) (progress * 100)));
        }

        @Override
        public void onReceived(int type, byte[] data) {
            addDownloadData(type, data);
        }

        // The stop message is delayed 100 ms and carries the save path, or null when no download
        // info is left.
        @Override
        public void onStop() {
            JL_Log.d(tag, "mOnDownloadListener:: onStop");
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DOWNLOAD_STATUS, DOWNLOAD_STATUS_STOP, 1,
                    mDownloadInfo == null ? null : DeviceFilesManager.getDownloadPath(mDownloadInfo)), 100);
        }

        @Override
        public void onError(int code, String error) {
            callDownloadFailed(code, error);
        }
    };

    /**
     * Buffering state 1 shows the loading spinner, and any other state hides it.
     */
    private final OnBufferingListener onBufferingListener = new OnBufferingListener() {
        @Override
        public void onBuffering(int state) {
            if (state == 1) {
                pbLoadingStream.setVisibility(View.VISIBLE);
            } else {
                pbLoadingStream.setVisibility(View.GONE);
            }
        }
    };


    /**
     * thumbType:
     * 0 ->中间预览
     * 1 ->左侧预览
     * 2 ->右侧预览
     */
    private RequestVideoThumb.OnRequestThumbListener mOnRequestThumbListener = new RequestVideoThumb.OnRequestThumbListener() {
        // Decoding and display run on the main handler; the slot comes from the FileInfo's thumb
        // type.
        @Override
        public void onThumbCallback(final byte[] jpeg, final FileInfo fileInfo, MediaInfo mediaInfo) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A missing FileInfo gives -1, which matches no slot in updatePreview, so the
                    // image is dropped.
                    final int thumbType = fileInfo != null ? fileInfo.getThumbType() : -1;
                    JL_Log.e(tag, "onThumbCallback :: type : " + thumbType);
                    if (mOptions == null) {
                        mOptions = new BitmapFactory.Options();
                        // inSampleSize 2 halves each side, e.g. a 640x360 JPEG decodes to 320x180,
                        // and RGB_565 stores 2 bytes per pixel.
                        mOptions.inSampleSize = 2;
                        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                        mOptions.inPreferQualityOverSpeed = false;
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, mOptions);
                    if (bitmap != null) {
                        updatePreview(thumbType, bitmap);
                    }
                }
            });
        }

        // On status 4084 the thread reference is dropped, so the next request starts a new thread.
        @Override
        public void onThreadStatus(int status) {
            if (status == 4084) {
                mRequestVideoThumb = null;
            }
        }
    };

    /**
     * Starts a thumbnail thread only when none exists.
     */
    private void startRequestVideoThumb() {
        if (mRequestVideoThumb == null) {
            mRequestVideoThumb = new RequestVideoThumb();
            mRequestVideoThumb.setOnRequestThumbListener(mOnRequestThumbListener);
            mRequestVideoThumb.start();
        }
    }

    /**
     * The clone is tagged with the slot so the callback knows where to show the image. Without a
     * thread one is started and the call retried once; with a thread but no info the request is
     * logged.
     */
    private void addRequestThumbTask(FileInfo info, int thumbType) {
        if (mRequestVideoThumb != null && info != null) {
            FileInfo clone = info.clone();
            clone.setThumbType(thumbType);
            mRequestVideoThumb.putTaskInfo(clone);
        } else {
            if (mRequestVideoThumb == null) {
                startRequestVideoThumb();
                addRequestThumbTask(info, thumbType);
            } else {
                JL_Log.e(tag, "addRequestThumbTask failed: mRequestVideoThumb=" + mRequestVideoThumb);
            }

        }
    }

    /**
     * Stops the thread and drops the reference so a later request starts a fresh one.
     */
    private void stopRequestVideoThumb() {
        if (mRequestVideoThumb != null) {
            mRequestVideoThumb.stopThread();
            mRequestVideoThumb = null;
        }
    }

    /**
     * A cached bitmap for the normalised timestamp is shown at once; otherwise the file covering
     * that time is requested.
     */
    private void updatePreview(int thumbType, long xValue) {
        long time = ThumbLoader.formatTimestamp(xValue);
        Bitmap bitmap = ThumbLoader.getInstance().getCacheBitmap(time);
        if (bitmap != null) {
            updatePreview(thumbType, bitmap);
        } else {
            // With no file at that time the play button hides and the slot is cleared.
            FileInfo fileInfo = DeviceFilesManager.findSelectedFile(xValue);
            if (fileInfo != null) {
                addRequestThumbTask(fileInfo, thumbType);
            } else {
                JL_Log.e(tag, "cut time can not find file. thumbType : " + thumbType + ", timestamp : " + xValue);
                enableViewUI(mPreviewPlay, false);
                updatePreview(thumbType, null);
            }

        }
    }

    /**
     * Changes the layout only when its visibility differs. Hiding clears all three slots and
     * resets the side images; showing hides the thumbnails and play button until images arrive.
     */
    private void changePreviewLayout(boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.GONE;
        if (mPreviewLayout != null && mPreviewLayout.getVisibility() != visibility) {
            mPreviewLayout.setVisibility(visibility);
            if (!isShow) {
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
        // In playback mode the side slots are hidden each time, since only the centre thumbnail is
        // used there.
        if (isShow && mWorkMode == 1) {
            // A null literal cannot be a long, so these calls resolve to the Bitmap overload.
            updatePreview(1, null);
            updatePreview(2, null);
            mLeftPreview.setVisibility(View.GONE);
            mRightPreview.setVisibility(View.GONE);
        }
    }


    /**
     * Sets one preview slot: 0 for the centre, 1 for the left and 2 for the right.
     */
    private void updatePreview(int thumbType, Bitmap bitmap) {
        switch (thumbType) {
            case 0:
                if (mCenterPreview != null) {
                    // Any centre update in live mode hides the whole preview layout instead.
                    if (mWorkMode == 0) {//回到实时模式.
                        mPreviewLayout.setVisibility(View.GONE);
                        return;
                    }
                    if (mCenterPreview.getVisibility() != View.VISIBLE) {
                        mCenterPreview.setVisibility(View.VISIBLE);
                    }
                    // The view's old drawing-cache bitmap is recycled before the new image is set.
                    Bitmap oldBitmap = mCenterPreview.getDrawingCache();
                    if (oldBitmap != null && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                    if (bitmap == null) {
                        mCenterPreview.setVisibility(View.GONE);
                    } else {
                        mCenterPreview.setImageBitmap(bitmap);
                    }
                    if (bitmap != null) {
                        enableViewUI(mPreviewPlay, true);
                    }
                }
                break;
            case 1:
                if (mLeftPreview != null) {
                    // Side slots change only in cut mode; a null bitmap shows the default
                    // thumbnail.
                    if (mWorkMode != 2) return;
                    if (mLeftPreview.getVisibility() != View.VISIBLE) {
                        mLeftPreview.setVisibility(View.VISIBLE);
                    }
                    Bitmap oldBitmap = mLeftPreview.getDrawingCache();
                    if (oldBitmap != null && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                    if (bitmap == null) {
                        mLeftPreview.setImageResource(R.mipmap.bg_thumbnail_default);
                    } else {
                        mLeftPreview.setImageBitmap(bitmap);
                    }
                }
                break;
            case 2:
                if (mRightPreview != null) {
                    if (mWorkMode != 2) return;
                    if (mRightPreview.getVisibility() != View.VISIBLE) {
                        mRightPreview.setVisibility(View.VISIBLE);
                    }
                    Bitmap oldBitmap = mRightPreview.getDrawingCache();
                    if (oldBitmap != null && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                    if (bitmap == null) {
                        mRightPreview.setImageResource(R.mipmap.bg_thumbnail_default);
                    } else {
                        mRightPreview.setImageBitmap(bitmap);
                    }
                }
                break;
        }
    }

    /**
     * Clears every slot through the Bitmap overload; in live mode the centre call hides the
     * layout.
     */
    private void releasePreview() {
        updatePreview(0, null);
        updatePreview(1, null);
        updatePreview(2, null);
    }

    /**
     * Accepts 0 to 4 and changes the level only in playback mode; elsewhere the stored level
     * stays.
     */
    private void updateSpeedLevel(int selectedLevel) {//更新快进图标
        if (selectedLevel > -1 && selectedLevel < mFastForwardRes.length) {
            if (mWorkMode == 1) {
                mFastForwardLevel = selectedLevel;
                updateFunctionView();
            }
        }
    }

    /**
     * Starts a device preview for the current mode; the device's TIME_AXIS_PLAY reply then opens
     * the stream, directly in playback mode and through MSG_RESULT_PLAYBACK in cut mode.
     */
    private void playPreviewClipVideo() {
        JL_Log.i(tag, "playPreviewClipVideo: mWorkMode=" + mWorkMode);
        if (!mClientManager.isClientConnected()) {
            ToastUtil.showToastShort(getString(R.string.device_not_connect));
            backToDeviceList();
            return;
        }
        if (mWorkMode == 0) {
            JL_Log.e(tag, "playPreviewClipVideo: MODE_REAL_TIME");
            return;
        }

        // Previews are hidden while the video plays; state 5 shows them again.
        changePreviewLayout(false);
        if (mWorkMode == 2) {
            // Pending thumbnail requests are cleared so they do not compete with the preview
            // stream.
            if (mRequestVideoThumb != null) {
                mRequestVideoThumb.clearTask();
            }
            long mCutLeftTimeMs = mTimeRuler.getCutLeftTimeMs();
            long mCutRightTimeMs = mTimeRuler.getCutRightTimeMs();
            long mCutCenterTimeMs = mTimeRuler.getCutCenterTimeMs();
            JL_Log.w(tag, "mCutLeftTimeMs=" + TimeFormat.formatYMDHMS(mCutLeftTimeMs) + ", mCutRightTimeMs="
                    + TimeFormat.formatYMDHMS(mCutRightTimeMs) + ", mCutCenterTimeMs="
                    + TimeFormat.formatYMDHMS(mCutCenterTimeMs));
            // All three marks must be positive and left must precede right, or nothing is sent.
            if (mCutLeftTimeMs > 0 && mCutRightTimeMs > 0 && mCutCenterTimeMs > 0 && mCutLeftTimeMs < mCutRightTimeMs) {
                final FileInfo fileInfo = VideoManager.getDownloadFileInfo(mCutLeftTimeMs, mCutRightTimeMs);
                if (fileInfo == null) {
                    JL_Log.e(tag, "Can not find the file!");
                    return;
                }
                JL_Log.e(tag, "OK : start name=" + fileInfo.getName()
                        + ", offset=" + fileInfo.getOffset() +
                        ", d=" + fileInfo.getDuration());
                // The clip duration arms the progress counter that stops the preview at the span's
                // end.
                mDownloadDuration = fileInfo.getDuration();
                mDurationCount = 0;
                JL_Log.i(tag, "startPlayClipVideo");
                // mPlayInfo is set only on acknowledgement, so a failed send leaves no preview
                // marked as running.
                mClientManager.startPlayback(fileInfo.getPath(), fileInfo.getOffset(), new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1) {//播放失败
                            JL_Log.e(tag, "startPlayClipVideo failed.");
                            mPlayInfo = null;
                        } else {
                            mPlayInfo = fileInfo;
                            if (fileInfo.getDuration() > 0) {
                                mPlayInfo.setDuration(fileInfo.getDuration());
                            }
                        }
                    }
                });
            }
        } else if (mWorkMode == 1) {
            // Playback previews the file under the ruler's current time without a duration limit;
            // a failed send goes through the download error path.
            long currentTimeMs = mTimeRuler.getCurrentTimeMs();
            JL_Log.w(tag, "Playback: currentTimeMs=" + TimeFormat.formatYMDHMS(currentTimeMs)
                    + ", mCutCenterTimeMs=" + TimeFormat.formatYMDHMS(mTimeRuler.getCutCenterTimeMs()));
            FileInfo selectedFile = VideoManager.getSelectedMedia(currentTimeMs);
            if (selectedFile != null) {
                mClientManager.startPlayback(selectedFile.getPath(), selectedFile.getOffset(), new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1) {
                            callDownloadFailed(JL_Code.CODE_SEND_CMD_FAIL, "send cmd failed.");
                        }
                    }
                });
                mDownloadDuration = 0;
                mDurationCount = 0;
            }
        }
    }

    /**
     * The ruler must report the span as editable; the matching file then gets its creation time
     * set to the left mark and is downloaded.
     */
    private void downloadCutVideo() {//调取播放接口
        JL_Log.i(tag, "downloadCutVideo >>");
        if (!mTimeRuler.isVideoEditable()) {
            ToastUtil.showToastLong(getString(R.string.clip_time_position_error));
            return;
        }
        // A new formatter is used here, so mDateFormat's pattern is left untouched.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        long mCutLeftTimeMs = mTimeRuler.getCutLeftTimeMs();
        long mCutRightTimeMs = mTimeRuler.getCutRightTimeMs();
        long mCutCenterTimeMs = mTimeRuler.getCutCenterTimeMs();
        JL_Log.w(tag, "mCutLeftTimeMs=" + TimeFormat.formatYMDHMS(mCutLeftTimeMs) + ", mCutRightTimeMs="
                + TimeFormat.formatYMDHMS(mCutRightTimeMs) + ", mCutCenterTimeMs="
                + TimeFormat.formatYMDHMS(mCutCenterTimeMs));
        // Same span checks as the preview; an invalid span does nothing, and a span with no file
        // is logged.
        if (mCutLeftTimeMs > 0 && mCutRightTimeMs > 0 && mCutCenterTimeMs > 0 && mCutLeftTimeMs < mCutRightTimeMs) {
            FileInfo fileInfo = VideoManager.getDownloadFileInfo(mCutLeftTimeMs, mCutRightTimeMs);
            if (fileInfo == null) {
                JL_Log.e(tag, "Can not find the file!");
                return;
            }
            JL_Log.e(tag, "start name=" + fileInfo.getName() + ", CreateTime=" + fileInfo.getCreateTime()
                    + ", offset=" + fileInfo.getOffset() + ", d=" + fileInfo.getDuration());
            // The creation time is formatted as yyyyMMddHHmmss from the left mark and names the
            // clip.
            fileInfo.setCreateTime(format.format(new Date(mCutLeftTimeMs)));//裁剪的开始时间
            fileInfo.setDuration(fileInfo.getDuration());//聚合后的时长
            startDownloadClippingVideo(fileInfo);
        }
    }

    /**
     * Snapshots mode, ruler time and the three cut marks; returns null when the ruler is absent.
     */
    private UserOpConfigure saveUserOpConfigure() {//保存用户的配置信息
        UserOpConfigure configure = null;
        if (mTimeRuler != null) {
            configure = new UserOpConfigure();
            configure.setTimerMode(mWorkMode);
            configure.setCurrentTimeMs(mTimeRuler.getCurrentTimeMs());
            configure.setCutLeftTimeMs(mTimeRuler.getCutLeftTimeMs());
            configure.setCutRightTimeMs(mTimeRuler.getCutRightTimeMs());
            configure.setCutCenterTimeMS(mTimeRuler.getCutCenterTimeMs());
        }
        return configure;
    }

    /**
     * Started for a result so onActivityResult can restore the returned snapshot; no extra is
     * added when the snapshot is null.
     */
    private void toDeviceLandscapeActivity() {
        if (getContext() != null) {
            UserOpConfigure configure = saveUserOpConfigure();
            Intent intent = new Intent(getContext(), DeviceControlLandscapeActivity.class);
            if (configure != null) {
                intent.putExtra(KEY_USER_OP_CONFIG, configure);
            }
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * Changes the orientation only when it differs, avoiding a needless request.
     */
    private void setScreenOrientationPortrait() {
        if (getActivity() == null) {
            return;
        }
        if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Needs a streaming preview with a known file; otherwise a toast asks the user to play first.
     */
    private void fastForwardDeviceVideo(int level) {
        if (mPlaybackStream != null && mPlaybackStream.isStreamReceiving() && mPlayInfo != null) {
            // Example: level 4 gives (4 + 1) % 5 = 0, so the speed wraps to normal.
            int value = (level + 1) % (mFastForwardRes.length);
            // Buffering is turned on only when returning to level 0 and off for every faster
            // level.
            if (value == 0) {
                mPlaybackStream.toggleBuffering(true);
            } else {
                mPlaybackStream.toggleBuffering(false);
            }
            // The new level is applied when the TIME_AXIS_FAST_PLAY notification arrives; a failed
            // send posts a failure with the reason text.
            mClientManager.fastForward(value, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (1 != code) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_RESULT_FAST_FORWARD, RESULT_FAIL, 0,getString(R.string.send_cmd_failed)));
                    }
                }
            });
        } else {
            ToastUtil.showToastShort(getString(R.string.need_to_play_first));
        }
    }

    /**
     * Outside live mode the current state is saved and flagged for onResume.
     */
    public void setChangedFromDevicePageState() {
        JL_Log.i(tag, " setChangedFromDevicePageState ");
        if (mWorkMode != 0) {
            isChangedFromDevicePage = true;
            mLastUserOpConfigure = saveUserOpConfigure();
        }
        // The mode is set to 0 without changeWorkMode's teardown; onResume then schedules a live
        // open and restoreLastWorkerMode switches back, which cancels that open.
        mWorkMode = 0;
    }

    /**
     * Colours the selected tab and shows its list; an unknown position returns before
     * showFragment.
     */
    private void updateTabStatus(int position) {
        mTable = position;
        switch (position) {
            case TABLE_VIDEO:
                mVideoTab.setBackgroundResource(R.drawable.bg_orange_oval);
                mVideoTab.setTextColor(getResources().getColor(R.color.text_orange));
                mPictureTab.setBackground(null);
                mPictureTab.setTextColor(getResources().getColor(R.color.text_white));
                break;
            case TABLE_PICTURE:
                mVideoTab.setBackground(null);
                mVideoTab.setTextColor(getResources().getColor(R.color.text_white));
                mPictureTab.setBackgroundResource(R.drawable.bg_orange_oval);
                mPictureTab.setTextColor(getResources().getColor(R.color.text_orange));
                break;
            // Unknown positions leave the current child fragments as they are.
            default:
                return;
        }
        showFragment(position);
    }

    /**
     * Hides both lists, then adds the chosen one on first use, tagged with its class name for
     * findFragmentByTag, or shows it.
     */
    public void showFragment(int position) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (mDeviceVideoFragment != null) {
            transaction.hide(mDeviceVideoFragment);
        }

        if (mDevicePhotoFragment != null) {
            transaction.hide(mDevicePhotoFragment);
        }

        switch (position) {
            case TABLE_VIDEO:
                if (mDeviceVideoFragment == null) {
                    mDeviceVideoFragment = DeviceVideoFragment.newInstance();
                    transaction.add(R.id.list_container, mDeviceVideoFragment,
                            mDeviceVideoFragment.getClass().getSimpleName());
                } else {
                    transaction.show(mDeviceVideoFragment);
                }
                break;
            case TABLE_PICTURE:
                if (mDevicePhotoFragment == null) {
                    mDevicePhotoFragment = DevicePhotoFragment.newInstance();
                    transaction.add(R.id.list_container, mDevicePhotoFragment,
                            mDevicePhotoFragment.getClass().getSimpleName());
                } else {
                    transaction.show(mDevicePhotoFragment);
                }
                break;
        }
        // Allowing state loss lets the switch commit even after the host has saved its state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Moves the ruler into cut mode at the given file's creation time; the ruler's callback then
     * calls changeWorkMode.
     */
    public void enterWorkModeFromDeviceFile(FileInfo info) {//跳转到剪切模式
        if (info != null) {
            // Opening the same file again while already cutting is ignored.
            if (mWorkMode == 2 && mLastFileInfo != null) {
                if (mLastFileInfo.equals(info)) {
                    JL_Log.e(tag, "Current 'FileInfo' as same as the last");
                    return;
                }
            }
            // The file is remembered before its time is checked, so a failed parse or lookup still
            // blocks an immediate repeat in cut mode.
            mLastFileInfo = info;
            String time = info.getCreateTime();
            JL_Log.i(tag, "enterWorkMode: time =" + time);
            Date date = null;
            try {
                // mDateFormat must already exist from onActivityCreated; a parse failure leaves
                // date null and nothing else happens.
                mDateFormat.applyLocalizedPattern("yyyyMMddHHmmss");
                date = mDateFormat.parse(info.getCreateTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A time with no recorded file shows a toast and clears the list selection instead of
            // switching.
            if (mTimeRuler != null && date != null) {
                FileInfo selectedFile = mTimeRuler.findSelectedFile(date.getTime());
                if (selectedFile == null) {
                    JL_Log.w(tag, "Cannot find out the file in " + time);
                    ToastUtil.showToastLong(getString(R.string.not_found_file_at_specified_time));
                    cleanDeviceSelectState();
                    return;
                }
                // Passing the time makes the ruler enter cut mode at the file's start.
                mTimeRuler.changeWorkMode(2, date.getTime());
            }
        } else {
            JL_Log.e(tag, "enterWorkMode: info is null");
        }
    }


    /**
     * Sets VISIBLE or GONE only when it differs; the retry button is never changed outside live
     * mode.
     */
    private void enableViewUI(View view, boolean isEnable) {
        int visibility = isEnable ? View.VISIBLE : View.GONE;
        if (view != null) {
            if (view == ibReplay) {//该控件只在实时模式下显示
                if (mWorkMode != 0) {
                    return;
                }
            }
            if (view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        }

    }

    /**
     * Passing -1 to both child lists clears their selection.
     */
    private void cleanDeviceSelectState() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(DevicePhotoFragment.class.getSimpleName());
        if (fragment instanceof DevicePhotoFragment) {
            ((DevicePhotoFragment) fragment).setSelectState(-1);
        }

        Fragment fragment2 = getChildFragmentManager().findFragmentByTag(DeviceVideoFragment.class.getSimpleName());
        if (fragment2 instanceof DeviceVideoFragment) {
            ((DeviceVideoFragment) fragment2).setSelectState(-1);
        }
    }
}
