/*
 * Builds one profile at a time. A PreferenceProfile start tag that carries an id, name,
 * description and type creates currentProfile. Child start tags then supply attribute values such
 * as enabled flags, types and frequencies, and child end tags supply element text, read through
 * getText and parsed as ints. The profile's end tag hands a copy to the listener and clears
 * currentProfile, and the root's end tag reports the default id and the allowModify flag. The root
 * version is read at the root start tag and stamped into every profile. QoE and
 * active-interface-monitoring values are gathered in parser fields and combined into threshold
 * objects when the enclosing element closes.
 */
package com.sollevel.data;

import com.fendatro.smartconnect.AimProfile;
import com.fendatro.smartconnect.ConnectionQualityThresholds;
import com.sollevel.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Parses the PreferenceProfiles XML configuration into PreferenceProfile objects
 * and hands them to the listener.
 */
public class PreferenceProfilesParser extends XmlConfigParser
{
    public interface PreferenceProfilesListener
    {
        /**
         * Called once, at the root end tag, with the root's "default" attribute, which may be
         * null; its boolean result is not used here.
         */
        public boolean setDefaultPreferenceProfile(String id);

        public void setAllowModifyFlag(boolean allow);

        public void addPreferenceProfile(PreferenceProfile ppf);
    }

    /**
     * Must be non-null: the profile and root end-tag handlers call it without a check.
     */
    private PreferenceProfilesListener listener = null;

    /**
     * Every path array must match the open element names exactly and in full, so an element nested
     * at any other depth is ignored.
     */
    private final String[] profilesPath = { "PreferenceProfiles" };
    private final String[] profilePath = { "PreferenceProfiles", "PreferenceProfile" };
    private final String[] blacklistPeriodPath = { "PreferenceProfiles", "PreferenceProfile", "BlacklistPeriod" };
    private final String[] blacklistQoETooLowPath = { "PreferenceProfiles", "PreferenceProfile", "BlacklistQoETooLowPeriod" };
    private final String[] connectLagTimePath = { "PreferenceProfiles", "PreferenceProfile", "DefaultConnectLagTime" };
    private final String[] connectRssiThresholdPath =
            { "PreferenceProfiles", "PreferenceProfile", "DefaultConnectRSSIThreshold" };
    private final String[] minConnectRankingPath = { "PreferenceProfiles", "PreferenceProfile", "MinConnectRanking" };

    /**
     * The QoE element's media attribute, read at its start tag, decides at its end tag whether the
     * gathered values become the WiFi or the cellular thresholds.
     */
    private final String[] qoePath = { "PreferenceProfiles", "PreferenceProfile", "DefaultQoEThreshold", "QoE" };
    private final String[] latencyPath = { "PreferenceProfiles", "PreferenceProfile", "DefaultQoEThreshold", "QoE",
            "Latency" };
    private final String[] packetLossPath = { "PreferenceProfiles", "PreferenceProfile", "DefaultQoEThreshold", "QoE",
            "PacketLoss" };
    private final String[] downloadSpeedPath = { "PreferenceProfiles", "PreferenceProfile", "DefaultQoEThreshold", "QoE",
            "DownloadSpeed" };
    private final String[] uploadSpeedPath = { "PreferenceProfiles", "PreferenceProfile", "DefaultQoEThreshold", "QoE",
            "UploadSpeed" };

