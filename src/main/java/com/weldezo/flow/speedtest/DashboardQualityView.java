/*
 * Shows a quality gauge with a needle and a text label from an inflated layout. Each call to
 * setSpeedQuality maps one quality level to a fixed label and needle angle.
 */
package com.weldezo.flow.speedtest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mazuma.wifi.R;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.weldezo.model.SpeedQuality;

public class DashboardQualityView extends FrameLayout {

    View needleView;
    TextView qualityText;

    /**
     * The shorter constructors delegate to the three-argument one, so the layout is inflated and
     * the child views are looked up exactly once per instance.
     */
    public DashboardQualityView(Context context) {
        this(context, null);
    }

    public DashboardQualityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashboardQualityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_dashboard_quality, this);
        needleView = findViewById(ViewIds.needle);
        qualityText = (TextView) findViewById(ViewIds.qualityText);
    }


    /**
     * Angles rise with quality, from -80 for EMAIL to 80 for VIDEO, and are set at once with no
     * animation. A null argument throws NullPointerException from the switch, and a constant
     * without a case leaves the label and needle as they were.
     */
    public void setSpeedQuality(SpeedQuality speedQuality) {
        switch (speedQuality){
            case EMAIL:
                qualityText.setText(StringRes.fair_quality);
                needleView.setRotation(-80);
                break;
            case WEB:
                qualityText.setText(StringRes.good_quality);
                needleView.setRotation(-40);
                break;
            case VOICE:
                qualityText.setText(StringRes.very_good_quality);
                needleView.setRotation(40);
                break;
            case VIDEO:
                qualityText.setText(StringRes.excelent_quality);
                needleView.setRotation(80);
                break;
        }

    }
}
