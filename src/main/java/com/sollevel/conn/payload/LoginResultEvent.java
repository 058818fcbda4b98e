/*
 * Connection event that reports a login attempt: it carries the raw result code, the auth method,
 * whether the credentials came from the API and a failover error list, and an inflight service can
 * be attached after creation.
 */
package com.sollevel.conn.payload;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;

import java.util.List;

/**
 * Login result event; the failover list is kept by reference and the inflight service is null
 * until set.
 */
public class LoginResultEvent extends ConnectionEvent {

 protected final int loginResult;
 protected final EnumAuthenticationMethod authMethod;
 private AuthService inflightService;
 private final List<Integer> failoverErrorList;
 private final boolean credFromApi;
    
/**
 * The login result is a raw int code stored without validation.
 */
public LoginResultEvent(int loginResult, EnumAuthenticationMethod method, EnumConnectionMode connectionMode, WiFiNetwork ea, List<Integer> failoverErrorList, boolean credFromApi) {
    // The mode and network go to ConnectionEvent; this class keeps only the login details.
    super(connectionMode, ea);
    this.loginResult = loginResult;
    this.authMethod = method;
    this.failoverErrorList = failoverErrorList;
    this.credFromApi = credFromApi;
}

public boolean IsCredFromApi() { return credFromApi; }
public EnumAuthenticationMethod getAuthMethod() { return authMethod; }
public List<Integer> getFailoverErrorList() { return failoverErrorList; }
public AuthService getInflightService() { return inflightService; }

public int getLoginResult()
    {
        return loginResult; 
    }

/**
 * This is the only mutable field; every other value is final and fixed by the constructor.
 */
public void setInflightService(AuthService inflightService2) {
	inflightService = inflightService2; 
}
}
