/*
 * Holds one preference profile's settings: identity fields fixed at construction, plus thresholds,
 * intervals, flags and speed-test modes set afterwards. The first constructor derives the
 * preference type from a string and starts both speed-test modes at NONE. Until their setters run,
 * other numbers are zero, booleans false and objects null, except cellularLatencyPercentage, which
 * starts at 90. The copy constructor copies every field through the getters, so threshold and AIM
 * profile objects end up shared with the source rather than duplicated. A few setters translate
 * strings into enums or substitute defaults, and several log the value they store.
 */
package com.sollevel.data;

import com.fendatro.smartconnect.AimProfile;
import com.fendatro.smartconnect.ConnectionQualityThresholds;
import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

public class PreferenceProfile implements ISMCPreferenceProfile {

    /**
     * Derived once from strType in the first constructor and final afterwards, so changing the
     * profile type means building a new profile.
     */
    private final ISMCPreferenceProfile.EnumPreferenceType type;
    private final String strType;
    private final String id;
    private final String description;
    private final String name;
    private final String version;

    /**
     * Numeric settings from here on default to 0 until set; no setter except
     * setCellularLatencyPercentage checks or adjusts the value it is given.
     */
    private int blackListPeriod;
    private int blacklistQoETooLowPeriod;
    private int defaultConnectLagTime;
    private int defaultConnectRSSIThreshold;
    private int minConnectRanking;
    /**
     * Null until setQoECellularParam is called. The setter stores the passed object itself, so
     * later changes to that object are seen through this profile.
     */
    private ConnectionQualityThresholds qoECellularParam;
    private ConnectionQualityThresholds qoEWiFiParam;
    private int defaultDisconnectRSSIThreshold;
    private int defaultRSSIDisconnectLagTime;
    private int maxUpdateInterval;
    private boolean isQoECheckWiFi;
    private int qoECheckIntervalWiFi;
    private boolean performSpeedTestOnBearerChangeFlag;
    private int qoECacheIntervalCellular;
    private int reconnectionTimeout;
    private int updateInterval;
    private String updateMedia;
    private boolean isMotionTrackingEnabled;
    private int motionFlag;
    private boolean isWiFiPOIEnable;
    private int poiGeoFenceRadius;
    private int poiMaxGeoFences;
    /**
     * Start as NONE, but the string setters never produce NONE, so once set each mode is
     * FULL_TEST, MINI_TEST or LATENCY_ONLY.
     */
    private ISMCPreferenceProfile.EnumSpeedTestMode speedTestModeOnWiFi;
    private ISMCPreferenceProfile.EnumSpeedTestMode speedTestModeOnCellular;
    private AimProfile aimForWiFi;
    private AimProfile aimForCellular;
    /**
     * 90 is also the value setCellularLatencyPercentage substitutes for 0, so a fresh profile and
     * one set to 0 hold the same figure.
     */
    private int cellularLatencyPercentage = 90;
    private boolean isActiveInterfaceMonitoring;
    
    /**
     * Only the exact, case-sensitive string "alwaysBestConnected" selects ALWAYS_BEST_CONNECTED.
     * Null, empty or any other string, e.g. "AlwaysBestConnected", gives WIFI_FIRST. strType keeps
     * the raw text either way.
     */
    PreferenceProfile(String newId, String newVersion, String newName, String newDescription, String newStrType) {
        id = newId;
        version = newVersion;
        name = newName;
        description = newDescription;
        strType = newStrType;
        if (!StringUtils.isNullOrEmpty(strType) && strType.equals("alwaysBestConnected"))
            type = ISMCPreferenceProfile.EnumPreferenceType.ALWAYS_BEST_CONNECTED;
        else
            type = ISMCPreferenceProfile.EnumPreferenceType.WIFI_FIRST;
        // NONE here is a starting value only; calling either speed-test setter replaces it with a
        // real mode.
        speedTestModeOnWiFi = ISMCPreferenceProfile.EnumSpeedTestMode.NONE;
        speedTestModeOnCellular = ISMCPreferenceProfile.EnumSpeedTestMode.NONE;
    }

