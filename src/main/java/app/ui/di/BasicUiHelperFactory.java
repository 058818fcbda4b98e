/*
 * Provider that gets a WifiIconPresenter from UiModule.provideBasicUiHelper on each get(); the
 * module builds a new presenter with a new DialogHelper every time, all sharing the module's one
 * resource provider.
 */
package app.ui.di;

import app.ui.wifi.WifiIconPresenter;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BasicUiHelperFactory implements Factory<WifiIconPresenter> {

    private final UiModule module;

    public BasicUiHelperFactory(UiModule module) {
        this.module = module;
    }

    public static BasicUiHelperFactory create(UiModule module) {
        return new BasicUiHelperFactory(module);
    }

    @Override
    public WifiIconPresenter get() {
        WifiIconPresenter helper = module.provideBasicUiHelper();
        Preconditions.checkNotNull(helper, "Cannot return null from a non-@Nullable @Provides method");
        return helper;
    }
}
