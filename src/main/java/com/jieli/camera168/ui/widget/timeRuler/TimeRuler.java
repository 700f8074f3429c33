/*
 * Draws a horizontally scrolling time ruler for recorded video. It shows ticks, time labels, bars
 * for video files and a centre cursor, and in cut mode a trim range with three draggable handles.
 * The view is as wide as the ruler length plus one screen. measureWidth derives pxPerSecond from
 * that length, calcTimeToPositionX maps milliseconds to x, and onDraw lays the view out at a
 * negative left so that currentTimeMs sits at mid-screen. Pinch, buttons and mode changes pick a
 * level in mTimeRulerMarkMap and set a new layout width, and the next onMeasure reports the
 * result. Touch drags move the time or the cut handles, and every listener call is posted through
 * a main-looper Handler.
 */
package com.jieli.camera168.ui.widget.timeRuler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.camera168.R;
import com.jieli.camera168.model.FileInfo;
import com.jieli.camera168.tool.ClientManager;
import com.jieli.camera168.tool.DeviceInfoManager;
import com.jieli.camera168.tool.VideoRecord;
import com.jieli.camera168.util.JL_Log;
import com.jieli.camera168.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * State is split between workMode (real time, playback or cut, also changed whenever
 * setTimeRulerMapIndex or callbackRulerWorkModeChange runs) and mode (the current touch gesture);
 * many methods read both.
 */
public class TimeRuler extends View{

    private static String TAG = "TimeRuler";
    /**
     * 实时图传模式
     */
    public static final int MODE_REAL_TIME = 0;
    /**
     * 回放视频模式
     */
    public static final int MODE_PLAYBACK = 1;
    /**
     * 裁剪视频模式, 可以拖动裁剪框选定裁剪范围
     */
    public static final int MODE_CUT_VIDEO = 2;
    // 一些常量
    private static long ONE_MINUTE_IN_MS = 60 * 1000L;
    /**
     * ONE_HOUR_IN_MS is 3,600,000 and ONE_DAY_IN_MS is 86,400,000.
     */
    private static long ONE_HOUR_IN_MS = 60 * ONE_MINUTE_IN_MS;
    private static long ONE_DAY_IN_MS = 24 * ONE_HOUR_IN_MS;

    /**
     * These sizes are static but are assigned in init from each instance's context, so the last
     * TimeRuler built sets them for every instance.
     */
    private static int VIEW_HEIGHT;
    //刻度下面的数字大小
    private static int KEY_TICK_TEXT_SIZE;
    //刻度线的宽度
    private static int BIG_TICK_HALF_WIDTH;
    //短刻度的半宽
    private static int SMALL_TICK_HALF_WIDTH;

    //画笔
    private Paint mPaint;
    //画刻度
    private Paint mDrawScalePaint;
    //画文字的画笔
    private TextPaint mTextPaint;
    //画录像文件条
    private Paint mEventPaint;

    //整个尺子上的刻线色，文字颜色
    private int linesColor = Color.WHITE;
    private int textColor = Color.WHITE;
    //中间光标的颜色
    private int middleCursorColor = Color.RED;
    //时间尺背景颜色
    private int backgroundColor = Color.GRAY;
    //每秒的像素数
    private float pxPerSecond = 0;

    /**
     * Handle bitmaps are resized in init to the view height and drawn only by drawCutRange.
     */
    private Bitmap mCutLeftBmp;
    private Bitmap mCutRightBmp;
    private Bitmap mCutCenterBmp;

    /**
     * mViewWidth is the ruler length plus mScreenWidth, so mViewWidth - mScreenWidth, used
     * throughout, is the scrollable length in pixels.
     */
    private int mScreenWidth = 0; //屏幕宽度
    private int mViewWidth = 0; //view长度
    private int mViewHeight = 0; //view高度
    private int mViewLeft = 0;
    private int mViewTop = 0;
    private int mViewRight = 0;
    private int mViewBottom = 0;
    private int mScreenHeight = 0;

    private float mDensity = 0;

    //ui上的时间(ms)
    private long currentTimeMs = 0;
    //UI上所能显示的最小时间, 左边, 单位: ms
    private long minLeftTimeMs = 0;
    //UI上所能显示的最大时间, 右边, 单位: ms
    private long maxRightTimeMs = 0;
    //ui上的总时间(秒)，由最大最小时间计算得出
    private long totalTimeSec = 0;
    //是否未初始化
    private boolean notInit = true;
    //缩放后是否需要在onMeasure中回调缩放结束
    private boolean isScaleFinishPending = false;
    //是否显示中间光标
    private boolean middleCursorVisible = true;
    //录像文件列表
    private static List<FileInfo> mFileInfoList;
    //记录ruler可能出现的状态数据
    private Map<Integer, TimeRulerMark> mTimeRulerMarkMap = new HashMap<>();
    /**
     * Key into mTimeRulerMarkMap, from 0 (finest, 60 s per screen) to 5 (coarsest, 6 days per
     * screen); choosing 0 through setTimeRulerMapIndex also switches the ruler into cut mode.
     */
    private int timeRulerMapIndex = 0;

    /**
     * A single formatter whose pattern getTimeStringFromLong replaces on every call, so each label
     * is formatted with whatever pattern was applied just before it.
     */
    private SimpleDateFormat mTimeFormat;

    // assist for cut video
    private int cutRangeMin = 4;
    /**
     * Both values are in seconds; handleMoveEvent and getOffset halve them, so each side of the
     * cut stays between 2 s and 15 s from the centre.
     */
    private int cutRangeMax = 30;

    /**
     * All three cut values use 0 to mean "no cut range"; drawing, hit testing and callbacks need
     * all three above 0 and left below right.
     */
    private long mCutLeftTimeMs;
    private long mCutCenterTimeMs;
    private long mCutRightTimeMs;
    /**
     * NONE and ZOOM let onDraw recentre the view on currentTimeMs; DRAG and the CUT modes leave
     * positioning to handleMoveEvent.
     */
    private int mode = NONE;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int CUT_LEFT = 3;
    private static final int CUT_RIGHT = 4;
    private static final int CUT_CENTER = 5;

    /**
     * Raw screen coordinates of the previous touch event, used for per-event deltas.
     */
    private float lastX, lastY;
    private ScaleGestureDetector mGestureDetector;
    private OnTimeRulerMoveListener mOnTimeRulerMoveListener;
    private OnTimeRulerScaleListener mOnTimeRulerScaleListener;
    private OnCutValueListener mOnCutValueListener;

    private int workMode = MODE_REAL_TIME;

    /**
     * Listener calls are posted to the main looper, so they run after the current measure, draw or
     * touch handling has finished.
     */
    private Handler mUIHandler;

    /**
     * Type 0 calls report movement while dragging, and finish calls come from handleUpEvent once
     * the final time is settled.
     */
    public interface OnTimeRulerMoveListener {
        void onRulerMove(long leftMs, long centerMs, long rightMs);
        void onRulerMoveFinish(long leftMs, long centerMs, long rightMs);
    }

    /**
     * Scale calls come from measureWidth (ongoing) and onMeasure (finished); mode changes come
     * from callbackRulerWorkModeChange.
     */
    public interface OnTimeRulerScaleListener {
        void onRulerScale(long leftMs, long centerMs, long rightMs);
        void onRulerScaleFinish(long leftMs, long centerMs, long rightMs);
        void onRulerWorkModeChange(int mode);
    }

    public TimeRuler(Context context) {
        this(context, null);
    }

