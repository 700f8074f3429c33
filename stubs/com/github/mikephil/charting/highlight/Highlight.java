/* Stand-in for MPAndroidChart's Highlight: marks one value of a chart, written for this project. */
package com.github.mikephil.charting.highlight;

/**
 * A highlighted value; for a pie, x is the index of the slice.
 */
public class Highlight {
    private final float x;

    public Highlight(float x) {
        this.x = x;
    }

    public float getX() {
        return x;
    }
}
