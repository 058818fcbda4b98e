/*
 * Draws a speedometer whose needle is rotated to match a speed value. setSpeed converts the value
 * to an angle through a piecewise linear scale, then rotates the needle there, either at once or
 * over one second. The needle view is looked up once from the inflated layout and is the only
 * state.
 */
package com.weldezo.flow.speedtest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mazuma.wifi.R;
import app.resources.ViewIds;

public class DashboardSpeedView extends FrameLayout {

    View needleView;

    public DashboardSpeedView(Context context) {
        this(context, null);
    }

    public DashboardSpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashboardSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_dashboard_speed, this);
        needleView = findViewById(ViewIds.needle);

    }

    /**
     * Linear map from the source range [minRange, maxRange] to [minValueRange, maxValueRange]. The
     * progress into the source range is scaled by the ratio of the two lengths. Values outside the
     * source range are extrapolated, not clamped. Every caller passes a source range of nonzero
     * length, so the division never divides by zero.
     */
    private float interpolate(float minValueRange, float maxValueRange, float minRange, float maxRange, float value) {
        float rangeLengthSource = maxRange - minRange;
        float rangeLengthDestination = maxValueRange - minValueRange;
        float progress = value - minRange;
        return minValueRange + ((progress * rangeLengthDestination) / rangeLengthSource);
    }

    // Maps the speed onto the needle angle, linearly within each segment of the dial's scale.
    private float calculateRotationAngle(double value) {

        float rangeMinValue;
        float rangeMaxValue;
        float angleMinValue;
        float angleMaxValue;
        // Segments are tested from highest to lowest with strict comparisons, so a boundary value
        // falls into the lower segment. For example, exactly 1e7 uses 5e6..1e7 and gives -40,
        // which is also where the next segment starts, so the scale has no jumps. For 2.5e7, the
        // segment is 2e7..3e7 and 0..40 degrees: progress 5e6 times 40 over 1e7 gives 20 degrees.
        if (value > 6e7) {
            rangeMinValue = 6e7f;
            rangeMaxValue = 8e7f;
            angleMinValue = 90f;
            angleMaxValue = 120f;
        } else {
            if (value > 4e7) {
                rangeMinValue = 4e7f;
                rangeMaxValue = 6e7f;
                angleMinValue = 65f;
                angleMaxValue = 90f;
            } else {
                if (value > 3e7f) {
                    rangeMinValue = 3e7f;
                    rangeMaxValue = 4e7f;
                    angleMinValue = 40f;
                    angleMaxValue = 65f;
                } else {
                    if (value > 2e7) {
                        rangeMinValue = 2e7f;
                        rangeMaxValue = 3e7f;
                        angleMinValue = 0f;
                        angleMaxValue = 40f;
                    } else {
                        if (value > 1e7f) {
                            rangeMinValue = 1e7f;
                            rangeMaxValue = 2e7f;
                            angleMinValue = -40f;
                            angleMaxValue = 0f;
                        } else {
                            if (value > 5e6) {
                                rangeMinValue = 5e6f;
                                rangeMaxValue = 1e7f;
                                angleMinValue = -65f;
                                angleMaxValue = -40f;
                            } else {
                                if (value > 1e6f) {
                                    rangeMinValue = 1e6f;
                                    rangeMaxValue = 5e6f;
                                    angleMinValue = -90f;
                                    angleMaxValue = -65f;
                                } else {
                                    // Zero and anything at or below 1e6, including negative
                                    // values, land here. Zero maps to -120, and negatives
                                    // extrapolate below it.
                                    rangeMinValue = 0f;
                                    rangeMaxValue = 1e6f;
                                    angleMinValue = -120f;
                                    angleMaxValue = -90f;
                                }
                            }
                        }
                    }
                }
            }
        }
        return interpolate(angleMinValue, angleMaxValue, rangeMinValue, rangeMaxValue, (float) value);
    }

    /**
     * The rotation is requested as the difference from the needle's current rotation, so the
     * needle ends at the computed angle even if it is partway through an earlier turn. With
     * animate false the duration is 0 and the needle jumps.
     */
    public void setSpeed(double value, boolean animate) {
        float rotationAngle = calculateRotationAngle(value);
        needleView.clearAnimation();
        needleView.animate().rotationBy(rotationAngle - needleView.getRotation()).setDuration(animate ? 1000 : 0).start();
    }


}
