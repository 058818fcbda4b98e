package de.pelrenor.hotspotflat;

import android.app.Application;
import android.content.Context;

import com.mazuma.wifi.R;
import com.weldezo.flow.report.config.ReportConfig;

import app.api.di.ApiModule;
import app.api.di.HotspotApiFactory;
import app.event.EventCenter;
import app.hotspot.api.HotspotApi;
import app.logging.LogbackConfigurator;
import app.report.di.ReportHelperFactory;
import app.resources.AppServices;
import app.service.di.ServiceFactory;
import app.service.di.ServiceModule;
import app.ui.di.DefaultResourcesProviderFactory;
import app.ui.di.UiModule;
import app.ui.wifi.UiResourceProvider;
import app.wifi.smartconnect.SmartConnectManager;
import de.pelrenor.hotspotflat.d.AppSettingsProvider;
import de.pelrenor.hotspotflat.d.ReportSettingsProvider;
import de.pelrenor.hotspotflat.di.ApplicationComponent;
import de.pelrenor.hotspotflat.f.SharedSettings;
import de.pelrenor.hotspotflat.f.UsageRepository;

/**
 * The app's start: settings, usage storage, logging, the event center and the smart-connect SDK,
 * and the services the screens take from their Application.
 * The account and hotspot API addresses are the strings account_api_url and hotspot_api_url,
 * unless the system properties of the same names set others.
 */
public class IPassApplication extends Application implements AppServices {
    /**
     * These statics are filled in onCreate and stay null until the Application is created.
     */
    private static IPassApplication instance;
    private static SharedSettings sharedPref;
    private static UsageRepository dataManager;

    private SmartConnectManager smartConnectManager;
    private UiModule uiModule;
    private ApplicationComponent applicationComponent;
    private ReportConfig reportHelper;
    private HotspotApi hotspotApi;

    public static Context getContext() {
        return instance;
    }

    public static SharedSettings getSharedPref() {
        return sharedPref;
    }

    public static UsageRepository getDataManager() {
        return dataManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the steps below, so getContext() works in any code they call.
        instance = this;

        // Logging and the event center start before the settings, storage and SDK below. Keep this
        // order when adding steps.
        LogbackConfigurator.init(this);
        EventCenter.getInstance().initialize(this);

        sharedPref = new SharedSettings();
        sharedPref.init(this);
        dataManager = new UsageRepository();
        dataManager.init(this);

        uiModule = new AppSettingsProvider(this);
        // uiModule must be set before getApplicationComponent or getGeneralResProvider runs, since
        // both pass it on.
        smartConnectManager = new ServiceFactory(new ServiceModule(this)).get();
        smartConnectManager.init(getString(R.string.sdk_app_id));
    }

    private String setting(String name, int defaultRes) {
        // A system property of the same name overrides the resource. The resource string is read
        // even when the property is set.
        return System.getProperty(name, getString(defaultRes));
    }

    /**
     * Built once on first call and cached; synchronized so two callers do not build two
     * components. The account URL is read only then.
     */
    public synchronized ApplicationComponent getApplicationComponent() {
        if (applicationComponent == null) {
            applicationComponent = new ApplicationComponent(this, setting("account_api_url", R.string.account_api_url),
                    uiModule, smartConnectManager);
        }
        return applicationComponent;
    }

    @Override
    public synchronized ReportConfig getReportHelper() {
        // Same lazy, synchronized pattern: one ReportConfig per process after the first call.
        if (reportHelper == null) reportHelper = new ReportHelperFactory(new ReportSettingsProvider()).get();
        return reportHelper;
    }

    @Override
    public UiResourceProvider getGeneralResProvider() {
        // Not cached, so each call builds a new provider.
        return new DefaultResourcesProviderFactory(uiModule).get();
    }

    @Override
    public synchronized HotspotApi getLocationService() {
        if (hotspotApi == null) {
            // The hotspot URL is fixed at first use, and a property set later has no effect.
            hotspotApi = new HotspotApiFactory(new ApiModule(setting("hotspot_api_url", R.string.hotspot_api_url))).get();
        }
        return hotspotApi;
    }
}
