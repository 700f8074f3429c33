/*
 * Plays one video file in an IjkVideoView, with a seek bar, time labels, a play/pause button and a
 * full-screen toggle. intentTo passes the path in the intent; onCreate loads the native player
 * and, 300 ms later, play sets the path, starts playback and installs the prepared and completion
 * listeners. Progress is polled: each MSG_UPDATE_PROGRESS message updates the bar in whole seconds
 * and, while the video plays, schedules the next one 200 ms later. The isPausing, isCompleted and
 * mLastPauseTime fields are shared by the button, the seek bar and the lifecycle callbacks;
 * onPause pauses through pauseVideo and onResume resumes through onResumeVideo. Taps on the video
 * show or hide the top and bottom bars.
 */
package com.jieli.camera168.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.camera168.R;
import com.jieli.camera168.tool.HandlerManage;
import com.jieli.camera168.ui.base.BaseActivity;
import com.jieli.camera168.ui.widget.media.IjkVideoView;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.TimeFormat;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private static final String tag = "VideoActivity";

    /**
     * Each code is taken from HandlerManage.getFreeMessageCode when the class loads; the handler
     * compares them in order, so if two were equal only the first matching branch would run.
     */
    private static final int MSG_UPDATE_PROGRESS = HandlerManage.getFreeMessageCode();
    private static final int MSG_VIDEO_PAUSE = HandlerManage.getFreeMessageCode();
    private static final int MSG_VIDEO_RESUME = HandlerManage.getFreeMessageCode();
    private IjkVideoView vIjkVideoView;
    private ImageButton ibPlayerClose;
    private TextView tvCurrentTime;
    private SeekBar sbProgress;
    private TextView tvVideoEndTime;
    private ImageButton ibPlayPause;
    private ImageButton ibFullScreen;
    /**
     * Position in milliseconds that onResumeVideo seeks to; pauseVideo sets it, and so does a
     * seek-bar drop made while paused.
     */
    private int mLastPauseTime;
    private TextView tvTopBar;
    private LinearLayout llBottomBar;
    private int startX;
    private int startY;
    private static final String mStartTime = "00:00";
    /**
     * Distance in pixels (20 dp) a finger may move between down and up and still count as a tap.
     */
    private int threshold;
    private boolean isPausing;
    private boolean isCompleted;
    /**
     * Created on the main thread while the activity is built, so every message below updates views
     * on that thread. Returning false lets the handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                if (msg.what == MSG_UPDATE_PROGRESS) {
                    int position = msg.arg1;
                    // Only the completion listener sends the exact duration as arg1, so this is
                    // where the icon switches back to play at the end.
                    if (position == vIjkVideoView.getDuration()) {
                        ibPlayPause.setImageResource(R.mipmap.ic_player_play);
                    }
                    // arg1 is milliseconds and the bar counts whole seconds, e.g. 12750 ms becomes
                    // 12.
                    int nProgress = (int) Math.floor(position / 1000f);
                    sbProgress.setProgress(nProgress);
                    tvCurrentTime.setText(TimeFormat.getTimeFormatValue(nProgress));
                    // Polling ends by itself: once the video is paused or finished, isPlaying is
                    // false and nothing more is queued.
                    if (vIjkVideoView.isPlaying() && mHandler != null) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS, vIjkVideoView.getCurrentPosition(), 0), 200);
                    }
                } else if (msg.what == MSG_VIDEO_PAUSE) {
                    ibPlayPause.setImageResource(R.mipmap.ic_player_play);
                } else if (msg.what == MSG_VIDEO_RESUME) {
                    ibPlayPause.setImageResource(R.mipmap.ic_player_pause);
                    // Resets the label to 00:00; the update message that onResumeVideo sends right
                    // after replaces it with the real position.
                    tvCurrentTime.setText(mStartTime);
                }
            }
            return false;
        }
    });
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //拖动停止后恢复
            if (vIjkVideoView.isPlaying() || isPausing()) {
                int progress = seekBar.getProgress();
                vIjkVideoView.seekTo(progress * 1000);
                if (isPausing()) {
                    // Kept so the next resume starts from the drop point, not from where the pause
                    // happened.
                    mLastPauseTime = progress * 1000;
                }
                tvCurrentTime.setText(TimeFormat.getTimeFormatValue(progress));
            } else {
                // Before playback has started, or after a pause the player refused, the thumb
                // snaps back to the start.
                sbProgress.setProgress(0);
                tvCurrentTime.setText(mStartTime);
            }
        }
    };

    /**
     * Only the path extra is read here, in onCreate; an empty or missing path makes the activity
     * finish.
     */
    public static void intentTo(Context context, String path, String title) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("videoPath", path);
        intent.putExtra("videoTitle", title);
        context.startActivity(intent);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        ibPlayerClose = findViewById(R.id.video_close);
        vIjkVideoView = findViewById(R.id.video_view);
        sbProgress = findViewById(R.id.video_player_progress);
        tvCurrentTime = findViewById(R.id.video_player_current_time);
        ibPlayPause = findViewById(R.id.play_pause);
        tvVideoEndTime = findViewById(R.id.video_player_total_time);
        ibFullScreen = findViewById(R.id.video_full);
        tvTopBar = findViewById(R.id.player_top_bar);
        llBottomBar = findViewById(R.id.player_bottom_bar);

        ibFullScreen.setOnClickListener(this);
        ibPlayerClose.setOnClickListener(this);
        ibPlayPause.setOnClickListener(this);
        sbProgress.setOnSeekBarChangeListener(onSeekBarChangeListener);
        vIjkVideoView.setOnTouchListener(this);
        // Converted once here; onTouch compares raw pixel movement against it.
        threshold = CommonUtil.dp2px(this, 20);

        // The native player libraries must be loaded before the view creates its player;
        // native_profileEnd in onDestroy closes the profiling begun here.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        Intent intent = getIntent();
        final String video_path = intent.getStringExtra("videoPath");
        if (!TextUtils.isEmpty(video_path)) {
            // play runs 300 ms after creation, posted on mHandler, so the
            // removeCallbacksAndMessages in onDestroy cancels it if the activity closes first.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    play(video_path);
                }
            }, 300);
        } else {
            finish();
        }
    }

    private void play(final String path) {
        if (TextUtils.isEmpty(path)) {
            JL_Log.e(tag, "Path is empty.");
            return;
        }
        File file = new File(path);
        tvTopBar.setText(file.getName());
        vIjkVideoView.setVideoPath(path);
        vIjkVideoView.start();
        vIjkVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Starts the polling loop and sizes the bar in whole seconds: a 95300 ms video
                // gets max 95 and an end label built from 95.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PROGRESS,
                        vIjkVideoView.getCurrentPosition(), 0));
                ibPlayPause.setImageResource(R.mipmap.ic_player_pause);
                vIjkVideoView.requestFocus();
                sbProgress.setMax(vIjkVideoView.getDuration() / 1000);
                sbProgress.setProgress(0);
                tvCurrentTime.setText(mStartTime);
                JL_Log.e(tag, "path=" + path);
                tvVideoEndTime.setText(TimeFormat.getTimeFormatValue((int) Math.floor(vIjkVideoView.getDuration() / 1000f)));
            }
        });
        vIjkVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                if (mHandler != null) {
                    // Drops any pending poll and queues one last update carrying the full
                    // duration, so the bar reaches its end and the icon turns back to play.
                    mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS, vIjkVideoView.getDuration(), 0), 200);
                }
                // A finished video is treated as paused, so play/pause can restart it from
                // mLastPauseTime; onResume leaves it finished.
                isPausing = true;
                isCompleted = true;
            }
        });
    }

    private boolean isPausing() {
        return isPausing;
    }

    /**
     * Three cases: playing pauses, paused (also after completion) resumes, and anything else, such
     * as not yet prepared, only logs.
     */
    private void playOrPause() {
        if (vIjkVideoView.isPlaying()) {
            pauseVideo();
        } else if (isPausing()) {
            onResumeVideo();
        } else {
            JL_Log.e(tag, "Cannot operation");
        }
    }

    private void pauseVideo() {
        // The pending poll is removed so the bar and label freeze at the paused position.
        if (vIjkVideoView.isPlaying() && vIjkVideoView.canPause()) {
            vIjkVideoView.pause();
            isPausing = true;
            mLastPauseTime = vIjkVideoView.getCurrentPosition();

            if (mHandler != null) {
                mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                mHandler.sendEmptyMessage(MSG_VIDEO_PAUSE);
            }
        }
    }

    /**
     * After a completion, mLastPauseTime still holds the last pause or drop position, or 0 if
     * there was none, and playback restarts there.
     */
    private void onResumeVideo() {
        if (isPausing()) {
            vIjkVideoView.seekTo(mLastPauseTime);
            vIjkVideoView.start();
            isPausing = false;
            isCompleted = false;
            if (mHandler != null) {
                // Both messages are queued in this order, so the label reset is handled before the
                // first position update.
                mHandler.sendEmptyMessage(MSG_VIDEO_RESUME);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PROGRESS, vIjkVideoView.getCurrentPosition(), 0));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == ibPlayerClose) {
            onBackPressed();
        } else if (v == ibPlayPause) {
            playOrPause();
        } else if (v == ibFullScreen) {
            changeOrientation();
        }
    }

    private void changeOrientation() {
        // Any requested orientation other than portrait takes the else branch and switches to
        // portrait.
        int orientation = getRequestedOrientation();
        JL_Log.i(tag, "orientation " + orientation);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            vIjkVideoView.setAspectRatio(IjkVideoView.AR_MATCH_PARENT);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            ibFullScreen.setImageResource(R.mipmap.ic_exit_full_screen);
        } else {
            vIjkVideoView.setAspectRatio(IjkVideoView.AR_ASPECT_FIT_PARENT);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ibFullScreen.setImageResource(R.mipmap.ic_full_screen);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a video that was paused here, by onPause or the user, is resumed, not one that
        // never started or has played to its end.
        if (isPausing() && !isCompleted) {
            onResumeVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseVideo acts only while the video plays, so a finished or unstarted video keeps its
        // flags across onPause.
        pauseVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        JL_Log.e(tag, "onStop ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JL_Log.e(tag, "onDestroy ");
        // Teardown releases the player, then removes every queued message and the delayed play
        // runnable so none reach the released view.
        vIjkVideoView.stopPlayback();
        vIjkVideoView.release(true);
        vIjkVideoView.stopBackgroundPlay();
        IjkMediaPlayer.native_profileEnd();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = (int) x;
                startY = (int) y;
                break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(x - startX) > threshold || Math.abs(y - startY) > threshold) {
                    // isClick is set back to true after every up, so one drag suppresses only its
                    // own toggle.
                    isClick = false;
                }
                startX = 0;
                if (isClick) {
                    showOrHideBar();
                }
                isClick = true;
                v.performClick();
                break;
        }
        return true;
    }

    private boolean isClick = true;

    /**
     * Each bar flips on its own, so they stay in step only if they start with the same visibility.
     */
    private void showOrHideBar() {
        if (tvTopBar.getVisibility() == View.VISIBLE) {
            tvTopBar.setVisibility(View.GONE);
        } else {
            tvTopBar.setVisibility(View.VISIBLE);
        }

        if (llBottomBar.getVisibility() == View.VISIBLE) {
            llBottomBar.setVisibility(View.GONE);
        } else {
            llBottomBar.setVisibility(View.VISIBLE);
        }
    }
}
