package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a Wireless Access Point record.
 */
public class NetworkRecord extends Record
{
    private String ssid;
    private String bssid;
    private String linkSpeed;
    private String frequency;
    private String security;
    private long signalStrength;
    private boolean hidden;
    private int noConnectReason;
    private String authType;

    /**
     * NetworkRecordBuilder build.
     */
    public static class NetworkRecordBuilder extends Record.RecordBuilder
    {
        private String ssid;
        private String bssid;
        private String linkSpeed;
        private String frequency;
        private String security;
        private long signalStrength;
        private boolean hidden;
        private int noConnectReason;
        private String authType;

        public NetworkRecordBuilder addAuthType(String authType)
        {
            this.authType = authType;
            return this;
        }

        /**
         * Add mac address.
         *
         * @param bssid mac address.
         * @return    linked {@code NetworkRecordBuilder}.
         */
        public NetworkRecordBuilder addBSSID(String bssid)
        {
            this.bssid = bssid;
            return this;
        }

        /**
         * Add frequency channel.
         *
         * @param freq freq channel.
         * @return    linked {@code NetworkRecordBuilder}.
         */
        public NetworkRecordBuilder addFrequency(String freq)
        {
            frequency = freq;
            return this;
        }

        /**
         * Add hidden network flag.
         *
         * @param hidden hidden flag.
         * @return    linked {@code NetworkRecordBuilder}.
         */
        public NetworkRecordBuilder addHidden(boolean hidden)
        {
            this.hidden = hidden;
            return this;
        }


        /**
         * Add link speed.
         *
         * @param ls link speed.
         * @return    linked {@code NetworkRecordBuilder}.
         */
        public NetworkRecordBuilder addLinkSpeed(String ls)
        {
            linkSpeed = ls;
            return this;
        }

        /**
         * Add no connnect reason.
         *
         * @param type reason.
         * @return    linked {@code NetworkRecordBuilder}.
         */
        public NetworkRecordBuilder addNoConnectReason(int type)
        {
            noConnectReason = type;
            return this;
        }

        /**
         * Add ssid name.
         *
         * @param ssid ssid name.
         * @return    linked {@code NetworkRecordBuilder}.
         */
        public NetworkRecordBuilder addSSID(String ssid)
        {
            this.ssid = ssid;
            return this;
        }

        /**
         * Add security information.
         *
         * @param security security information.
         * @return    linked {@code NetworkRecordBuilder}.
         */
        public NetworkRecordBuilder addSecurity(String security)
        {
            this.security = security;
            return this;
        }

        /**
         * Add signal strength.
         *
         * @param signal signal strength.
         * @return    linked {@code NetworkRecordBuilder}.
         */
        public NetworkRecordBuilder addSignalStrength(long signal)
        {
            signalStrength = signal;
            return this;
        }

        /**
         * Build an instance of NetworkRecord.
         *
         * @return    a NetworkRecord instance.
         */
        public NetworkRecord build()
        {
            return new NetworkRecord(this);
        }
    }

    /**
     * Constructor.
     *
     * @param builder Builder.
     */
    public NetworkRecord(NetworkRecordBuilder builder)
    {
        super(builder);
        this.ssid = builder.ssid;
        this.bssid = builder.bssid;
        this.linkSpeed = builder.linkSpeed;
        this.frequency = builder.frequency;
        this.security = builder.security;
        this.signalStrength = builder.signalStrength;
        this.hidden = builder.hidden;
        this.noConnectReason = builder.noConnectReason;
        this.authType = builder.authType;
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject object = new JSONObject();
        try
        {
            // A null ssid, bssid, link speed, frequency or auth type makes put remove the key, so
            // those fields drop out of the JSON. Only security is turned into "".
            object.put("s", ssid);
            object.put("b", bssid);
            object.put("ls", linkSpeed);
            object.put("fc", frequency);
            // "st" here holds the security string, not a start time as in the other records.
            object.put("st", StringUtils.null2Empty(security));
            object.put("ss", signalStrength);
            // The hidden flag is sent as 1 or 0, and fromJson reads back only 1 as true.
            object.put("h", hidden ? 1 : 0);
            object.put("ncr", noConnectReason);
            object.put("at", authType);
        } catch (JSONException e)
        {
            Logger.error("OM.NetworkRecord", "JSONException: " + e.getMessage());
        }
        return object;
    }

    /**
     * Reverses getJSONObject but skips "ncr" and the time stamps, so noConnectReason comes back as
     * 0.
     */
    public static NetworkRecord fromJson(JSONObject object)
    {
        NetworkRecordBuilder builder = null;

        if (object != null)
        {
            // The cast relies on RecordFactory mapping WIFI_NETWORK to NetworkRecordBuilder.
            builder = (NetworkRecordBuilder) RecordFactory.createBuilder(RecordFactory.WIFI_NETWORK);
            builder.addSSID(object.optString("s"));
            builder.addBSSID(object.optString("b"));
            builder.addSecurity(object.optString("st"));
            builder.addFrequency(object.optString("fc"));
            builder.addSignalStrength(object.optLong("ss"));
            builder.addHidden(object.optInt("h") == 1 ? true : false);

            // optString gives "" for a missing key. Empty link speed and auth type are skipped so
            // they stay null and are left out again when written.
            String LinkSpeed = object.optString("ls");
            if (!StringUtils.isNullOrEmpty(LinkSpeed))
            {
                builder.addLinkSpeed(LinkSpeed);
            }

            String AuthenType = object.optString("at");
            if (!StringUtils.isNullOrEmpty(AuthenType))
            {
                builder.addAuthType(AuthenType);
            }
        }
        return (builder != null) ? builder.build() : null;
    }

}
