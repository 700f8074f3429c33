/*
 * Wraps an IjkMediaPlayer in a pair of states: the current state, which is what the player is
 * doing, and the target state, which is what the caller asked for. setVideoURI releases any old
 * player, builds a new one with codec and latency options and prepares it asynchronously. A
 * start() or seekTo() called before preparation finishes is stored and replayed by the prepared
 * callback. Player callbacks update both states and pass on to the caller's listeners, and
 * measuring shrinks the SurfaceView child to the video's shape once preparation reports its size.
 */
package com.jieli.camera168.ui.widget.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.jieli.camera168.tool.SystemHelper;
import com.jieli.camera168.util.JL_Log;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放控件
 * <p>
 * Plays a file path or a stream URI (tcp://127.0.0.1:port for the local SDP server, rtsp://...)
 * through an {@link IjkMediaPlayer}, on a SurfaceView child sized by the aspect ratio. The hard
 * codec setting ({@link SystemHelper#isUseHardCodec()}) chooses the player's "mediacodec" option;
 * {@link #setRealtime(boolean)} asks for low latency (no buffering, frame dropping) for live streams.
 */
public class IjkVideoView extends FrameLayout {
    private static final String TAG = "IjkVideoView";
    /** Aspect ratios: keep the picture's shape inside the view / fill the view. */
    public static final int AR_ASPECT_FIT_PARENT = 0;
    public static final int AR_MATCH_PARENT = 3;

    /**
     * Current-state values. Only PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED allow calls into
     * the player; see isInPlaybackState.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private SurfaceView mSurfaceView;
    private IMediaPlayer mMediaPlayer;
    private Uri mUri;
    private int mCurrentState = STATE_IDLE;
    /**
     * What the caller last requested. It lets a start() made before preparation take effect in
     * onPrepared.
     */
    private int mTargetState = STATE_IDLE;
    /**
     * Position in ms to seek to once prepared. 0 means none, so a pending seek to the very start
     * is not replayed.
     */
    private int mSeekWhenPrepared;
    private boolean mCanPause;
    private boolean isRealtime;
    private int mAspectRatio = AR_ASPECT_FIT_PARENT;
    private int mVideoWidth;
    private int mVideoHeight;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // The state becomes PREPARED before the caller's listener and the replays below run,
            // so seekTo and start see a playback state and act at once.
            mCurrentState = STATE_PREPARED;
            mCanPause = true;
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            // The video size is only known now, so layout runs again to fit the surface.
            requestLayout();
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            // The target also becomes completed, so nothing auto-starts later unless start() is
            // called again.
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            JL_Log.e(TAG, "Error: " + what + "," + extra + ", uri=" + mUri);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Returning true tells the player the error was handled. Without a caller listener,
            // false is returned.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    };

    public IjkVideoView(Context context) {
        super(context);
        init(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Only fit mode adjusts the size. With an unknown video size or a zero view size, the
        // surface fills the view. Products are taken as long so they cannot overflow int.
        if (mAspectRatio == AR_ASPECT_FIT_PARENT && mVideoWidth > 0 && mVideoHeight > 0 && width > 0 && height > 0) {
            // Compares the aspect ratios without dividing. Example: a 1000x1000 view with a
            // 1920x1080 video gives 1920*1000 > 1000*1080, so height becomes 1000*1080/1920 = 562
            // and width stays 1000.
            if ((long) mVideoWidth * height > (long) width * mVideoHeight) {
                height = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else {
                width = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
        }
        // The surface gets the exact fitted size, and its CENTER gravity places it in the middle
        // of the view.
        mSurfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /** @param aspectRatio {@link #AR_ASPECT_FIT_PARENT} or {@link #AR_MATCH_PARENT} */
    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
        // Measuring again makes the new mode apply right away.
        requestLayout();
    }

    /** Low-latency options for live streams; applies to the next video set. */
    public void setRealtime(boolean realtime) {
        // Read only in openVideo, so it affects only players created after this call.
        isRealtime = realtime;
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        mUri = uri;
        // Any pending seek belongs to the old video and is dropped.
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        if (mUri == null) {
            return;
        }
        // Passing false keeps the target state, so a start() asked for earlier still runs once the
        // new video is prepared.
        release(false);
        IjkMediaPlayer player = new IjkMediaPlayer();
        // 1 turns hardware decoding on, and 0 keeps software decoding.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec",
                SystemHelper.getInstance().isUseHardCodec() ? 1 : 0);
        // These options stop packet buffering and allow dropped frames, trading smoothness for
        // lower delay.
        if (isRealtime) {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
        }
        player.setOnPreparedListener(mPreparedListener);
        player.setOnCompletionListener(mCompletionListener);
        player.setOnErrorListener(mErrorListener);
        // Pausing and the video size stay off until onPrepared fills them in.
        mCanPause = false;
        mVideoWidth = 0;
        mVideoHeight = 0;
        mMediaPlayer = player;
        player.setDataSource(mUri.toString());
        player.prepareAsync();
        // Set after prepareAsync returns. Calls made before onPrepared see PREPARING and are
        // deferred.
        mCurrentState = STATE_PREPARING;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // Set even when the player is not ready, so onPrepared starts playback later.
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        // Also recorded when the player is not ready, which cancels a pending start.
        mTargetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public boolean canPause() {
        return mCanPause;
    }

    /** Position in ms. */
    public int getCurrentPosition() {
        // The player's long position is cast to int. The result is 0 when no playable player
        // exists.
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    /** Duration in ms, -1 while unknown. */
    public int getDuration() {
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            // A direct seek clears any stored seek, so onPrepared will not repeat it.
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    /**
     * Unlike release(false), this stops the player first and always clears the target state, so
     * nothing restarts on its own.
     */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            // reset then release frees the player. Both states stay untouched when no player
            // exists.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    /** Ends playback that would go on without the screen: this view keeps none past release. */
    public void stopBackgroundPlay() {
        release(true);
    }

    /** Paints the surface black, so the last picture does not stay after a stop. */
    public void clearSurfaceCanvas() {
        SurfaceHolder holder = mSurfaceView.getHolder();
        Surface surface = holder.getSurface();
        if (surface == null || !surface.isValid()) {
            return;
        }
        // lockCanvas can return null, so drawing and posting happen only when a canvas was
        // obtained.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * No player, or the idle, preparing or error state, means the player must not be called yet.
     */
    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }
}
