package com.sollevel.conn.payload;

import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/*
 * This class carries non-portal ip related information.
 * This class is very similar to AuthRetryEvent, contains some information but not exactly similar.
 * */
public class AuthServiceUrlEvent extends ConnectionEvent {

    private AuthService authService; /* Currently selected authentication service. */
    private List<AmIOnEntry> amIOnUrlList; /* List of captive portal ip entries to be checked. */
    private boolean retry; /* Retry or not ? */
    /**
     * Defaults to 0.0 until set.
     */
    private double nonPortalVicinity;
    public AuthServiceUrlEvent(List<AmIOnEntry> amIOnurlList, EnumConnectionMode connectionMode, WiFiNetwork ea, boolean retry) {
        super(connectionMode, ea);
        // Kept by reference; the caller's later changes to the list are visible here.
        amIOnUrlList = amIOnurlList;
        this.retry = retry;
    }

    public List<AmIOnEntry> getAmIOnUrlList() {
        return amIOnUrlList;
    }

    public AuthService getAuthService() { return authService; }

    public double getNonPortalVicinity() {
        return nonPortalVicinity;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setAuthService(AuthService authService) {
        this.authService = authService;
    }

    /**
     * Ignored; nothing is stored.
     */
    public void setAutoRedirectEnabled(boolean autoRedirectEnabled) {
    }

    public void setNonPortalVicinity(double nonPortalVicinity) {
        this.nonPortalVicinity = nonPortalVicinity;
    }

    /**
     * Ignored; the timeout is not stored.
     */
    public void setTimeout(TimeoutPolicy.Timeout timeout) {
    }
}
