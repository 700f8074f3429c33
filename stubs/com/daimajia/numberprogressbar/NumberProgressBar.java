/* Stand-in for daimajia's NumberProgressBar: a horizontal bar with its percentage written in it, written for this project. */
package com.daimajia.numberprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar: the reached part, then the percentage as text, then the rest.
 */
public class NumberProgressBar extends View {
    private static final int REACHED_COLOR = 0xFF4291F1;
    private static final int UNREACHED_COLOR = 0xFFCCCCCC;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mReachedHeight;
    private final float mUnreachedHeight;
    private final float mTextOffset;
    private int mMax = 100;
    private int mProgress;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attrs only reach View here, so the bar's own XML attributes (colours, heights, text
     * size) have no effect, unlike the library, which reads them.
     */
    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mReachedHeight = 2f * density;
        mUnreachedHeight = 1f * density;
        mTextOffset = 3f * density;
        mTextPaint.setColor(REACHED_COLOR);
        mTextPaint.setTextSize(10f * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Any value is stored, here and in setProgress; the library ignores a max that is not above 0
     * and a progress outside 0 to max.
     */
    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int textHeight = (int) Math.ceil(mTextPaint.descent() - mTextPaint.ascent());
        int height = Math.max(textHeight, (int) mReachedHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = mProgress * 100 / mMax + "%";
        float textWidth = mTextPaint.measureText(text);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        float reachedEnd = left + (right - left - textWidth - 2 * mTextOffset) * mProgress / mMax;
        if (reachedEnd > left) {
            mBarPaint.setColor(REACHED_COLOR);
            canvas.drawRect(left, centerY - mReachedHeight / 2, reachedEnd, centerY + mReachedHeight / 2, mBarPaint);
        }
        float textStart = reachedEnd + mTextOffset;
        canvas.drawText(text, textStart, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        float unreachedStart = textStart + textWidth + mTextOffset;
        if (unreachedStart < right) {
            mBarPaint.setColor(UNREACHED_COLOR);
            canvas.drawRect(unreachedStart, centerY - mUnreachedHeight / 2, right, centerY + mUnreachedHeight / 2, mBarPaint);
        }
    }
}