    private final String[] disconnectRssiThresholdPath =
            { "PreferenceProfiles", "PreferenceProfile", "DefaultDisconnectRSSIThreshold" };
    private final String[] rssiDisconnectLagTimePath =
            { "PreferenceProfiles", "PreferenceProfile", "DefaultRSSIDisconnectLagTime" };
    private final String[] maxUpdateIntervalPath = { "PreferenceProfiles", "PreferenceProfile", "MaxUpdateInterval" };
    private final String[] qoeWiFiIntervalPath =
            { "PreferenceProfiles", "PreferenceProfile", "QoECheckInterval", "WiFiInterval" };
    private final String[] qoeCellularIntervalPath =
            { "PreferenceProfiles", "PreferenceProfile", "QoECheckInterval", "CellularInterval" };
    private final String[] reconnectionTimeoutPath =
            { "PreferenceProfiles", "PreferenceProfile", "ReconnectionTimeout" };
    private final String[] updateIntervalPath = { "PreferenceProfiles", "PreferenceProfile", "UpdateInterval" };
    private final String[] motionTrackingPath = { "PreferenceProfiles", "PreferenceProfile", "MotionTracking" };
    private final String[] wifiPoiPath = { "PreferenceProfiles", "PreferenceProfile", "WiFiPOI" };
    private final String[] geoFenceRadiusPath = { "PreferenceProfiles", "PreferenceProfile", "WiFiPOI", "GeoFenceRadius" };
    private final String[] maxGeoFencesPath = { "PreferenceProfiles", "PreferenceProfile", "WiFiPOI", "MaxGeoFences" };
    private final String[] activeInterfaceMonitoringPath =
            { "PreferenceProfiles", "PreferenceProfile", "ActiveInterfaceMonitoring" };
    private final String[] aimWiFiPath =
            { "PreferenceProfiles", "PreferenceProfile", "ActiveInterfaceMonitoring", "WiFi" };
    private final String[] outBytesThresholdPath =
            { "PreferenceProfiles", "PreferenceProfile", "ActiveInterfaceMonitoring", "WiFi", "OutBytesThreshold" };
    private final String[] inBytesThresholdPath =
            { "PreferenceProfiles", "PreferenceProfile", "ActiveInterfaceMonitoring", "WiFi", "InBytesThreshold" };
    /**
     * No threshold paths exist under Cellular, so the cellular monitoring profile uses whatever
     * thresholds the WiFi block last set, or 0 if none was read.
     */
    private final String[] aimCellularPath =
            { "PreferenceProfiles", "PreferenceProfile", "ActiveInterfaceMonitoring", "Cellular" };

    // holds values read from the xml file
    private boolean allowModify;
    /**
     * From the root's "default" attribute; null when that attribute is missing.
     */
    private String defaultProfileId;
    /**
     * Passed into every profile constructor, so it must be read at the root start tag before any
     * profile opens.
     */
    private String version;
    /**
     * Stays null when a profile's basic attributes are incomplete, so every child value of that
     * profile is then dropped.
     */
    PreferenceProfile currentProfile = null;
    /**
     * These four are never reset, so a QoE element that omits a child keeps the value from the
     * previous QoE element, or 0 if none came before.
     */
    private int latency;
    private int packetLoss;
    private int downloadSpeed;
    private int uploadSpeed;
    private String media;

    /**
     * Shared by the WiFi and Cellular monitoring blocks; aimEnabled is set at each block's start
     * tag and used at its end tag.
     */
    private int outBytesThreshold;
    private int inBytesThreshold;
    private boolean aimEnabled;

    public PreferenceProfilesParser(PreferenceProfilesListener profilesListener)
    {
        super();
        listener = profilesListener;
    }

    /**
     * The first parameter holds the attribute's text despite its name. Null or empty text logs a
     * warning naming the last path element and returns false. Any other text goes to
     * Boolean.parseBoolean, which is true only for "true" in any case, so "yes" or "1" give false.
     */
    private boolean parseBooleanAttribute(String attributeName, String[] path)
    {
        boolean attributeValue = false;

        try
        {
            if (attributeName == null || attributeName.equals(""))
            {
                Logger.warn("PreferenceProfilesXml", "Attribute for ", path[path.length - 1], " is null");
            }
            else
            {
                attributeValue = Boolean.parseBoolean(attributeName);
            }
        }
        catch (NumberFormatException nfe)
        {
            Logger.warn("PreferenceProfilesXml", "Exception: ", nfe.toString());
        }
        return attributeValue;
    }

    /**
     * Null or empty text logs a warning and gives 0. Text that Integer.parseInt rejects is also
     * logged and gives 0, because parseInt does not trim: " 30 " gives 0, as does "30s". A bad
     * value therefore reads the same as a real 0.
     */
    private int parseIntAttribute(String attributeValue, String[] path)
    {
        int value = 0;
        try
        {
            if (attributeValue == null || attributeValue.equals(""))
            {
                Logger.warn("PreferenceProfilesXml", "Attribute for ", path[path.length - 1], " is null");
            }
            else
            {
                value = Integer.parseInt(attributeValue);
            }
        }
        catch (NumberFormatException nfe)
        {
            Logger.warn("PreferenceProfilesXml", "Exception: ", nfe.toString());
        }
        return value;
    }

