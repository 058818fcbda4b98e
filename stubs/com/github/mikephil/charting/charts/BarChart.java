// Stand-in for MPAndroidChart's BarChart (com.github.PhilJay:MPAndroidChart is not on Maven
// Central): a view that holds the data, axes, legend and settings it is given and draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;

public class BarChart extends View {
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private BarData data;
    private boolean drawGridBackground = true;
    private boolean fitBars;
    private boolean touchEnabled = true;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public BarData getData() {
        return data;
    }

    /**
     * Only stores the data. The library's setData also recalculates and redraws.
     */
    public void setData(BarData data) {
        this.data = data;
    }

    /**
     * Recalculates no axis range, unlike the library.
     */
    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }
}
