package app.wifi.smartconnect;

import com.fendatro.smartconnect.network.n;

/**
 * Wraps one SDK network for display in the list. The wrapper exposes it unchanged and adds nothing
 * to it.
 */
public class NetworkItem {

	private n network;

	public NetworkItem(n network) {
		this.network = network;
	}

	public n getNetwork() {
		return network;
	}

}
