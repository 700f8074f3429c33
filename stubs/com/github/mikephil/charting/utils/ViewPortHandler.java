/* Stand-in for MPAndroidChart's ViewPortHandler: the area a chart draws its data in, written for this project. */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The part of the chart view (px) that holds the data, inside padding, offsets and legend.
 */
public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    public void setContentRect(float left, float top, float right, float bottom) {
        contentRect.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return contentRect;
    }
}
