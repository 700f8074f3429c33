/* Stand-in for MPAndroidChart's PieDataSet: the slices of a pie and their colours, written for this project. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The slices of a pie with their colours. The pie's legend names the entries, so the set's own
 * label is not shown.
 */
public class PieDataSet {
    private final List<PieEntry> entries;
    private List<Integer> colors = new ArrayList<>();
    private float selectionShift = 18f;

    /**
     * The label is ignored here; the library keeps it.
     */
    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<PieEntry>() : entries;
        colors.add(0xFF8CEAFF);
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    /**
     * How far (dp) a highlighted slice moves out of the pie.
     */
    public void setSelectionShift(float shift) {
        selectionShift = shift;
    }

    public float getSelectionShift() {
        return selectionShift;
    }

    /**
     * Slice colours, used in turn.
     */
    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }
}
