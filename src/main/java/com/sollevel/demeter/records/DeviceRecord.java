/*
 * Converts device and app details between a short-keyed JSON object and a DeviceRecord whose
 * fields are filled only through DeviceRecordBuilder. fromJson reads every key with org.json's opt
 * getters, so a missing key arrives as an empty string or zero. Those values pass through the
 * builder's add methods, and build() copies the builder's fields into the private constructor.
 * getJSONObject writes the fields back under the same keys. It uses StringUtils.null2Empty on most
 * strings, writes the preference-profile values only when they are non-empty, and writes "-1" for
 * an empty network name. The keys on the reading and writing sides must stay in step for a record
 * to survive a round trip.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a device record.
 */
public class DeviceRecord extends Record {
    /**
     * Log tag shared by the outer class and DeviceRecordBuilder, whose carrier-number parser also
     * logs under it.
     */
    private static String logTag = "DeviceRecord";

    private String operatingSystem;
    private String osVersion;
    private String installId;
    private String productName;
    private String productVersion;
    private String language;
    private String profileId;
    private String profileVersion;
    private String networkName;
    /**
     * Like the other initialized fields here, this starting value is replaced in the constructor
     * by the builder's value. The builder's own default is also -1 and stays when the mcn text is
     * empty or not a long.
     */
    private long mobileCarrierNumber = -1;
    private String manufacturerName;
    private String modelName;
    private String sdkVersion;
    private String applicationId;
    private String preferenceProfileId;
    private String preferenceProfileVersion;
    private String preferenceProfileName;
    private String preferenceProfileType;
    private int locationPermissionInfo = 0;
    private String hotspotUuid = "-1";
    private int whiteBatteryInfo = 0;

    /**
     * Private, so records come only from DeviceRecordBuilder.build(). Every field is copied from
     * the builder at that moment, so later add calls on the builder do not reach this record.
     */
    private DeviceRecord(DeviceRecordBuilder builder) {
        super(builder);

        operatingSystem  = builder.operatingSystem;
        osVersion = builder.osVersion;
        installId = builder.installId;
        productName = builder.productName;
        productVersion = builder.productVersion;
        language = builder.language;
        profileId = builder.profileId;
        profileVersion = builder.profileVersion;
        networkName = builder.networkName;
        mobileCarrierNumber = builder.mobileCarrierNumber;
        manufacturerName = builder.manufacturerName;
        modelName = builder.modelName;
        sdkVersion = builder.sdkVersion;
        applicationId = builder.applicationId;
        preferenceProfileId = builder.preferenceProfileId;
        preferenceProfileName = builder.preferenceProfileName;
        preferenceProfileVersion = builder.preferenceProfileVersion;
        preferenceProfileType = builder.preferenceProfileType;
        locationPermissionInfo = builder.locationPermissionInfo;
        hotspotUuid = builder.hotspotUuid;
        whiteBatteryInfo = builder.whiteBatteryInfo;
    }

