/*
 * Builds the activation service from the Context given at construction.
 */
package app.activation.di;

import android.content.Context;

import javax.inject.Singleton;

import app.core.domain.activation.ActivationService;

public class ActivationModule {

    private final Context context;

    public ActivationModule(Context context){
        this.context = context;
    }

    /**
     * The annotation alone does no caching here: each direct call builds a new ActivationService
     * around a new ActivationManager.
     */
    @Singleton
    ActivationService provideActivationManager() {
        return new ActivationService(new ActivationManager(context));
    }
}
