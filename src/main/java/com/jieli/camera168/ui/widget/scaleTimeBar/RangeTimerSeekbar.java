/*
 * Draws a horizontally scrollable time scale with a selectable range, and reports the chosen
 * start, middle and end times in milliseconds. Times between min and max map linearly to pixels,
 * at one tick per 2000 ms and thirty ticks per padded width, and tx shifts the scale left when
 * there are more ticks than fit on screen. The first onDraw runs init, which needs the laid-out
 * size to work out tick spacing, defaults and handle positions, so setValue called before then
 * only stores the times. A press picks a handle or scrolling, handleMove turns later touches into
 * pixel positions and back into times, and OnValueChange hears about press, move and release.
 */
package com.jieli.camera168.ui.widget.scaleTimeBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jieli.camera168.R;
import com.jieli.camera168.util.CommonUtil;
import com.jieli.camera168.util.FileUtil;

import java.util.Calendar;
import java.util.Date;

public class RangeTimerSeekbar extends View {
    private static final int SCALE_UNIT = 2000;    //刻度间距 单位 毫秒

    /**
     * Touch modes chosen on press by getScrollMode; on release mode is set to -1, which matches
     * none of them.
     */
    private static final int MODE_LEFT = 0;
    private static final int MODE_RIGHT = 1;
    private static final int MODE_CENTER = 2;
    private static final int MODE_SCROLL = 3;

    private float mWidth, mHeight;
    private float paddingLeft = 20;
    private float paddingRight = paddingLeft;
    private float scaleSpace = 0;    //每个刻度间距
    private float thumbWidth;        //滑块的宽度

    private Paint scalePaint, selectPaint;
    private Bitmap leftThumb, centerThumb, rightThumb;

    private long min, max;            //单位 毫秒
    /**
     * Number of tick intervals between min and max, for example 90 for a 180000 ms span.
     */
    private float counts;

    private long left;                //单位 毫秒
    private long right;                //单位 毫秒
    private long center;            //单位 毫秒
    /**
     * leftX, rightX and current are screen positions that already include tx; subtracting tx gives
     * the position on the scale.
     */
    private float leftX;
    private float rightX;
    private float maxTx;            //tx 偏移量最大值
    private float current = 200;    //当前滑块滑动的位置
    private float cutLeft, cutRight;//current和左右之间的距离
    /**
     * These pixel defaults are replaced by multiples of scaleSpace when init calls setCutSpace.
     */
    private float cutMin = 5;        //单位 像素
    private float cutMax = 20;        //单位 像素
    private int cutMinStep = 2;        //最小间距的刻度值
    private int cutMaxStep = 4;        //最大间距的刻度值

    /**
     * Kept between -maxTx and 0 while scrolling; more negative values bring later times on screen.
     */
    private float tx = 0;            //刻度偏移量，在一屏以上有效
    private float lastX = -1;        //记录上一个x坐标
    private int mode;
    private OnValueChange onValueChange;


    public long getLeftValue() {
        return left;
    }

    public long getRightValue() {
        return right;
    }

    public RangeTimerSeekbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public RangeTimerSeekbar(Context context) {
        this(context, null);
    }

    public RangeTimerSeekbar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeTimerSeekbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public void setOnValueChange(OnValueChange onValueChange) {
        this.onValueChange = onValueChange;
    }

    /**
     * 设置最大最小值。不能小于总长度的60s
     *
     * @param newMax 最大值
     * @param newMin 最小值
     */
    public void setMaxAndMin(long newMax, long newMin) {
        // The check comes first, so a rejected call leaves the old max and min in place.
        if (newMax - newMin < 60000) {
            throw new RuntimeException("时间间隔不能少于60s");
        }
        max = newMax;
        min = newMin;
        // The division is done on whole numbers before the float conversion, so a 61000 ms span
        // gives 30, not 30.5.
        counts = (max - min) / SCALE_UNIT;
        // The 60 s minimum gives at least 30 ticks, exactly one screen, so maxTx is never
        // negative; before init scaleSpace is 0 and maxTx stays 0 until init calls this again.
        maxTx = (counts - 30) * scaleSpace; //30 = 一屏中可容纳的刻度数，所以只有超过30个刻度时maxTx>0
        Log.e("sen", "max=" + timeToText(max) + "\tmin=" + timeToText(min));
        invalidate();
    }

