/*
 * Wraps one Wi-Fi network as a value object for the connection layer. The package-private
 * constructor copies each attribute of a scanned WiFiNetwork record into plain fields, while the
 * public no-argument constructor leaves every field at its default. A few getters and setters
 * expose those fields, and clone builds a new instance field by field, which is how
 * ActiveNetworkHolder keeps its own copy of the active network. Equality and hashing rest on SSID
 * and BSSID alone, and toString and toCompactString render those two values for logs.
 */
package com.fendatro.smartconnect.network;

import android.net.wifi.WifiManager;

import com.fendatro.smartconnect.profile.ProfileCredentials;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.themis.QoeMetrics;
import com.sollevel.util.StringUtils;

/**
 * The class representing a wifi network object
 */
public class WifiNetwork extends Network {
    /**
     * Neither constructor sets this; only clone carries a value over, and the copy then shares the
     * same ProfileCredentials object with its source.
     */
    private ProfileCredentials credential = null;
    /**
     * String fields start empty rather than null, so a no-argument instance can be printed and
     * compared before anything is copied in.
     */
    private String accessType = "";
    private String bssid = "";
    private String capabilities = "";
    private String captchaUrl = "";
    private String directoryId = "";
    private String notes = "";
    private String security = "";
    private String ssid = "";
    private String tcMessage = "";
    private String wifiKey = "";
    private boolean directoryNetwork = false;
    private boolean blackListed = false;
    private boolean exclusive = false;
    private boolean hidden = false;
    private boolean ipassIdentified = false;
    private boolean managedQoe = false;
    private boolean movingNetwork = false;
    private boolean preferred = false;
    private boolean themisStatusKnown = false;
    private boolean themisDefined = false;
    private boolean themisFalsePositive = false;
    private boolean themisTruePositive = false;
    private boolean userProbeEnabled = false;
    private boolean probeCandidate = false;
    private boolean authSupported = false;
    private boolean usernamePasswordRequired = false;
    private boolean autoConnectable = false;
    /**
     * The numeric fields default to -1, except connectionStatus at 0; the scan constructor
     * overwrites every one of them.
     */
    private int themisConfidence = -1;
    private int connectionStatus = 0;
    private int bestPredictedSuccess = -1;
    private int signalLevel = -1;
    private int themisRankingStatus = -1;
    private boolean fhis2UserProbe = false;
    private String redirectionUrl = null;

    /**
     * Held by reference, so the scan record, this instance and any clone all point at the same
     * QoeMetrics object.
     */
    private QoeMetrics themisQoe;

    public WifiNetwork() {
        // The "wifi" tag goes to Network whichever constructor is used.
        super("wifi");
    }

