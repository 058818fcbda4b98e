// Stand-in for MPAndroidChart's ComponentBase (see charts.BarChart).
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected float yOffset;
    protected float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    /**
     * Stored as given. The library clamps the size and converts dp.
     */
    public void setTextSize(float size) {
        textSize = size;
    }
}
