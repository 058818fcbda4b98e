package app.handler;

import android.content.Context;
import android.content.Intent;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code ServiceEventHandler} is the interface used to handle service events.
 */
public interface ServiceEventHandler extends EventMarker {

    /**
     * Shows an alert for an activation scenario.
     * 
     * @param activationScenario the activation scenario to alert for
     * @param alertInfo information about the alert
     * 
     * @return true, if the alert was shown, false otherwise
     */
    boolean showAlert(String activationScenario, AlertInfo alertInfo);

    /**
     * Dismisses an activation scenario recommendation/alert.
     * 
     * @param activationScenario the scenario who's alert should be dismissed
     * 
     * @see app.handler.ServiceEventHandler#showAlert(String, AlertInfo)
     */
    void dismissAlert(String activationScenario);

    /** Handles actions AFTER a successful device activation. */
    void handleAcaSucceeded();

    /**
     * Returns a intent that will serve as the email collection screen.
     *
     * @return {@code Intent} for the email collection screen.
     */
    Intent makeAcaEmailRequiredIntent(ArrayList<String> emails);

    /**
     * Returns an {@code Intent} for showing a screen that verifies whether an
     * email was verified.
     *
     * @return {@code Intent} for the email verification screen
     */
    Intent makeAcaEmaVerifiedScreenIntent(ArrayList<String> emails);

    /**
     * Launches the email verified activity.
     */
    void launchAcaEmailVerifiedActivity(ArrayList<String> emails);

    /** Handles actions on device updates. */
    void handleUpdate();

    /**
     * Handles anything prior to attempting a connection.
     *
     * @return True if the connection attempt can continue, false otherwise.
     */
    boolean handlePreConnectEvent(WiFiNetwork network);

    /**
     * Handles actions on device registration.
     * 
     * @param deviceRegStatus device registration status
     * @param isNewMb whether a change was detected on this registration
     */
    void handleDeviceRegistrationStatusChange(final int deviceRegStatus, final boolean isNewMb);

    /**
     * Handles notifications.
     */
    void handleNotifications();

    /** Handles actions on device deactivations. */
    void handleDeactivated();

    /** Handles actions on provising while in deactivated state. */
    void handleProvisionDeactivated();

    /** Handles actions on user suspended while in activated state. */
    Intent handleUserSuspendedInActivated();

    /** Handles actions on user suspended while in deactivated state. */
    void handleUserSuspendedInDeactivated();

    /** Handles actions after roam server user. */
    void handleRoamServerUser();

    /**
     * Returns the class that handles wifi session limits.
     */
    Class getWifiSessionLimitHandler();

    /**
     * Returns the notifications version.
     */
    String getNotificationsVersion();

    /**
     * Returns the files the given partner depends on.
     *
     * @return A list of file names.
     */
    List<String> getDependentPartnerFiles(String partnerId, List<String> defaultFilenames);

    /**
     * Deletes the hotspot database.
     */
    void deleteHotspotDb(Context context);
}
