package app.wifikey;

/**
 * Asked for a Wi-Fi key when a network needs one: wrongKey is false for a first request and true
 * when the key entered before was rejected.
 */
public interface WifiKeyListener {
    /**
     * Takes the same arguments as createWifiKeyDialog(ssid, wrongKey), which picks its message
     * from wrongKey.
     */
    void onWifiKeyInputRequired(String ssid, boolean wrongKey);
}
