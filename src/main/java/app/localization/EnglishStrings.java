/*
 * English implementation of LocalizedStrings, where each method returns a fixed literal and keeps
 * no state. Localization installs an instance of it as the default, so these texts are what the
 * app shows until another implementation is set. Several keys share a text but stay separate
 * methods so another language can word them differently.
 */
package app.localization;

public class EnglishStrings implements LocalizedStrings {

    @Override
    public String wifi_password_config_edit_btn_text() {
        return "Edit Wi-Fi Password";
    }

    @Override
    public String wifi_password_delete_btn_text() {
        // wifi_password_delete_text below returns this same wording.
        return "Delete Wi-Fi password";
    }

    /**
     * The four confidence levels run from strongest to weakest as yes, many, likely, maybe; the
     * labels and the explanations below follow that order of connection quality (excellent, good,
     * fair, poor).
     */
    @Override
    public String confidence_yes() {
        return "Supports Hotspots.";
    }

    @Override
    public String confidence_likely() {
        return "May support Hotspots.";
    }

    @Override
    public String confidence_maybe() {
        return "Unlikely to support Hotspots.";
    }

    @Override
    public String confidence_many() {
        return "Should support Hotspots.";
    }

    @Override
    public String confidence_yes_explanation() {
        // The two strongest levels end by telling the user to tap the network, while the weaker
        // two ask whether to try connecting.
        return "We are seeing a excellent connection at this hotspot, the quality and speed of the network should be great. Tap the network to connect";
    }

    @Override
    public String confidence_likely_explanation() {
        return "We see a fair connection at this hotspot, you can still try to connect, but the quality and speed of the network may be only average. Should we try to connect";
    }

    @Override
    public String confidence_maybe_explanation() {
        return "We are seeing a poor connection at this hotspot, you can still try to connect, but the quality and speed of the network may be poor. Should we try to connect?";
    }

    @Override
    public String confidence_many_explanation() {
        return "We are seeing a good connection at this hotspot, the quality and speed of the network should be good. Tap the network to connect.";
    }

    @Override
    public String wifi_password_delete_text() {
        return "Delete Wi-Fi password";
    }

    @Override
    public String dialog_edit_password_label() {
        return "Wi-Fi Password";
    }

    @Override
    public String log_out() {
        return "Log Out";
    }

    @Override
    public String key_lbl() {
        // Same text as dialog_edit_password_label; change both if the wording should stay
        // consistent.
        return "Wi-Fi Password";
    }

    @Override
    public String associated() {
        return "Associated";
    }

    @Override
    public String associating() {
        return "Associating";
    }

    @Override
    public String login_success() {
        return "Login Success";
    }

    @Override
    public String logged_in() {
        return "Logged in";
    }

    @Override
    public String logging_in() {
        return "Logging in";
    }

    @Override
    public String secure_network() {
        return "Secure network";
    }

    @Override
    public String location() {
        return "Location";
    }

    @Override
    public String storage() {
        return "Storage";
    }

    @Override
    public String connecting() {
        // Only connecting and disconnecting carry a trailing ellipsis.
        return "Connecting...";
    }

    @Override
    public String acquiring_ip() {
        return "Acquring IP";
    }

    @Override
    public String disconnecting() {
        return "Disconnecting...";
    }

    @Override
    public String disconnected() {
        return "Disconnected";
    }

    @Override
    public String wifi_key_required() {
        return "WiFi Key required";
    }

    @Override
    public String wifi_key_invalid() {
        return "WiFi Key Invalid";
    }

    @Override
    public String checking_internet() {
        return "Checking Internet";
    }

    @Override
    public String no_internet() {
        return "Connected, no internet";
    }

    @Override
    public String acquired_Ip() {
        return "Acquired IP";
    }

    @Override
    public String wifi_disabled() {
        return "WiFi Disabled";
    }

    @Override
    public String connection_failed() {
        return "Connection Failed<";
    }

    @Override
    public String connected() {
        return "Connected";
    }

    @Override
    public String offline() {
        return "Offline";
    }

    @Override
    public String cancel() {
        return "Cancel";
    }

    @Override
    public String ok() {
        return "OK";
    }

    @Override
    public String askEnablePermissionsMessage() {
        // Tells the user where in system settings to grant the app's permissions by hand.
        return "Enable permissions in Settings->Apps->Skylane->Permissions";
    }
}
