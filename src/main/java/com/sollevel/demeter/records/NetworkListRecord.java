/*
 * Holds a list of network records and serializes it as a JSON array, element by element, instead
 * of as an object. fromJson rebuilds the list from such an array through NetworkRecord.fromJson.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkListRecord extends Record
{
    private List<NetworkRecord> networks;

    public static class NetworkListRecordBuilder extends RecordBuilder
    {
        private List<NetworkRecord> networks;

        public NetworkListRecordBuilder()
        {
            networks = new ArrayList<NetworkRecord>();
        }

        public NetworkListRecordBuilder addNetworkList(List<NetworkRecord> networks)
        {
            this.networks = networks;
            return this;
        }

        public NetworkListRecord build()
        {
            return new NetworkListRecord(this);
        }
    }

    public NetworkListRecord(NetworkListRecordBuilder builder)
    {
        super(builder);
        networks = builder.networks;
    }

    public static NetworkListRecord fromJson(JSONArray array)
    {
        NetworkListRecordBuilder builder = null;

        // A null or empty array returns null, so an empty list does not survive a round trip. A
        // non-object element becomes a null entry, because NetworkRecord.fromJson returns null for
        // null.
        if (array != null && array.length() > 0)
        {
            builder = (NetworkListRecordBuilder) RecordFactory.createBuilder(RecordFactory.NETWORK_LIST);
            List<NetworkRecord> networks = new ArrayList<NetworkRecord>();
            for (int i = 0; i < array.length(); i++)
            {
                networks.add(NetworkRecord.fromJson(array.optJSONObject(i)));
            }
            builder.addNetworkList(networks);
        }

        return (builder != null) ? builder.build() : null;
    }

    public JSONArray getJSONArray()
    {
        JSONArray array = new JSONArray();
        // Keeps list order, so element i of the array is network i.
        for (int i = 0; i < networks.size(); i++)
        {
            array.put(networks.get(i).getJSONObject());
        }
        return array;
    }

    // serialized as an array through getJSONArray instead
    @Override
    public JSONObject getJSONObject()
    {
        // Record.toEncoded treats this null as no record and returns an empty string.
        return null;
    }
}
