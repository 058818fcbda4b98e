/*
 * Provider that obtains a SmartConnectManager from ServiceModule.provideService on each get(); as
 * the module constructs a new manager per call, each get() returns a distinct one, and a null
 * result throws NullPointerException.
 */
package app.service.di;

import app.wifi.smartconnect.SmartConnectManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ServiceFactory implements Factory<SmartConnectManager> {

    private final ServiceModule module;

    public ServiceFactory(ServiceModule module) {
        this.module = module;
    }

    public static ServiceFactory create(ServiceModule module) {
        return new ServiceFactory(module);
    }

    @Override
    public SmartConnectManager get() {
        SmartConnectManager instance = module.provideService();
        Preconditions.checkNotNull(instance, "Cannot return null from a non-@Nullable @Provides method");
        return instance;
    }
}
