package app.core.domain.activation;

import android.util.Log;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;

import app.activation.di.ActivationManager;

/**
 * The activation the login screen is given: it turns on the SDK's auto-connect once the user is
 * logged in, and holds the manager that activates the SDK from credentials.
 */
public class ActivationService {
    private final ActivationManager activationManager;

    public ActivationService(ActivationManager activationManager) {
        this.activationManager = activationManager;
    }

    /**
     * Returns false when the SDK is not started, so auto-connect could not be turned on.
     */
    public boolean enableAutoConnect() {
        try {
            return SolleVel.getConnectionManager().enableAutoConnect(true);
        } catch (SMCException e) {
            Log.i("ActivationService", "auto-connect not enabled: " + e.getMessage());
            return false;
        }
    }
}