    /**
     * Copies every field through the public getters, so a field added to the class must also get a
     * line here or the copy falls back to its default. Object fields (threshold sets and AIM
     * profiles) refer to the same objects as the source.
     */
    PreferenceProfile(PreferenceProfile that) {
        id = that.getID();
        version = that.getVersion();
        name = that.getName();
        description = that.getDescription();
        // Copies the enum directly instead of re-deriving it from strType, though both paths give
        // the same result for a profile built by the first constructor.
        type = that.getType();
        strType = that.getStrType();
        blackListPeriod = that.getBlackListPeriod();
        blacklistQoETooLowPeriod = that.getBlacklistQoETooLowPeriod();
        defaultConnectLagTime = that.getDefaultConnectLagTime();
        defaultConnectRSSIThreshold = that.getDefaultConnectRSSIThreshold();
        minConnectRanking = that.getMinConnectRanking();
        qoECellularParam = that.getQoECellularParam();
        qoEWiFiParam = that.getQoEWiFiParam();
        defaultDisconnectRSSIThreshold = that.getDefaultDisconnectRSSIThreshold();
        defaultRSSIDisconnectLagTime = that.getDefaultRSSIDisconnectLagTime();
        maxUpdateInterval = that.getMaxUpdateInterval();
        isQoECheckWiFi = that.getIsQoECheckWiFi();
        qoECheckIntervalWiFi = that.getQoECheckIntervalWiFi();
        performSpeedTestOnBearerChangeFlag = that.getPerformSpeedTestOnBearerChangeFlag();
        qoECacheIntervalCellular = that.getQoECacheIntervalCellular();
        reconnectionTimeout = that.getReconnectionTimeout();
        updateInterval = that.getUpdateInterval();
        updateMedia = that.getUpdateMedia();
        isMotionTrackingEnabled = that.getIsMotionTrackingEnabled();
        motionFlag = that.getMotionFlag();
        isWiFiPOIEnable = that.getIsWiFiPOIEnable();
        poiGeoFenceRadius = that.getPOIGeoFenceRadius();
        poiMaxGeoFences = that.getPOIMaxGeoFences();
        speedTestModeOnWiFi = that.getSpeedTestModeOnWiFi();
        speedTestModeOnCellular = that.getSpeedTestModeOnCellular();
        aimForWiFi = that.getAIMForWiFi();
        aimForCellular = that.getAIMForCellular();
        // Copies the stored value as is; the 0-to-90 substitution only happens inside the setter,
        // which is not called here.
        cellularLatencyPercentage = that.getCellularLatencyPercentage();
        isActiveInterfaceMonitoring = that.getIsActiveInterfaceMonitoring();
    }

    /**
     * @return the aIMForCellular
     */
    public AimProfile getAIMForCellular() {
        return aimForCellular;
    }

    /**
     * @return the aIMForWiFi
     */
    public AimProfile getAIMForWiFi() {
        return aimForWiFi;
    }

    /**
     * @return the blackListPeriod
     */
    public int getBlackListPeriod() {
        return blackListPeriod;
    }

    /**
     * Zero until setBlacklistQoETooLowPeriod runs, and copied by the copy constructor like every
     * other field.
     */
    public int getBlacklistQoETooLowPeriod() {
        return blacklistQoETooLowPeriod;
    }

    /**
     * @return the cellularLatencyPercentage
     */
    public int getCellularLatencyPercentage() {
        return cellularLatencyPercentage;
    }

    /**
     * @return the defaultConnectLagTime
     */
    public int getDefaultConnectLagTime() {
        return defaultConnectLagTime;
    }

    /**
     * @return the defaultConnectRSSIThreshold
     */
    public int getDefaultConnectRSSIThreshold() {
        return defaultConnectRSSIThreshold;
    }

    /**
     * @return the defaultDisconnectRSSIThreshold
     */
    public int getDefaultDisconnectRSSIThreshold() {
        return defaultDisconnectRSSIThreshold;
    }