    @Override
    protected boolean processXml(final XmlPullParser parser) throws XmlPullParserException
    {
        switch (parser.getEventType())
        {
        case XmlPullParser.START_TAG:
            if (isCurrentPath(profilesPath))
            {
                defaultProfileId = parser.getAttributeValue(null, "default");
                String allowModifyString = parser.getAttributeValue(null, "allowModify");
                // A missing allowModify attribute gives false through parseBooleanAttribute.
                allowModify = parseBooleanAttribute(allowModifyString, profilesPath);
                version = parser.getAttributeValue(null, "version");
            }
            else if (isCurrentPath(profilePath))
            {
                String id = parser.getAttributeValue(null, "id");
                String name = parser.getAttributeValue(null, "name");
                String desc = parser.getAttributeValue(null, "description");
                String type = parser.getAttributeValue(null, "type");
                // All four attributes are required; if one is missing, currentProfile stays null,
                // since the previous profile's end tag cleared it.
                if ( id != null && name != null && desc != null && type != null )
                {
                    currentProfile = new PreferenceProfile(id, version, name, desc, type);
                }
                else
                {
                    Logger.error("PreferenceProfilesXml", String.format("Preference Profile has invalid one " +
                            "of basic values for id :: %s , name :: %s , description :: %s, type :: %s", id, name, desc, type));
                }
            }
            else if(isCurrentPath(qoeWiFiIntervalPath))
            {
                if(currentProfile != null)
                {
                    String wifiEnabled = parser.getAttributeValue(null, "enabled");
                    boolean enabledOnWifi = parseBooleanAttribute(wifiEnabled, qoeWiFiIntervalPath);
                    currentProfile.setIsQoECheckWiFiEnabled(enabledOnWifi);

                    // Type and frequency are read only when the flag just set is on; a disabled
                    // WiFi check keeps the profile's existing values for them.
                    if(currentProfile.getIsQoECheckWiFi())
                    {
                        String type = parser.getAttributeValue("","type");
                        currentProfile.setSpeedTestModeOnWiFi(type);
                        String wifiIntervalString = parser.getAttributeValue(null, "frequency");
                        // A missing or non-numeric frequency stores 0 as the interval.
                        int interval = parseIntAttribute(wifiIntervalString, qoeWiFiIntervalPath);
                        currentProfile.setQoECheckIntervalWiFi(interval);
                    }
                }
            }
            else if(isCurrentPath(qoeCellularIntervalPath) && currentProfile != null)
            {
                String cellularEnabled = parser.getAttributeValue(null, "enabled");
                boolean enabledOnCellular = parseBooleanAttribute(cellularEnabled, qoeCellularIntervalPath);
                // When the cellular check is disabled, nothing is written to the profile, not even
                // a disabled flag, unlike the WiFi branch above.
                if ( enabledOnCellular )
                {
                    String performSpeedTestOnBearerChangeStr = parser.getAttributeValue(null, "performOnBearerChange");
                    boolean performSpeedTestOnBearerChange = parseBooleanAttribute(performSpeedTestOnBearerChangeStr, qoeCellularIntervalPath);
                    currentProfile.setPerformSpeedTestOnBearerChangeFlag(performSpeedTestOnBearerChange);

                    String type = parser.getAttributeValue("", "type");
                    currentProfile.setSpeedTestModeOnCellular(type);
                    String interval = parser.getAttributeValue(null, "cache");
                    // Attribute names are case-sensitive, so this one must appear exactly as
                    // "CellularLatencyPercentage".
                    String cellularLatencyPercentage = parser.getAttributeValue(null, "CellularLatencyPercentage");

                    int intervalInt = parseIntAttribute(interval, qoeCellularIntervalPath);
                    currentProfile.setQoECacheIntervalCellular(intervalInt);
                    // The same local variable is reused for the latency percentage after the cache
                    // interval has been stored.
                    intervalInt = parseIntAttribute(cellularLatencyPercentage, qoeCellularIntervalPath);
                    currentProfile.setCellularLatencyPercentage(intervalInt);
                }

            }
            else if(isCurrentPath(motionTrackingPath))
            {
                if(currentProfile != null)
                {
                    String motTrack = parser.getAttributeValue(null, "enabled");
                    boolean isMotionTracking = parseBooleanAttribute(motTrack, motionTrackingPath);
                    currentProfile.setIsMotionTrackingEnabled(isMotionTracking);

                    // The flag attribute is read only when motion tracking is enabled; otherwise
                    // the profile keeps its existing flag.
                    if(currentProfile.getIsMotionTrackingEnabled())
                    {
                        String flag = parser.getAttributeValue(null, "flag");
                        int flagInt = parseIntAttribute(flag, motionTrackingPath);
                        currentProfile.setMotionTrackingFlag(flagInt);
                    }
                }
            }
            else if (isCurrentPath(wifiPoiPath))
            {
                if(currentProfile != null)
                {
                    String isPoi = parser.getAttributeValue(null, "enabled");
                    boolean isEnable = parseBooleanAttribute(isPoi, wifiPoiPath);
                    currentProfile.setIsWiFiPOIEnable(isEnable);
                }
            }
            else if (isCurrentPath(activeInterfaceMonitoringPath))
            {
                if(currentProfile != null)
                {
                    // This local aimEnabled hides the field of the same name; the value goes
                    // straight to the profile and does not reach the WiFi or Cellular monitoring
                    // profiles.
                    String aimEnabled = parser.getAttributeValue(null, "enabled");
                    currentProfile.setIsActiveInterfaceMonitoring(parseBooleanAttribute(aimEnabled, activeInterfaceMonitoringPath));
                }
            }
            else if (isCurrentPath(aimWiFiPath) && currentProfile != null)
            {
                String enabled = parser.getAttributeValue(null, "enabled");
                // Stored in the field so the matching WiFi end tag can combine it with the byte
                // thresholds read between the two tags.
                aimEnabled = parseBooleanAttribute(enabled, aimWiFiPath);
            }
            else if (isCurrentPath(aimCellularPath) && currentProfile != null)
            {
                String enabled = parser.getAttributeValue(null, "enabled");
                aimEnabled = parseBooleanAttribute(enabled, aimCellularPath);
            }
            else if (isCurrentPath(updateIntervalPath))
            {
                if(currentProfile != null)
                {
                    // Only the media attribute is read here; the interval itself comes from the
                    // element's text at its end tag.
                    currentProfile.setUpdateMedia(parser.getAttributeValue("","media"));
                }

            }

            else if (isCurrentPath(qoePath) && currentProfile != null)
            {
                // Kept in a field until the QoE end tag, after the Latency, PacketLoss,
                // DownloadSpeed and UploadSpeed children have filled their fields.
                media = parser.getAttributeValue(null, "media");
            }
            break;

        // Text-valued elements are handled at their end tag, because only then does getText hold
        // the text read since the element's start tag.
        case XmlPullParser.END_TAG:

            if (isCurrentPath(blacklistPeriodPath))
            {
                if(currentProfile != null)
                {
                    currentProfile.setBlackListPeriod(parseIntAttribute(getText(), blacklistPeriodPath));
                }
            }
            else if (isCurrentPath(blacklistQoETooLowPath))
            {
                if(currentProfile != null)
                    currentProfile.setBlacklistQoETooLowPeriod(parseIntAttribute(getText(), blacklistQoETooLowPath));
            }
            else if (isCurrentPath(connectLagTimePath))
            {
                if(currentProfile != null)
                {
                    currentProfile.setDefaultConnectLagTime(parseIntAttribute(getText(), connectLagTimePath));
                }
            }
            else if (isCurrentPath(connectRssiThresholdPath))
            {
                if(currentProfile != null)
                {
                    currentProfile.setDefaultConnectRSSIThreshold(parseIntAttribute(getText(), connectRssiThresholdPath));
                }
            }
            else if (isCurrentPath(minConnectRankingPath))
            {
                if(currentProfile != null)
                {
                    currentProfile.setMinConnectRanking(parseIntAttribute(getText(), minConnectRankingPath));
                }
            }
            else if (isCurrentPath(latencyPath))
            {
                // Stored even when there is no current profile; the value waits in the field for
                // the QoE end tag.
                String latencyString = getText();
                latency = parseIntAttribute(latencyString, latencyPath);
            }

            else if (isCurrentPath(packetLossPath))
            {
                String packetLossString = getText();
                packetLoss = parseIntAttribute(packetLossString, packetLossPath);
            }

            else if (isCurrentPath(downloadSpeedPath))
            {
                String downloadSpeedString = getText();
                downloadSpeed = parseIntAttribute(downloadSpeedString, downloadSpeedPath);
            }

            else if (isCurrentPath(uploadSpeedPath))
            {
                String uploadSpeedString = getText();
                uploadSpeed = parseIntAttribute(uploadSpeedString, uploadSpeedPath);
            }

            else if (isCurrentPath(qoePath) && currentProfile != null)
            {

                // The media value is compared case-sensitively, so "WiFi" or "Cellular" falls
                // through to the final warning and no thresholds are set.
                if(media == null)
                {
                    Logger.warn("PreferenceProfilesXml", "Wrong media type set for QoE ", media);
                }
                else if (media.equals("wifi"))
                {
                    // Both branches build the thresholds from the four field values as they stand
                    // when the QoE element closes.
                    ConnectionQualityThresholds qoeParams =
                            new ConnectionQualityThresholds(latency, packetLoss, downloadSpeed, uploadSpeed);
                    Logger.info("PreferenceProfilesXml", "SMCQoEParams for WiFi ", qoeParams.toString());
                    currentProfile.setQoEWiFiParam(qoeParams);
                }
                else if (media.equals("cellular"))
                {
                    ConnectionQualityThresholds qoeParams =
                            new ConnectionQualityThresholds(latency, packetLoss, downloadSpeed, uploadSpeed);
                    Logger.info("PreferenceProfilesXml", "SMCQoEParams for Cellular ", qoeParams.toString());
                    currentProfile.setQoECellularParam(qoeParams);
                }
                else
                {
                    Logger.warn("PreferenceProfilesXml", "Wrong media type set for QoE ", media);
                }

            }
            else if (isCurrentPath(disconnectRssiThresholdPath) && currentProfile != null)
            {
                // These handlers, like the ones above, skip the value when currentProfile is null.
                currentProfile.setDefaultDisconnectRSSIThreshold(parseIntAttribute(getText(),
                        disconnectRssiThresholdPath));
            }
            else if (isCurrentPath(rssiDisconnectLagTimePath) && currentProfile != null)
            {
                currentProfile.setDefaultRSSIDisconnectLagTime(parseIntAttribute(getText(), rssiDisconnectLagTimePath));
            }
            else if (isCurrentPath(maxUpdateIntervalPath) && currentProfile != null)
            {
                currentProfile.setMaxUpdateInterval(parseIntAttribute(getText(), maxUpdateIntervalPath));
            }
            else if (isCurrentPath(reconnectionTimeoutPath) && currentProfile != null)
            {
                currentProfile.setReconnectionTimeout(parseIntAttribute(getText(), reconnectionTimeoutPath));
            }
            else if (isCurrentPath(updateIntervalPath) && currentProfile != null)
            {
                // The UpdateInterval element sets its media at the start tag and its interval
                // here, from the element's text.
                currentProfile.setUpdateInterval(parseIntAttribute(getText(), updateIntervalPath));
            }
            else if (isCurrentPath(geoFenceRadiusPath) && currentProfile != null)
            {
                currentProfile.setPOIGeoFenceRadius(parseIntAttribute(getText(), geoFenceRadiusPath));
            }
            else if (isCurrentPath(maxGeoFencesPath) && currentProfile != null)
            {
                currentProfile.setPOIMaxGeoFences(parseIntAttribute(getText(), maxGeoFencesPath));
            }
            else if(isCurrentPath(outBytesThresholdPath))
            {
                // These thresholds are stored regardless of currentProfile and wait for the WiFi
                // end tag to combine them.
                String outBytesThresholdString = getText();
                outBytesThreshold = parseIntAttribute(outBytesThresholdString, outBytesThresholdPath);
            }
            else if(isCurrentPath(inBytesThresholdPath))
            {
                String inBytesThresholdString = getText();
                inBytesThreshold = parseIntAttribute(inBytesThresholdString, inBytesThresholdPath);
            }
            else if(isCurrentPath(aimWiFiPath) && currentProfile != null)
            {
                // Combines the enabled flag read at the WiFi start tag with the two thresholds
                // parsed inside the block.
                currentProfile.setAIMForWiFi(new AimProfile(aimEnabled, outBytesThreshold, inBytesThreshold));
            }
            else if(isCurrentPath(aimCellularPath) && currentProfile != null)
            {
                currentProfile.setAIMForCellular(new AimProfile(aimEnabled, outBytesThreshold, inBytesThreshold));
            }

            else if (isCurrentPath(profilePath) && currentProfile != null)
            {
                Logger.info("PreferenceProfilesXml", "adding preference profile id ", currentProfile.getID());
                // The listener receives a new PreferenceProfile built from currentProfile.
                // Clearing currentProfile afterwards means child elements outside a profile are
                // ignored until the next valid profile start tag.
                listener.addPreferenceProfile(new PreferenceProfile(currentProfile));
                currentProfile = null;
            }
            else if (isCurrentPath(profilesPath))
            {
                Logger.info("PreferenceProfilesXml", "Set the default preference profile id = ", defaultProfileId);
                // Called even when no profile was added; the default id can be null here.
                listener.setDefaultPreferenceProfile(defaultProfileId);
                listener.setAllowModifyFlag(allowModify);
            }
            break;
        }
        // Always continues, so the whole document is read.
        return true;
    }
}
