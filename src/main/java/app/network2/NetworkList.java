package app.network2;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.ArrayList;

/** 
 * The networks.
 */
public final class NetworkList {
    // Data
    private ArrayList<WiFiNetwork> networks = new ArrayList<>();
    private final Object lock = new Object();

    NetworkList() {

    }

    void clear() {
        synchronized (lock) {
            networks.clear();
        }
    }

    void add(WiFiNetwork network) {
        synchronized (lock) {
            networks.add(network);
        }
    }
    
    /**  
     * Remove all SSIDs except for the given network.
     */

    public void clearExcept(WiFiNetwork nw) {
        // Looks up by SSID and security type, so the same SSID under another security is dropped
        // too.
        String activeSSID = null;
        String activeSSIDSecType = null;
        WiFiNetwork activeNetwork = null;
        if (nw != null) {
            activeSSID = nw.getSSID();
            activeSSIDSecType = nw.security;
            // The lookup runs before the lock is taken, so an add between the lookup and the clear
            // is discarded.
            activeNetwork = getNetwork(activeSSID, activeSSIDSecType);
        }
        synchronized (lock) {
            networks.clear();
            if (activeNetwork != null) {
                networks.add(activeNetwork);
            }
        }
    }

    /**
     * Gets a network with the given SSID.
     *
     * @param ssid SSID of the specified network
     *
     * @return WiFiNetwork The WiFiNetwork object corresponding to the given
     * SSID. Returns null if the specified network does not exist.
     */
    public WiFiNetwork getNetwork(String ssid, String security) {
        synchronized (lock) {
            for (WiFiNetwork network : networks) {
                // ssid and security must be non-null; a network with a null ssid or security
                // throws here.
                if ((ssid.compareTo(network.ssid) == 0) && (security.compareTo(network.security) == 0)) {
                    return network;
                }
            }
        }
        return null;
    }
}