    WifiNetwork(WiFiNetwork smcNetwork) {
        super("wifi");
        // Access type is stored in the form NetworkUtil.getAccessProcedure converts it to, not as
        // the raw value from the record.
        accessType = NetworkUtil.getAccessProcedure(smcNetwork.getAccessType());
        bssid = smcNetwork.getBSSID();
        capabilities = smcNetwork.getCapabilities();
        captchaUrl = smcNetwork.getCaptchaURL();
        // Status becomes an integer code through ConnectionCodes; the record's own status value is
        // not kept.
        connectionStatus = ConnectionCodes.statusToCode(smcNetwork.getConnectionStatus());
        directoryId = smcNetwork.getDirID();
        // Notes are reset to empty rather than read from the record.
        notes = "";
        security = smcNetwork.getSecurity();
        ssid = smcNetwork.getSSID();
        wifiKey = smcNetwork.getWifiKey();
        directoryNetwork = smcNetwork.isDirectoryNetwork();
        ipassIdentified = smcNetwork.isIpassIdentifiedNetwork();
        blackListed = smcNetwork.isBlackListedInPreAuth();
        exclusive = smcNetwork.isExclusive();
        themisStatusKnown = smcNetwork.isThemisStatusKnown();
        themisDefined = smcNetwork.isThemisDefinedNetwork();
        themisFalsePositive = smcNetwork.isThemisFalsePositiveNetwork();
        themisTruePositive = smcNetwork.isThemisTruePositiveNetwork();
        // Probe eligibility is computed here from the record's flags, not read as a single value;
        // see isProbeCandidate.
        probeCandidate = isProbeCandidate(smcNetwork);
        authSupported = smcNetwork.supportsAuthentication();
        usernamePasswordRequired = smcNetwork.requiresUsernamePassword();
        themisConfidence = smcNetwork.getThemisDerivedConfidence();
        signalLevel = smcNetwork.getSignalLevel();
        themisRankingStatus = smcNetwork.getThemisRankingStatus();
        tcMessage = smcNetwork.getTCMsg();
        bestPredictedSuccess = smcNetwork.getBestThemisPredictedSuccess();
        movingNetwork = smcNetwork.isMovingNetwork();
        themisQoe = smcNetwork.getThemisQoE();
        managedQoe = smcNetwork.getManagedQoEFlag();
        hidden = smcNetwork.isHidden();
        preferred = smcNetwork.isPreferred();
        userProbeEnabled = smcNetwork.isUserProbeEnabled();
        autoConnectable = smcNetwork.isAutoConnectable();
        fhis2UserProbe = smcNetwork.isMarkedForFHIS2UserProbe();
        redirectionUrl = smcNetwork.getRedirectionUrl();
    }

    /**
     * Operator indicating whether network can be considered a valid candidate for probe
     *
     * @return true if the SSID is not empty and it is a directory network, a Themis true
     *         positive network or an open network
     *
     */
    private boolean isProbeCandidate(WiFiNetwork w) {
        // A null or empty SSID rules the network out first. For example, an open network with SSID
        // "Lobby" qualifies even when it is neither a directory nor a true-positive network. A
        // secured network that has neither flag does not qualify.
        return (!StringUtils.isNullOrEmpty(w.ssid)
                && (w.isDirectoryNetwork() || w.isThemisTruePositiveNetwork() || !w.hasSecurity()));
    }

    /**
     * Does nothing for wifi networks.
     */
    void onTimeout(long nativeRef) {
    }

    /**
     * Builds a new instance with the no-argument constructor and copies every field value. Object
     * references such as credential and themisQoe are shared, not duplicated, so a change made
     * through one copy shows in the other.
     */
    @Override
    public synchronized WifiNetwork clone() {
        WifiNetwork wifiNetwork = new WifiNetwork();
        wifiNetwork.ssid = this.ssid;
        wifiNetwork.bssid = this.bssid;
        wifiNetwork.capabilities = this.capabilities;
        wifiNetwork.security = this.security;
        wifiNetwork.wifiKey = this.wifiKey;
        wifiNetwork.accessType = this.accessType;
        wifiNetwork.signalLevel = this.signalLevel;
        wifiNetwork.themisConfidence = this.themisConfidence;
        wifiNetwork.directoryNetwork = this.directoryNetwork;
        wifiNetwork.ipassIdentified = this.ipassIdentified;
        wifiNetwork.probeCandidate = this.probeCandidate;
        wifiNetwork.authSupported = this.authSupported;
        wifiNetwork.captchaUrl = this.captchaUrl;
        wifiNetwork.directoryId = this.directoryId;
        wifiNetwork.usernamePasswordRequired = this.usernamePasswordRequired;
        wifiNetwork.themisRankingStatus = this.themisRankingStatus;
        wifiNetwork.themisTruePositive = this.themisTruePositive;
        wifiNetwork.blackListed = this.blackListed;
        wifiNetwork.themisFalsePositive = this.themisFalsePositive;
        wifiNetwork.themisDefined = this.themisDefined;
        wifiNetwork.exclusive = this.exclusive;
        wifiNetwork.connectionStatus = this.connectionStatus;
        wifiNetwork.notes = this.notes;
        wifiNetwork.tcMessage = this.tcMessage;
        wifiNetwork.bestPredictedSuccess = this.bestPredictedSuccess;
        wifiNetwork.credential = this.credential;
        wifiNetwork.movingNetwork = this.movingNetwork;
        wifiNetwork.themisQoe = this.themisQoe;
        wifiNetwork.managedQoe = this.managedQoe;
        wifiNetwork.hidden = this.hidden;
        wifiNetwork.preferred = this.preferred;
        wifiNetwork.userProbeEnabled = this.userProbeEnabled;
        wifiNetwork.themisStatusKnown = this.themisStatusKnown;
        wifiNetwork.autoConnectable = this.autoConnectable;
        wifiNetwork.fhis2UserProbe = this.fhis2UserProbe;
        wifiNetwork.redirectionUrl = this.redirectionUrl;
        return wifiNetwork;
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares only SSID and BSSID. Two networks that differ in other fields compare
        // equal.
        if (!(o instanceof WifiNetwork)) {
            return false;
        }
        WifiNetwork other = (WifiNetwork) o;
        // Each field is compared null-safely, so two instances whose SSIDs are both null and whose
        // BSSIDs are equal count as equal.
        return (this.ssid == null ? other.ssid == null : this.ssid.equals(other.ssid))
                && (this.bssid == null ? other.bssid == null : this.bssid.equals(other.bssid));
    }

