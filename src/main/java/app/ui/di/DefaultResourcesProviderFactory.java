/*
 * Provider for the module's UiResourceProvider; unlike the presenter and dialog providers it
 * returns the same object on every get(), the DefaultUiResourceProvider created when the UiModule
 * was constructed, unless a subclass replaced that field.
 */
package app.ui.di;

import app.ui.wifi.UiResourceProvider;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DefaultResourcesProviderFactory implements Factory<UiResourceProvider> {

    private final UiModule module;

    public DefaultResourcesProviderFactory(UiModule module) {
        this.module = module;
    }

    public static DefaultResourcesProviderFactory create(UiModule module) {
        return new DefaultResourcesProviderFactory(module);
    }

    @Override
    public UiResourceProvider get() {
        UiResourceProvider provided = module.provideDefaultResourcesProvider();
        Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable @Provides method");
        return provided;
    }
}
