/*
 * Provider that yields an ActivationService by calling ActivationModule.provideActivationManager
 * on every get(); because the module constructs objects on each call, every get() returns a new
 * service unless the caller keeps it.
 */
package app.activation.di;

import app.core.domain.activation.ActivationService;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivationManagerFactory implements Factory<ActivationService> {

    private final ActivationModule module;

    public ActivationManagerFactory(ActivationModule module) {
        this.module = module;
    }

    public static ActivationManagerFactory create(ActivationModule module) {
        return new ActivationManagerFactory(module);
    }

    @Override
    public ActivationService get() {
        ActivationService instance = module.provideActivationManager();
        // A null from the module throws NullPointerException with this message here instead of
        // reaching injection sites.
        Preconditions.checkNotNull(instance, "Cannot return null from a non-@Nullable @Provides method");
        return instance;
    }
}
