/*
 * Keeps a list of OMNetwork groups, each holding the BSSID entries of one SSID, and answers
 * lookups by SSID and BSSID. A private lock guards the list. Each lookup finds the group by exact
 * SSID, then scans the list built from that group's map. Groups are added with addOMNetworks,
 * while addWifiNetworks only attaches networks to groups that already exist.
 */
package app.network2;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class OMNetworkCollection {
    // Data
    private ArrayList<OMNetwork> omNetworks = new ArrayList<OMNetwork>();

    private final Object lock = new Object();

    OMNetworkCollection() {

    }

    void clear() {
        synchronized (lock) {
            omNetworks.clear();
        }
    }

    /**
     * The lookup runs first; then the list is cleared and refilled with at most that one group,
     * leaving it empty when nw is null or its SSID has no group.
     */
    void keepOnlyOMNetwork(WiFiNetwork nw) {
        OMNetwork omNwToKeep = null;
        if (nw != null) {
            String ssid = nw.getSSID();
            omNwToKeep = getOMNetwork(ssid);
        }
        synchronized (lock) {
            omNetworks.clear();
            if (omNwToKeep != null) {
                omNetworks.add(omNwToKeep);
            }
        }
    }

    void addOMNetworks(ArrayList<OMNetwork> newNwList) {
        synchronized (lock) {
            omNetworks.addAll(newNwList);
        }
    }

    void addWifiNetworks(List<WiFiNetwork> wifiNetworks) {
        synchronized (lock) {
            // Each network goes to the first group with the same SSID; a network with no matching
            // group is dropped, and a BSSID already in the group is replaced.
            for (WiFiNetwork wifiNetwork : wifiNetworks) {
                for (OMNetwork omNetwork : omNetworks) {
                    if (omNetwork.ssid.compareTo(wifiNetwork.ssid) == 0) {
                        omNetwork.addWifiNetwork(wifiNetwork);
                        break;
                    }
                }
            }
        }
    }

    public ArrayList<OMNetwork> getAllOMNetworks() {
        ArrayList<OMNetwork> nws = new ArrayList<OMNetwork>();
        synchronized (lock) {
            nws.addAll(omNetworks);
        }
        return nws;
    }

    /**
     * Gets the BSSIDs of the WiFi networks with the given SSID.
     **/
    public List<String> getAssociatedBSSIDs(String passedSSID) {

        // Returns an empty list, not null, when no group has the SSID.
        List<String> BSSIDs = new ArrayList<String>();
        List<WiFiNetwork> list = getWifiNetworks(passedSSID);
        if (list != null) {
            for (ListIterator<WiFiNetwork> iter = list.listIterator(); iter.hasNext(); ) {
                WiFiNetwork nw = iter.next();
                BSSIDs.add(nw.bssid);
            }
        }

        return BSSIDs;
    }

    /**
     * Finds the entry whose BSSID equals requestedBSSID and returns its frequency; -1 means the
     * SSID or the BSSID was not found.
     */
    public double getFrequencyValue(String requestedSSID, String requestedBSSID) {
        List<WiFiNetwork> wifiNetworks = getWifiNetworks(requestedSSID);
        if (wifiNetworks != null) {
            for (WiFiNetwork network : wifiNetworks) {
                if (network.getBSSID() != null && network.getBSSID().equals(requestedBSSID)) {
                    return network.getFrequency();
                }
            }
        }

        return -1;
    }

    public OMNetwork getOMNetwork(String requestedSSID) {
        synchronized (lock) {
            for (OMNetwork omNetwork : omNetworks) {
                if (requestedSSID.compareTo(omNetwork.ssid) == 0) {
                    return omNetwork;
                }
            }
        }
        return null;
    }

    public WiFiNetwork getWiFiNetwork(String requestedSSID, String requestedBSSID) {
        synchronized (lock) {
            // Unlike getFrequencyValue, this search runs under the lock; getOMNetwork takes the
            // same lock again inside, which a reentrant monitor allows.
            List<WiFiNetwork> wifiNetworks = getWifiNetworks(requestedSSID);
            if (wifiNetworks != null) {
                for (WiFiNetwork network : wifiNetworks) {
                    if (network.getBSSID() != null && network.getBSSID().equals(requestedBSSID)) {
                        return network;
                    }
                }
            }
        }
        return null;
    }

    public List<WiFiNetwork> getWifiNetworks(String requestedSSID) {
        OMNetwork omNetwork = getOMNetwork(requestedSSID);
        if (omNetwork != null) {
            return omNetwork.getWifiNetworks();
        }
        return null;
    }

    public void setThemisRankingStatus(String requestedSSID, int themisRankingStatus) {
        // Applies the status to every BSSID entry of the SSID; with no matching group nothing
        // changes.
        List<WiFiNetwork> list = getWifiNetworks(requestedSSID);
        if (list != null) {
            for (ListIterator<WiFiNetwork> iter = list.listIterator(); iter.hasNext(); ) {
                WiFiNetwork nw = iter.next();
                nw.setThemisRankingStatus(themisRankingStatus);
            }
        }
    }
}
