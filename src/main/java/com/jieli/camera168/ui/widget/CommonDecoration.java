/*
 * Reserves space after every item of a RecyclerView except the last and paints a solid divider
 * into that space. getItemOffsets and onDraw use the same last-item test and the same orientation,
 * so the painted line fills exactly the reserved gap.
 */
package com.jieli.camera168.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表分割线：在相邻条目之间画一条指定颜色和粗细的线
 */
public class CommonDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();
    private final int mOrientation;
    private final int mDividerPx;

    /**
     * @param orientation LinearLayoutManager.VERTICAL or HORIZONTAL
     * @param color       divider colour
     * @param dividerPx   divider thickness in px
     */
    public CommonDecoration(Context context, int orientation, int color, int dividerPx) {
        mOrientation = orientation;
        mDividerPx = dividerPx;
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
    }

    private boolean isLastItem(View view, RecyclerView parent, RecyclerView.State state) {
        // Compares the adapter position with the item count rather than the child index, so only
        // the last item of the whole data set has no divider, not the last visible row. With 5
        // items, positions 0 to 3 get one.
        return parent.getChildAdapterPosition(view) >= state.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (isLastItem(view, parent, state)) {
            outRect.set(0, 0, 0, 0);
        } else if (mOrientation == LinearLayoutManager.VERTICAL) {
            // Vertical lists get the gap below each item, horizontal lists get it to the right.
            outRect.set(0, 0, 0, mDividerPx);
        } else {
            outRect.set(0, 0, mDividerPx, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only attached children are walked, so items scrolled off screen are not drawn.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLastItem(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mOrientation == LinearLayoutManager.VERTICAL) {
                // Starts just past the child's margin and follows its translation, so the divider
                // moves with an item while it animates. It spans the parent's width inside its
                // padding.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + mDividerPx, mPaint);
            } else {
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                c.drawRect(left, parent.getPaddingTop(), left + mDividerPx, parent.getHeight() - parent.getPaddingBottom(), mPaint);
            }
        }
    }
}
