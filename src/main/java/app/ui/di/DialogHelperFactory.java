/*
 * Provider that builds a new DialogHelper per get() through the static proxy, which other code may
 * call with any UiModule; unlike sibling factories it offers no create method, so it is made with
 * its constructor.
 */
package app.ui.di;

import app.core.dialog.DialogHelper;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DialogHelperFactory implements Factory<DialogHelper> {

    private final UiModule module;

    public DialogHelperFactory(UiModule module) {
        this.module = module;
    }

    @Override
    public DialogHelper get() {
        return proxyProvideDialogHelper(module);
    }

    public static DialogHelper proxyProvideDialogHelper(UiModule instance) {
        DialogHelper provided = instance.provideDialogHelper();
        Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable @Provides method");
        return provided;
    }
}
