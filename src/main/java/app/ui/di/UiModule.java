/*
 * Owns one resource provider, created in the constructor, and builds UI helpers around it. The
 * resource and adapter-resource methods return that same object, while provideBasicUiHelper and
 * provideDialogHelper construct new objects on each call.
 */
package app.ui.di;

import android.content.Context;

import javax.inject.Singleton;

import app.core.dialog.DialogHelper;
import app.ui.wifi.DefaultUiResourceProvider;
import app.ui.wifi.UiResourceProvider;
import app.ui.wifi.WifiIconPresenter;
import com.weldezo.flow.connect.defaultUI.NetworkListAdapter.NetworkItemResources;

public class        UiModule {

    private final Context context;
    /**
     * Protected and non-final so a subclass can swap in other resources; everything built
     * afterwards picks up the new value.
     */
    protected UiResourceProvider resourcesProvider;

    public UiModule(Context context) {
        this.context = context;
        this.resourcesProvider = new DefaultUiResourceProvider();
    }

    @Singleton
    protected WifiIconPresenter provideBasicUiHelper() {
        return new WifiIconPresenter(context, resourcesProvider, provideDialogHelper());
    }

    @Singleton
    protected UiResourceProvider provideDefaultResourcesProvider() {
        return resourcesProvider;
    }

    protected DialogHelper provideDialogHelper() {
        return new DialogHelper(resourcesProvider);
    }

    @Singleton
    protected NetworkItemResources provideNetworksAdapterResourcesProvider() {
        // Compiles only because the UiResourceProvider type is also a NetworkItemResources, so a
        // replacement provider must keep both roles.
        return resourcesProvider;
    }
}
