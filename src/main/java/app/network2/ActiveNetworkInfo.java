package app.network2;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.constants.EnumConnectionStatus;

/**
 * Contains the active SSID
 *
 */
public final class ActiveNetworkInfo {
    private WiFiNetwork network;
    private EnumConnectionMode cm;

    // connection related items
    private Object extras;      // extra connection data
    private int statusCode;     // status / error code

    /**
     * Keeps the original instance when there is one, so references others hold stay current, and
     * copies the new data into it. A null newNetwork leaves the network unchanged. connStatus is
     * not used.
     */
    private void mergeNetwork(WiFiNetwork origNetwork, WiFiNetwork newNetwork, EnumConnectionStatus connStatus) {
        if (newNetwork != null) {
            if (origNetwork != null) {
                this.network = origNetwork;
            } else {
                this.network = newNetwork;
            }

            // With no original, network is newNetwork and this copies it onto itself.
            network.copy(newNetwork);
        }

    }

    void setNetwork(WiFiNetwork network) {
        this.network = network;
    }

    /**
     * Mode, status code and extras are always overwritten, even when newNetwork is null.
     */
    void update(EnumConnectionMode cm, WiFiNetwork origNetwork, WiFiNetwork newNetwork, EnumConnectionStatus connStatus, int statCode, Object extraData) {
        mergeNetwork(origNetwork, newNetwork, connStatus);
        this.cm = cm;
        this.statusCode = statCode;
        this.extras = extraData;
    }

    /**
     * Returns the connection method of the active SSID.
     *
     * @return EnumConnectionMode The connection method
     */
    public EnumConnectionMode getConnectionMode() {
        return this.cm;
    }

    /**
     * Returns any extra data associated with the active network.
     *
     * @return Object Extra data associated with the active network.
     */
    public Object getExtras() {
        return extras;
    }

    /**
     * Gets the active WiFi network.
     *
     * @return WiFiNetwork The active WiFi network
     */
    public WiFiNetwork getNetwork() {
        return network;
    }

    /**
     * Gets the active SSID connection status code/error code.
     *
     * @return int A status code or error code associated with the status of the
     * connection attempt.
     */
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ActiveNetwork: ");
        buffer.append((network != null) ? network.ssid : "null");
        buffer.append(",");

        buffer.append(" ConnectionMode: ");
        // Throws NullPointerException if called before any update has set cm.
        buffer.append(cm.toString());
        buffer.append(",");

        buffer.append(String.format(" StatusCode: %d", statusCode));

        return buffer.toString();
    }
}
