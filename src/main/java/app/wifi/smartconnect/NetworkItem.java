/*
 * Wraps one SDK WifiNetwork so list code can hold it and return it unchanged.
 */
package app.wifi.smartconnect;

import com.fendatro.smartconnect.network.WifiNetwork;

public class NetworkItem {

	private WifiNetwork network;

	public NetworkItem(WifiNetwork network) {
		this.network = network;
	}

	public WifiNetwork getNetwork() {
		return network;
	}

}