    /**
     * 设置左右滑块之间的刻度的二分之一的最大值和最小值，单位是1个刻度
     *
     * @param newCutMin 最小值
     * @param newCutMax 最大值
     */
    public void setCutSpace(int newCutMin, int newCutMax) {
        // Arguments are in ticks; with the defaults 2 and 4 each handle sits 2 to 4 ticks from the
        // middle.
        cutMin = scaleSpace * newCutMin;   //最小值为n个刻度的二分之一
        cutMax = scaleSpace * newCutMax;   //最大值为n个刻度的二分之一
        cutMinStep = newCutMin;
        cutMaxStep = newCutMax;
        // Only the stored distances are clamped here; leftX and rightX stay where they are until
        // the next setValue or drag.
        if (cutLeft < cutMin) {
            cutLeft = cutMin;
        } else if (cutLeft > cutMax) {
            cutLeft = cutMax;
        }
        if (cutRight < cutMin) {
            cutRight = cutMin;
        } else if (cutRight > cutMax) {
            cutRight = cutMax;
        }
        invalidate();
    }

    /**
     * 设置左右滑块时间戳
     *
     * @param newLeft  左滑块时间戳
     * @param newRight 右滑块时间戳
     */
    public void setValue(long newLeft, long newRight, boolean callback) {
        // Times outside min to max are dropped with no callback.
        if (newLeft < min || newRight > max) return;

        left = newLeft;
        right = newRight;
        // Integer halving truncates, so left 1000 and right 1003 give center 1001.
        center = (newRight - newLeft) / 2 + newLeft;
        // Before the first draw scaleSpace is 0 and no position can be worked out; init() places
        // the handles from these values then.
        if (scaleSpace <= 0) {
            if (callback && onValueChange != null) {
                onValueChange.onTouchUp(left, right, center);
            }
            return;
        }
        leftX = valueToPos(left);
        rightX = valueToPos(right);
        //因为时间的都是中间的，因此右柄和左柄的位置应该是center左右之间的距离
        current = valueToPos(center);
        Log.e("sen", "leftX=" + leftX + "\trightX=" + rightX + "\tcurrent=" + current);

        // Both sides are equal because center is the midpoint; with the default 20 s to 30 s after
        // min on a 90-tick span, leftX is 10 ticks in, current 12.5 ticks and the gap 2.5 ticks,
        // inside the 2 to 4 tick limits.
        cutLeft = current - leftX;
        cutRight = cutLeft;
        if (cutRight < cutMin) {
            throw new RuntimeException("左右间隔不能少于2倍最少值：" + 2 * cutMin);
        }
        if (cutRight > cutMax) {
            throw new RuntimeException("左右间隔不能大于2倍最大值：" + 2 * cutMax + "\tcutmax=" + cutRight);
        }

        // When the centre lies past mid-screen, everything shifts left by the same amount so the
        // centre is shown at mid-screen; tx records that shift for posToValue, and is 0 otherwise.
        if (current > mWidth / 2) {
            float dis = current - mWidth / 2;
            leftX -= dis;
            rightX -= dis;
            current -= dis;
            tx = -dis;
        } else {
            tx = 0;
        }

        invalidate();
        if (callback && onValueChange != null) {
            onValueChange.onTouchUp(left, right, center);
        }
    }

