/*
 * Holds the active network, a list of WiFi networks and an error code under the instance lock.
 * clone() deep-copies all three so a caller gets a view that later updates do not change. clear()
 * resets everything, and toString() summarises the state for logs.
 */
package com.fendatro.smartconnect.network;

import java.util.ArrayList;

/**
 * Snapshot of the active network, the available network list and the last error code.
 */
public class NetworkSnapshot {

    /**
     * Null when no network is active. clone() treats any active network that is not a WifiNetwork
     * as a MobileNetwork.
     */
    private Network activeNetwork;
    private ArrayList<WifiNetwork> networkList;
    /**
     * 0 means no error, and toString() leaves it out.
     */
    private int errorCode;

    public NetworkSnapshot() {
        networkList = new ArrayList<WifiNetwork>();
        errorCode = 0;
    }

    synchronized void clear() {
        activeNetwork = null;
        networkList.clear();
        errorCode = 0;
    }

    synchronized void setActiveNetwork(Network activeNetwork) {
        this.activeNetwork = activeNetwork;
    }

    /**
     * Create a new snapshot with copies of all the variables
     *
     * @return NetworkSnapshot
     */
    @Override
    public synchronized NetworkSnapshot clone() {
        // Each network is cloned, so changes to the copy do not touch this snapshot.
        NetworkSnapshot s = new NetworkSnapshot();

        if (this.activeNetwork != null) {
            if (activeNetwork instanceof WifiNetwork) {
                s.activeNetwork = ((WifiNetwork) activeNetwork).clone();
            } else {

                s.activeNetwork = ((MobileNetwork) activeNetwork).clone();
            }
        } else {
            s.activeNetwork = null;
        }
        for (WifiNetwork network : this.networkList) {
            s.networkList.add(network.clone());
        }
        s.errorCode = this.errorCode;
        return s;
    }

    public synchronized Network getActiveNetwork() {
        return activeNetwork;
    }

    public synchronized ArrayList<WifiNetwork> getNetworkList() {
        // Returns the stored list itself, so callers see later changes; clone() gives an
        // independent copy.
        return networkList;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Stores the given list by reference.
     */
    public synchronized void setNetworkList(ArrayList<WifiNetwork> networkList) {
        this.networkList = networkList;
    }

    @Override
    public synchronized String toString() {
        StringBuffer list = new StringBuffer();
        list.append("Networks=").append(networkList.size());
        if (activeNetwork != null) {
            list.append("ActiveNetwork=[").append(activeNetwork.toString()).append("] ");
        }
        list.append(", NetworkList=[");
        for (WifiNetwork n : networkList) {
            list.append(n.toCompactString()).append(" ");
        }
        list.append("]");
        if (errorCode != 0) {
            list.append(", Error : ").append(errorCode);
        }
        return list.toString();
    }
}
