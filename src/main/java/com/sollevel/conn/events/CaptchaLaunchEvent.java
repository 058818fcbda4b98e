/*
 * State machine event that starts captcha handling, carrying an InflightAuthState built from the
 * mode, network and fetched configuration.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.payload.ConfigFetchResult;
import com.sollevel.conn.payload.InflightAuthState;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;

public class CaptchaLaunchEvent extends ConnectivityEvent {
    /**
     * Takes the network before the connection mode, while InflightAuthState is built with the mode
     * first.
     */
    public CaptchaLaunchEvent(WiFiNetwork network, EnumConnectionMode connectionMode, ConfigFetchResult configFetchResult) {
        super("CaptchaLaunchEvent");
        setPayload(new InflightAuthState(connectionMode, network, configFetchResult));
    }
}
