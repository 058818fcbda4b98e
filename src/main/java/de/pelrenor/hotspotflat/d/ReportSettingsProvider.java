/*
 * Report module whose constructor installs CustomReportConfig as its reportHelper.
 */
package de.pelrenor.hotspotflat.d;

import app.report.di.ReportModule;

public class ReportSettingsProvider extends ReportModule {
    public ReportSettingsProvider() {
        reportHelper = new CustomReportConfig();
    }
}
