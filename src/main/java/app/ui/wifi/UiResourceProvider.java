/*
 * Merges the icon, color, dialog, network-list, distance-unit and report-email resource contracts
 * so one injected implementation serves them all.
 */
package app.ui.wifi;

import app.hotspot.api.filter.DistanceUnitFilter;
import app.ui.dialog.ExplanationDialogs;
import com.weldezo.flow.connect.defaultUI.NetworkListAdapter;
import com.weldezo.flow.report.config.ReportEmailResources;

public interface UiResourceProvider extends
        IconProvider,
        ColorProvider,
        ExplanationDialogs.Resources,
        NetworkListAdapter.NetworkItemResources,
        DistanceUnitFilter,
        ReportEmailResources {}
