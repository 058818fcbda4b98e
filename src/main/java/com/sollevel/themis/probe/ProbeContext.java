/*
 * Bundles the Wi-Fi network, authentication method and ThemisAPResponse into one object; all three
 * are final fields set once in the constructor, so each getter returns the same reference for the
 * object's lifetime, null if null was passed.
 */
package com.sollevel.themis.probe;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.themis.ThemisAPResponse;

public class ProbeContext
{
    private final WiFiNetwork wifiNetwork;
    private final EnumAuthenticationMethod authMethod;
    private final ThemisAPResponse themisApResponse;

    public ProbeContext(WiFiNetwork wifiNetwork, EnumAuthenticationMethod authMethod, ThemisAPResponse themisApResponse)
    {
        this.authMethod = authMethod;
        this.wifiNetwork = wifiNetwork;
        this.themisApResponse = themisApResponse;
    }

    public EnumAuthenticationMethod getAuthMethod()
    {
        return authMethod;
    }

    public ThemisAPResponse getThemisAPResponse()
    {
        return themisApResponse;
    }

    public WiFiNetwork getWiFiNetwork()
    {
        return wifiNetwork;
    }
}
