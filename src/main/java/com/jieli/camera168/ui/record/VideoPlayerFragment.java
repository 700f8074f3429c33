package com.jieli.camera168.ui.record;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.camera168.R;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.ui.CommonActivity;
import com.jieli.camera168.ui.base.BaseFragment;
import com.jieli.camera168.ui.widget.media.IjkVideoView;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.TimeFormat;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one local video file through IjkVideoView. A shared main handler drives the progress bar
 * and play/pause icon through the message codes filtered below.
 */
public class VideoPlayerFragment extends BaseFragment implements View.OnClickListener{
    private ImageButton ibFullScreen, ibPlayerClose, ibPlayPause ;
    private IjkVideoView vIjkVideoView;
    private SeekBar sbProgress ;
    private TextView  tvCurrentTime, tvVideoEndTime ;
    private String mStartTime = "00:00";

    /**
     * Codes come from HandlerManage so they do not clash with other filters on the shared main
     * handler; only the codes added in initHandler reach this fragment.
     */
    private final static int MSG_UPDATE_PROGRESS = HandlerManage.getFreeMessageCode();
    private final static int MSG_VIDEO_PAUSE = HandlerManage.getFreeMessageCode();
    private final static int MSG_VIDEO_RESUME = HandlerManage.getFreeMessageCode();
    private Handler mHandler;
    private HandlerManage.HandlerFilter mHandlerFilter;
    private HandlerManage.OnMessageCallback mOnMessageCallback = new HandlerManage.OnMessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            // Messages can still arrive after the fragment leaves its activity, and the views must
            // not be touched then.
            if (isDetached() || !isAdded()) return;
            if (msg == null)  return;
            int what = msg.what;
            if (what == MSG_UPDATE_PROGRESS) {
                int currentPosition = msg.arg1;
                // On completion the duration itself is posted as the position, so an exact match
                // means playback ended and the icon goes back to play.
                if (currentPosition == vIjkVideoView.getDuration()) { //播放完毕. 换播放图标
                    ibPlayPause.setImageResource(R.mipmap.ic_player_play);
                }
                // The seek bar counts whole seconds, so milliseconds are floored: 61999 ms gives
                // 61.
                int nProgress = (int) Math.floor(currentPosition/1000f);
                sbProgress.setProgress(nProgress);
                tvCurrentTime.setText(TimeFormat.getTimeFormatValue(nProgress));
                // The loop reposts itself every 200 ms only while the video plays; a pause or the
                // end stops it without an explicit cancel.
                if (vIjkVideoView.isPlaying() && null != mHandler) {
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS, vIjkVideoView.getCurrentPosition(), 0), 200);
                }
            } else if (what == MSG_VIDEO_PAUSE) { //暂停
                ibPlayPause.setImageResource(R.mipmap.ic_player_play);
            } else if (what == MSG_VIDEO_RESUME) { //恢复播放
                ibPlayPause.setImageResource(R.mipmap.ic_player_pause);
                tvCurrentTime.setText(mStartTime);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeking counts only while playing or paused; otherwise the bar snaps back to zero.
            if(vIjkVideoView.isPlaying() || isPausing()) { //正在播放或者暂停的时候拖动才有效
                int progress = seekBar.getProgress();
                // Progress is in seconds and seekTo takes milliseconds.
                vIjkVideoView.seekTo(progress * 1000);
                if (isPausing()) { //暂停的时候拖动进度条
                    // While paused, the new position is kept so that resuming seeks here and not
                    // to the old pause point.
                    mLastPauseTime = progress * 1000;
                }
                tvCurrentTime.setText(TimeFormat.getTimeFormatValue(progress));
            } else {
                sbProgress.setProgress(0);
                tvCurrentTime.setText(mStartTime);
            }
        }
    };
    public static VideoPlayerFragment newInstance() { //new instance
        return new VideoPlayerFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.record_player, container, false);
        initView(view);
        return  view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The "path_list" key holds a single file path; nothing plays when it is empty.
        String path = getBundle().getString("path_list");
        if(!TextUtils.isEmpty(path)) {
            if(getActivity() != null) {
                File file = new File(path);
                ((CommonActivity) getActivity()).updateTopBar(file.getName(), 0, null, 0, null);
            }
            play(path);
        }
    }

    private void play(final String path) {
        if(TextUtils.isEmpty(path)) {
            JL_Log.e(tag, "Path is empty.");
            return;
        }
        vIjkVideoView.setVideoPath(path);
        vIjkVideoView.start();
        // Listeners are set after start(); this relies on preparation finishing asynchronously
        // after they are in place.
        vIjkVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                //开始时间, 启动进度条更新
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PROGRESS, vIjkVideoView.getCurrentPosition(), 0));
                ibPlayPause.setImageResource(R.mipmap.ic_player_pause);
                vIjkVideoView.requestFocus();

                // The maximum is in whole seconds, matching the floored progress values.
                sbProgress.setMax(vIjkVideoView.getDuration()/1000);
                sbProgress.setProgress(0);
                tvCurrentTime.setText(mStartTime);
                JL_Log.e(tag, "path="+path);
                tvVideoEndTime.setText(TimeFormat.getTimeFormatValue((int)Math.floor(vIjkVideoView.getDuration()/1000f)));
            }
        });
        vIjkVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                if(null != mHandler) {
                    // Pending updates are dropped first, so the final update with the full
                    // duration is the last one and turns the icon back to play.
                    mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS, vIjkVideoView.getDuration(), 0), 200);
                }
                // Marking the finished video as paused lets the play button resume it from
                // mLastPauseTime.
                isPausing = true;
            }
        });
    }

    private boolean isPausing;
    /**
     * Position in ms to seek back to on resume; set by a pause or by a seek while paused.
     */
    private int mLastPauseTime;
    private boolean isPausing() {
        return isPausing;
    }

    /**
     * Pressing the button while neither playing nor paused, for example before preparation, does
     * nothing.
     */
    private void playOrPause() {
        if(vIjkVideoView.isPlaying()) { //播放中
            pauseVideo();
        } else if(isPausing()) { //暂停中
            onResumeVideo();
        } else {
            JL_Log.e(tag, "Cannot operation");
        }
    }

    private void pauseVideo() {
        if (vIjkVideoView.isPlaying() && vIjkVideoView.canPause()) {
            vIjkVideoView.pause();
            isPausing = true;
            mLastPauseTime = vIjkVideoView.getCurrentPosition();
            if(null != mHandler) {
                mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                mHandler.sendEmptyMessage(MSG_VIDEO_PAUSE);
            }
        }
    }

    private void onResumeVideo() {
        if (isPausing()) {
            // Seeks first so playback continues at the saved pause point or the spot the user
            // dragged to.
            vIjkVideoView.seekTo(mLastPauseTime);
            vIjkVideoView.start();
            isPausing = false;
            if(null != mHandler) {
                mHandler.sendEmptyMessage(MSG_VIDEO_RESUME);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PROGRESS, vIjkVideoView.getCurrentPosition(), 0));
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IjkMediaPlayer.loadLibrariesOnce(null);
        // Native libraries must be loaded before the video view creates an IjkMediaPlayer;
        // profileEnd in onDestroy closes this pairing.
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        vIjkVideoView.stopPlayback();
        vIjkVideoView.release(true);
        vIjkVideoView.stopBackgroundPlay();
        IjkMediaPlayer.native_profileEnd();
        // Unregistering stops the shared handler from sending callbacks to this destroyed
        // fragment.
        if(mHandlerFilter != null) {
            mHandlerManage.unregisterHandlerFilter(mHandlerFilter);
            mHandlerFilter = null;
        }
    }

    @Override
    public void updateTopBar() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only playback that onPause or the user paused; a video that never started is
        // left alone.
        if(isPausing()) {
            onResumeVideo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseVideo();
    }

    @Override
    public void initView(View view) {
        ibPlayerClose = view.findViewById(R.id.video_close);
        vIjkVideoView = view.findViewById(R.id.video_view);
        sbProgress = view.findViewById(R.id.video_player_progress);
        tvCurrentTime = view.findViewById(R.id.video_player_current_time);
        ibPlayPause = view.findViewById(R.id.play_pause);
        tvVideoEndTime = view.findViewById(R.id.video_player_total_time);
        ibFullScreen = view.findViewById(R.id.video_full);

        initHandler();

        ibFullScreen.setOnClickListener(this);
        ibPlayerClose.setOnClickListener(this);
        ibPlayPause.setOnClickListener(this);
        sbProgress.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    @Override
    public void initHandler() {
        // Registers only once, so repeated view creation does not add duplicate filters.
        if(null == mHandler) {
            mHandler = mHandlerManage.getMainHandler();
            mHandlerFilter = new HandlerManage.HandlerFilter();
            mHandlerFilter.addMessageCode(MSG_UPDATE_PROGRESS);
            mHandlerFilter.addMessageCode(MSG_VIDEO_PAUSE);
            mHandlerFilter.addMessageCode(MSG_VIDEO_RESUME);
            mHandlerFilter.setOnMessageCallback(mOnMessageCallback);
            mHandlerManage.registerHandlerFilter(mHandlerFilter);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == ibPlayerClose) { //关闭
            if(getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else if(v == ibPlayPause){ //播放/暂停
            playOrPause();
        } else if(v == ibFullScreen) { //全屏
        }
    }
}
