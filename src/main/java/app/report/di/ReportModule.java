/*
 * Creates one DefaultReportHelper when constructed and returns that same object from every
 * provideReportHelper call.
 */
package app.report.di;

import javax.inject.Singleton;

import com.weldezo.flow.report.DefaultReportHelper;
import com.weldezo.flow.report.config.ReportConfig;

public class ReportModule {

    /**
     * Protected so a subclass can assign a different ReportConfig before it is provided.
     */
    protected ReportConfig reportHelper;

    public ReportModule() {
        reportHelper = new DefaultReportHelper();
    }

    @Singleton
    protected ReportConfig provideReportHelper() {
        return reportHelper;
    }
}
