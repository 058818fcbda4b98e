/*
 * Declares three getters that hand callers a ReportConfig, a UiResourceProvider and a HotspotApi.
 */
package app.resources;

import app.hotspot.api.HotspotApi;
import app.ui.wifi.UiResourceProvider;
import com.weldezo.flow.report.config.ReportConfig;

public interface AppServices {
    ReportConfig getReportHelper();
    UiResourceProvider getGeneralResProvider();
    HotspotApi getLocationService();
}
