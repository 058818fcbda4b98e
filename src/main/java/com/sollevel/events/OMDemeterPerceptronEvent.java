/*
 * Carries a Demeter event type, the Wi-Fi networks involved, the current and base session IDs and
 * a no-connect reason code. All of these are set in the constructor and exposed through getters.
 */
package com.sollevel.events;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.demeter.EnumDemeterEventType;

import java.util.List;

public class OMDemeterPerceptronEvent extends OMEvent {

	private EnumDemeterEventType eventType;
	private List<WiFiNetwork> wifiNetworkList;
	private String currentSessionId;
	private String baseSessionId;
	/**
	 * Integer reason code passed through as given; this class attaches no meaning to its values.
	 */
	private int noConnectReason;

	public OMDemeterPerceptronEvent(EnumDemeterEventType eventType, List<WiFiNetwork> wifiNetworkList, 
				double timeElapsed, String currentSessionId, String baseSessionId, int noConnectReason) {
		super();
		this.eventType = eventType;
		// The list reference is kept, not copied, so later changes by the sender show through
		// getWifiNetworkList.
		this.wifiNetworkList = wifiNetworkList;
		this.currentSessionId = currentSessionId;
		this.baseSessionId = baseSessionId;
		this.noConnectReason = noConnectReason;

	}

	public String getBaseSessionId() {
		return baseSessionId;
	}

	public String getCurrentSessionId() {
		return currentSessionId;
	}

	public EnumDemeterEventType getEventType()
	{
		return eventType;
	}

	public int getNoConnectReason()
	{
		return noConnectReason;
	}

	public List<WiFiNetwork> getWifiNetworkList() {
		return this.wifiNetworkList;
	}
}
