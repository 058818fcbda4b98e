/*
 * Provider with no module field: get() builds a fresh PermissionModule each time and hands it to
 * the static proxy method, which other code can also call with its own module instance.
 */
package app.permission.di;

import app.core.domain.RuntimePermissionHelper;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PermissionHelperFactory implements Factory<RuntimePermissionHelper> {

    @Override
    public RuntimePermissionHelper get() {
        return proxyProvideRuntimePermissionHelper(new PermissionModule());
    }


    public static RuntimePermissionHelper proxyProvideRuntimePermissionHelper(PermissionModule instance) {
        RuntimePermissionHelper provided = instance.provideRuntimePermissionHelper();
        // Throws NullPointerException with this message if the module returns null.
        Preconditions.checkNotNull(provided, "Cannot return null from a non-@Nullable @Provides method");
        return provided;
    }
}
