/*
 * Event named "LookupEvt" that starts a lookup from either a start URL string or an earlier
 * HttpResponse. Both forms also wrap the pre-login URL, cipher suites and fallback flag in a
 * StartPayload.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.StartPayload;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.statemachine.StateMachineEvent;

public class LookupEvt extends StateMachineEvent {

	public LookupEvt(String gisStart, String preLoginUrl, String[] cipherSuites, boolean fallbackCiphersAllowed) {
		super("LookupEvt");
		payload = new StartPayload(gisStart, preLoginUrl, cipherSuites, fallbackCiphersAllowed);
	}
	
	public LookupEvt(HttpResponse redirectObject, String preLoginUrl, String[] cipherSuites, boolean fallbackCiphersAllowed) {
		super("LookupEvt");
		payload = new StartPayload(redirectObject, preLoginUrl, cipherSuites, fallbackCiphersAllowed);
	}
}
