package app.core.domain.activation;

import android.util.Log;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;

import app.activation.di.ActivationManager;
import de.pelrenor.hotspotflat.IPassApplication;

/**
 * The activation the login screen is given: once the user is logged in, it activates the SDK
 * through the manager that activates from credentials and turns on the SDK's auto-connect.
 */
public class ActivationService {
    private final ActivationManager activationManager;

    public ActivationService(ActivationManager activationManager) {
        this.activationManager = activationManager;
    }

    /**
     * The user's key (e-mail form) activates the SDK unless it is activated already; the result
     * comes as the "Activation.result" broadcast. Returns false when the SDK is not started, so
     * auto-connect could not be turned on.
     */
    public boolean enableAutoConnect() {
        try {
            // Activation runs before auto-connect. Any SMCException here, including the one for an
            // uninitialized SDK, ends in false.
            activationManager.activate(IPassApplication.getSharedPref().getLoggedUserIpassKey(), "");
            return SolleVel.getConnectionManager().enableAutoConnect(true);
        } catch (SMCException e) {
            Log.i("ActivationService", "auto-connect not enabled: " + e.getMessage());
            return false;
        }
    }
}