    public TimeRuler(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeRuler(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init values
        init(attrs);
    }

    //初始化一些展示数据
    private void init(AttributeSet attrs){
        //获取屏幕信息
        float[] resolution = TimeRulerUtil.getScreenResolution(getContext());
        // Index 0 is width, 1 is height and 2 is density; without a result they stay 0.
        if (resolution != null){
            mScreenWidth = (int) resolution[0];
            mScreenHeight = (int) resolution[1];
            mDensity = resolution[2];
        }

        // Handler bound to the main looper so callbacks reach listeners on the UI thread.
        mUIHandler = new Handler(getContext().getMainLooper());

        //用于绘制时格式化时间
        mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        backgroundColor = getContext().getResources().getColor(R.color.bg_time_view);
        // Height, label size and tick widths are converted from dp/sp once here.
        VIEW_HEIGHT = TimeRulerUtil.dp2px(getContext(), 60);
        KEY_TICK_TEXT_SIZE = TimeRulerUtil.sp2px(getContext(), 10);
        BIG_TICK_HALF_WIDTH = TimeRulerUtil.dp2px(getContext(), 2);
        SMALL_TICK_HALF_WIDTH = TimeRulerUtil.dp2px(getContext(), 1);

        //创建画笔，并设置好相应的属性
        mPaint = new Paint();

        mTextPaint = new TextPaint();
        mTextPaint.setColor(textColor);
        mTextPaint.setTextSize(KEY_TICK_TEXT_SIZE);

        mDrawScalePaint = new Paint();
        mDrawScalePaint.setAntiAlias(true);
        mDrawScalePaint.setStyle(Paint.Style.FILL);
        mDrawScalePaint.setColor(linesColor);
        mDrawScalePaint.setStrokeWidth(BIG_TICK_HALF_WIDTH);

        mEventPaint = new Paint();
        mEventPaint.setAntiAlias(true);
        mEventPaint.setStyle(Paint.Style.FILL);

        // The default range runs from 7 days before to 3 hours after the moment of creation, so
        // totalTimeSec is 604,800.
        currentTimeMs = System.currentTimeMillis();
        maxRightTimeMs = currentTimeMs + 3 * ONE_HOUR_IN_MS;
        minLeftTimeMs = maxRightTimeMs - 7 * ONE_DAY_IN_MS;
        totalTimeSec = (maxRightTimeMs - minLeftTimeMs) / 1000;
        // mViewWidth is still 0 here, so this gives (0 - mScreenWidth) / totalTimeSec;
        // measureWidth sets the real value once the view is measured.
        pxPerSecond = (float) (mViewWidth - mScreenWidth) / totalTimeSec;

        // The mark map must be built after totalTimeSec, since each level's view length depends on
        // it; index 3 shows 6 hours per screen, and with workMode still MODE_REAL_TIME that call
        // only sets the index.
        initTimeRulerMarkMap();
        setTimeRulerMapIndex(3);

        Bitmap cut_left = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_time_range_left);
        Bitmap cut_right = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_time_range_right);
        Bitmap cut_center = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_time_range_center);
        // The handles are scaled so their height matches VIEW_HEIGHT, e.g. 60 dp over 40 dp gives
        // 1.5.
        float scale = (float) VIEW_HEIGHT / cut_left.getHeight();
        // When scale is not positive the handle bitmaps are not created and the cut centre is not
        // set.
        if (scale > 0) {
            mCutLeftBmp = TimeRulerUtil.scaleBitmap(cut_left, scale);
            mCutRightBmp = TimeRulerUtil.scaleBitmap(cut_right, scale);
            mCutCenterBmp = TimeRulerUtil.scaleBitmap(cut_center, scale);
            // No file list exists yet, so findSelectedFile returns null and the cut values are
            // reset to 0.
            setCutCenterTimeMs(currentTimeMs);
        }

        // Pinch zoom changes the width on each onScale; onScaleEnd only raises
        // isScaleFinishPending so the finished callback is sent after the final width has been
        // measured.
        mGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event and is applied to the current
                // width, so successive events compound.
                scaleTimeRulerByFactor(detector.getScaleFactor(), false);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                isScaleFinishPending = true;
            }
        });
    }

    /**
     * Returns the ruler length in pixels at which one screen width covers oneScreenInSec seconds.
     * For example, 1080 px, 604,800 s and 3600 s per screen gives 1080 * 604800 / 3600 = 181,440
     * px. The product is computed in long before the int cast; 0 or less gives 0.
     */
    private int calcViewLength(int oneScreenInSec){
        if(oneScreenInSec <= 0){
            return 0;
        }
        return (int) (mScreenWidth * totalTimeSec / oneScreenInSec);
    }

    /**
     * Builds six zoom levels, each with seconds per screen, the interval of labelled long ticks,
     * the interval of short ticks, the label pattern and the resulting view length. It must run
     * again whenever totalTimeSec changes, as initTimeRulerRange does.
     */
    private void initTimeRulerMarkMap() {
        TimeRulerMark timeRulerMark = new TimeRulerMark();
        timeRulerMark.setOneScreenInSec(60);
        timeRulerMark.setKeyMarkInSec(10);
        timeRulerMark.setMinMarkInSec(1);
        timeRulerMark.setDateFormat("HH:mm:ss");
        timeRulerMark.setViewLength(calcViewLength(timeRulerMark.getOneScreenInSec()));
        mTimeRulerMarkMap.put(0, timeRulerMark);

        timeRulerMark = new TimeRulerMark();
        timeRulerMark.setOneScreenInSec(600);
        timeRulerMark.setKeyMarkInSec(60);
        timeRulerMark.setMinMarkInSec(6);
        timeRulerMark.setDateFormat("HH:mm");
        timeRulerMark.setViewLength(calcViewLength(timeRulerMark.getOneScreenInSec()));
        mTimeRulerMarkMap.put(1, timeRulerMark);

        timeRulerMark = new TimeRulerMark();
        timeRulerMark.setOneScreenInSec(3600);
        timeRulerMark.setKeyMarkInSec(600);
        timeRulerMark.setMinMarkInSec(60);
        timeRulerMark.setDateFormat("HH:mm");
        timeRulerMark.setViewLength(calcViewLength(timeRulerMark.getOneScreenInSec()));
        mTimeRulerMarkMap.put(2, timeRulerMark);

        timeRulerMark = new TimeRulerMark();
        timeRulerMark.setOneScreenInSec(21600);
        timeRulerMark.setKeyMarkInSec(3600);
        timeRulerMark.setMinMarkInSec(300);
        timeRulerMark.setDateFormat("HH:mm");
        timeRulerMark.setViewLength(calcViewLength(timeRulerMark.getOneScreenInSec()));
        mTimeRulerMarkMap.put(3, timeRulerMark);

        timeRulerMark = new TimeRulerMark();
        timeRulerMark.setOneScreenInSec(86400);
        timeRulerMark.setKeyMarkInSec(21600);
        timeRulerMark.setMinMarkInSec(1800);
        timeRulerMark.setDateFormat("HH:mm");
        timeRulerMark.setViewLength(calcViewLength(timeRulerMark.getOneScreenInSec()));
        mTimeRulerMarkMap.put(4, timeRulerMark);

        timeRulerMark = new TimeRulerMark();
        // 518,400 s, six days per screen, with one long tick per day labelled by month and day.
        timeRulerMark.setOneScreenInSec(86400 * 6);
        timeRulerMark.setKeyMarkInSec(86400);
        timeRulerMark.setMinMarkInSec(7200);
        timeRulerMark.setDateFormat("MM.dd");
        timeRulerMark.setViewLength(calcViewLength(timeRulerMark.getOneScreenInSec()));
        mTimeRulerMarkMap.put(5, timeRulerMark);
    }

    /**
     * Height is always VIEW_HEIGHT whatever the spec; width comes from measureWidth, which also
     * refreshes pxPerSecond.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        mViewHeight = VIEW_HEIGHT;
        setMeasuredDimension(measureWidth(widthMeasureSpec), VIEW_HEIGHT);
        // The scale-finish callback is sent here because the new width and pxPerSecond are only
        // known once measureWidth has run.
        if(isScaleFinishPending){
            isScaleFinishPending = false;
            callbackRulerScaleEvent(1, getScreenLeftTimeMs(), getCurrentTimeMs(), getScreenRightTimeMs());
        }
    }

    /**
     * 计算宽度
     * @param measureSpec 传入值
     * @return AT_MOST, EXACTLY 时为传入宽度加屏幕宽度, 否则为默认宽度
     */
    private int measureWidth(int measureSpec) {
        // specSize is the ruler length from the layout params set by the scaling methods, and one
        // screen width is added so half a screen of margin lies on each side of the range. For
        // example, 181,440 px over 604,800 s gives 0.3 px/s. In UNSPECIFIED mode the suggested
        // minimum width is returned and pxPerSecond and mViewWidth are left unchanged. Each
        // measure posts an ongoing scale callback.
        int specModel = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int defaultWidth = getSuggestedMinimumWidth(); //默认宽度
        switch (specModel) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                int range = specSize;
                defaultWidth = range + mScreenWidth;
                pxPerSecond = (float) range / totalTimeSec; // update pps
                mViewWidth = defaultWidth;
                callbackRulerScaleEvent(0, getScreenLeftTimeMs(), getCurrentTimeMs(), getScreenRightTimeMs());
                break;
        }
        return defaultWidth;
    }

    /**
     * 记录布局位置
     * @param changed 是否已改变
     * @param l 左
     * @param t 上
     * @param r 右
     * @param b 下
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The laid-out bounds are the starting point for the DRAG branch of handleMoveEvent, which
        // shifts them by each finger delta.
        mViewLeft = l;
        mViewTop = t;
        mViewRight = r;
        mViewBottom = b;
        super.onLayout(changed, l, t, r, b);

    }

    //传入file list
    public void setFileInfoList(List<FileInfo> fileInfoList, boolean isInvalidate){
        // The list is kept in a static field, so it is shared by every TimeRuler; the reference is
        // stored as given.
        this.mFileInfoList = fileInfoList;

        if (isInvalidate) {
            invalidate(); //只是刷新ui
        }
    }

    public List<FileInfo> getFileInfoList() {
        return mFileInfoList;
    }

    //初始化时间尺起始值
    public void initTimeRulerRange(long queryStartTimeMs, long queryEndTimeMs, long showTimeMs){
        // Sets the visible range and current time, places the cut range (which needs the file list
        // already set), recomputes totalTimeSec, rebuilds the level lengths from it and finally
        // resizes to level 2.
        this.minLeftTimeMs = queryStartTimeMs;
        this.maxRightTimeMs = queryEndTimeMs;
        this.currentTimeMs = showTimeMs;
        setCutCenterTimeMs(currentTimeMs);
        // Integer division drops any sub-second remainder of the range.
        totalTimeSec = (maxRightTimeMs - minLeftTimeMs) / 1000;
        initTimeRulerMarkMap();
        resetToStandardWidth(); //根据total sec初始化宽度
    }

    //更新裁剪范围
    public void updateCutVideoRange(long cutLeftTimeMs, long cutCenterTimeMs, long cutRightTimeMs){
        // Values are stored as given; drawing and callbacks later ignore them unless all are above
        // 0 and left is below right.
        this.mCutLeftTimeMs = cutLeftTimeMs;
        this.mCutCenterTimeMs = cutCenterTimeMs;
        this.mCutRightTimeMs = cutRightTimeMs;

        invalidate();
    }

    // 此为毫秒
    public void setCurrentTimeMs(long currentTimeMs){
        // Outside cut mode the cut range follows the new time; in cut mode it stays where it was.
        this.currentTimeMs = currentTimeMs;
        if (workMode != MODE_CUT_VIDEO) {
            setCutCenterTimeMs(currentTimeMs);
        }
        invalidate();
    }

    public long getCurrentTimeMs() {
        return currentTimeMs;
    }

    /**
     * Only records the level and adjusts the work mode, without resizing. Level 0 switches to cut
     * mode and, when a valid range exists, posts the left, right and centre values as finished;
     * any other level while in cut mode posts a switch back to playback.
     */
    public void setTimeRulerMapIndex(int timeRulerMapIndex) {
        this.timeRulerMapIndex = timeRulerMapIndex;
        if (timeRulerMapIndex == 0) {
            callbackRulerWorkModeChange(MODE_CUT_VIDEO);
            if (mCutLeftTimeMs > 0 && mCutRightTimeMs > 0 && mCutCenterTimeMs > 0 && mCutLeftTimeMs < mCutRightTimeMs) {
                callbackCutValueEvent(1, 1, mCutLeftTimeMs);
                callbackCutValueEvent(1, 2, mCutRightTimeMs);
                callbackCutValueEvent(1, 0, mCutCenterTimeMs);
            }
        } else if (workMode == MODE_CUT_VIDEO) {
            callbackRulerWorkModeChange(MODE_PLAYBACK);
        }
    }

    public int getTimeRulerMapIndex() {
        return timeRulerMapIndex;
    }

    /**
     * 时间尺上当前显示的最小时间(左), 单位: ms
     */
    public long getMinLeftTimeMs() {
        return minLeftTimeMs;
    }

    /**
     * 时间尺上当前显示的最大时间(右), 单位: ms
     */
    public long getMaxRightTimeMs() {
        return maxRightTimeMs;
    }

    public long getCutCenterTimeMs() {
        return mCutCenterTimeMs;
    }

    public long getCutLeftTimeMs() {
        return mCutLeftTimeMs;
    }

    public long getCutRightTimeMs() {
        return mCutRightTimeMs;
    }

    //判断视频是否可剪辑
    public boolean isVideoEditable() {
        // Only cut mode can be editable. It is true when there is no file list, or when the cut's
        // right edge is no later than the end of the first list entry; for example, an end at
        // 10:00:30 and a right edge at 10:00:28 gives true.
        if (workMode == MODE_CUT_VIDEO) {
            //裁剪右值不能超过第一个文件的结束时间
            return mFileInfoList == null || mFileInfoList.size() <= 0 || mCutRightTimeMs <= mFileInfoList.get(0).getEndTime().getTimeInMillis();
        }
        return false;
    }

    /**
     * Inside a video file, the first placement (centre 0) makes a 10 s range around currentTimeMs
     * rather than around the argument. Later placements shift all three values by the same delta:
     * centre 100,000 to 103,000 moves left from 95,000 to 98,000. Outside any file, the values are
     * kept with an error log while dragging the centre or in cut mode, and are otherwise cleared
     * to 0, which hides the range.
     */
    private void setCutCenterTimeMs(long cutCenterTimeMs) {
        FileInfo cutFileInfo = findSelectedFile(cutCenterTimeMs);
        if (cutFileInfo != null) {
            if (mCutCenterTimeMs == 0) {
                mCutCenterTimeMs = cutCenterTimeMs;
                mCutLeftTimeMs = currentTimeMs - 5 * 1000L;
                mCutRightTimeMs = currentTimeMs + 5 * 1000L;
            } else {
                long detaTime = cutCenterTimeMs - mCutCenterTimeMs;
                mCutCenterTimeMs = cutCenterTimeMs;
                mCutLeftTimeMs += detaTime;
                mCutRightTimeMs += detaTime;
            }
        } else {
            if (mode == CUT_CENTER || workMode == MODE_CUT_VIDEO) {
                JL_Log.e(TAG, "setCutCenterTimeMs failed");
            } else {
                mCutCenterTimeMs = 0;
                mCutLeftTimeMs = 0;
                mCutRightTimeMs = 0;
            }
        }
    }

    //更改ruler工作模式
    public void changeWorkMode(int workMode) {
        // Repeating the current mode does nothing; -1 keeps the current time.
        if (workMode == this.workMode) {
            return;
        }
        // -1 表示不指定时间
        changeWorkMode(workMode, -1);
    }

    /**
     * @param workMode      工作模式,
     *                      MODE_REAL_TIME: ruler变到标准宽度, 设置currentTimeMs于当前系统时间
     *                      MODE_PLAYBACK: ruler变到标准宽度, 无文件时设置currentTimeMs于当前系统时间
     *                      MODE_CUT_VIDEO : 无文件时同MODE_REAL_TIME,
     *                      有文件时 -> 更新裁剪框的时间值, 切换至最精细的刻度
     * @param currentTimeMs 当前时间, 大于0时生效
     */
    public void changeWorkMode(int workMode, long currentTimeMs) {
        //保证只有三种模式
        if (workMode < 0 || workMode >= 3) {
            // Only MODE_REAL_TIME, MODE_PLAYBACK and MODE_CUT_VIDEO (0 to 2) are accepted.
            return;
        }
        this.workMode = workMode;
        // The width change below goes through setLayoutParams, so the pending flag makes the next
        // onMeasure report a scale finish with the new bounds.
        isScaleFinishPending = true;//为了能够回调Ruler更改状态的消息
        callbackRulerWorkModeChange(workMode);
        switch (workMode) {
            case MODE_REAL_TIME:
                resetToStandardWidth();
                setCurrentTimeMs(System.currentTimeMillis());
                break;
            case MODE_PLAYBACK:
                // Playback keeps the current time when files exist and jumps to now when there are
                // none.
                if (mFileInfoList == null || mFileInfoList.size() <= 0) {
                    resetToStandardWidth();
                    setCurrentTimeMs(System.currentTimeMillis());
                } else {
                    resetToStandardWidth();
                }
                break;
            case MODE_CUT_VIDEO:
                if (mFileInfoList == null || mFileInfoList.size() <= 0) {
                    resetToStandardWidth();
                    setCurrentTimeMs(System.currentTimeMillis());
                } else {
                    // In cut mode with files, a positive argument replaces the time; if that time
                    // is in no video file, it is moved to 6 s before the end of the first list
                    // entry, so a fresh ±5 s range ends 1 s before that end.
                    if (currentTimeMs > 0) {
                        this.currentTimeMs = currentTimeMs;
                    }
                    FileInfo fileInfo = findSelectedFile(this.currentTimeMs);
                    if (fileInfo == null) {
                        this.currentTimeMs = mFileInfoList.get(0).getEndTime().getTimeInMillis() - 6000;
                    }
                    setCutCenterTimeMs(this.currentTimeMs);//更新裁剪框的时间值
                    // Selecting level 0 posts cut mode and the cut values; the width is then set
                    // to the finest level's length.
                    setTimeRulerMapIndex(0);
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.width = mTimeRulerMarkMap.get(timeRulerMapIndex).getViewLength();
                    setLayoutParams(params);
                }
                break;
        }
    }

    //重置到标准宽度
    public void resetToStandardWidth() {
        // Level 2 shows one hour per screen; if workMode is still cut mode, setTimeRulerMapIndex
        // also posts a switch to playback.
        setTimeRulerMapIndex(2);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = mTimeRulerMarkMap.get(timeRulerMapIndex).getViewLength();
        setLayoutParams(params);
    }

    /**
     * Midpoint of two levels' lengths; the int sum is halved by integer division before it becomes
     * a float.
     */
    private float getAverageWidthForTwoCriterion(int index1, int index2){
        return (mTimeRulerMarkMap.get(index1).getViewLength() + mTimeRulerMarkMap.get(index2).getViewLength()) / 2;
    }

    /**
     * 按比例缩放时间尺, 根据新宽度选择对应的刻度等级, 最后通过setLayoutParams更改宽度
     * @param scaleFactor 缩放比例
     * @param isCallback 是否在下次onMeasure中回调缩放结束
     */
    public void scaleTimeRulerByFactor(float scaleFactor, boolean isCallback){
        // The new width is the current scrollable length times the factor, and the level whose
        // midpoint band contains it is chosen; lengths fall as the index rises. With 1080 px over
        // 7 days the lengths are 10,886,400, 1,088,640, 181,440, 30,240, 7,560 and 1,260 px, so
        // 217,728 px (181,440 × 1.2) lies between the midpoints 635,040 and 105,840 and selects
        // level 2. Inside the bands the width is kept as computed, so zoom is continuous.
        int newWidth = (int) ((mViewWidth - mScreenWidth) * scaleFactor);
        // Above level 0's length the width is capped there; like any choice of level 0, this puts
        // the ruler into cut mode.
        if(newWidth > mTimeRulerMarkMap.get(0).getViewLength()){//超过最大宽度
            setTimeRulerMapIndex(0);
            newWidth = mTimeRulerMarkMap.get(0).getViewLength();
        }else if(newWidth <= mTimeRulerMarkMap.get(0).getViewLength() && newWidth >= getAverageWidthForTwoCriterion(0, 1)){
            setTimeRulerMapIndex(0);
        }else if(newWidth < getAverageWidthForTwoCriterion(0, 1) && newWidth >= getAverageWidthForTwoCriterion(1, 2)){
            setTimeRulerMapIndex(1);
        }else if(newWidth < getAverageWidthForTwoCriterion(1, 2) && newWidth >= getAverageWidthForTwoCriterion(2, 3)){
            setTimeRulerMapIndex(2);
        }else if(newWidth < getAverageWidthForTwoCriterion(2, 3) && newWidth >= getAverageWidthForTwoCriterion(3, 4)){
            setTimeRulerMapIndex(3);
        }else if(newWidth < getAverageWidthForTwoCriterion(3, 4) && newWidth >= getAverageWidthForTwoCriterion(4, 5)){
            setTimeRulerMapIndex(4);
        }else if(newWidth < getAverageWidthForTwoCriterion(4, 5) && newWidth >= mTimeRulerMarkMap.get(5).getViewLength()){
            setTimeRulerMapIndex(5);
        }else if(newWidth < mTimeRulerMarkMap.get(mTimeRulerMarkMap.size() - 1).getViewLength()){//小于最小宽度
            setTimeRulerMapIndex(mTimeRulerMarkMap.size() - 1);
            newWidth = mTimeRulerMarkMap.get(mTimeRulerMarkMap.size() - 1).getViewLength();
        }

        // Pinch calls pass false because onScaleEnd sets the flag once at the end of the gesture.
        if (isCallback) {
            isScaleFinishPending = true;
        }

        //更新宽度，下一步由onMeasure()处理
        ViewGroup.LayoutParams paras =  getLayoutParams();
        paras.width = newWidth;
        setLayoutParams(paras);
    }

    //根据按钮来缩放进度尺, 比较当前宽度与当前等级的宽度:
    //1.相等: 放大取上一等级, 缩小取下一等级
    //2.当前宽度较大: 放大取上一等级, 缩小保持当前等级
    //3.当前宽度较小: 放大保持当前等级, 缩小取下一等级
    public void scaleByPressButton(boolean isEnlargeAction){
        //当前等级的宽度
        int stateMaxRange = mTimeRulerMarkMap.get(timeRulerMapIndex).getViewLength();
        //当前可移动的宽度
        int controlViewRange = mViewWidth - mScreenWidth;

        // At level 2 with the width exactly 181,440, enlarging goes to level 1 and shrinking to
        // level 3. When the width lies between levels, the step toward it only settles on the
        // nearer level. Enlarging at level 0 gives -1 and is skipped here; shrinking at level 5
        // gives 6, which changeScaleMode rejects.
        int changeTimeLineIndex;
        if(controlViewRange == stateMaxRange){
            changeTimeLineIndex = isEnlargeAction ? timeRulerMapIndex - 1 : timeRulerMapIndex + 1;
        }else if(controlViewRange > stateMaxRange){
            changeTimeLineIndex = isEnlargeAction ? timeRulerMapIndex - 1 : timeRulerMapIndex;
        }else {
            changeTimeLineIndex = isEnlargeAction ? timeRulerMapIndex : timeRulerMapIndex + 1;
        }

        if(changeTimeLineIndex != -1){
            changeScaleMode(changeTimeLineIndex);
        }

    }

    /**
     * Indexes outside the map are ignored; a valid index snaps the width to that level's exact
     * length and flags a scale-finish callback.
     */
    private void changeScaleMode(int changeTimeLineIndex) {
        if (changeTimeLineIndex >= 0 && changeTimeLineIndex < mTimeRulerMarkMap.size()) {
            //更新ruler
            setTimeRulerMapIndex(changeTimeLineIndex);
            //拿到目标长度
            int targetWidth = mTimeRulerMarkMap.get(changeTimeLineIndex).getViewLength();

            isScaleFinishPending = true;

            ViewGroup.LayoutParams paras =  getLayoutParams();
            paras.width = targetWidth;
            setLayoutParams(paras);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // ZONE_OFFSET is the raw offset from UTC without DST_OFFSET; it aligns ticks and labels to
        // local time.
        long zoneMs = Calendar.getInstance().get(Calendar.ZONE_OFFSET); //时区偏移(ms)

        //根据不同的状态获取短线与长线的间隔
        int minMarkTimes = mTimeRulerMarkMap.get(timeRulerMapIndex).getMinMarkInSec();//短线间隔
        int keyMarkTimes = mTimeRulerMarkMap.get(timeRulerMapIndex).getKeyMarkInSec();//长线间隔
        // The search starts one short interval left of the screen's left time, in local seconds,
        // and finds the first multiple of the short interval. With a local second of 1000 and a
        // 300 s interval it starts at 700 and stops at 900, which is converted back to UTC. If
        // none is found before the right bound, the current time is used.
        long tickPositionLeftSec = getScreenLeftTimeMs() / 1000;//屏幕左边显示的时间秒值
        long tickPositionLeftSecHasRemainder = tickPositionLeftSec - minMarkTimes + zoneMs / 1000;//秒
        long tickPositionRightSec = getScreenRightTimeMs() / 1000;//屏幕右边显示的时间秒值
        tickPositionRightSec = tickPositionRightSec + minMarkTimes + zoneMs / 1000;//秒
        long drawBigTickPositionStartSec = -1;//-> 在接下来的循环计算出
        for(long posi = tickPositionLeftSecHasRemainder; posi <= tickPositionRightSec; posi++){
            if(posi % minMarkTimes == 0){
                //找到第一个能被短线间隔整除的(本地)时间
                drawBigTickPositionStartSec = posi - zoneMs / 1000;//秒
                break;
            }
        }
        //未找到时使用当前时间
        drawBigTickPositionStartSec = drawBigTickPositionStartSec == -1 ? (currentTimeMs / 1000) : drawBigTickPositionStartSec;

        //刻度尺
        drawScale(canvas, drawBigTickPositionStartSec, zoneMs / 1000, minMarkTimes, keyMarkTimes);

        //文件信息
        drawFileEvents(canvas, drawBigTickPositionStartSec, minMarkTimes);

        //中间光标
        drawMiddleCursor(canvas);

        // 显示剪辑范围
        drawCutRange(canvas);

        //重新定位，使当前时间处于屏幕中间
        if(mode == ZOOM || mode == NONE) {
            //当前时间距离最小显示时间的像素大小
            int leftToMinSec = Math.round((currentTimeMs - minLeftTimeMs) / 1000f * pxPerSecond);
            layout(0 - leftToMinSec, mViewTop, mViewWidth - leftToMinSec, mViewBottom);
        }
    }

    //画刻度尺
    private void drawScale(Canvas canvas,
                           long drawBigTickPositionStartSec,
                           long relativeTimeSec,
                           int minMarkTimes,
                           int keyMarkTimes){
        //一屏的短线格数
        int minBigTicks = (int) (mScreenWidth / pxPerSecond / minMarkTimes);
        minBigTicks = minBigTicks + 2;
        int minBigTicksLeft = 0 - minBigTicks / 2;
        int minBigTicksRight = minBigTicks * 3 / 2;
        // The background is filled only across this tick span, not across the whole view.
        float drawBigTickPositionStartX = calcTimeToPositionX((drawBigTickPositionStartSec + minBigTicksLeft * minMarkTimes) * 1000L);
        float drawBigTickPositionEndX = calcTimeToPositionX((drawBigTickPositionStartSec + minBigTicksRight * minMarkTimes) * 1000L);
        mPaint.setColor(backgroundColor);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        float top = 0;
        float bottom = mViewHeight;
        canvas.drawRect(new RectF(drawBigTickPositionStartX, top, drawBigTickPositionEndX, bottom), mPaint);

        // Tick lines end above the label row, leaving room for text below.
        float basicLineY = mViewHeight - KEY_TICK_TEXT_SIZE - BIG_TICK_HALF_WIDTH;
        for(int vIndex = minBigTicksLeft; vIndex <= minBigTicksRight; vIndex++){
            long tickPositionSec = drawBigTickPositionStartSec + vIndex * minMarkTimes; //刻度的时间(秒)
            // Long or short is chosen in local time: a tick whose local second is a multiple of
            // keyMarkTimes is long and labelled, and one on a multiple of only minMarkTimes is
            // short.
            long tickPositionSecHasTimeZone = tickPositionSec + relativeTimeSec;//加上时区偏移的秒数
            long tickPositionMillis = tickPositionSec * 1000;
            float tickPositionStartX = calcTimeToPositionX(tickPositionMillis);
            //是否为长的线
            if(tickPositionSecHasTimeZone % keyMarkTimes == 0){
                float tickPositionStartY = mViewHeight * 0.25f;

                canvas.drawLine(tickPositionStartX, tickPositionStartY, tickPositionStartX, basicLineY, mDrawScalePaint);

                //绘制刻度文字
                String timeString = getTimeStringFromLong(mTimeRulerMarkMap.get(timeRulerMapIndex).getDateFormat(), tickPositionMillis);
                // The label is centred on its tick by subtracting half its measured width; its
                // baseline sits BIG_TICK_HALF_WIDTH above the bottom.
                canvas.drawText(timeString, tickPositionStartX - mTextPaint.measureText(timeString) / 2f, mViewHeight - BIG_TICK_HALF_WIDTH, mTextPaint);

            //是否为短的线
            }else if(tickPositionSecHasTimeZone % minMarkTimes == 0){
                float tickPositionStartY = mViewHeight * 0.5f;
                canvas.drawLine(tickPositionStartX, tickPositionStartY, tickPositionStartX, basicLineY, mDrawScalePaint);
            }
        }
    }

    //画中间的游标
    private void drawMiddleCursor(Canvas canvas) {
        // The triangle is 4 × BIG_TICK_HALF_WIDTH wide and √3/2 of that tall (equilateral); at 6
        // px that is 24 px wide and about 20.8 px tall.
        if (middleCursorVisible) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
            mPaint.setColor(middleCursorColor);
            int triangleWidth = BIG_TICK_HALF_WIDTH * 4;//游标的宽度，是刻度线宽度的两倍
            // The cursor is drawn at currentTimeMs's position inside the view; after onDraw's
            // re-layout that position is mid-screen.
            float middleX = calcTimeToPositionX(currentTimeMs); // 计算currentTime在Ruler中的位置;
            float critLeft = middleX - triangleWidth / 2;
            //绘制倒三角
            Path path = new Path();
            path.moveTo(critLeft, 0);
            path.lineTo(critLeft + triangleWidth, 0);
            float triangleHeight = (float) Math.sqrt(3) * triangleWidth / 2;
            path.lineTo(middleX, triangleHeight);
            path.lineTo(critLeft, 0);
            canvas.drawPath(path, mPaint);
            //绘制直线
            mPaint.setStrokeWidth(BIG_TICK_HALF_WIDTH);
            canvas.drawLine(middleX, 0, middleX, mViewHeight - KEY_TICK_TEXT_SIZE - BIG_TICK_HALF_WIDTH, mPaint);
        }
    }

    private void drawCutRange(Canvas canvas) {
        //视频编辑模式标志，判断Ruler放大等级，判断是否有文件可显示, 各时间值已赋值
        if (workMode == MODE_CUT_VIDEO && timeRulerMapIndex >= 0 && timeRulerMapIndex <= 1 && mFileInfoList != null && mFileInfoList.size() > 0 && mCutLeftTimeMs > 0 && mCutRightTimeMs > 0 && mCutCenterTimeMs > 0 && mCutLeftTimeMs < mCutRightTimeMs) {
            float cutLeftPositionX = calcTimeToPositionX(mCutLeftTimeMs);
            float cutRightPositionX = calcTimeToPositionX(mCutRightTimeMs);
            float cutCenterPositionX = calcTimeToPositionX(mCutCenterTimeMs);

            mPaint.setColor(getContext().getResources().getColor(R.color.bg_cut_range_color));
            mPaint.setStyle(Paint.Style.FILL);
            float left = cutLeftPositionX;
            float right = cutRightPositionX;
            float top = mViewHeight * 0.25f;
            float bottom = mViewHeight - KEY_TICK_TEXT_SIZE - BIG_TICK_HALF_WIDTH;

            // The mm:ss labels of the left and right edges are centred above the fill at a quarter
            // of the view height.
            String cutLeftTime = getTimeStringFromLong("mm:ss", getCutLeftTimeMs());
            canvas.drawText(cutLeftTime,  left - mTextPaint.measureText(cutLeftTime) / 2f, top - BIG_TICK_HALF_WIDTH, mTextPaint);

            String cutRightTime = getTimeStringFromLong("mm:ss", getCutRightTimeMs());
            canvas.drawText(cutRightTime,  right - mTextPaint.measureText(cutRightTime) / 2f, top - BIG_TICK_HALF_WIDTH, mTextPaint);

            RectF rectF = new RectF(left, top, right, bottom);
            canvas.drawRect(rectF, mPaint);

            // Each handle is centred horizontally on its time and vertically in the view, then
            // moved down by BIG_TICK_HALF_WIDTH.
            canvas.drawBitmap(mCutLeftBmp, cutLeftPositionX - mCutLeftBmp.getWidth() / 2, getHeight() / 2 - mCutLeftBmp.getHeight() / 2 + BIG_TICK_HALF_WIDTH, null);
            canvas.drawBitmap(mCutRightBmp, cutRightPositionX - mCutRightBmp.getWidth() / 2, getHeight() / 2 - mCutRightBmp.getHeight() / 2 + BIG_TICK_HALF_WIDTH, null);
            canvas.drawBitmap(mCutCenterBmp, cutCenterPositionX - mCutCenterBmp.getWidth() / 2, getHeight() / 2 - mCutCenterBmp.getHeight() / 2 + BIG_TICK_HALF_WIDTH, null);
        }
    }

    /**
     * 画录像文件的时间条
     * @param canvas 画布
     * @param drawBigTickPositionStartSec 起始时间(秒)
     * @param minMarkTimes 短线间隔(秒)
     */
    private void drawFileEvents(Canvas canvas,
                                long drawBigTickPositionStartSec,
                                int minMarkTimes
    ) {
        //在文件列表不为空的情况下
        if (mFileInfoList != null && mFileInfoList.size() > 0) {
            // The span is built like drawScale's but uses Math.round and no extra 2 ticks. For
            // example, 12 ticks gives -6 to +18 steps, slightly narrower than the tick span.
            int minMarkTimesBigRange = Math.round(mScreenWidth / pxPerSecond / minMarkTimes);//一屏的短线格数
            int drawBigTickPositionLeft = -minMarkTimesBigRange / 2;
            int drawBigTickPositionRight = minMarkTimesBigRange * 3 / 2;
            long realLeftSec = drawBigTickPositionStartSec + drawBigTickPositionLeft * minMarkTimes;//显示范围左边值
            long realRightSec = drawBigTickPositionStartSec + drawBigTickPositionRight * minMarkTimes;//显示范围右边值

            for (FileInfo fileInfo : mFileInfoList) {
                if (fileInfo.isVideo()) {
                    // Times are truncated to whole seconds before the comparison and positioning.
                    long startTime = fileInfo.getStartTime().getTimeInMillis() / 1000L;
                    long stopTime = fileInfo.getEndTime().getTimeInMillis() / 1000L;
                    // A file is skipped when it ends before the left bound or starts after the
                    // right bound. Otherwise its ends are clamped to the drawn span.
                    if(!(realLeftSec > stopTime || realRightSec < startTime)){

                        float fileLineBeginY = mViewHeight * 0.25f;
                        float fileLineEndY = mViewHeight - KEY_TICK_TEXT_SIZE - BIG_TICK_HALF_WIDTH;
                        //起止点限制在显示范围内
                        float fileLineBeginX = startTime < realLeftSec ? calcTimeToPositionX(realLeftSec * 1000) : calcTimeToPositionX(startTime * 1000);
                        float fileLineEndX = stopTime > realRightSec ? calcTimeToPositionX(realRightSec * 1000) : calcTimeToPositionX(stopTime * 1000);
                        RectF rectF = new RectF(fileLineBeginX, fileLineBeginY, fileLineEndX, fileLineEndY);

                        //SOS报警视频与普通视频用不同的颜色区别开
                        if (fileInfo.getType() == VideoRecord.EMERGENCY) {
                            mEventPaint.setColor(getContext().getResources().getColor(R.color.text_sos_color));
                        } else {
                            mEventPaint.setColor(getContext().getResources().getColor(R.color.text_normal_color));
                        }

                        mEventPaint.setStyle(Paint.Style.FILL);

                        canvas.drawRect(rectF, mEventPaint);
                    }
                }
            }
        }
    }

    //获得画布的时间字符串
    private String getTimeStringFromLong(String patt, long time) {
        // applyLocalizedPattern reads the pattern in the default locale's pattern letters and
        // replaces the formatter's previous pattern.
        mTimeFormat.applyLocalizedPattern(patt);
        return mTimeFormat.format(time);
    }

    /**
     * Returns x inside the view: pixels since minLeftTimeMs plus half a screen. For example, 1 h
     * after the minimum at 0.3 px/s gives 1080 + 540 = 1620. The minimum lands at mScreenWidth/2
     * and the maximum at length + mScreenWidth/2, which is why mViewWidth adds one screen.
     */
    private float calcTimeToPositionX(long time) {
        return pxPerSecond * (time - minLeftTimeMs) / 1000f + mScreenWidth / 2f; //ruler中的X位置
    }

    /**
     * 屏幕左边的时间(毫秒)
     * @return 最左边时间
     */
    public long getScreenLeftTimeMs() {
        // Half a screen in seconds is rounded, and the result is truncated to whole seconds. For
        // example, 1080 / 0.3 / 2 = 1800 s gives 30 minutes before currentTimeMs.
        return (currentTimeMs / 1000 - Math.round(mScreenWidth / pxPerSecond / 2f)) * 1000;
    }

    /**
     * 屏幕右边的时间(毫秒)
     * @return 最右时间
     */
    public long getScreenRightTimeMs() {
        // The mirror of getScreenLeftTimeMs, with the half screen added.
        return (currentTimeMs / 1000 + Math.round(mScreenWidth / pxPerSecond / 2f)) * 1000;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //捏合放大
        if (mGestureDetector != null) {
            // Every event goes to the scale detector first; while a pinch is in progress the other
            // handling below is skipped.
            mGestureDetector.onTouchEvent(event);
            if (mGestureDetector.isInProgress()) {
                return true;
            }
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are stored because the view itself moves during a drag,
                // which would shift view-local positions.
                mode = getSideMode(event);
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                handleMoveEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // handleUpEvent switches on mode, so it must run before mode is reset to NONE.
                handleUpEvent(event);

                lastX = event.getRawX();
                lastY = event.getRawY();

                mode = NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger sets ZOOM, so move events are ignored and onDraw recentres the
                // view.
                mode = ZOOM;
                break;
        }
        return true;
    }

    /**
     * Only finished values are delivered; callbackCutValueEvent drops the ongoing ones.
     */
    public interface OnCutValueListener {
        /**
         * @param movement 0~中间移动，1~左侧移动，2-右侧移动
         * @param time     目标移动的时间点
         */
        void onCutValueChangeFinish(int movement, long time);
    }

    private int getSideMode(MotionEvent event) {
        // Handles can be grabbed only at level 0 with files and a valid range. The hit zone is
        // ±(cutRangeMin/2) s in pixels: 2 s at 1080/60 = 18 px/s gives ±36 px. Where zones
        // overlap, left wins, then right, then centre; any other touch is a drag.
        if (timeRulerMapIndex == 0 && mFileInfoList != null && mFileInfoList.size() > 0 && mCutLeftTimeMs > 0 && mCutRightTimeMs > 0 && mCutCenterTimeMs > 0 && mCutLeftTimeMs < mCutRightTimeMs) {
            float x = event.getX();
            float cutLeftPositionX = calcTimeToPositionX(mCutLeftTimeMs);
            float cutRightPositionX = calcTimeToPositionX(mCutRightTimeMs);
            float cutCenterPositionX = calcTimeToPositionX(mCutCenterTimeMs);

            float x_delta = cutRangeMin / 2 * pxPerSecond;

            if (x > cutLeftPositionX - x_delta && x < cutLeftPositionX + x_delta) {
                return CUT_LEFT;
            } else if (x > cutRightPositionX - x_delta && x < cutRightPositionX + x_delta) {
                return CUT_RIGHT;
            } else if (x > cutCenterPositionX - x_delta && x < cutCenterPositionX + x_delta) {
                return CUT_CENTER;
            }
        }
        return DRAG;
    }

    /**
     * 处理拖动: 移动时间尺或裁剪框
     * @param event 触摸事件
     */
    private void handleMoveEvent(MotionEvent event) {
        if(event == null) return;

        // dx is the raw horizontal movement since the previous event; a zero delta does nothing.
        float dx = event.getRawX() - lastX;
        if (dx == 0) {
            return; //  just return if not move
        }

        float left, right;
        int canMoveWidth = mViewWidth - mScreenWidth;
        // minSideMs and maxSideMs are half of cutRangeMin and cutRangeMax in ms, so each side of the cut
        // stays between 2 s and 15 s from the centre. For example, with defaults 4 and 30, minSideMs
        // is 2000 ms and maxSideMs is 15000 ms.
        long minSideMs = cutRangeMin * 1000 / 2;
        long maxSideMs = cutRangeMax * 1000 / 2;
        switch (mode) {
            case DRAG:
                left = mViewLeft + dx;
                right = mViewRight + dx;
                if (left >= 0) {
                    left = 0;
                    right = mViewWidth;
                }
                if (right < mScreenWidth) {
                    right = mScreenWidth;
                    left = right - mViewWidth;
                }

                // Pixels are turned into milliseconds at 1000 / pxPerSecond per pixel: 30 px at
                // 0.3 px/s is 100,000 ms. A rightward drag (positive dx) moves the time earlier.
                long delta = (long) (dx * totalTimeSec * 1000 / canMoveWidth);
                currentTimeMs -= delta;
                setCutCenterTimeMs(currentTimeMs);

                callbackRulerMoveEvent(0, getScreenLeftTimeMs(), getCurrentTimeMs(), getScreenRightTimeMs());
                layout(Math.round(left), mViewTop, Math.round(right), mViewBottom);
                invalidate();
                break;
            case ZOOM:
                JL_Log.d(TAG, "handleMoveEvent :: current mode is zoom. skip move action.");
                break;
            case CUT_LEFT:
                // deviation is centre minus left; a rightward move shrinks it and a leftward move
                // grows it, clamped to [minSideMs, maxSideMs]. With deviation 5000, delta 4000
                // becomes 3000 (side 2000), and delta -12000 becomes -10000 (side 15000). If
                // deviation is already outside the range, the handle does not move.
                delta = (long) (dx * totalTimeSec * 1000 / canMoveWidth);
                long deviation = mCutCenterTimeMs - mCutLeftTimeMs;

                // 单位: ms
                if (deviation >= minSideMs && deviation <= maxSideMs) {
                    if (delta >= 0) {
                        if ((deviation - delta) < minSideMs) {
                            delta = deviation - minSideMs;
                        }
                    } else {
                        if ((deviation - delta) > maxSideMs) {
                            delta = -(maxSideMs - deviation);
                        }
                    }
                    mCutLeftTimeMs += delta;
                    invalidate();
                    // Type 0 values are posted but not delivered; the listener hears only the
                    // value sent from handleUpEvent.
                    callbackCutValueEvent(0, 1, mCutLeftTimeMs);
                }
                break;
            case CUT_RIGHT:
                // deviation is right minus centre and grows with delta, clamped the same way:
                // deviation 5000 with delta 12000 is cut to 10000, giving 15000.
                delta = (long) (dx * totalTimeSec * 1000 / canMoveWidth);
                deviation = mCutRightTimeMs - mCutCenterTimeMs;

                // 单位: ms
                if (deviation >= minSideMs && deviation <= maxSideMs) {
                    long movement = deviation + delta;
                    if (movement < minSideMs) {
                        delta = minSideMs - deviation;
                    } else if (movement > maxSideMs) {
                        delta = maxSideMs - deviation;
                    }
                    mCutRightTimeMs += delta;
                    invalidate();
                    callbackCutValueEvent(0, 2, mCutRightTimeMs);
                }
                break;
            case CUT_CENTER:
                // The centre move goes through setCutCenterTimeMs, which shifts left and right by
                // the same amount only when the new centre lies in a video file; otherwise it logs
                // and leaves the values as they were.
                float dtm = dx * totalTimeSec * 1000 / canMoveWidth;
                setCutCenterTimeMs((mCutCenterTimeMs + (long)dtm));
                invalidate();
                callbackCutValueEvent(0, 0, mCutCenterTimeMs);
                break;
            default:
                break;
        }

        // In ZOOM the last position is left as it was.
        if (mode != ZOOM) {
            lastX = event.getRawX();
            lastY = event.getRawY();
        }
    }

    /**
     *  手势结束后的处理。拖动超过当前时间则回到实时画面, 并回调工作模式与裁剪值
     */
    private void handleUpEvent(MotionEvent event) {
        if (event == null) {
            return;
        }
        switch (mode) {
            case DRAG:
                // The time is recomputed from the view's actual left, in long arithmetic. For
                // example, a left of -2160 with 0.3 px/s (2160 px per 7200 s) gives minLeftTimeMs
                // + 7200 s.
                int offset = 0 - getLeft();
                int canMoveWidth = getWidth() - mScreenWidth;
                currentTimeMs = minLeftTimeMs + offset * totalTimeSec * 1000 / canMoveWidth;

                setCutCenterTimeMs(currentTimeMs);

                // A past time selects a mode: real time with no files (after a toast if the card
                // is offline), cut mode at level 0 with its range reported, or playback otherwise.
                // A time at or after now snaps back to now and selects real time. Mode is NONE
                // after this, so the next onDraw recentres on the final time.
                if (currentTimeMs < System.currentTimeMillis()) {
                    if(mFileInfoList == null || mFileInfoList.size() <= 0){
                        currentTimeMs = System.currentTimeMillis();
                        // The card state is looked up for the connected client's IP address.
                        if(!DeviceInfoManager.getInstance().isCardOnLine(ClientManager.getInstance().getClientConnectedIpAddress())){//判断sd卡状态
                            ToastUtil.showToastShort(getResources().getString(R.string.card_offline_error));
                        }
                        callbackRulerWorkModeChange(MODE_REAL_TIME);
                    }else if (timeRulerMapIndex == 0) {
                        callbackRulerWorkModeChange(MODE_CUT_VIDEO);
                        callbackCutValueEvent(1, 1, mCutLeftTimeMs);
                        callbackCutValueEvent(1, 2, mCutRightTimeMs);
                        callbackCutValueEvent(1, 0, mCutCenterTimeMs);
                    } else {
                        callbackRulerWorkModeChange(MODE_PLAYBACK);
                    }
                } else {
                    currentTimeMs = System.currentTimeMillis();
                    ToastUtil.showToastShort(getResources().getString(R.string.over_current_time));
                    callbackRulerWorkModeChange(MODE_REAL_TIME);
                }
                // callback for move video ruler
                callbackRulerMoveEvent(1, getScreenLeftTimeMs(), getCurrentTimeMs(), getScreenRightTimeMs());
                break;
            // Each handle drag ends by posting its final value as finished.
            case CUT_LEFT:
                callbackCutValueEvent(1, 1, mCutLeftTimeMs);
                break;
            case CUT_RIGHT:
                callbackCutValueEvent(1, 2, mCutRightTimeMs);
                break;
            // A centre drag moves all three values through setCutCenterTimeMs, so all three are
            // reported.
            case CUT_CENTER:
                callbackCutValueEvent(1, 0, mCutCenterTimeMs);
                callbackCutValueEvent(1, 1, mCutLeftTimeMs);
                callbackCutValueEvent(1, 2, mCutRightTimeMs);
                break;
            default:
                break;
        }
    }

    public void setOnTimeRulerMoveListener(OnTimeRulerMoveListener onTimeRulerMoveListener) {
        this.mOnTimeRulerMoveListener = onTimeRulerMoveListener;
    }

    /**
     * 回调滑动的事件
     * @param type 0: 正在滑动 1: 滑动结束
     * @param leftTimeMs 屏幕左边时间毫秒
     * @param currentTimeMs 当前时间毫秒
     * @param rightTimeMs 屏幕右边时间毫秒
     */
    private void callbackRulerMoveEvent(int type, long leftTimeMs, long currentTimeMs, long rightTimeMs) {

        // The arguments are captured when posting, so the listener gets the values from the moment
        // of the call even if fields change first.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnTimeRulerMoveListener != null) {
                    if (type == 1) {
                        mOnTimeRulerMoveListener.onRulerMoveFinish(leftTimeMs, currentTimeMs, rightTimeMs);
                    } else {
                        mOnTimeRulerMoveListener.onRulerMove(leftTimeMs, currentTimeMs, rightTimeMs);
                    }
                }

            }
        });
    }

    public void setOnTimeRulerScaleListener(OnTimeRulerScaleListener onTimeRulerScaleListener) {
        this.mOnTimeRulerScaleListener = onTimeRulerScaleListener;
    }

    /**
     * @param type 0. 正在缩放 1：缩放结束
     * @param startTimeMs  开始时间毫秒
     * @param currentMs current时间毫秒
     * @param endTimeMs end时间毫秒
     * 缩放进度条的回调事件
     */
    private void callbackRulerScaleEvent(int type, long startTimeMs, long currentMs, long endTimeMs) {

        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mOnTimeRulerScaleListener != null){
                    if(type == 1){
                        mOnTimeRulerScaleListener.onRulerScaleFinish(startTimeMs, currentMs, endTimeMs);
                    }else{
                        mOnTimeRulerScaleListener.onRulerScale(startTimeMs, currentMs, endTimeMs);
                    }
                }

            }
        });
    }

    /**
     * workMode is changed at once, before the listener is told, so code that runs right after this
     * call already sees the new mode.
     */
    private void callbackRulerWorkModeChange(final int mode) {
        workMode = mode;
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnTimeRulerScaleListener != null) {
                    mOnTimeRulerScaleListener.onRulerWorkModeChange(mode);
                }
            }
        });
    }

    /**
     * Only stores the listener; when a valid range already exists it logs a warning but does not
     * deliver that range.
     */
    public void setOnCutValueListener(OnCutValueListener onCutValueListener) {
        this.mOnCutValueListener = onCutValueListener;

        if (mCutLeftTimeMs > 0 && mCutRightTimeMs > 0 && mCutCenterTimeMs > 0 && mCutLeftTimeMs < mCutRightTimeMs) {
            JL_Log.w(TAG, "Didn't call this codes!!");
        }
    }

    /**
     * 回调裁剪值, 只在 type 为 1 (移动结束) 时通知
     * @param type 0: 正在移动 1: 移动结束
     * @param movement 0~中间，1~左侧，2~右侧
     * @param value 裁剪时间点(毫秒)
     */
    private void callbackCutValueEvent(final int type, final int movement, final long value) {
        // Type 0 posts are dropped in run; only type 1 reaches the listener.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCutValueListener != null && type == 1) {
                    mOnCutValueListener.onCutValueChangeFinish(movement, value);
                }
            }
        });
    }

    /**
     * 查找当前点的视频文件
     * @param time 当前时间(毫秒)
     * @return 返回查看的文件
     */
    public FileInfo findSelectedFile(long time) {
        // Returns the first video entry whose start and end (inclusive) enclose the time. As a
        // side effect it stores the millisecond offset into that file, cast to int; 90 s after the
        // start gives 90,000. A time of 0 or less, or no list, gives null.
        FileInfo selectedFile = null;

        if(time <= 0 || mFileInfoList == null || mFileInfoList.size() <= 0) return selectedFile;

        for(FileInfo fileInfo : mFileInfoList){
            if(fileInfo.isVideo()){
                long startTime = fileInfo.getStartTime().getTimeInMillis();
                long endTime = fileInfo.getEndTime().getTimeInMillis();
                if(time >= startTime && time <= endTime){
                    fileInfo.setOffset((int) (time - startTime));
                    selectedFile = fileInfo;
                    break;
                }
            }
        }

        return selectedFile;
    }

    private int findFileInfo(FileInfo fileInfo) {
        // A null entry maps to -1; otherwise the lookup is by path.
        return null == fileInfo ? -1 : findFileInfo(fileInfo.getPath());
    }

    private int findFileInfo(String filePath) {
        // Returns the index of the first entry whose path equals filePath, or -1 when there is no
        // list, the path is empty or nothing matches.
        if (mFileInfoList != null && mFileInfoList.size() > 0 && !TextUtils.isEmpty(filePath)) {
            for (int i = 0; i < mFileInfoList.size(); i++) {
                if (filePath.equals(mFileInfoList.get(i).getPath())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private FileInfo findNextFile(String filePath) {
        // Returns the first video entry after the one with this path, or null when the path is not
        // found or no later video exists.
        int fileIndex = findFileInfo(filePath);
        if (fileIndex > -1) {
            fileIndex = fileIndex + 1;
            if (fileIndex < mFileInfoList.size()) {
                for (int i = fileIndex; i < mFileInfoList.size(); i++) {
                    FileInfo tmpFileInfo = mFileInfoList.get(i);
                    if (tmpFileInfo != null && tmpFileInfo.isVideo()) {
                        return tmpFileInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 时间点不在任何视频内时, 找到邻近视频边缘的有效时间
     * @param currentCutTime 当前触点的时间(毫秒)
     * @return 目标视频的时间(毫秒)
     */
    private long gainEffectiveTimestamp(long currentCutTime) {
        //查找时间点所在的视频
        FileInfo selectedFile = findSelectedFile(currentCutTime);
        // A time inside a video file, or an empty list, is returned unchanged. Otherwise entries
        // are scanned in list order, and at the first video that does not contain the time a point
        // getOffset inside one of its edges, or a neighbour's, is picked by the comparisons below.
        if (selectedFile == null && mFileInfoList != null && mFileInfoList.size() > 0) {
            long resetCutCenterTimeMs = currentCutTime; // 复位的时间
            //记录mFileList大小
            int maxIndex = mFileInfoList.size();
            //遍历
            for (int i = 0; i < maxIndex; i++) {
                FileInfo fileInfo = mFileInfoList.get(i);
                if (fileInfo.isVideo()) {
                    //此视频的起始与结束时间
                    long startTime = fileInfo.getStartTime().getTimeInMillis();
                    long endTime = fileInfo.getEndTime().getTimeInMillis();

                    // After the entry at index 0 the result is that entry's end minus its offset.
                    // Otherwise k steps down from i-1 while k > 0, and the first entry starting
                    // after the time sets resetCutCenterTimeMs to this end or that start,
                    // whichever the distances favour. A walk that ends at k 0 returns the first
                    // entry's end minus its offset.
                    if (currentCutTime > endTime) { // 时间点在此视频右边
                        if (i == 0) {// 如果当前时间点在第一段视频右边
                            return endTime - getOffset(fileInfo.getDuration());
                        }
                        int k = i - 1;
                        do {
                            FileInfo fileInfoP = mFileInfoList.get(k);
                            long startTimeP = fileInfoP.getStartTime().getTimeInMillis();
                            if (startTimeP > currentCutTime) {
                                resetCutCenterTimeMs = (currentCutTime - endTime) <= (startTimeP - currentCutTime)
                                        ? endTime - getOffset(fileInfo.getDuration())
                                        : startTimeP + getOffset(fileInfoP.getDuration());
                                break;
                            }
                        } while (--k > 0);
                        if (k == 0) {
                            return endTime - getOffset(mFileInfoList.get(0).getDuration());
                        }
                    } else if (currentCutTime < startTime) { // 时间点在此视频左边
                        if (i == (maxIndex - 1)) { // 如果当前时间点在最后一段视频左边
                            return startTime + getOffset(fileInfo.getDuration());
                        }
                        FileInfo fileInfoN = mFileInfoList.get(i + 1);
                        long endTimeN = fileInfoN.getEndTime().getTimeInMillis();
                        if ((startTime - currentCutTime) < (currentCutTime - endTimeN)) {
                            return startTime + getOffset(fileInfo.getDuration());
                        }
                        return endTimeN - getOffset(fileInfoN.getDuration());
                    }
                }
            }

            // If no branch returned, the value last stored during the scan is returned.
            currentCutTime = resetCutCenterTimeMs; // 重新设置时间
        }
        return currentCutTime;
    }

    /**
     * 最小的剪切毫秒值
     * @param durationSec 当前需要单位为 (秒)
     * @return 可设置的剪切值 ms->毫秒
     */
    private long getOffset(int durationSec) {
        // Half the duration, clamped to [minSideMs, maxSideMs] (2000 to 15000 ms by default). For
        // example, 10 s gives 5000, 2 s gives 1000 raised to 2000, and 60 s gives 30000 cut to
        // 15000; a duration of 0 or less gives 0.
        if (durationSec > 0) {
            long halfDuration = durationSec * 1000 / 2;
            long minSideMs = cutRangeMin * 1000 / 2; // 单位[ms]
            long maxSideMs = cutRangeMax * 1000 / 2; // 单位[ms]
            if (halfDuration >= minSideMs && halfDuration <= maxSideMs) {
                return halfDuration;
            } else if (halfDuration < minSideMs) {
                return minSideMs;
            } else if (halfDuration > maxSideMs) {
                return maxSideMs;
            }
        }
        return 0;
    }

    /**
     * Readable name for logging; a value outside the three modes gives an empty string.
     */
    public static String getWorkModeString(int workMode) {
        String str = "";
        switch (workMode) {
            case MODE_REAL_TIME:
                str = "RealTime mode";
                break;
            case MODE_PLAYBACK:
                str = "Playback mode";
                break;
            case MODE_CUT_VIDEO:
                str = "Clip mode";
                break;
        }

        return str;
    }
}
