package de.pelrenor.hotspotflat.feature.login;

/**
 * Implemented by the activity that hosts the login fragments.
 */
public interface LoginSwitcher {
    /**
     * Asks the host to show the e-mail login form.
     */
    void switchToLoginByEmail();
}
