/* Stand-in for MPAndroidChart's PieEntry: one slice of a pie chart, written for this project. */
package com.github.mikephil.charting.data;

/**
 * A pie slice: its value and the label shown in the legend.
 */
public class PieEntry extends Entry {
    private final String label;

    public PieEntry(float value, String label) {
        super(value);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
