package com.sollevel.auth;

import accumulator.CompositeAccumulator;

/**
 * Lifecycle is initialize, then login or logoff, then uninitialize; the setters configure the
 * session before login.
 */
public interface AuthService
{
    public void initialize();

    public void uninitialize();

    public void login(AuthResult result);

    public void logoff(String info);
    
    /**
     * sets the retry authentication enabled/disabled
     * @param isAuthRetryEnabled - enable/disable retry authentication
     */
    public void setAuthRetryEnabled(boolean isAuthRetryEnabled);
    
    /**
     * sets the user credentials
     * @param username   from profile
     * @param password - needed for non-dynamic networks
     * @param isDynamic - tells if the network is dynamic or not
     */
    public void setUserCreds(String username, String password, boolean isDynamic);

    /**
     * Set the session id.
     * @param sessionID
     */
    public void setSessionId(String sessionID);
    
    /**
     * service specific methods to set.
     */
    public void setAccumulator(CompositeAccumulator ca);
    
    public void setConnectionFlowAccumulator(CompositeAccumulator ca);
    
    /**
     * @param value
     */
    public void setAllowedInSecureLogin(boolean value);
    
    /*
     * set the protocols accepted in the client
     */
    public void setTLSProtocols(String tlsProtocols[]);

    /**
     * Set auth timeout to be used in authentication
     * @param timeout
     */
    public void setAuthTimeout(int timeout);
}
