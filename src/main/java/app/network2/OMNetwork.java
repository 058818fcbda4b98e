/*
 * Groups WiFiNetwork entries that share one SSID, keyed by BSSID, so adding a network whose BSSID
 * is already present replaces the earlier entry. The SSID comes from the first network, and later
 * additions are not checked against it. getWifiNetworks returns a new list in the map's iteration
 * order, which HashMap does not define.
 */
package app.network2;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Open Mobile Network
 */
public class OMNetwork {

    public String ssid;

    //Hashmap keyed by Basic Service Set Identifier (BSSID)
    private HashMap<String, WiFiNetwork> wifiNetworksByBssid = new HashMap<String, WiFiNetwork>();

    public OMNetwork(WiFiNetwork wifiNetwork) {
        ssid = wifiNetwork.ssid;
        addWifiNetwork(wifiNetwork);
    }

    public void addWifiNetwork(WiFiNetwork wifiNetwork) {
        wifiNetworksByBssid.put(wifiNetwork.bssid, wifiNetwork);
    }

    public List<WiFiNetwork> getWifiNetworks() {
        List<WiFiNetwork> list = new ArrayList<WiFiNetwork>();
        Iterator iter = wifiNetworksByBssid.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            list.add((WiFiNetwork) entry.getValue());
        }
        return list;
    }
}
