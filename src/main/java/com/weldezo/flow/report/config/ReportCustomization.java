/*
 * Declares the hooks that decide whether a report dialog is shown and whether a report is
 * customized, plus a click handler that receives the current Activity.
 */
package com.weldezo.flow.report.config;

import android.app.Activity;

public interface ReportCustomization
{
    boolean shouldShowReportDialog();
    boolean shouldCustomizeReport();
    void onCustomReportProblemClick(Activity activity);
}
