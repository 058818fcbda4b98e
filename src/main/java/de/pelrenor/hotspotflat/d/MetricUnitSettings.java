/*
 * UI resource provider whose isKmDefaultUnit always returns true.
 */
package de.pelrenor.hotspotflat.d;

import app.ui.wifi.DefaultUiResourceProvider;

public class MetricUnitSettings extends DefaultUiResourceProvider {

    @Override
    public boolean isKmDefaultUnit() {
        return true;
    }
}
