/*
 * Declares read-only accessors for a connection preference profile: an identifier, a name, a
 * version, one of two preference types, signal and ranking thresholds, check intervals and
 * periods, monitoring flags, AIM profiles and speed-test modes for Wi-Fi and cellular.
 * Implementations supply all values, and the interface holds no state.
 */
package com.fendatro.smartconnect;

public interface ISMCPreferenceProfile {
	public String getID();
	public String getName();
	
	public EnumPreferenceType getType();
	
	public String getVersion();
	
	public int getMinConnectRanking();

	public int getDefaultConnectRSSIThreshold();
	public int getDefaultDisconnectRSSIThreshold();

	public int getDefaultRSSIDisconnectLagTime();

	public boolean getIsQoECheckWiFi();
	public int getQoECheckIntervalWiFi();

	public boolean getIsWiFiPOIEnable();
	
	public ConnectionQualityThresholds getQoEWiFiParam();
	public int getCellularLatencyPercentage();
	public int getQoECacheIntervalCellular();
	
	public AimProfile getAIMForWiFi();
	public AimProfile getAIMForCellular();
	
	
	public int getBlackListPeriod();
	
	public boolean getIsActiveInterfaceMonitoring();
	
	public int getMotionFlag();
	public boolean getIsMotionTrackingEnabled();
	
	public EnumSpeedTestMode getSpeedTestModeOnWiFi();
	public EnumSpeedTestMode getSpeedTestModeOnCellular();
	
	public boolean getPerformSpeedTestOnBearerChangeFlag();

	public enum EnumPreferenceType {
		WIFI_FIRST,
		ALWAYS_BEST_CONNECTED		
	};
	
	/**
	 * Ordered from no test, through a latency-only test, to a full test.
	 */
	public enum EnumSpeedTestMode {
		NONE,
		LATENCY_ONLY,
		MINI_TEST,
		FULL_TEST
	}
}
