package com.sollevel.data;

import android.content.Context;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.Logger;

import app.event.EventCenter;

import java.util.Iterator;
import java.util.Set;

/** Cache of network records keyed by ssid and encryption */
public class IpassNwListStore
{
    private static String TAG = "OM.IPASSNwListStore";
    private static IpassNwListStore instance;
    /**
     * Static and replaced on every getInstance call, so database lookups use the most recent
     * Context passed in.
     */
    private static Context context;

    private IpassNwList records;
    private long lastGarbageCollectTime = System.currentTimeMillis();

    private String latitude;
    private String longitude;
    // Receiver for location
    private LocationEventReceiver locationReceiver = new LocationEventReceiver();

    private String makeKey(String ssid, String encryption)
    {
        return ssid + ":" + encryption;
    }

    private void garbageCollect()
    {
        long now = System.currentTimeMillis();
        // Runs at most once every 2 hours (7,200,000 ms). Each run drops lists not accessed for
        // more than 2 hours.
        if (now - lastGarbageCollectTime > 7200000L)
        {
            // remove all records we haven't used in the last 2 hours
            lastGarbageCollectTime = now;
            int purgeCount = 0;
            synchronized(records)
            {
            Iterator<IpassNwRecordList> it = records.values().iterator();
            while(it.hasNext())
            {
                IpassNwRecordList nwlist = it.next();
                if (now - nwlist.getLastAccessTime() > 7200000L)
                {
                    purgeCount++;
                    // remove the record from the cache, it is too old
                    it.remove();
                }
            }
            Logger.i(TAG, String.format("garbageCollect purged %d record, %d remaining in cache", purgeCount, records.size()));
            }
        }
    }
    private IpassNwListStore()
    {
        // private and default constructor
        records = new IpassNwList();
    }

    public static synchronized IpassNwListStore getInstance(Context context)
    {
        IpassNwListStore.context = context;
        if (instance == null)
        {
            Logger.i(TAG, "new instance");
            instance = new IpassNwListStore();
        }
        return instance;
    }

    // delete this entire cache
    public void clearCache()
    {
        synchronized(records)
        {
            records.clear();
        }
    }

    // -- return data based on incoming info --- //
    public IpassNwRecordList getNetworkRecord(String ssid, String encryption)
    {
        IpassNwRecordList uRecords = null;
        // Converted first so the cache key and database lookup use the same encryption form as
        // stored records.
        encryption = WiFiNetwork.android2ipassWifiEncryption(encryption);

        // look in cache
        if (records!= null)
        {
            synchronized(records)
            {
                uRecords = records.get(makeKey(ssid, encryption));
                if (uRecords != null)
                {
                    uRecords.updateAccessTime();
                }
            }
        }
        // not found in cache, look in database
        if (uRecords == null)
        {
            uRecords = WifiNetworkHelper.getInstance(context).select(ssid, encryption);

            if (uRecords == null || uRecords.size() == 0)
            {
                // not found at all, use the unknown network record
                uRecords = getUnknownNetworkRecord(ssid,encryption);
            }
            // The unknown-network record is cached too, so repeat misses skip the database until
            // garbage collection or clearCache. This put holds the same lock used for reads.
            synchronized(records)
            {
                records.put(makeKey(ssid, encryption), uRecords);
            }
        }
        /* if this ssid is on the list of exclusive ones, then set exclusivity */
        if (ApplicationPrefs.getInstance(context).foundInExclusivesPrefEx(ssid))
        {
            Logger.i(TAG, "foundInExclusivesPrefEx ssid = ", ssid);
            // Exclusivity is set on the cached object each call, so it follows the current
            // preference.
            uRecords.setExclusive(true);
        } else
            uRecords.setExclusive(false);
        garbageCollect();
        return uRecords;
    }

    public IpassNwRecordList getUnknownNetworkRecord(String ssid, String encryption)
    {
        IpassNwRecordList uRecords = new IpassNwRecordList();
        uRecords.add(new IpassNwRecord(ssid,"","","","",
                encryption,"",IpassNwRecord.Source.UNKNOWN,1000,"","",""));
        return uRecords;
    }

    public void initialize()
    {
        // register to get Location events
        registerLocationListener();
    }

    // Register to receive Location events
    public void registerLocationListener()
    {
        EventCenter.getInstance().subscribe(OMLocationEvent.class, locationReceiver);
    }

    // receives location events.
    private class LocationEventReceiver extends OMEventReceiver<OMLocationEvent>
    {

        @Override
        public void onEvent(OMLocationEvent event)
        {
            if (event != null)
            {
                latitude = event.getLat();
                longitude = event.getLong();
            }

        }

    }

    @Override
    public String toString()
    {
        // iterate over all the entries in the underlying map and append the key and then the size
        StringBuffer result = new StringBuffer(200);
        Set<String> keys = records.keySet();
        result.append("### IpassNwList Cache\n");
        for (String k: keys)
        {
            result.append(k);
            result.append(String.format(":%d ", records.get(k).size()));
        }
        result.append("\n");
        return result.toString();
    }
    
}