    /**
     * Needs getWidth and getHeight, so it runs from the first draw; it then goes through
     * setMaxAndMin, setCutSpace and setValue in that order, because setCutSpace needs scaleSpace
     * and setValue needs counts, cutMin and cutMax.
     */
    private void init() {
        Log.e("sen", "--------init---------");
        //刻度线画笔
        scalePaint = new Paint();
        scalePaint.setColor(Color.WHITE);
        scalePaint.setStrokeWidth(CommonUtil.dp2px(getContext(), 1));
        scalePaint.setTextAlign(Paint.Align.CENTER);
        scalePaint.setTextSize(CommonUtil.sp2px(getContext(), 8f));

        //选中区域画笔
        int col = Color.argb(0x7f, 0x7f, 0x7f, 0x7f);
        selectPaint = new Paint();
        selectPaint.setColor(col);
        selectPaint.setStyle(Paint.Style.FILL);

        paddingLeft = CommonUtil.dp2px(getContext(), 20);
        paddingRight = CommonUtil.dp2px(getContext(), 20);

        mWidth = getWidth();
        mHeight = getHeight();

        // One tick spacing is a thirtieth of the width left between the paddings.
        scaleSpace = actuaWidth() / 30f;//一屏内 只有30个刻度

        Bitmap tempLeft = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_time_range_left);
        Bitmap tempRight = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_time_range_right);
        Bitmap tempCenter = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_time_range_center);

        // Scales the thumbs so their height equals the view height; the same factor is used for
        // all three bitmaps.
        float percent = mHeight / tempLeft.getHeight();//缩放图片
        if (percent > 0) {
            leftThumb = FileUtil.scaleBitmap(tempLeft, percent);
            rightThumb = FileUtil.scaleBitmap(tempRight, percent);
            centerThumb = FileUtil.scaleBitmap(tempCenter, percent);
            thumbWidth = leftThumb.getWidth();
        }
        // With no range set, the span ends now, cut to whole seconds, and starts three minutes
        // (180000 ms) earlier.
        if (max == 0 && min == 0) {
            long temp = new Date().getTime() / 1000;
            max = temp * 1000;
            min = max - 1000 * 60 * 3;
        }
        // Default selection runs from 20 s to 30 s after min.
        if (left == 0 && right == 0) {
            left = min + 1000 * 20;
            right = min + 1000 * 30;

        }
        setMaxAndMin(max, min);
        setCutSpace(cutMinStep, cutMaxStep);
        setValue(left, right, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // scaleSpace stays 0 until init succeeds, so this also retries init while the width is
        // still zero.
        if (scaleSpace <= 0) init();
        drawScale(canvas);
        drawThumb(canvas);
    }

    //实际有效宽度
    private float actuaWidth() {
        return mWidth - paddingLeft - paddingRight;
    }

    /**
     * 绘制刻度线
     *
     * @param canvas 画布
     */
    private void drawScale(Canvas canvas) {
        // Tick i is drawn at paddingLeft + tx + i * scaleSpace and labelled with min + 2000 * i.
        float currX = paddingLeft + tx;
        Log.d("sen", " scaleSpace=" + scaleSpace + "\tactlyWidth=" + actuaWidth());
        float bigY = (float) (mHeight * 0.75);
        float midY = (float) (mHeight * 0.5);
        float smY = (float) (mHeight * 0.25);

        for (int i = 0; i <= counts; i++) {
            // Every fifth tick, one each 10 s, is drawn taller and gets a time label below it.
            boolean flag = i % 5 == 0;
            float currY = flag ? smY : midY;
            // Only ticks inside the padded area, with a few pixels of slack at each end, are
            // drawn.
            if (currX >= paddingLeft - 6 && currX < getWidth() - paddingRight + 8) {
                canvas.drawLine(currX, currY, currX, bigY, scalePaint);
                if (flag) {
                    canvas.drawText(timeToText(min + SCALE_UNIT * i), currX, bigY + scalePaint.getTextSize(), scalePaint);
                }
            }
            currX += scaleSpace;
        }
    }

    /**
     * 绘制滑块
     *
     * @param canvas 画布
     */
    private void drawThumb(Canvas canvas) {
        // The shaded range is drawn first so the thumbs sit on top; each thumb bitmap is centred
        // on its x position.
        canvas.drawRect(leftX, 0, rightX, getBottom(), selectPaint);
        canvas.drawBitmap(centerThumb, current - thumbWidth / 2, 0, null);
        canvas.drawBitmap(leftThumb, leftX - thumbWidth / 2, 0, null);
        canvas.drawBitmap(rightThumb, rightX - thumbWidth / 2, 0, null);
    }

    /**
     * Calendar uses the default time zone, so labels show local clock time.
     */
    private String timeToText(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops scrolling parents from taking over horizontal drags on this view.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                mode = getScrollMode(event);
                if (onValueChange != null) {
                    onValueChange.onTouchDown();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                if (onValueChange != null) {
                    onValueChange.onTouchMove(left, right, center);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release position goes through handleMove as well, so the values passed to
                // onTouchUp include the last movement.
                handleMove(event);
                if (onValueChange != null) {
                    onValueChange.onTouchUp(left, right, center);
                }
                lastX = -1;
                mode = -1;
                break;
            default:
                break;
        }
        // Returning true for every event keeps the move and up events coming after the press.
        return true;
    }

    private void handleMove(MotionEvent event) {
        float x = event.getX();
        // Scrolling changes only tx; the handles stay put on screen, so the times under them shift
        // as the scale slides.
        if (mode == MODE_SCROLL) {
            float dx = x - lastX;
            tx += dx;
            Log.e("sen", "origin---> tx=" + tx + "\tmaxTx=" + maxTx + "\tdx=" + dx);
            // For a 90-tick span maxTx is 60 ticks, so tx stays between -60 * scaleSpace and 0.
            if (tx > 0) {
                tx = 0;
            } else if (Math.abs(tx) >= maxTx) {
                tx = -maxTx;
            }
        } else if (mode == MODE_CENTER) {
            // Moves the whole selection, keeping cutLeft and cutRight unchanged.
            current = getAvailCurrent(x);
            leftX = current - cutLeft;
            rightX = current + cutRight;
            Log.e("sen", " current=" + current + "\tleftX=" + leftX + "\trightX=" + rightX + "\tcutLeft=" + cutLeft);
        } else if (mode == MODE_RIGHT) {
            rightX = getAvailCutRight(x);
            cutRight = rightX - current;
        } else if (mode == MODE_LEFT) {
            leftX = getAvailCutLeft(x);
            cutLeft = (current - leftX);
        }
        // Screen positions minus tx give positions on the scale, and posToValue turns them into
        // times.
        left = posToValue(leftX - tx);
        center = posToValue(current - tx);
        right = posToValue(rightX - tx);
        invalidate();
        lastX = x;
    }

    //获取当前触摸滑动的范围
    private int getScrollMode(MotionEvent event) {
        float x = event.getX();
        // Each hit zone is cutMin wide around a handle; left is tested before right and right
        // before the middle.
        if (x > leftX - cutMin / 2 && x < leftX + cutMin / 2) {  //touch left
            return MODE_LEFT;
        } else if (x > rightX - cutMin / 2 && x < rightX + cutMin / 2) {  //touch right
            return MODE_RIGHT;
        } else if (x > current - cutMin / 2 && x < current + cutMin / 2) {//touch current
            return MODE_CENTER;
        } else {    //touch scroll area
            return MODE_SCROLL;
        }
    }

    private float getAvailCurrent(float x) {
        // Keeps both outer handles inside the padded area while the middle one is dragged.
        if (x - cutLeft < paddingLeft) {
            x = paddingLeft + cutLeft;
        }
        if (x + cutRight > mWidth - paddingRight) {
            x = (mWidth - paddingRight) - cutRight;
        }
        return x;
    }

    private float getAvailCutRight(float x) {
        if (x > mWidth - paddingRight) {
            x = mWidth - paddingRight;
        }
        // The distance limits are applied after the edge limit, so they win when the two disagree.
        if (x < current + cutMin) {
            x = current + cutMin;
        } else if (x > current + cutMax) {
            x = current + cutMax;
        }
        return x;
    }

    private float getAvailCutLeft(float x) {
        // Mirrors getAvailCutRight: edge first, then the cutMin to cutMax distance from the middle
        // handle.
        if (x < paddingLeft - 1) {
            x = paddingLeft;
        }
        if (x + cutMin > current) {
            x = current - cutMin;
        } else if (x + cutMax < current) {
            x = current - cutMax;
        }
        return x;
    }

    private float valueToPos(long value) {
        // Linear map from time to position on the scale; with min 0, max 180000 and 90 ticks,
        // 20000 ms lands 10 ticks right of paddingLeft.
        float ret = (float) ((1.0 * value - min) / (max - min) * (counts * scaleSpace)) + paddingLeft;
        Log.i("sen", " value=" + value + "\tmax=" + max + "\tmin=" + min + "\t" +
                "counts=" + counts + "\tscaleSpace=" + scaleSpace + "\tret=" + ret);
        return ret;
    }

    //x是横向坐标
    private long posToValue(float x) {
        // Inverse of valueToPos; callers pass a scale position, and the result is truncated toward
        // zero to whole milliseconds.
        double percent = (x - paddingLeft) / (counts * scaleSpace);
        double temp = (max - min) * percent;
        long ret = (long) (min + (temp));
        Log.i("sen", "posToValue "
                + "x=" + x + "\t" +
                "max=" + max + "\tmin=" + min + "\t" +
                "counts=" + counts + "\tscaleSpace=" + scaleSpace + "\tret=" + timeToText(ret) + "\t" +
                "per=" + percent + "\ttemp=" + temp + "\tret=" + ret);
        return ret;
    }

    /**
     * onTouchUp is also raised by setValue when its callback flag is true.
     */
    public interface OnValueChange {
        void onTouchDown();

        void onTouchMove(long left, long right, long center);

        void onTouchUp(long left, long right, long center);
    }
}
