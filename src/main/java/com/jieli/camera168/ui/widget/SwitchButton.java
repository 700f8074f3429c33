/*
 * Draws a two-state switch: a rounded track whose colour blends from grey to green, and a white
 * thumb, both driven by mThumbPos. setChecked moves mThumbPos, animated when the view is attached
 * and laid out and set directly otherwise, and onDraw paints from it. setCheckedImmediatelyNoEvent
 * sets the state and position without animation or listener calls.
 */
package com.jieli.camera168.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：自绘轨道和滑块，点击切换（滑块滑动过去）
 */
public class SwitchButton extends CompoundButton {
    private static final int ON_COLOR = 0xFF4CD964;
    private static final int OFF_COLOR = 0xFFCCCCCC;
    private static final long ANIM_DURATION = 200;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Kept here because CompoundButton offers no getter for its listener, and
     * setCheckedImmediatelyNoEvent must put the same one back.
     */
    private OnCheckedChangeListener mListener;
    /** Thumb position, 0 = off (left) .. 1 = on (right); set from setChecked, also during the super constructor. */
    private float mThumbPos;
    /**
     * Neither this field nor mThumbPos has an initializer, so values that setChecked sets while
     * the super constructor runs are not reset afterwards.
     */
    private ValueAnimator mAnimator;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        float target = checked ? 1f : 0f;
        // A running animation is cancelled so only one animator writes mThumbPos. The new one
        // starts from the current position, so a quick second tap reverses smoothly from mid-way.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Before the view is attached and laid out there is nothing to animate, so the thumb jumps
        // to its end position.
        if (getWindowToken() != null && isLaidOut()) {
            mAnimator = ValueAnimator.ofFloat(mThumbPos, target);
            mAnimator.setDuration(ANIM_DURATION);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mThumbPos = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mAnimator.start();
        } else {
            mThumbPos = target;
            invalidate();
        }
    }

    /**
     * 直接设置状态，无动画，也不通知监听器
     */
    public void setCheckedImmediatelyNoEvent(boolean checked) {
        OnCheckedChangeListener listener = mListener;
        super.setOnCheckedChangeListener(null);
        super.setChecked(checked);
        // Cancelled before mThumbPos is set, so a running animation cannot overwrite the new
        // position.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mThumbPos = checked ? 1f : 0f;
        invalidate();
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default size is 48 by 28 dp plus padding, e.g. 96 by 56 px at density 2. resolveSize
        // keeps it within an exact or at-most limit from the parent.
        int width = (int) (48 * density) + getPaddingLeft() + getPaddingRight();
        int height = (int) (28 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        float radius = mRect.height() / 2f;
        mPaint.setColor(blend(OFF_COLOR, ON_COLOR, mThumbPos));
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        float inset = 2 * getResources().getDisplayMetrics().density;
        float thumbRadius = radius - inset;
        // The thumb centre moves from left + radius to right - radius. A 96 by 56 px track gives
        // radius 28 and a travel of 40, so cx = 48 at mThumbPos 0.5. With a 2 dp inset at density
        // 2, the thumb radius is 24.
        float cx = mRect.left + radius + (mRect.width() - 2 * radius) * mThumbPos;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, mRect.centerY(), thumbRadius, mPaint);
    }

    private static int blend(int from, int to, float fraction) {
        // Each channel is interpolated linearly: fraction 0 gives OFF_COLOR and 1 gives ON_COLOR.
        // At 0.5, red goes from 204 towards 76 and lands on 140, while alpha stays 255.
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.argb(a, r, g, b);
    }
}
