package com.sollevel.conn;

import android.net.Network;

/**
 * Lets events carry a Network while creation stays inside this package.
 */
public class NetworkWrapper {
	// invisible to Modules other than conn.
	NetworkWrapper(Network network) {
	   this.network = network;
	}

	public Network getNetwork() {
        return network;
    }

    private Network network;
}
