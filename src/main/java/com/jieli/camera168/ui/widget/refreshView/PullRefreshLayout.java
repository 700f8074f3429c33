/*
 * Wraps a scrolling child and watches vertical drags. Once the child cannot scroll further down
 * and the finger moves up, the layout takes over the gesture. A drag past a density-based distance
 * shows the footer and calls the listener once. Further triggers wait until onRefreshComplete()
 * clears the refreshing flag.
 */
package com.jieli.camera168.ui.widget.refreshView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jieli.camera168.R;

/**
 * 上拉加载布局：包裹一个列表（RecyclerView）。列表已到底时继续上拉，底部显示“加载中”并回调
 * {@link OnRefreshListener#onPullUpRefresh()}，直到 {@link #onRefreshComplete()}。
 */
public class PullRefreshLayout extends FrameLayout {
    private final TextView mFooterView;
    private final int mTouchSlop;
    /**
     * 48 dp in pixels: at density 2 that is 96 px of upward drag.
     */
    private final int mTriggerDistance;
    private OnRefreshListener mOnRefreshListener;
    private float mDownY;
    /**
     * True from a trigger until onRefreshComplete(). It blocks both interception and new triggers.
     */
    private boolean isRefreshing;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = (int) (48 * density);
        mFooterView = new TextView(context);
        mFooterView.setText(R.string.pull_up_loading_label);
        mFooterView.setTextColor(Color.WHITE);
        mFooterView.setBackgroundColor(0x99000000);
        mFooterView.setGravity(Gravity.CENTER);
        int padding = (int) (12 * density);
        mFooterView.setPadding(padding, padding, padding, padding);
        mFooterView.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // 底部提示放在列表之上
        addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /**
     * 加载结束，隐藏底部提示
     */
    public void onRefreshComplete() {
        isRefreshing = false;
        mFooterView.setVisibility(GONE);
    }

    /** The wrapped list cannot scroll further down. */
    private boolean isAtBottom() {
        // Index 0 must be the list. The footer is added after inflation, so it comes after the
        // inflated children.
        View target = getChildAt(0);
        return target != null && !target.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isRefreshing) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The start point is taken here too, because onTouchEvent may never see the DOWN when
            // the child consumes it.
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Takes the gesture only for an upward move beyond the touch slop while the list is at
            // its bottom. Downward or small moves stay with the list.
            return mDownY - ev.getY() > mTouchSlop && isAtBottom();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // mDownY minus y is positive for upward motion. The isRefreshing check makes each
                // refresh fire only once.
                if (!isRefreshing && mDownY - event.getY() > mTriggerDistance && isAtBottom()) {
                    isRefreshing = true;
                    mFooterView.setVisibility(VISIBLE);
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onPullUpRefresh();
                    }
                }
                break;
            default:
                break;
        }
        // Always consumes the event, so this layout keeps receiving the rest of the gesture.
        return true;
    }
}
