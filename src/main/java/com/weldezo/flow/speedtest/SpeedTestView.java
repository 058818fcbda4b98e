/*
 * Builds a row pairing a value text with a label text. The label comes from the SpeedTestView
 * label attribute at construction. Afterwards, setSpeed changes only the value, and setTextColor
 * recolors both texts.
 */
package com.weldezo.flow.speedtest;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mazuma.wifi.R;
import app.resources.ViewIds;

public class SpeedTestView extends LinearLayout {
    TextView speedText;
    TextView labelText;

    public SpeedTestView(Context context) {
        this(context, null);
    }

    public SpeedTestView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedTestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_speedtest_field, this, true);
        speedText = (TextView) findViewById(ViewIds.txtSpeed);
        labelText = (TextView) findViewById(ViewIds.txtLabel);
        // The TypedArray is recycled in finally, so it is released even if setting the label
        // throws. When the attribute is absent, getString returns null and the label stays empty.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SpeedTestView, defStyleAttr, 0);
        try {
            labelText.setText(array.getString(R.styleable.SpeedTestView_label));
        } finally {
            array.recycle();
        }
    }

    /**
     * Only the two child texts change state. super is not called, so this layout's own enabled
     * flag keeps its previous value.
     */
    @Override
    public void setEnabled(boolean enabled) {
        speedText.setEnabled(enabled);
        labelText.setEnabled(enabled);
    }

    public void setSpeed(CharSequence speed) {
        speedText.setText(speed);
    }

    public void setTextColor(int color){
        speedText.setTextColor(color);
        labelText.setTextColor(color);
    }

}
