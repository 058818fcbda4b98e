/*
 * Reads per-interface byte counters from the kernel files /proc/net/dev and
 * /proc/net/xt_qtaguid/iface_stat_fmt and reduces them to one received/transmitted pair for mobile
 * and one for Wi-Fi. Each constructor call rereads both files into the shared static maps
 * latestStats and latestBackupStats. It then snapshots the mobile and Wi-Fi totals into the
 * instance, and the four getters report those snapshots. Which file feeds a total is chosen from
 * the policy map passed to setAllStatsPolicies, matched against the device's SDK level. When no
 * policy matches, or that lookup throws, the /proc/net/dev figures are used.
 */
package com.ixvirio.hotspot.core;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

// Get traffic counters

public class TrafficStats {
	// Tag for logging
	private static final String TAG = "TrafficStats";
	// Macro name for registering OS-specific traffic data collection schemes
	public static final String KEY_TRAFFIC_STATS_NEW = "proc-net-xt-qtaguid";
	/**
	 * Policy names: a policy keyed by KEY_TRAFFIC_STATS_NEW takes totals from iface_stat_fmt,
	 * while this name, or any name not recognised by the select methods, takes them from
	 * /proc/net/dev.
	 */
	public static final String KEY_TRAFFIC_STATS_OLD = "proc-net-dev";
	/**
	 * Keys inside each policy's map, both holding Integer SDK levels that form an inclusive range;
	 * for example 16 and 18 match SDK 16, 17 and 18, and a policy missing either key never
	 * matches.
	 */
	public static final String KEY_FROM_ANDROID_VERSION = "from-android-version";
	public static final String KEY_TO_ANDROID_VERSION = "to-android-version";
	// Several interfaces for Wi-Fi
	private static final String[] WIFI_INTERFACES = { "wlan0", "eth0", "tiwlan0" };
	// Interfaces to ignore
	private static final String[] IGNORED_INTERFACES = { "lo",
		"sit0", "dummy0", "usb0", "usb1", "svnet0", "vip0", "ifb0", "ifb1", "ip6tnl0", "gre0", "tunl0", "ipddp0", "gannet0", 
		"muxtest_net", "tun", "p2p0", "m.wlan0" };
	// Several interfaces for 3G/LTE
	private static final String[] MOBILE_INTERFACES = { "rmnet0", "pdp0", "rmnet_sdio0",
	    "rmnet_usb0", "rmnet_usb1", "ccinet0", "ppp0", "vsnet0", "ccmni0", "qmi0", "lte0",
	    "rmnet_data0", "rmnet_data1", "rmnet_data2", "rmnet_data3", "rmnet_data4",
	    "rmnet_data5", "rmnet_data6", "rmnet_data7", "wimax0", "rmnet1", "rmnet2", "rmnet3",
	    "cdma_rmnet0", "cdma_rmnet4" };
	/**
	 * A list set through setMobileInterfaces replaces the built-in list entirely rather than
	 * adding to it.
	 */
	private static String[] getMobileInterfaces() {
		if (MOBILE_INTERFACES_DYNAMIC != null) {
			return MOBILE_INTERFACES_DYNAMIC;
		}
		return MOBILE_INTERFACES;
	}
	public static final String DO_PERIODIC_MOBILE_STATS_POLL = "com.ixvirio.hotspot.DO_PERIODIC_MOBILE_STATS_POLL";
	// Per-interface counters read the "old" way
	private static final String STATS_POLLING_FILE = "/proc/net/dev";
	// Per-interface counters read the "new" way
	private static final String STATS_IFACE_FILE = "/proc/net/xt_qtaguid/iface_stat_fmt";
	/**
	 * Read by getWifiIfaceName, which extracts the interface name from this file's contents.
	 */
	private static final String WIFI_IFACE_FILE = "/proc/net/wireless";
	// Per-interface counters from the latest reads
	private static HashMap<String, Stats> latestStats = null;
	/**
	 * Same shape as latestStats but parsed from iface_stat_fmt; an interface gets an entry only
	 * when both its rx and tx counts are positive.
	 */
	private static HashMap<String, Stats> latestBackupStats = null;
	// The following variables hold the total counts, non-resetable, for normal operations
	private Stats mobileStats;
	/**
	 * Both snapshots are left null when construction throws, which makes the matching getters
	 * return 0.
	 */
	private Stats wifiStats;
	// Data containers locks
	static final Object loadLatestBackupInfoLock = new Object();
	static final Object loadLatestInfoLock = new Object();
	/**
	 * Policy name mapped to its settings map. It must be set before construction; if it is still
	 * null, the lookup throws, the exception is caught, and the /proc/net/dev method is used.
	 */
	private static HashMap<String, HashMap<String, Object>> allStatsPolicies;
	/**
	 * Serialises constructors, because each one overwrites the shared static maps and then reads
	 * them back.
	 */
	private static final Object constructLock = new Object();
	/**
	 * The two maps must be loaded before the get*Stats calls, because those methods read only the
	 * static maps and never the files.
	 */
	public TrafficStats() {
		synchronized (TrafficStats.constructLock) {
			try {
        			// Load the initial data for both mobile and wifi
        			latestStats = loadLatestInfo();
        			latestBackupStats = loadLatestBackupInfo();
        			// Get the first values for both mobile and wifi
        			this.mobileStats = TrafficStats.getMobileStats();
        			this.wifiStats = TrafficStats.getWifiStats();
			} catch (Exception e) {
			    Hotspot.hotspotLog(TAG, "Exception while loading latest info: " + e);
				this.mobileStats = null;
				this.wifiStats = null;
			}
		}
	}
	/**
	 * Scans the policies for the first whose inclusive SDK range contains this device and lets its
	 * name pick the source. HashMap iteration order decides between overlapping ranges.
	 */
	private static Stats getMobileStats() {
		Integer fromAndroid;
		Integer toAndroid;
		HashMap<String, Object> inner;
		try {
			for (String key : TrafficStats.allStatsPolicies.keySet()) {
				inner = TrafficStats.allStatsPolicies.get(key);
				fromAndroid = (Integer) inner.get(TrafficStats.KEY_FROM_ANDROID_VERSION);
				toAndroid = (Integer) inner.get(TrafficStats.KEY_TO_ANDROID_VERSION);
				if (fromAndroid != null && toAndroid != null
					&& android.os.Build.VERSION.SDK_INT >= fromAndroid.intValue()
					&& android.os.Build.VERSION.SDK_INT <= toAndroid.intValue()) {
					return TrafficStats.selectMobileStatsFrom(key);
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getMobileStats (will try old method): " + e.toString());
		}
		return TrafficStats.getOldMobileStats();
	}
	// Get traffic stats the "new" way
	public static Stats getNewMobileStats() {
		// Sums bytes over every listed mobile interface present in latestBackupStats. For example,
		// rmnet0 at 100/40 and rmnet_data0 at 50/10 give 150/50, and an exception gives 0/0.
		long totalRx = 0;
		long totalTx = 0;
		try {
			Hotspot.hotspotLog(TAG, 4, "Using Stats Mobile New");
		    String[] mobileInterfaces = getMobileInterfaces();
		    int size = mobileInterfaces.length;
		    for (int c = 0; c < size; c++) { 
				String network = mobileInterfaces[c];
				if (latestBackupStats.containsKey(network)) {
					Stats stats = latestBackupStats.get(network);
					if (stats.received != 0) {
						totalRx = totalRx + stats.received;
					}
				}
				if (latestBackupStats.containsKey(network)) {
					Stats stats = latestBackupStats.get(network);
					if (stats.transmitted != 0) {
						totalTx = totalTx + stats.transmitted;
					}
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception getting mobile stats the new way: " + e.toString());
			return new Stats(0, 0);
		}
		return new Stats(totalRx, totalTx);
	}
	// Get traffic stats the "new" way
	public static Stats getNewWifiStats() {
		// Returns the stored Stats of the first of wlan0, eth0 and tiwlan0 found in
		// latestBackupStats, the same object rather than a sum or copy, or 0/0 if none is found.
		try {
			Hotspot.hotspotLog(TAG, 4, "Using Stats Wifi New");
		    // Go through the list of possible names of the Wi-Fi interface
		    for (int c = 0; c < WIFI_INTERFACES.length; c++) {
		        // Get the Wi-Fi statistics
		        Stats stats = (Stats)latestBackupStats.get(WIFI_INTERFACES[c]);
		        // If data are available
		        if (stats != null) {
		            return stats;
		        }
		    }
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception getting WiFi stats the new way: " + e.toString());
		}
		return new Stats(0, 0);
	}
	// Get traffic stats the "old" way
	public static Stats getOldMobileStats() {
		// Same summing as getNewMobileStats but over latestStats, so an interface missing from
		// /proc/net/dev adds nothing.
		long totalRx = 0;
		long totalTx = 0;
		try {
			Hotspot.hotspotLog(TAG, 4, "Using Stats Mobile Old");
		    String[] mobileInterfaces = getMobileInterfaces();
		    int size = mobileInterfaces.length;
		    for (int c = 0; c < size; c++) { 
		        String network = mobileInterfaces[c];
		        Stats stats = (Stats)latestStats.get(network);
		        // If data are available
		        if (stats != null) {
		            if (stats.received != 0) {
		            	totalRx = totalRx + stats.received;
		            }
		            if (stats.transmitted != 0) {
		            	totalTx = totalTx + stats.transmitted;
		            }
		        }
		    }
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception getting mobile stats the old way: " + e.toString());
			return new Stats(0, 0);
		}
	    return new Stats(totalRx, totalTx);
	}
	// Get traffic stats the "old" way
	public static Stats getOldWifiStats() {
		// Picks the first Wi-Fi name in WIFI_INTERFACES order that is present in latestStats;
		// interfaces later in the list are ignored once one matches.
		try {
			Hotspot.hotspotLog(TAG, 4, "Using Stats Wifi Old");
			// Go through the list of possible names of the Wi-Fi interface
			for (int c = 0; c < WIFI_INTERFACES.length; c++) {
				// Get the Wi-Fi statistics
				Stats stats = (Stats)latestStats.get(WIFI_INTERFACES[c]);
				// If data are available
				if (stats != null) {
					return stats;
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception getting WiFi stats the old way: " + e.toString());
		}
		return new Stats(0, 0);
	}
	// Find the name of the Wi-Fi interface in the wireless file
	private static String getWifiIfaceName() {
		// Returns the trimmed text before the colon on the first line that splits into exactly two
		// colon-separated pieces, such as "wlan0" from "wlan0: 0000 ...". It returns null if no
		// line qualifies or the file cannot be read, since read errors are silently swallowed.
		FileInputStream fstream = null;
		BufferedReader in = null;
		String strLine;
		ArrayList<String> arrayList = new ArrayList<String>();
		try {
			// Open file
			fstream = new FileInputStream(WIFI_IFACE_FILE);
			in = new BufferedReader(new InputStreamReader(fstream));
			// Read file
			while ((strLine = in.readLine()) != null) {
				arrayList.add(strLine);
			}
		} catch (IOException ioe) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
				}
			}
			if (fstream != null) {
				try {
					fstream.close();
				} catch (IOException ioe) {
				}
			}
		}
		Iterator<String> iterator = arrayList.iterator();
		strLine = null;
		while (iterator.hasNext() == true) {
			String toprocess = (String) iterator.next();
			StringTokenizer st = new StringTokenizer(toprocess.trim(), ":");
			if (st.countTokens() == 2) {
				strLine = st.nextToken().trim();
				break;
			} 
		}
		return strLine;
	}
	// Get traffic stats
	private static Stats getWifiStats() {
		// Mirrors getMobileStats: the first policy whose SDK range contains this device chooses
		// the source, otherwise /proc/net/dev is used.
		Integer fromAndroid;
		Integer toAndroid;
		HashMap<String, Object> inner;
		try {
			for (String key : TrafficStats.allStatsPolicies.keySet()) {
				inner = TrafficStats.allStatsPolicies.get(key);
				fromAndroid = (Integer) inner.get(TrafficStats.KEY_FROM_ANDROID_VERSION);
				toAndroid = (Integer) inner.get(TrafficStats.KEY_TO_ANDROID_VERSION);
				if ((fromAndroid != null) && (toAndroid != null)) {
					if (android.os.Build.VERSION.SDK_INT >= fromAndroid.intValue()
						&& android.os.Build.VERSION.SDK_INT <= toAndroid.intValue()) {
						return TrafficStats.selectWifiStatsFrom(key);
					}
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getWifiStats (will try old method): " + e.toString());
		}
		return TrafficStats.getOldWifiStats();
	}
	/**
	 * Exact, case-sensitive match; both loaders drop these names before parsing any counters.
	 */
	private static boolean ignoreInterface(String inf) {
		for (int c=0; c<IGNORED_INTERFACES.length; c++) {
			if (IGNORED_INTERFACES[c].equals(inf)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * True for a name in WIFI_INTERFACES, or for the name getWifiIfaceName finds, which rereads
	 * the wireless file on every call.
	 */
	private static boolean isWifiInterface(String inf) {
		for (int c=0; c<WIFI_INTERFACES.length; c++) {
			if (WIFI_INTERFACES[c].equals(inf)) {
				return true;
			}
		}
		String wifiIfaceName = getWifiIfaceName();
		if (wifiIfaceName != null) {
			if (wifiIfaceName.equals(inf)) {
				return true;
			}
		}
		return false;
	}
	// Load latest statistics from the iface_stat_fmt file
	private static HashMap<String,Stats> loadLatestBackupInfo() {
	    // A read failure is only logged, so parsing then sees an empty list and the method returns
	    // an empty map.
	    synchronized (loadLatestBackupInfoLock) {
    		FileInputStream fstream = null;
    		BufferedReader in = null;
    		String strLine;
    		ArrayList<String> arrayList = new ArrayList<String>();
    		try {
    			// Open file
    			fstream = new FileInputStream(STATS_IFACE_FILE);
    			in = new BufferedReader(new InputStreamReader(fstream));
    			// Read file
    			while ((strLine = in.readLine()) != null) {
    				arrayList.add(strLine);
    			}
    		} catch (IOException ioe) {
    			Hotspot.hotspotLog(TAG, "Exception in loadLatestBackupInfo while reading command results: " + ioe);
    		} finally {
    			if (in != null) {
    				try {
    					in.close();
    				} catch (IOException ioe) {
    				}
    			}
    			if (fstream != null) {
    				try {
    					fstream.close();
    				} catch (IOException ioe) {
    				}
    			}
    		}
    		HashMap<String, Stats> toReturn = new HashMap<String, Stats>();
    		try {
    			Iterator<String> iterator = arrayList.iterator();
    			while (iterator.hasNext() == true) {
    				String toprocess = (String) iterator.next();
    				// Expected line layout: name, rx bytes, rx packets, tx bytes, tx packets,
    				// separated by spaces.
    				StringTokenizer st = new StringTokenizer(toprocess.trim(), " ");
    				String interfaceName = st.nextToken();
    				if (!TrafficStats.ignoreInterface(interfaceName)) {
    					String rxBytes = st.nextToken(); 
    					st.nextToken();
    					String txBytes = st.nextToken(); 
    					st.nextToken();
    					try {
    						// A non-numeric field, such as a header line's column titles, throws
    						// here and that line alone is skipped.
    						Long rx = Long.valueOf(rxBytes).longValue();
    						Long tx = Long.valueOf(txBytes).longValue();
    						// Interfaces with a zero count in either direction are left out, so
    						// callers see them as absent rather than as 0.
    						if ((tx > 0) && (rx > 0)) {
    							toReturn.put(interfaceName, new Stats(rx, tx));
    							Hotspot.hotspotLog(TAG, 4, "rx=" + rx + " tx=" + tx);
    						}
    					} catch (NumberFormatException e) {
    					}
    				}
    			}
    		} catch (Exception e) {
    			// A line with too few tokens makes nextToken throw; parsing stops here and the
    			// interfaces gathered so far are returned.
    			Hotspot.hotspotLog(TAG, "oops");
    			Hotspot.hotspotLogStackTrace(TAG, e);
    		}
    		return toReturn;
	    }
	}
	// Load latest statistics from the /proc/net/dev file
	private static HashMap<String,Stats> loadLatestInfo() {
	    // Parses lines of the form "name: rx_bytes rx_packets ... tx_bytes ..." and keeps rx bytes
	    // and tx bytes per interface.
	    synchronized (loadLatestInfoLock) {
    		FileInputStream fstream = null;
    		BufferedReader in = null;
    		String strLine;
    		ArrayList<String> arrayList = new ArrayList<String>();
    		try {
    			// Open file
    			fstream = new FileInputStream(STATS_POLLING_FILE);
    			in = new BufferedReader(new InputStreamReader(fstream));
    			// Read file
    			while ((strLine = in.readLine()) != null) {
    				arrayList.add(strLine);
    			}
    		} catch (IOException ioe) {
    			Hotspot.hotspotLog(TAG, "Exception in loadLatestInfo while reading command results: " + ioe);
    		} finally {
    			if (in != null) {
    				try {
    					in.close();
    				} catch (IOException ioe) {
    				}
    			}
    			if (fstream != null) {
    				try {
    					fstream.close();
    				} catch (IOException ioe) {
    				}
    			}
    		}
    		HashMap<String, Stats> toReturn = new HashMap<String, Stats>();
    		/* Process data */
    		Iterator<String> iterator = arrayList.iterator();
    		while (iterator.hasNext() == true) {
    			String toprocess = (String) iterator.next();
    			StringTokenizer st = new StringTokenizer(toprocess.trim(), ":");
    			// Only lines that split into exactly two pieces around ':' are interface rows;
    			// other lines are skipped.
    			if (st.countTokens() == 2) {
    				String interfaceName = st.nextToken().trim();
    				if (!TrafficStats.ignoreInterface(interfaceName)) {
    					String parsable = st.nextToken().trim();
    					char[] stuff = parsable.toCharArray();
    					long rx = 0; 
    					long tx = 0; 
    					// c walks the character array: first to the end of the rx field, then
    					// across eight more space-separated fields.
    					int c = 0;
    					/* Get interface RX */
    					/* Go until space is found */
    					while (stuff[c] != ' ') {
    						c++;
    					}
    					try {
    						rx = Long.parseLong(new String(stuff, 0, c));
    					} catch (NumberFormatException nfe) {
    					}
    					/* Go through rest of it until you find 8 spaces (so you go to TX bytes) */
    					for (int count = 0; count < 8; count++) {
    						/* Go until we get non space */
    						while (stuff[c] == ' ') {
    							c++;
    						}
    						int beginning = c;
    						/* Go until we find space (including last space we found) */
    						while (stuff[c] != ' ') {
    							c++;
    						}
    						int end = c;
    						// The eighth field after rx is tx bytes. In "1234 5 0 0 0 0 0 0 7890
    						// 12 ...", the loop reaches "7890" when count is 7.
    						if (count == 7) {
    							try {
    								tx = Long.parseLong(new String(stuff, beginning, end - beginning));
    							} catch (NumberFormatException nfe) {
    							}
    						}
    					}
    					// A field that fails to parse stays 0, and the interface is still stored.
    					Stats s = new Stats(rx, tx);
    					toReturn.put(interfaceName, s);
    				}
    			}
    		}
    		return toReturn;
	    }
	}
	/**
	 * An unrecognised policy name falls through the switch to the /proc/net/dev method.
	 */
	private static Stats selectMobileStatsFrom(String trafficStatsFrom) {
		switch (trafficStatsFrom) {
		case TrafficStats.KEY_TRAFFIC_STATS_NEW:
			return TrafficStats.getNewMobileStats();
		case TrafficStats.KEY_TRAFFIC_STATS_OLD:
			return TrafficStats.getOldMobileStats();
		}
		return TrafficStats.getOldMobileStats();
	}
	private static Stats selectWifiStatsFrom(String trafficStatsFrom) {
		switch (trafficStatsFrom) {
		case TrafficStats.KEY_TRAFFIC_STATS_NEW:
			return TrafficStats.getNewWifiStats();
		case TrafficStats.KEY_TRAFFIC_STATS_OLD:
			return TrafficStats.getOldWifiStats();
		}
		return TrafficStats.getOldWifiStats();
	}
	/**
	 * Plain rx/tx byte pair.
	 */
	private static class Stats {
		long received;
		long transmitted;
	    // Constructor
		Stats(long rx, long tx) {
			this.received = rx;
			this.transmitted = tx;
		}
	    // Constructor
		Stats(Stats source) {
			// A null source leaves both counts at 0.
			if (source != null) {
				this.received = source.received;
				this.transmitted = source.transmitted;
			}
		}
	}
	/**
	 * Stores the caller's map itself; it should be called before any TrafficStats is constructed.
	 */
	public static void setAllStatsPolicies(
	    HashMap<String, HashMap<String, Object>> allStatsPolicies) {
		TrafficStats.allStatsPolicies = allStatsPolicies;
    }

	/**
	 * Null means the built-in MOBILE_INTERFACES list is used.
	 */
	private static String[] MOBILE_INTERFACES_DYNAMIC = null;
	
	/**
	 * Set a dynamically-loaded list of interface names to use for mobile statistics.
	 * 
	 * @param mobileInterfaceString Interface names, separated by commas (i.e. "rmnet_sdio0,rmnet_usb0").
	 */
	public static void setMobileInterfaces(String mobileInterfaceString) {
		// Entries are not trimmed, so "rmnet0, rmnet1" yields " rmnet1", which is then compared
		// with the leading space included.
		if (mobileInterfaceString != null) {
			MOBILE_INTERFACES_DYNAMIC = mobileInterfaceString.split(",");
		} else {
			MOBILE_INTERFACES_DYNAMIC = null;
		}
	}
    /**
     * Adds rx and tx over listed mobile interfaces present in latestStats. For a zero count, it
     * uses that interface's iface_stat_fmt value instead. It raises a validation failure when both
     * totals are zero and another when no listed interface appears in /proc/net/dev.
     */
    private static void testMobileInterfaces() {
        // Examine all data if everything sums up to 0
        long totalRx = 0;
        long totalTx = 0;
        boolean oneModuleFound = false;
        for (int c = 0; c < getMobileInterfaces().length; c++) { 
            String network = getMobileInterfaces()[c];
            Stats stats = latestStats.get(network);
            // If data are available
            if (stats != null) {
                // Sum up rx/tx
                if (stats.received != 0) {
                    totalRx = totalRx + stats.received;
                } else if (latestBackupStats.containsKey(network)) {
            		Stats backupStats = latestBackupStats.get(network);
                    totalRx = totalRx + backupStats.received;
                }
                if (stats.transmitted != 0) {
                    totalTx = totalTx + stats.transmitted;
                } else if (latestBackupStats.containsKey(network)) {
            		Stats backupStats = latestBackupStats.get(network);
                    totalTx = totalTx + backupStats.transmitted;
                }
                oneModuleFound = true;
            }
        }
        // A single nonzero count in either direction is enough to avoid the all-zeros failure.
        if ((totalRx == 0) && (totalTx == 0)) {
            Hotspot.hotspotLog(TAG, "testMobileInterfaces(): Interfaces all return zeros!");
            // Raise validation
            Validation.perform(Validation.Id.MOBILE_INTERFACE_ALL_ZEROS, false);
        }
        if (!oneModuleFound) {
            Hotspot.hotspotLog(TAG, "testMobileInterfaces(): Interface from list all absent from file!");
            // Raise validation
            Validation.perform(Validation.Id.MOBILE_INTERFACE_NOT_PRESENT, false);
        }
    }
	/**
	 * Negative or missing snapshots are reported as 0, and the same rule holds for the other three
	 * getters.
	 */
	public long getMobileRxBytes() {
		long toReturn = 0;
		if ((this.mobileStats != null) && (this.mobileStats.received >= 0)) {
			toReturn = this.mobileStats.received;
		}
		return toReturn;
	}
	public long getMobileTxBytes() {
		long toReturn = 0;
		if ((this.mobileStats != null) && (this.mobileStats.transmitted >= 0)) {
			toReturn = this.mobileStats.transmitted;
		}
		return toReturn;
	}
	public long getWifiRxBytes() {
		long toReturn = 0;
		if ((this.wifiStats != null) && (this.wifiStats.received >= 0)) {
			toReturn = this.wifiStats.received;
		}
		return toReturn;
	}
	public long getWifiTxBytes() {
		long toReturn = 0;
		if ((this.wifiStats != null) && (this.wifiStats.transmitted >= 0)) {
			toReturn = this.wifiStats.transmitted;
		}
		return toReturn;
	}
}
