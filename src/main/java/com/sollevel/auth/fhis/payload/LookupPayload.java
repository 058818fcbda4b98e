/*
 * Carries the ssid and bssid of the network being looked up; LookupState copies both on entry.
 */
package com.sollevel.auth.fhis.payload;

import com.sollevel.statemachine.Payload;

public class LookupPayload extends Payload
{
	private String ssid;
	private String bssid;
	
	public LookupPayload(String ssid, String bssid){
		this.ssid = ssid;
		this.bssid = bssid;
	}
	
	public String getBssid() {
		return bssid;
	}

	public String getSsid(){
		return ssid;
	}
	
}
