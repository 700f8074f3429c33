/* Stand-in for MPAndroidChart's PieChart: a View that draws a pie with its values and a legend, written for this project. */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Pie chart of one data set: slices start at the rotation angle and run clockwise, each with its
 * value written through the data's formatter, and a legend of the slice labels underneath.
 * Sizes given by callers are in dp. Dragging turns the pie when rotation is enabled.
 */
public class PieChart extends View {
    private static final float LEGEND_TEXT_DP = 11f;
    private static final float LEGEND_FORM_DP = 8f;
    private static final float LEGEND_SPACE_DP = 6f;

    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBox = new RectF();
    private final float mDensity;

    private PieData mData;
    private Highlight[] mHighlights;
    private final float[] mExtraOffsets = new float[4];
    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;
    private boolean mDrawHole = true;
    private float mEntryLabelTextSize = 13f;
    private float mPhaseY = 1f;
    private float mDragDecelerationFrictionCoef = 0.9f;
    private float mTouchAngle;
    private long mTouchTime;
    private float mAngularVelocity;

    /** Keeps the pie turning after a drag, slowing by the friction coefficient each frame. */
    private final Runnable mDeceleration = new Runnable() {
        @Override
        public void run() {
            long now = AnimationUtils.currentAnimationTimeMillis();
            mAngularVelocity *= mDragDecelerationFrictionCoef;
            mRotationAngle += mAngularVelocity * (now - mTouchTime) / 1000f;
            mTouchTime = now;
            invalidate();
            // The spin stops once the speed falls under 1 degree a second; the library's chart
            // slows down to a far smaller speed before it stops.
            if (Math.abs(mAngularVelocity) >= 1f) {
                postOnAnimation(this);
            }
        }
    };

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = getResources().getDisplayMetrics().density;
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * Extra space (dp) around the pie.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets[0] = left;
        mExtraOffsets[1] = top;
        mExtraOffsets[2] = right;
        mExtraOffsets[3] = bottom;
        invalidate();
    }

    /**
     * How much of its speed (0..1) a dragged pie keeps each frame after release.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
        mDragDecelerationFrictionCoef = Math.max(0f, Math.min(coef, 0.999f));
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    /**
     * Angle (degrees, clockwise from 3 o'clock) where the first slice starts.
     */
    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    /**
     * Grows the slices from nothing to their full size over durationMillis.
     */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Removes the data and the highlights.
     */
    public void clear() {
        mData = null;
        mHighlights = null;
        invalidate();
    }

    /**
     * Size (dp) of the slice labels drawn under the values; 0 hides them.
     */
    public void setEntryLabelTextSize(float size) {
        mEntryLabelTextSize = size;
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    public PieData getData() {
        return mData;
    }

    /**
     * Slices to pull out by the data set's selection shift; null clears them.
     */
    public void highlightValues(Highlight[] highs) {
        mHighlights = highs;
        invalidate();
    }

    private boolean isHighlighted(int index) {
        if (mHighlights != null) {
            for (Highlight h : mHighlights) {
                if (h != null && (int) h.getX() == index) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getDataSet() == null) {
            return;
        }
        PieDataSet dataSet = mData.getDataSet();
        List<PieEntry> entries = dataSet.getEntries();
        float legendHeight = (LEGEND_TEXT_DP + 2 * LEGEND_SPACE_DP) * mDensity;
        mViewPortHandler.setContentRect(getPaddingLeft() + mExtraOffsets[0] * mDensity,
                getPaddingTop() + mExtraOffsets[1] * mDensity,
                getWidth() - getPaddingRight() - mExtraOffsets[2] * mDensity,
                getHeight() - getPaddingBottom() - mExtraOffsets[3] * mDensity - legendHeight);
        RectF content = mViewPortHandler.getContentRect();
        float shift = dataSet.getSelectionShift() * mDensity;
        float radius = Math.min(content.width(), content.height()) / 2f - shift;
        if (radius > 0) {
            drawSlices(canvas, dataSet, entries, content.centerX(), content.centerY(), radius, shift);
        }
        drawLegend(canvas, dataSet, entries, content.bottom + LEGEND_SPACE_DP * mDensity);
        if (mDescription.isEnabled()) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            mTextPaint.setTextSize(8f * mDensity);
            mTextPaint.setColor(Color.BLACK);
            canvas.drawText(mDescription.getText(), getWidth() - getPaddingRight() - 4 * mDensity,
                    getHeight() - getPaddingBottom() - 4 * mDensity, mTextPaint);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }
    }

    private void drawSlices(Canvas canvas, PieDataSet dataSet, List<PieEntry> entries,
                            float cx, float cy, float radius, float shift) {
        float total = 0f;
        for (PieEntry entry : entries) {
            total += Math.abs(entry.getY());
        }
        if (total <= 0f) {
            return;
        }
        float[] sweeps = new float[entries.size()];
        float angle = mRotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            sweeps[i] = Math.abs(entries.get(i).getY()) / total * 360f * mPhaseY;
            double mid = Math.toRadians(angle + sweeps[i] / 2f);
            float dx = 0f;
            float dy = 0f;
            if (isHighlighted(i)) {
                dx = (float) Math.cos(mid) * shift;
                dy = (float) Math.sin(mid) * shift;
            }
            mCircleBox.set(cx - radius + dx, cy - radius + dy, cx + radius + dx, cy + radius + dy);
            mSlicePaint.setColor(dataSet.getColor(i));
            canvas.drawArc(mCircleBox, angle, sweeps[i], true, mSlicePaint);
            angle += sweeps[i];
        }
        // Only the white hole at half the radius is drawn; by default the library's chart also
        // draws a translucent ring just outside the hole.
        if (mDrawHole) {
            mSlicePaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius * 0.5f, mSlicePaint);
        }
        // Values (and labels) sit in the middle of each slice's ring.
        IValueFormatter formatter = mData.getValueFormatter();
        float textRadius = mDrawHole ? radius * 0.75f : radius * 0.6f;
        float valueSize = mData.getValueTextSize() * mDensity;
        float labelSize = mEntryLabelTextSize * mDensity;
        angle = mRotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            double mid = Math.toRadians(angle + sweeps[i] / 2f);
            float x = cx + (float) Math.cos(mid) * textRadius;
            float y = cy + (float) Math.sin(mid) * textRadius;
            String text = formatter != null
                    ? formatter.getFormattedValue(entry.getY(), entry, 0, mViewPortHandler)
                    : String.valueOf(entry.getY());
            mTextPaint.setTextSize(valueSize);
            mTextPaint.setColor(mData.getValueTextColor());
            canvas.drawText(text, x, y + valueSize / 3f, mTextPaint);
            if (labelSize > 0f && entry.getLabel() != null) {
                mTextPaint.setTextSize(labelSize);
                mTextPaint.setColor(Color.WHITE);
                canvas.drawText(entry.getLabel(), x, y + valueSize / 3f + labelSize * 1.2f, mTextPaint);
            }
            angle += sweeps[i];
        }
    }

    private void drawLegend(Canvas canvas, PieDataSet dataSet, List<PieEntry> entries, float top) {
        float formSize = LEGEND_FORM_DP * mDensity;
        float space = LEGEND_SPACE_DP * mDensity;
        mTextPaint.setTextSize(LEGEND_TEXT_DP * mDensity);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(mLegend.getTextColor());
        float width = 0f;
        for (PieEntry entry : entries) {
            width += formSize + space / 2 + mTextPaint.measureText(String.valueOf(entry.getLabel())) + 2 * space;
        }
        width -= 2 * space;
        float x;
        switch (mLegend.getHorizontalAlignment()) {
            case CENTER:
                x = (getWidth() - width) / 2f;
                break;
            case RIGHT:
                x = getWidth() - getPaddingRight() - width;
                break;
            default:
                x = getPaddingLeft();
                break;
        }
        float baseline = top + LEGEND_TEXT_DP * mDensity;
        for (int i = 0; i < entries.size(); i++) {
            String label = String.valueOf(entries.get(i).getLabel());
            mSlicePaint.setColor(dataSet.getColor(i));
            float formTop = baseline - LEGEND_TEXT_DP * mDensity / 2f - formSize / 2f;
            canvas.drawRect(x, formTop, x + formSize, formTop + formSize, mSlicePaint);
            x += formSize + space / 2;
            canvas.drawText(label, x, baseline, mTextPaint);
            x += mTextPaint.measureText(label) + 2 * space;
        }
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mRotationEnabled || mData == null) {
            return super.onTouchEvent(event);
        }
        RectF content = mViewPortHandler.getContentRect();
        float angle = (float) Math.toDegrees(Math.atan2(event.getY() - content.centerY(),
                event.getX() - content.centerX()));
        long now = AnimationUtils.currentAnimationTimeMillis();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(mDeceleration);
                mAngularVelocity = 0f;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float delta = angle - mTouchAngle;
                if (delta > 180f) {
                    delta -= 360f;
                } else if (delta < -180f) {
                    delta += 360f;
                }
                mRotationAngle += delta;
                if (now > mTouchTime) {
                    mAngularVelocity = delta * 1000f / (now - mTouchTime);
                }
                invalidate();
                break;
            // A tap only ends a drag here and selects nothing; by default the library's chart
            // highlights the tapped slice.
            case MotionEvent.ACTION_UP:
                postOnAnimation(mDeceleration);
                break;
            default:
                break;
        }
        mTouchAngle = angle;
        mTouchTime = now;
        return true;
    }
}
