package de.pelrenor.hotspotflat.feature.login;

import app.core.domain.activation.ActivationService;
import de.pelrenor.hotspotflat.network.ApiService;

/**
 * Sets the injected fields of the login fragments, which are visible to this package only.
 */
public final class ActivateFragmentInjector {
    /**
     * Static helpers only; never instantiated.
     */
    private ActivateFragmentInjector() {
    }

    /**
     * Lives in the fragments' package because their injected fields are package-visible; the di
     * package cannot set them directly.
     */
    public static void injectApiService(ActivateFragment instance, ApiService apiService) {
        instance.apiService = apiService;
    }

    public static void injectActivationManager(ActivateFragment instance, ActivationService activationManager) {
        instance.activationManager = activationManager;
    }

    /**
     * The field is named loginService, but it receives the same ApiService.
     */
    public static void injectLoginService(BaseActivateFragment instance, ApiService apiService) {
        instance.loginService = apiService;
    }
}