    /**
     * @return the defaultRSSIDisconnectLagTime
     */
    public int getDefaultRSSIDisconnectLagTime() {
        return defaultRSSIDisconnectLagTime;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the iD
     */
    public String getID() {
        return id;
    }

    /**
     * @return the isActiveInterfaceMonitoring
     */
    public boolean getIsActiveInterfaceMonitoring() {
        return isActiveInterfaceMonitoring;
    }

    /**
     * @return the isMotionTrackingEnabled
     */
    public boolean getIsMotionTrackingEnabled() {
        return isMotionTrackingEnabled;
    }

    /**
     * @return the isQoECheckWiFi
     */
    public boolean getIsQoECheckWiFi() {
        return isQoECheckWiFi;
    }

    /**
     * @return the iSWiFiPOIEnable
     */
    public boolean getIsWiFiPOIEnable() {
        return isWiFiPOIEnable;
    }

    /**
     * @return the maxUpdateInterval
     */
    public int getMaxUpdateInterval() {
        return maxUpdateInterval;
    }

    /**
     * @return the minConnectRanking
     */
    public int getMinConnectRanking() {
        return minConnectRanking;
    }

    /**
     * @return the motionFlag
     */
    public int getMotionFlag() {
        return motionFlag;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the pOIGeoFenceRadius
     */
    public int getPOIGeoFenceRadius() {
        return poiGeoFenceRadius;
    }

    /**
     * @return the pOIMaxGeoFences
     */
    public int getPOIMaxGeoFences() {
        return poiMaxGeoFences;
    }

    /**
     * @return the performSpeedTestOnBearerChangeFlag
     */
    public boolean getPerformSpeedTestOnBearerChangeFlag() {
        return performSpeedTestOnBearerChangeFlag;
    }

    /**
     * Zero until setQoECacheIntervalCellular runs; nothing here relates it to the WiFi check
     * interval.
     */
    public int getQoECacheIntervalCellular() {
        return qoECacheIntervalCellular;
    }

    /**
     * Null until setQoECellularParam runs. A copied profile returns the same object as its source.
     */
    public ConnectionQualityThresholds getQoECellularParam() {
        return qoECellularParam;
    }

    /**
     * @return the qoECheckIntervalWiFi
     */
    public int getQoECheckIntervalWiFi() {
        return qoECheckIntervalWiFi;
    }

    /**
     * Null until setQoEWiFiParam runs. A copied profile returns the same object as its source.
     */
    public ConnectionQualityThresholds getQoEWiFiParam() {
        return qoEWiFiParam;
    }

    /**
     * Zero until setReconnectionTimeout runs; the value is stored without any range check.
     */
    public int getReconnectionTimeout() {
        return reconnectionTimeout;
    }

    /**
     * @return the speedTestModeOnCellular
     */
    public ISMCPreferenceProfile.EnumSpeedTestMode getSpeedTestModeOnCellular() {
        return speedTestModeOnCellular;
    }

    /**
     * @return the speedTestModeOnWiFi
     */
    public ISMCPreferenceProfile.EnumSpeedTestMode getSpeedTestModeOnWiFi() {
        return speedTestModeOnWiFi;
    }

    /**
     * @return the strType
     */
    public String getStrType() {
        return strType;
    }

    /**
     * @return the type
     */
    public ISMCPreferenceProfile.EnumPreferenceType getType() {
        return type;
    }

    /**
     * @return the updateInterval
     */
    public int getUpdateInterval() {
        return updateInterval;
    }

    /**
     * @return the updateMedia
     */
    public String getUpdateMedia() {
        return updateMedia;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param aimSMCProfile the aIMForCellular to set
     */
    public void setAIMForCellular(AimProfile aimSMCProfile) {
        this.aimForCellular = aimSMCProfile;
    }

    /**
     * @param aimSMCProfile the aIMForWiFi to set
     */
    public void setAIMForWiFi(AimProfile aimSMCProfile) {
        this.aimForWiFi = aimSMCProfile;
    }

    /**
     * @param blackListPeriod the blackListPeriod to set
     */
    public void setBlackListPeriod(int blackListPeriod) {
        this.blackListPeriod = blackListPeriod;
    }

    /**
     * Stored unchanged, independent of blackListPeriod; setting one does not affect the other.
     */
    public void setBlacklistQoETooLowPeriod(int blackListTooLowPeriod) {
        this.blacklistQoETooLowPeriod = blackListTooLowPeriod;
    }

    /**
     * @param cellularLatencyPercentage the cellularLatencyPercentage to set
     */
    public void setCellularLatencyPercentage(int cellularLatencyPercentage) {
        // Zero is treated as unset and replaced by 90 after an info log: 0 stores 90, while 75
        // stores 75. Negative values and values above 100 are stored unchanged.
        if (cellularLatencyPercentage == 0) {
            Logger.info("ISMCPreferenceProfile",
                new Object[] { "CellularLatencyPercentage is 0, will use the default value" });
            cellularLatencyPercentage = 90;
        }

        this.cellularLatencyPercentage = cellularLatencyPercentage;
    }

    /**
     * @param defaultConnectLagTime the defaultConnectLagTime to set
     */
    public void setDefaultConnectLagTime(int defaultConnectLagTime) {
        this.defaultConnectLagTime = defaultConnectLagTime;
    }

    /**
     * @param defaultConnectRSSIThreshold the defaultConnectRSSIThreshold to set
     */
    public void setDefaultConnectRSSIThreshold(int defaultConnectRSSIThreshold) {
        this.defaultConnectRSSIThreshold = defaultConnectRSSIThreshold;
    }

    /**
     * @param defaultDisconnectRSSIThreshold the defaultDisconnectRSSIThreshold to set
     */
    public void setDefaultDisconnectRSSIThreshold(int defaultDisconnectRSSIThreshold) {
        this.defaultDisconnectRSSIThreshold = defaultDisconnectRSSIThreshold;
    }

    /**
     * @param defaultRSSIDisconnectLagTime the defaultRSSIDisconnectLagTime to set
     */
    public void setDefaultRSSIDisconnectLagTime(int defaultRSSIDisconnectLagTime) {
        this.defaultRSSIDisconnectLagTime = defaultRSSIDisconnectLagTime;
    }

    /**
     * @param isActiveInterfaceMonitoring the isActiveInterfaceMonitoring to set
     */
    public void setIsActiveInterfaceMonitoring(boolean isActiveInterfaceMonitoring) {
        this.isActiveInterfaceMonitoring = isActiveInterfaceMonitoring;
    }

    /**
     * @param isMotionTrackingEnabled the isMotionTrackingEnabled to set
     */
    public void setIsMotionTrackingEnabled(boolean isMotionTrackingEnabled) {
        this.isMotionTrackingEnabled = isMotionTrackingEnabled;
    }

    /**
     * @param isQoECheckWiFiEnabled the isQoECheckWiFi to set
     */
    public void setIsQoECheckWiFiEnabled(boolean isQoECheckWiFiEnabled) {
        // Debug-logs the flag before storing it. The setter name differs from getIsQoECheckWiFi,
        // but both use the isQoECheckWiFi field.
        Logger.debug("ISMCPreferenceProfile", "setIsQoECheckWiFiEnabled ", Boolean.toString(isQoECheckWiFiEnabled));
        this.isQoECheckWiFi = isQoECheckWiFiEnabled;
    }

    /**
     * @param isWiFiPOIEnable the isWiFiPOIEnable to set
     */
    public void setIsWiFiPOIEnable(boolean isWiFiPOIEnable) {
        this.isWiFiPOIEnable = isWiFiPOIEnable;
    }

    /**
     * @param maxUpdateInterval the maxUpdateInterval to set
     */
    public void setMaxUpdateInterval(int maxUpdateInterval) {
        this.maxUpdateInterval = maxUpdateInterval;
    }

    /**
     * @param minConnectRanking the minConnectRanking to set
     */
    public void setMinConnectRanking(int minConnectRanking) {
        this.minConnectRanking = minConnectRanking;
    }

    /**
     * @param motionFlag the motionFlag to set
     */
    public void setMotionTrackingFlag(int motionFlag) {
        // Stores only motionFlag. isMotionTrackingEnabled has its own setter, and neither setter
        // changes the other field.
        this.motionFlag = motionFlag;
    }

    /**
     * @param poiGeoFenceRadius the pOIGeoFenceRadius to set
     */
    public void setPOIGeoFenceRadius(int poiGeoFenceRadius) {
        this.poiGeoFenceRadius = poiGeoFenceRadius;
    }

    /**
     * @param pOIMaxGeoFences the pOIMaxGeoFences to set
     */
    public void setPOIMaxGeoFences(int pOIMaxGeoFences) {
        this.poiMaxGeoFences = pOIMaxGeoFences;
    }

    public void setPerformSpeedTestOnBearerChangeFlag(boolean performSpeedTestOnBearerChangeFlag) {
        this.performSpeedTestOnBearerChangeFlag = performSpeedTestOnBearerChangeFlag;
    }

    /**
     * @param qoECacheIntervalCellular the qoECacheIntervalCellular to set
     */
    public void setQoECacheIntervalCellular(int qoECacheIntervalCellular) {
        this.qoECacheIntervalCellular = qoECacheIntervalCellular;
    }

    public void setQoECellularParam(ConnectionQualityThresholds params) {
        // params.toString() runs before the assignment, so a null argument throws
        // NullPointerException and the previous thresholds stay in place.
        Logger.debug("ISMCPreferenceProfile", "setQoECellularParam ", params.toString());
        this.qoECellularParam = params;
    }

    /**
     * @param qoECheckIntervalWiFi the qoECheckIntervalWiFi to set
     */
    public void setQoECheckIntervalWiFi(int qoECheckIntervalWiFi) {
        // Debug-logs the interval before storing it; the value is not validated.
        Logger.debug("ISMCPreferenceProfile", "setQoECheckIntervalWiFi ",
            Integer.toString(qoECheckIntervalWiFi));
        this.qoECheckIntervalWiFi = qoECheckIntervalWiFi;
    }

    public void setQoEWiFiParam(ConnectionQualityThresholds params) {
        // As with the cellular setter, a null argument throws in the log call before the field
        // changes.
        Logger.debug("ISMCPreferenceProfile", "setQoEWiFiParam ", params.toString());
        this.qoEWiFiParam = params;
    }

    public void setReconnectionTimeout(int timeout) {
        this.reconnectionTimeout = timeout;
    }

    /**
     * @param speedTestMode the speedTestModeOnCellular to set
     */
    public void setSpeedTestModeOnCellular(String speedTestMode) {
        // Case-sensitive: "full" gives FULL_TEST and "mini" gives MINI_TEST. Null, empty or
        // anything else, including "latency" or "Full", gives LATENCY_ONLY.
        if (!StringUtils.isNullOrEmpty(speedTestMode) && speedTestMode.equals("full"))
            speedTestModeOnCellular = ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST;
        else if (!StringUtils.isNullOrEmpty(speedTestMode) && speedTestMode.equals("mini"))
            speedTestModeOnCellular = ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST;
        else
            speedTestModeOnCellular = ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY;
    }

    /**
     * @param speedTestMode the speedTestModeOnWiFi to set
     */
    public void setSpeedTestModeOnWiFi(String speedTestMode) {
        // The fallback differs from the cellular setter. "latency" gives LATENCY_ONLY and "full"
        // gives FULL_TEST, while null, empty, "mini" or any other value gives MINI_TEST.
        if (!StringUtils.isNullOrEmpty(speedTestMode) && speedTestMode.equals("latency"))
            speedTestModeOnWiFi = ISMCPreferenceProfile.EnumSpeedTestMode.LATENCY_ONLY;
        else if (!StringUtils.isNullOrEmpty(speedTestMode) && speedTestMode.equals("full"))
            speedTestModeOnWiFi = ISMCPreferenceProfile.EnumSpeedTestMode.FULL_TEST;
        else
            speedTestModeOnWiFi = ISMCPreferenceProfile.EnumSpeedTestMode.MINI_TEST;
    }

    /**
     * @param updateInterval the updateInterval to set
     */
    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    /**
     * @param updateMedia the updateMedia to set
     */
    public void setUpdateMedia(String updateMedia) {
        // Stored as given with no parsing; null is accepted and is also the value before any call.
        this.updateMedia = updateMedia;
    }
}
