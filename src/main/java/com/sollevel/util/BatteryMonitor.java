/*
 * Keeps one shared BatteryStatus snapshot current from battery events delivered by EventCenter
 * once init has subscribed the receiver. STATUS_UPDATE events overwrite health, percent, charge
 * type, charging flag, temperature and voltage; POWER_SAVE_MODE events touch only the power-save
 * flag. getCurrentBatteryStatus hands out that same mutable object, so holders see later updates.
 */
package com.sollevel.util;

import com.sollevel.events.OMBatteryStatusEvent;
import com.sollevel.receiver.OMEventReceiver;

import app.event.EventCenter;

public class BatteryMonitor {

	private static BatteryStatus currentBatteryStatus;
	private static BatteryStatusReceiver receiver;
	
	static {
		// Created eagerly so getCurrentBatteryStatus never returns null, even before init or the
		// first event.
		currentBatteryStatus = new BatteryStatus();
	}
	
	private static class BatteryStatusReceiver extends OMEventReceiver<OMBatteryStatusEvent> {

		private void updateStatus(OMBatteryStatusEvent event) {
			currentBatteryStatus.setBatteryHealth(event.getBatteryHealth());
			currentBatteryStatus.setBatteryPercent(event.getBatteryPercent());
			currentBatteryStatus.setChargeType(event.getChargeType());
			currentBatteryStatus.setIsCharging(event.isCharging());
			currentBatteryStatus.setTemperature(event.getTemperature());
			currentBatteryStatus.setVoltageLevel(event.getVoltageLevel());
		}
		
		@Override
		public void onEvent(OMBatteryStatusEvent event) {
			// Update types other than these two leave the snapshot unchanged.
			if (event.getUpdateType() == OMBatteryStatusEvent.BatteryStatusUpdateType.STATUS_UPDATE) {
				updateStatus(event);
			} else if (event.getUpdateType() == OMBatteryStatusEvent.BatteryStatusUpdateType.POWER_SAVE_MODE) {
				currentBatteryStatus.setPowerSaveMode(event.isPowerSaveModeEnabled());
			}
		}
	}
	
	public static BatteryStatus getCurrentBatteryStatus() {
		return currentBatteryStatus;
	}
	
	public static void init() {
		receiver = new BatteryStatusReceiver();
		EventCenter.getInstance().subscribe(OMBatteryStatusEvent.class, receiver);
	}
}
