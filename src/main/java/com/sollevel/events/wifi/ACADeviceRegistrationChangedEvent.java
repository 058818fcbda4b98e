/*
 * Event carrying a device status string, set once at construction and read back through
 * getDeviceStatus.
 */
package com.sollevel.events.wifi;

import com.sollevel.events.OMEvent;

public class ACADeviceRegistrationChangedEvent extends OMEvent{

    private String deviceStatus;

    public ACADeviceRegistrationChangedEvent(String status)
    {
        deviceStatus = status;
    }

    public String getDeviceStatus()
    {
        return deviceStatus;
    }
}
