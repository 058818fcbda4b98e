package com.sollevel.conn.payload;

import com.sollevel.conn.Connection;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.util.AmIOnEntry;

import java.util.LinkedList;
import java.util.List;

/**
 * Auth retry event; the interval defaults to -1 and the last used service to null when the
 * three-argument constructor is used.
 */
public class AuthRetryEvent extends ConnectionEvent {

    private List<AmIOnEntry> amIOnEntries;
    /**
     * Starts as an empty list so the getter never returns null.
     */
    private List<AuthService> authServices = new LinkedList<AuthService>();
    private boolean retry;
    private Object extras;

    /**
     * -1 means no interval was given.
     */
    private int retryInterval = -1;

    private AuthService lastUsedAuthService = null;

    public AuthRetryEvent(EnumConnectionMode connectionMode, Connection network, boolean retry) {
        super(connectionMode, network);
        this.retry = retry;
    }

    /**
     * Creates an authRetry event.
     *
     * @param connectionMode - Connection mode that the client is currently in.
     * @param ea - Current Wifi access network.
     * @param retry - Should we retry or not ?
     * @param retryInterval - Duration after which, the retry should happen.
     * @param lastUsedAuthService - Last used authentication service.
     * @param extras - Additional data.
     */
    public AuthRetryEvent(EnumConnectionMode connectionMode, Connection ea, boolean retry, int retryInterval,
                          AuthService lastUsedAuthService, Object extras) {
        super(connectionMode, ea);
        this.retry = retry;
        this.retryInterval = retryInterval;
        this.lastUsedAuthService = lastUsedAuthService;
        this.extras = extras;
    }

    public List<AmIOnEntry> getAmIOnEntries() {
        return amIOnEntries;
    }

    public List<AuthService> getAuthServices() {
        return authServices;
    }

    public Object getExtras() {
        return extras;
    }

    public AuthService getLastUsedAuthService() {
        return lastUsedAuthService;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    // Should retry or not is answered using this method.
    public boolean isRetry() {
        return retry;
    }

    /**
     * Stores the list by reference; it is null until set.
     */
    public void setAmIOnEntries(List<AmIOnEntry> amIOnEntries) {
        this.amIOnEntries = amIOnEntries;
    }

    public void setAuthServices(List<AuthService> authServices) {
        // Appends rather than replaces, so repeated calls accumulate entries; a null argument
        // throws NullPointerException.
        this.authServices.addAll(authServices);
    }

    /**
     * The argument is ignored; no state is kept.
     */
    public void setBehindCaptivePortal(boolean behindCaptivePortal) {
    }
}
