// Stand-in for MPAndroidChart's BarDataSet (see charts.BarChart).
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {
    private List<BarEntry> values;
    private final String label;
    private int[] colors;
    private boolean drawValues = true;
    private String[] stackLabels;

    public BarDataSet(List<BarEntry> values, String label) {
        this.values = values;
        this.label = label;
    }

    /**
     * Skips the library's min and max recalculation.
     */
    public void setValues(List<BarEntry> values) {
        this.values = values;
    }

    public List<BarEntry> getValues() {
        return values;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setStackLabels(String[] labels) {
        stackLabels = labels;
    }
}
