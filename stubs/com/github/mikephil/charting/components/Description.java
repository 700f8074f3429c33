/* Stand-in for MPAndroidChart's Description: the chart's description label, written for this project. */
package com.github.mikephil.charting.components;

/**
 * The text a chart draws in its lower right corner while enabled.
 */
public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Fixed here, settable in the library.
     */
    public String getText() {
        return "Description Label";
    }
}