    public String getAccessType() {
        return accessType;
    }

    /**
     * @return the Themis derived confidence
     */
    @Deprecated
    public int getConfidence() {
        return themisConfidence;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public ProfileCredentials getCredential() {
        return credential;
    }

    public boolean getManagedQoEFlag() {
        return managedQoe;
    }

    public boolean getPreferredFlag() {
        return preferred;
    }

    public String getSecurity() {
        return security;
    }

    public String getSsid() {
        return ssid;
    }

    public int getUiSignalLevel() {
        // Maps the raw signal level through WifiManager.calculateSignalLevel into four buckets, so
        // the result is always 0 to 3.
        return WifiManager.calculateSignalLevel(signalLevel, 4);
    }

    public String getWifiKey() {
        return wifiKey;
    }


    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal networks hash alike. Because a product is
        // used, swapping the SSID and BSSID values, such as "a"/"b" and "b"/"a", gives the same
        // hash.
        return this.ssid.hashCode() * this.bssid.hashCode();
    }

    public boolean isAutoConnectable() {
        return autoConnectable;
    }

    /**
     * Flag set if network is an iPass network.
     *
     * @return true if the network was identified as an iPass network
     */
    public boolean isIpassNetwork() {
        return ipassIdentified;
    }

    /**
     * Indicates whether authentication is supported
     *
     * @return true if the network supports authentication
     */
    public boolean requiresAuthentication() {
        return authSupported;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setWifiKey(String wifiKey) {
        this.wifiKey = wifiKey;
    }

    public String toCompactString() {
        // For example, SSID "Lobby" and BSSID "x" give "Lobby(x):", the same prefix toString
        // starts with.
        return this.ssid + "(" + this.bssid + "):";
    }

    @Override
    public String toString() {
        StringBuilder detail = new StringBuilder();
        // With SSID "Lobby", BSSID "x", security "WPA" and level -60, the output begins "Lobby(x):
        // sec=WPA lvl=-60", followed by the cap and acc entries.
        detail.append(this.ssid).append("(").append(this.bssid).append("):")
                .append(" sec=").append(this.security)
                .append(" lvl=").append(this.signalLevel)
                .append(" cap=").append(this.capabilities)
                .append(" acc=").append(this.accessType);
        // Confidence is added as ocn= only for networks flagged as iPass identified; other
        // networks never show it.
        if (this.ipassIdentified) {
            detail.append(" ocn=").append(this.themisConfidence);
        }
        return detail.toString();
    }
}
