/*
 * Provider that obtains HotspotApi from ApiModule.provideHotspotApi on each get() and throws
 * NullPointerException with the stated message when the module returns null; whether the same
 * instance comes back each time depends on the module.
 */
package app.api.di;

import app.hotspot.api.HotspotApi;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HotspotApiFactory implements Factory<HotspotApi> {

    private final ApiModule module;

    public HotspotApiFactory(ApiModule module) {
        this.module = module;
    }

    public static HotspotApiFactory create(ApiModule module) {
        return new HotspotApiFactory(module);
    }

    @Override
    public HotspotApi get() {
        HotspotApi hotspotApi = module.provideHotspotApi();
        Preconditions.checkNotNull(hotspotApi, "Cannot return null from a non-@Nullable @Provides method");
        return hotspotApi;
    }
}
