package com.sollevel.demeter;

import com.sollevel.conn.wlan.WiFiNetwork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A snapshot of all scanned 802.11 AccessPoint lists of
 * all networks found during one scan.
 */
class NetworkSnapshot {

    /**
     * Keyed by SSID, so networks with the same SSID collapse and the later one wins.
     */
    private HashMap<String, WiFiNetwork> networkMap = new HashMap<String, WiFiNetwork>();

    public NetworkSnapshot(List<WiFiNetwork> networks) {
        for (WiFiNetwork iter : networks) {
            // Stores clones, so later changes to the caller's networks do not reach this snapshot.
            networkMap.put(iter.getSSID(), iter.clone());
        }
    }

    /**
     * Direct access to the internal networkMap.
     * @return networkMap
     */
    public synchronized HashMap<String, WiFiNetwork> getNetworkMap(){
    	// Returns the live map, not a copy; callers that change it change this snapshot.
    	return networkMap;
    }
    
    /**
     * Calculate the overlap value of this Set with the provided NetworkSnapshot
     * @return 1.0 means they are equal or otherSnapshot null
     *         0.0 means none of networks overlap
     */
    public synchronized double overlap(NetworkSnapshot otherSnapshot) {

        // A null snapshot counts as full overlap
        if (otherSnapshot == null) return 1.0;

        // Create set of all access points from otherSnapshot
        Set<Object> set2 = new HashSet<Object>();
        for (WiFiNetwork network : otherSnapshot.networkMap.values()) {
            set2.addAll(network.getAccessPointList());
        }

        // If no access points to compare, no matches
        if (set2.size() == 0) {
            return 0.0;
        }

        // Create set of all access points of current Set (i.e. this)
        Set<Object> set1 = new HashSet<Object>();
        for (WiFiNetwork network : networkMap.values()) {
            set1.addAll(network.getAccessPointList());
        }

        // Calculate the overlap using intersection of sets and divide by size of the other set
        set1.retainAll(set2);
        return ( (double) set1.size()/ (double) set2.size() );
    }
    
}
