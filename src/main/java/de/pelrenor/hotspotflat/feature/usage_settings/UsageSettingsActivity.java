package de.pelrenor.hotspotflat.feature.usage_settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.mazuma.wifi.R;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.f.SharedSettings;
import de.pelrenor.hotspotflat.helpers.UsageHelper;

/**
 * Edits the monthly mobile data limit (in MB), the billing reset day and the usage alert.
 */
public class UsageSettingsActivity extends RxAppCompatActivity {
    /**
     * The limit is stored in bytes and edited in MB.
     */
    private static final long MB = 1024L * 1024L;

    private EditText limitView;
    private EditText resetDayView;
    private CompoundButton alertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_settings);
        limitView = (EditText) findViewById(R.id.usage_limit);
        resetDayView = (EditText) findViewById(R.id.reset_day);
        alertView = (CompoundButton) findViewById(R.id.show_usage_alert);

        SharedSettings settings = IPassApplication.getSharedPref();
        // Integer division shows whole MB: 1,572,864 bytes (1.5 MB) shows as 1.
        limitView.setText(String.valueOf(settings.getUsageLimit() / MB));
        resetDayView.setText(String.valueOf(settings.getResetDayOfMonth()));
        alertView.setChecked(settings.isShowUsageAlert());

        findViewById(R.id.save_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String limit = limitView.getText().toString();
        String day = resetDayView.getText().toString();
        // Non-digit input, including a minus sign, becomes 0, which the range check below rejects.
        int resetDay = TextUtils.isDigitsOnly(day) && !day.isEmpty() ? Integer.parseInt(day) : 0;
        // The reset day must be 1–31; UsageHelper clamps days past the end of a month.
        if (!TextUtils.isDigitsOnly(limit) || limit.isEmpty() || resetDay < 1 || resetDay > 31) {
            Toast.makeText(this, R.string.usage_settings_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        SharedSettings settings = IPassApplication.getSharedPref();
        // For example 500 MB is stored as 500 * 1,048,576 = 524,288,000 bytes.
        settings.setUsageLimit(Long.parseLong(limit) * MB);
        settings.setResetDayOfMonth(resetDay);
        settings.setShowUsageAlert(alertView.isChecked());
        // The reset alarm is only scheduled while the alert is on.
        if (alertView.isChecked()) {
            UsageHelper.configureResetAlarm(this, resetDay);
        }
        // Only a valid save closes the screen; invalid input keeps it open with the toast.
        finish();
    }
}
