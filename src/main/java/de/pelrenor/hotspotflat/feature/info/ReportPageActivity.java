package de.pelrenor.hotspotflat.feature.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mazuma.wifi.R;
import com.weldezo.flow.report.BaseReportActivity;

import java.io.File;

/**
 * This app's own report-a-problem page: one button that extracts the logs and mails them.
 */
public class ReportPageActivity extends BaseReportActivity {

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, ReportPageActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_page);
        // onReportClicked belongs to the base class; the extracted file comes back through
        // onLogExtracted.
        findViewById(R.id.report_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReportClicked();
            }
        });
    }

    @Override
    protected void onLogExtracted(File file) {
        // Each extracted log goes straight to an e-mail.
        sendEmailWithFile(file);
    }

    @Override
    protected void setLoading(boolean loading) {
        // Does nothing if the current layout has no progress_bar.
        View progress = findViewById(R.id.progress_bar);
        if (progress != null) progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
