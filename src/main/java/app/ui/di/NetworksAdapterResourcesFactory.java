/*
 * Provider for the network list adapter's item resources; the module returns its resourcesProvider
 * field here, so the adapter and every UiResourceProvider consumer share one object, which must
 * therefore implement NetworkItemResources as well.
 */
package app.ui.di;

import com.weldezo.flow.connect.defaultUI.NetworkListAdapter.NetworkItemResources;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworksAdapterResourcesFactory implements Factory<NetworkItemResources> {

    private final UiModule module;

    public NetworksAdapterResourcesFactory(UiModule module) {
        this.module = module;
    }

    public static NetworksAdapterResourcesFactory create(UiModule module) {
        return new NetworksAdapterResourcesFactory(module);
    }

    @Override
    public NetworkItemResources get() {
        NetworkItemResources provided = module.provideNetworksAdapterResourcesProvider();
        Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable @Provides method");
        return provided;
    }
}
