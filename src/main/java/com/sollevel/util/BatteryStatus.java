/*
 * Holds the charging flag and battery percentage, and converts raw health and plug codes into the
 * BatteryHealth and ChargeType enums.
 */
package com.sollevel.util;

import android.os.BatteryManager;

/**
 * 
 * Indicates battery status
 *
 */
public class BatteryStatus {
    /**
     * Battery health
     */
    public enum BatteryHealth {
        /**
         * The trailing numbers are the enum ordinals, each one below the raw code that
         * parseBatteryHealth maps to that entry.
         */
        BATTERY_HEALTH_UNKNOWN,         //0
        BATTERY_HEALTH_GOOD,            //1
        BATTERY_HEALTH_OVERHEAT,        //2
        BATTERY_HEALTH_DEAD,            //3
        BATTERY_HEALTH_OVER_VOLTAGE,    //4
        BATTERY_HEALTH_UNSPECIFIED_FAILURE, //5
        BATTERY_HEALTH_COLD             //6
    };
    
    /**
     * Types of charging
     */
    public enum ChargeType {
        BATTERY_PLUGGED_AC,
        BATTERY_PLUGGED_USB,
        BATTERY_PLUGGED_WIRELESS,
        BATTERY_PLUGGED_STATUS_UNKNOWN
    };
    
    /**
     * False until setIsCharging is called; no other member writes it.
     */
    private boolean charging = false;
    /**
     * Stored and returned exactly as given; no range is enforced here.
     */
    private float batteryPercent;
    
    private BatteryHealth parseBatteryHealth(int batteryHealth) {
        switch (batteryHealth)
        {
            // Raw codes run from 1 to 7; any other value, such as 0 or 8, falls to
            // BATTERY_HEALTH_UNKNOWN, as does 1.
            case 1:
                return BatteryHealth.BATTERY_HEALTH_UNKNOWN;
            case 2:
                return BatteryHealth.BATTERY_HEALTH_GOOD;
            case 3:
                return BatteryHealth.BATTERY_HEALTH_OVERHEAT;
            case 4:
                return BatteryHealth.BATTERY_HEALTH_DEAD;
            case 5:
                return BatteryHealth.BATTERY_HEALTH_OVER_VOLTAGE;
            case 6:
                return BatteryHealth.BATTERY_HEALTH_UNSPECIFIED_FAILURE;
            case 7:
                return BatteryHealth.BATTERY_HEALTH_COLD;
            default:
                return BatteryHealth.BATTERY_HEALTH_UNKNOWN;
        }   
    }
    private ChargeType parseChargeType(int batteryPlugged) {
        switch (batteryPlugged)
        {
            // Cases use the BatteryManager plug constants; anything else, including 0 for not
            // plugged, maps to BATTERY_PLUGGED_STATUS_UNKNOWN.
            case BatteryManager.BATTERY_PLUGGED_AC:
                return ChargeType.BATTERY_PLUGGED_AC;
            case BatteryManager.BATTERY_PLUGGED_USB:
                return ChargeType.BATTERY_PLUGGED_USB;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                return ChargeType.BATTERY_PLUGGED_WIRELESS;
            default:
                return ChargeType.BATTERY_PLUGGED_STATUS_UNKNOWN;
        }
    }
    public float getBatteryPercent(){
        return batteryPercent;
    }
    
    
    public boolean isCharging(){
        return charging;
    }
    
    public void setBatteryHealth(int batteryHealth){
        parseBatteryHealth(batteryHealth);
    }
    /**
     * Accepts any float, so the caller decides whether the scale runs from 0 to 1 or from 0 to
     * 100.
     */
    public void setBatteryPercent(float batteryPercent) {
        this.batteryPercent = batteryPercent;
    }
    
    public void setChargeType(int chargeType){
        parseChargeType(chargeType);
    }

    public void setPowerSaveMode(boolean powerSaveMode){
    }

    public void setIsCharging(boolean isCharging) {
        this.charging = isCharging;
    }

    public void setVoltageLevel(int voltageLevel) {
    }

    public void setTemperature(int temperature){
    }
}