    /**
     * Constructs a device record from JSONObject
     */
    public static DeviceRecord fromJson(JSONObject js) {
        // The factory result is cast to DeviceRecordBuilder, so RecordFactory.DEVICE must yield
        // that builder type or the cast throws ClassCastException.
        DeviceRecordBuilder builder = (DeviceRecordBuilder) RecordFactory.createBuilder(RecordFactory.DEVICE);

        // optLong and optInt give 0 for a missing key and optString gives an empty string, so
        // absent values reach the builder as 0 or "" rather than null.
        builder.addTimeStamp(js.optLong("t"));
        builder.addInstallId(js.optString("iid"));
        builder.addManufacturerName(js.optString("mfg"));
        builder.addModelName(js.optString("ml"));
        builder.addProductName(js.optString("pn"));
        builder.addProductVersion(js.optString("pv"));
        builder.addLanguage(js.optString("lang"));
        builder.addOS(js.optString("os"));
        builder.addOSVersion(js.optString("osv"));
        builder.addProfileId(js.optString("plid"));
        builder.addProfileVersion(js.optString("plv"));
        // Because this always runs, the builder's "-1" default for the preference profile id is
        // replaced, by "" when "ppid" is missing, and getJSONObject then leaves that key out.
        builder.addPreferenceProfileId(js.optString("ppid"));
        builder.addPreferenceProfileVersion(js.optString("ppv"));
        builder.addPreferenceProfileName(js.optString("ppn"));
        builder.addPreferenceProfileType(js.optString("ppt"));
        builder.addSdkVersion(js.optString("sdkv"));
        builder.addApplicationId(js.optString("apid"));
        builder.addNetworkName(js.optString("n"));
        // The carrier number is passed as text: if the JSON holds the number 310260, optString
        // returns "310260" and the builder parses it back to the long 310260.
        builder.addMobileCarrierNumber(js.optString("mcn"));
        // lp and wbo read 0 when missing, which matches the builder's defaults for these two ints.
        builder.addLocationPermissionInfo(js.optInt("lp"));
        builder.addWhiteBatteryInfo(js.optInt("wbo"));
        // A missing "dsuid" yields "" here, not the "-1" default the builder would otherwise keep.
        builder.addHotspotUUID(js.optString("dsuid"));
        return builder.build();
    }

    /**
     * @see com.sollevel.demeter.records.Record#getJSONObject()
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject js = new JSONObject();

        // On a JSONException the error is logged and the object is returned holding only the keys
        // put before the failure.
        try {
            js.put("t", timeStamp);
            js.put("iid", StringUtils.null2Empty(installId));
            js.put("mfg", StringUtils.null2Empty(manufacturerName));
            js.put("ml", StringUtils.null2Empty(modelName));
            js.put("pn", StringUtils.null2Empty(productName));
            js.put("pv", StringUtils.null2Empty(productVersion));
            js.put("lang", StringUtils.null2Empty(language));
            js.put("os", StringUtils.null2Empty(operatingSystem));
            js.put("osv", StringUtils.null2Empty(osVersion));
            js.put("plid", StringUtils.null2Empty(profileId));
            js.put("plv", StringUtils.null2Empty(profileVersion));
            // The four preference-profile values are written only when non-empty. A record read
            // from JSON without them holds "" and so omits these keys again on output.
            if (!StringUtils.isNullOrEmpty(preferenceProfileId)) {
                js.put("ppid", preferenceProfileId);
            }
            if (!StringUtils.isNullOrEmpty(preferenceProfileVersion)) {
                js.put("ppv", preferenceProfileVersion);
            }
            if (!StringUtils.isNullOrEmpty(preferenceProfileName)) {
                js.put("ppn", preferenceProfileName);
            }
            if (!StringUtils.isNullOrEmpty(preferenceProfileType)) {
                js.put("ppt", preferenceProfileType);
            }
            js.put("sdkv", StringUtils.null2Empty(sdkVersion));
            js.put("apid", StringUtils.null2Empty(applicationId));
            // lp, wbo and dsuid are written exactly as held, with no empty or default check.
            js.put("lp", locationPermissionInfo);
            js.put("wbo", whiteBatteryInfo);
            js.put("dsuid", hotspotUuid);
            //use "-1" when the network's name is null/empty
            js.put("n", !StringUtils.isNullOrEmpty(networkName) ? networkName : "-1");
            // Goes out as a JSON number, -1 when nothing was parsed, while fromJson reads it back
            // through optString and the builder's parser.
            js.put("mcn", mobileCarrierNumber);
        } catch (JSONException e) {
            Logger.error(logTag, "JSONException: " + e.getMessage());
        }
        return js;
    }

    /**
     * Each add method overwrites its field and returns this for chaining. build() can be called
     * more than once, each time making a new record from the current values.
     */
    public static class DeviceRecordBuilder extends RecordBuilder {

