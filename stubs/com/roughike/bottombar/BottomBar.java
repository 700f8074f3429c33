/* Stand-in for roughike's BottomBar: a row of tabs read from an XML file that reports the selected one, written for this project. */
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.annotation.IdRes;
import android.support.annotation.XmlRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A horizontal bar of equal tabs. The tabs come from an XML resource of the form
 * {@code <tabs><tab id="@+id/x" title="@string/y" /></tabs>}; the selected tab is drawn in
 * the active colour and reported to the {@link OnTabSelectListener}.
 */
public class BottomBar extends LinearLayout {
    private static final int ACTIVE_COLOR = 0xFF4A90E2;
    private static final int INACTIVE_COLOR = 0xFF8E8E93;

    private OnTabSelectListener mOnTabSelectListener;
    private int mCurrentTabId = View.NO_ID;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    /**
     * Replaces the tabs with those in the XML resource and selects the first one.
     */
    public void setItems(@XmlRes int xmlRes) {
        removeAllViews();
        mCurrentTabId = View.NO_ID;
        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Only id and title are read here; roughike's BottomBar also takes each tab's icon
                // and colours.
                if (event == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                    addTab(parser.getAttributeResourceValue(null, "id", View.NO_ID),
                            titleRes != 0 ? getContext().getString(titleRes) : parser.getAttributeValue(null, "title"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read the tabs of resource " + xmlRes, e);
        } finally {
            parser.close();
        }
        if (getChildCount() > 0) {
            selectTabWithId(getChildAt(0).getId());
        }
    }

    private void addTab(int id, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setId(id);
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.setTextColor(INACTIVE_COLOR);
        tab.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabWithId(v.getId());
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    /**
     * Sets the listener and tells it the tab selected now, if any.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mOnTabSelectListener = listener;
        if (listener != null && mCurrentTabId != View.NO_ID) {
            listener.onTabSelected(mCurrentTabId);
        }
    }

    /**
     * Selects the tab with this id; the listener hears of it when the selection changes.
     */
    public void selectTabWithId(@IdRes int tabId) {
        // Reselecting the current tab does nothing in this stub; roughike's BottomBar reports it
        // to an OnTabReselectListener.
        if (tabId == mCurrentTabId || findViewById(tabId) == null) {
            return;
        }
        mCurrentTabId = tabId;
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = tab.getId() == tabId;
            tab.setSelected(selected);
            tab.setTextColor(selected ? ACTIVE_COLOR : INACTIVE_COLOR);
        }
        if (mOnTabSelectListener != null) {
            mOnTabSelectListener.onTabSelected(tabId);
        }
    }

    @IdRes
    public int getCurrentTabId() {
        return mCurrentTabId;
    }
}
