/*
 * Default ReportConfig for uncustomized reporting: always shows the report dialog, never
 * customizes, and does nothing on a custom report click.
 */
package com.weldezo.flow.report;

import android.app.Activity;

import com.weldezo.flow.report.config.ReportConfig;

import javax.inject.Singleton;

@Singleton
public class DefaultReportHelper implements ReportConfig {
    @Override
    public boolean shouldShowReportDialog(){
        return true;
    }
    @Override
    public boolean shouldCustomizeReport(){
        return false;
    }

    @Override
    public void onCustomReportProblemClick(Activity activity){

    }
}
