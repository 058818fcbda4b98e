/*
 * Event named "AuthenticateEvt" that packs the credentials, start URL, cipher suites and fallback
 * flag into a LoginPayload in the inherited payload field.
 */
package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.statemachine.StateMachineEvent;

public class AuthenticateEvt extends StateMachineEvent{

	public AuthenticateEvt(String username, String password, String aaaStartUrl, String[] cipherSuites, boolean fallbackCiphersAllowed) {
		super("AuthenticateEvt");
      	payload = new LoginPayload(username, password, aaaStartUrl, cipherSuites, fallbackCiphersAllowed);
    }

}
