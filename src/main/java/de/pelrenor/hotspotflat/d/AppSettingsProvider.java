/*
 * Keeps the base UI module setup but swaps its resources provider for MetricUnitSettings.
 */
package de.pelrenor.hotspotflat.d;

import android.content.Context;

import app.ui.di.UiModule;

public class AppSettingsProvider extends UiModule {

    public AppSettingsProvider(Context context) {
        super(context);
        resourcesProvider = new MetricUnitSettings();
    }
}
