package de.pelrenor.hotspotflat.d;

import android.app.Activity;

import com.weldezo.flow.report.DefaultReportHelper;

import de.pelrenor.hotspotflat.feature.info.ReportPageActivity;

/**
 * Sends the report-problem action to this app's own report page instead of the library's default
 * flow.
 */
public class CustomReportConfig extends DefaultReportHelper {
    @Override
    public void onCustomReportProblemClick(Activity context) {
        context.startActivity(ReportPageActivity.newIntent(context));
    }

    @Override
    public boolean shouldCustomizeReport() {
        return false;
    }
}