        private String operatingSystem;
        private String osVersion;
        private String installId;
        private String productName;
        private String productVersion;
        private String language;
        private String profileId;
        private String profileVersion;
        private String networkName;
        private long mobileCarrierNumber = -1;
        private String manufacturerName;
        private String modelName;
        private String sdkVersion;
        private String applicationId;
        /**
         * Stays "-1" only when addPreferenceProfileId is never called, in which case getJSONObject
         * writes "ppid":"-1" because the value is non-empty.
         */
        private String preferenceProfileId = "-1";
        private String preferenceProfileName;
        private String preferenceProfileType;
        private String preferenceProfileVersion;
        /**
         * These three are public, unlike the other builder fields, so they can also be set
         * directly without the add methods.
         */
        public int locationPermissionInfo = 0;
        public String hotspotUuid = "-1";
        public int whiteBatteryInfo = 0;

        public DeviceRecordBuilder() {
            super();
        }

        public DeviceRecordBuilder addOS(String operatingSystem) {
            this.operatingSystem = operatingSystem;
            return this;
        }

        public DeviceRecordBuilder addOSVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public DeviceRecordBuilder addInstallId(String installId) {
            this.installId = installId;
            return this;
        }

        public DeviceRecordBuilder addProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public DeviceRecordBuilder addProductVersion(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public DeviceRecordBuilder addLanguage(String language) {
            this.language = language;
            return this;
        }

        public DeviceRecordBuilder addProfileId(String profileId) {
            this.profileId = profileId;
            return this;
        }

        public DeviceRecordBuilder addProfileVersion(String profileVersion) {
            this.profileVersion = profileVersion;
            return this;
        }

        public DeviceRecordBuilder addPreferenceProfileId(String preferenceProfileId) {
            this.preferenceProfileId = preferenceProfileId;
            return this;
        }

        public DeviceRecordBuilder addPreferenceProfileVersion(String preferenceProfileVersion) {
            this.preferenceProfileVersion = preferenceProfileVersion;
            return this;
        }

        public DeviceRecordBuilder addPreferenceProfileName(String preferenceProfileName) {
            this.preferenceProfileName = preferenceProfileName;
            return this;
        }

        public DeviceRecordBuilder addPreferenceProfileType(String preferenceProfileType) {
            this.preferenceProfileType = preferenceProfileType;
            return this;
        }

        public DeviceRecordBuilder addNetworkName(String networkName) {
            this.networkName = networkName;
            return this;
        }

        /**
         * Only a non-empty string that Long.parseLong accepts changes the field. For example,
         * "abc" is logged and ignored, leaving -1 or any value parsed by an earlier call in place.
         */
        public DeviceRecordBuilder addMobileCarrierNumber(String mcn) {
            if (!StringUtils.isNullOrEmpty(mcn)) {
                try {
                    mobileCarrierNumber = Long.parseLong(mcn);
                }catch (NumberFormatException ex) {
                      Logger.error(logTag,"incorrect mcn: ", mcn);
                }
            }
            return this;
        }

        public DeviceRecordBuilder addManufacturerName(String manufacturerName) {
            this.manufacturerName = manufacturerName;
            return this;
        }

        public DeviceRecordBuilder addModelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public DeviceRecordBuilder addSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public DeviceRecordBuilder addApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public DeviceRecordBuilder addLocationPermissionInfo(int locationPermissionInfo) {
            this.locationPermissionInfo = locationPermissionInfo;
            return this;
        }

        public DeviceRecordBuilder addHotspotUUID(String hotspotUuid) {
            this.hotspotUuid = hotspotUuid;
            return this;
        }

        public DeviceRecordBuilder addWhiteBatteryInfo(int whiteBatteryInfo) {
            this.whiteBatteryInfo = whiteBatteryInfo;
            return this;
        }

        public DeviceRecord build() {
            return new DeviceRecord(this);
        }
    }
}
