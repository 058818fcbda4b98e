/*
 * Reports battery state in one of two shapes, chosen by the constructor used: a full status
 * reading or a power-save-mode change. updateType records which constructor ran, so receivers
 * should check getUpdateType before relying on the other getters.
 */
package com.sollevel.events;

public class OMBatteryStatusEvent extends OMEvent
{
    public float getBatteryPercent() {
        return batteryPercent;
    }

    private float batteryPercent;
	private boolean charging;
	private int batteryHealth;
	private int chargeType;
	private int temperature;
	private int voltageLevel;
	private boolean powerSaveModeEnabled;
	
    /**
     * Set by each constructor: STATUS_UPDATE by the six-argument one, POWER_SAVE_MODE by the
     * single-flag one.
     */
    private final BatteryStatusUpdateType updateType;
    
    public enum BatteryStatusUpdateType {
        STATUS_UPDATE, // Battery status update or charging status change
        POWER_SAVE_MODE  // changes in battery save power mode.
    };

    /**
     * powerSaveModeEnabled is left false here, so it carries no meaning for a STATUS_UPDATE event.
     */
    public OMBatteryStatusEvent(boolean charging, float batteryPercent, int batteryHealth, int chargeType,
				   int temperature, int voltageLevel)
    {
        this.charging = charging;
        this.batteryPercent = batteryPercent;
        this.batteryHealth = batteryHealth;
		this.temperature = temperature;
		this.voltageLevel = voltageLevel;
		this.chargeType = chargeType;
        this.updateType = BatteryStatusUpdateType.STATUS_UPDATE;
    }
    
    /**
     * Only the power-save flag is set here; charging, percent, health, charge type, temperature
     * and voltage stay at zero or false.
     */
    public OMBatteryStatusEvent(boolean powerSaveModeEnabled)
    {
        this.powerSaveModeEnabled = powerSaveModeEnabled;
        this.updateType = BatteryStatusUpdateType.POWER_SAVE_MODE;
    }

	public int getBatteryHealth() {
		return batteryHealth;
	}

	public int getChargeType() {
		return chargeType;
	}
    public boolean isCharging() { return charging ;}

    public boolean isPowerSaveModeEnabled() { return powerSaveModeEnabled ;}

    public int getTemperature() { return temperature ;}

    public int getVoltageLevel() { return voltageLevel ;}

    public BatteryStatusUpdateType getUpdateType() {
        return updateType;
    }
}
