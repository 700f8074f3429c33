/* Stand-in for MPAndroidChart's Legend: the row of colour keys under a chart, written for this project. */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Placement and colour of the chart's legend.
 */
public class Legend {
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private int textColor = Color.BLACK;

    public enum LegendHorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
