/*
 * Builds SmartConnectManager instances for the Context passed at construction, one new object per
 * provideService call.
 */
package app.service.di;

import android.content.Context;

import javax.inject.Singleton;

import app.wifi.smartconnect.SmartConnectManager;

public class ServiceModule {

    private final Context context;

    public ServiceModule(Context context) {
        this.context = context;
    }

    @Singleton
    SmartConnectManager provideService() {
        return new SmartConnectManager(context);
    }
}
