/*
 * Event named "LogoffEvt" that wraps the logoff URL and cipher suites in a LogoutPayload.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.LogoutPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class LogoffEvt extends StateMachineEvent {

	public LogoffEvt(String logoffUrl, String[] cipherSuites) {
		super("LogoffEvt");
		payload = new LogoutPayload(logoffUrl, cipherSuites);
	}

}
