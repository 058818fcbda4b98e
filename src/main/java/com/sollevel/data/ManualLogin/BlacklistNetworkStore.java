package com.sollevel.data.ManualLogin;

import android.content.Context;

import com.sollevel.util.Logger;
import com.sollevel.util.OmFormatUtils;
import com.sollevel.util.StringUtils;

import java.util.Iterator;

/**
 * An in-memory cache of the blacklist network database.
 * This cache is used for a fast lookup of the blacklist networks for which we require manual login.
 */
public class BlacklistNetworkStore
{
	private static String logTag = "OM.BlacklistNetworkStore";

	private static BlacklistNetworkStore instance;
	private static Context appContext;
	private ManualLoginNetworkCache cache;
	private long lastGarbageCollectTime;

	private BlacklistNetworkStore()
	{
		// The network cache stores the lastAccessTime. This can be used to purge records that are
		// not accessed for a long time.
		lastGarbageCollectTime = System.currentTimeMillis();
		cache = new ManualLoginNetworkCache();
	}

	// If there are more than 1 record for the same SSID and different MAC.
	// Also if user sends in MAC, we want to look up MAC first.
	private TimedBlacklistEntry findCachedEntry(String ssid, String mac, String whichFilter)
	{
		String key = buildCacheKey(ssid, mac, whichFilter);
		TimedBlacklistEntry retu = cache.get(key);
		if (retu == null) {
			// No record of SSID + MAC, so check SSID + any MAC
			key = buildCacheKey(ssid, "any", whichFilter);
			retu = cache.get(key);
		}
		return retu;
	}

	private void garbageCollect()
	{
		long currentTime = System.currentTimeMillis();
		// One hour, in milliseconds (3600 × 1000 = 3,600,000), used both for how often purges run
		// and for how long an entry may go unused.
		final long GARBAGE_COLLECT_INTERVAL = 3600 * 1000;
		int garbageCount = 0;

		// Clean out old network records
		if (currentTime - lastGarbageCollectTime > GARBAGE_COLLECT_INTERVAL) {
			lastGarbageCollectTime = currentTime;
			for (Iterator<TimedBlacklistEntry> it = cache.values().iterator(); it.hasNext();) {
				TimedBlacklistEntry hotspot = it.next();
				if (currentTime - hotspot.getLastAccessTime() > GARBAGE_COLLECT_INTERVAL) {
					++garbageCount;
					it.remove();
				}
			}
			Logger.info(logTag, new Object[] { String.format("garbageCollect purged %d record, %d remaining in cache",
					garbageCount, cache.size()) });
		}
	}

	private boolean lookupNetwork(String ssid, String mac, String filterAction, String filter)
	{
		boolean retv = false;

		try {
			if (ssid != null && ssid.length() > 0 && cache != null) {
				// Lookup and cache insert share one lock, so concurrent lookups don't both query
				// SQLite and overwrite each other's entry.
				synchronized (cache) {
					// First check the cache, if record is not found, then query SQLite
					// Specific scan results are stored under their BSSID.
					mac = OmFormatUtils.convertToOMFormat(mac);

					TimedBlacklistEntry ret = findCachedEntry(ssid, mac, filter);

					if (ret != null) {
						ret.updateAccessTime();
						retv = true;
					} else {
						ManualLoginNetworkHelper dbHelper = ManualLoginNetworkHelper.getInstance(appContext);
						BlacklistEntry ambiguous = dbHelper.select(ssid, mac, filterAction, filter);

						// Misses are not cached, so every lookup of an unlisted network queries
						// SQLite.
						if (ambiguous == null) {
							retv = false;
						} else {
							if (StringUtils.isNullOrEmpty(ambiguous.getMac()) || ambiguous.getMac().equalsIgnoreCase("any")) {
								// A wildcard row is cached under "any", so any MAC on this SSID
								// then hits findCachedEntry's fallback.
								mac = "any";
							}

							TimedBlacklistEntry h = new TimedBlacklistEntry(ssid, mac);

							// The key uses filter but not filterAction, so lookups differing only
							// in filterAction share one entry.
							cache.put(buildCacheKey(ssid, mac, filter), h);
							h.updateAccessTime();
							retv = true;
						}
					}
				} // synchronized(cache)
			}
		} catch (Exception e) {
			Logger.error(logTag, "Exception:", e.getMessage());
			// On error the result so far is returned, and no purge runs.
			return retv;
		}

		try {
			garbageCollect();
		} catch (Exception e) {
			Logger.error(logTag, "Exception:", e.getMessage());
		}
		return retv;
	}

	private String buildCacheKey(String ssid, String mac, String filter)
	{
		mac = OmFormatUtils.convertToOMFormat(mac);
		// Example: ssid "Cafe", mac "any", filter "ManualNetworkLogin" gives
		// "Cafe:any:ManualNetworkLogin". An SSID containing ':' could collide with another key.
		return ssid + ":" + mac + ":" + filter;
	}

	public static synchronized BlacklistNetworkStore getInstance(Context context)
	{
		// Only the latest context is kept; lookups use it to open the database helper.
		appContext = context;

		if (instance == null) {
			instance = new BlacklistNetworkStore();
		}

		return instance;
	}

	public BlacklistNetworkStore cloneInstance() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException("Cannot clone BlacklistNetworkStore object");
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return cloneInstance();
	}

	public boolean isManualLoginNetwork(String ssid, String mac)
	{
		boolean ret = lookupNetwork(ssid, mac, "DoNotShowAsiPass", "ManualNetworkLogin");

		return ret;
	}
}
