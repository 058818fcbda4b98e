package com.fendatro.smartconnect.network;

/**
 * Base class holding a copy of the active network object.
 */
public abstract class ActiveNetworkHolder {
    private final Network activeNetwork;

    protected ActiveNetworkHolder(Network m) {
        // A held network is cloned, so later changes to the live object do not show here. Any
        // non-Wi-Fi value is cast to MobileNetwork.
        if (m != null) {
            activeNetwork = (m instanceof WifiNetwork) ? ((WifiNetwork)m).clone() : ((MobileNetwork)m).clone();
        } else {
            activeNetwork = null;
        }
    }

    public Network getActiveNetwork() {
        return activeNetwork;
    }
}
