package app.core.dialog;

import app.wifi.smartconnect.NetworkItem;

/**
 * Receives what the user chose in the Wi-Fi key dialogs.
 */
public interface NetworkListener {
    void shouldDeleteNetworkKey(NetworkItem networkItem);

    /**
     * Comes from the neutral button of the config dialog.
     */
    void shouldDisconnect();

    /**
     * Receives the key exactly as typed, possibly empty.
     */
    void shouldUpdateNetworkKeyAndConnect(String key);
}
