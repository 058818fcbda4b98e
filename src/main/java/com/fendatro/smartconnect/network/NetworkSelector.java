/*
 * Picks one Wi-Fi network from a scan list to auto-connect to and hands it to the connection
 * controller. Each autoConnect call first updates a per-SSID history cache (dwell streaks, rank,
 * suspension expiry, eviction). It then filters each network through identification, dwell,
 * credentials, ranking-status, signal and profile, motion and directory checks. It chooses the
 * winner by cached rank, then status, score, priority and signal. Ranks change between passes
 * through record-connection events, cellular connectivity events set a flag that lifts QoE
 * suspensions on the next pass, and provisioning events refresh the credentials flag. The
 * constructor subscribes all listeners and unregisterListeners removes them.
 */
package com.fendatro.smartconnect.network;

import android.content.Context;
import android.os.PowerManager;

import com.mazuma.wifi.R;
import app.event.EventCenter;

import com.fendatro.smartconnect.ConnectionQualityThresholds;
import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.PreferenceProfileProvider;
import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.conn.ConnectionManagerSM.Action;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMConnectivityEvent.EventSource;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMRecordConnectionEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.receiver.ProvisionReceiver;
import com.sollevel.themis.QoeMetrics;
import com.sollevel.update.AuthorizationManager;
import com.sollevel.update.AuthorizationManager.AuthorizationResult;
import com.sollevel.update.ProvisionManager.ProvisionOperationState;
import com.sollevel.update.ProvisionManager.ProvisionResult;
import com.sollevel.util.ActivityDetectionUtil;
import com.sollevel.util.AppResources;
import com.sollevel.util.CredentialUtil;
import com.sollevel.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class NetworkSelector
{
    private static String logTag = "OM.SMCNetworkSelector";	//$NON-NLS-1$
    /**
     * Mobile network type last seen on the active network; reset to 0 when connectivity drops, so
     * any later nonzero type counts as a change.
     */
    private int lastCellularNetworkType;
    /**
     * Set by the cellular handler and consumed by the next autoConnect, which passes it to
     * updateEntries and resets it, so each change lifts QoE suspensions once.
     */
    private boolean unsuspendLowQoE = false;
    private Context context;
    /**
     * Stamped at construction and at the end of every autoConnect; onScreenStateChanged measures
     * elapsed time from it.
     */
    private long lastAutoConnectTime;
    /**
     * Milliseconds; the resource value is in seconds and is multiplied by 1000 in the constructor.
     */
    private long maxInterscanInterval;
    /**
     * initiateAutoConnect returns early while this is false; pauseAutoConnect clears it.
     */
    private boolean autoConnectEnabled;
    /**
     * Recomputed only when the screen turns on; screen-off events leave the last value in place.
     */
    private boolean screenOnForcedAutoConnect;
    private NetworkInfoCache networkInfoCache;
    private ConnectionController networkConnector;
    private AutoConnectProcessor.ScreenStateListener screenStateListener;
    private RecordConnectionListener recordConnectionListener;
    private ConnectivityListener connectivityListener;
    /**
     * Latest profile given to autoConnect; initiateAutoConnect reads it to decide whether to set
     * the managed QoE flag.
     */
    private ISMCPreferenceProfile preferenceProfile;
    private ProvisionListener provisionListener = new ProvisionListener();
    /**
     * Read by canAutoConnect for networks that need a username and password; refreshed at
     * construction, on successful provisioning and by refreshCredentialsState.
     */
    private boolean credentialsSet;

    /**
     * Receives provisioning events through its own receiver; register and unregister are driven by
     * the selector's constructor and unregisterListeners.
     */
    private class ProvisionListener implements ProvisionReceiver.ProvisionCallback {
    	ProvisionReceiver mProvisionReceiver;
    	
    	ProvisionListener() {
    		this.mProvisionReceiver = new ProvisionReceiver();
    	}
    	
    	private void register() {
    		this.mProvisionReceiver.register(this);
    	}
    	
    	private void unregister() {
    		this.mProvisionReceiver.unregister();
    	}
    	
    	@Override
    	public void onProvisionCallback(OMProvisionEvent aEvent) {
    		ProvisionOperationState operationState = aEvent.getOperationState();
    		ProvisionResult result = aEvent.getResult();
    		
    		// Only a completed operation with a SUCCESS result refreshes credentials; failed or
    		// in-progress states are ignored.
    		if (operationState == ProvisionOperationState.PROVISION_COMPLETED && 
    			result == ProvisionResult.SUCCESS) {
    			ConnectionLog.info(logTag, "provision completed event received, will use latest AutoConnect properties");

    			credentialsSet = CredentialUtil.areCredentialsSet(context);
    			ConnectionLog.info(logTag,  "cred available=", Boolean.valueOf(credentialsSet));
    			logAutoConnectSetting();
    		}
    	}
    }
    
    /**
     * Reacts only to non-null events from the OS source whose network type is mobile; all other
     * connectivity events are dropped.
     */
    private class ConnectivityListener extends OMEventReceiver<OMConnectivityEvent> {

		@Override
		public void onEvent(OMConnectivityEvent event) {
			if (event != null && event.getSource() == EventSource.OS) {
				String networkType = event.getNetworkType();
				if (NetworkUtil.isMobileType(networkType)) {
					onCellularConnectivityChange();
				}
			}		
		}
    	
    }
    
    /**
     * Runs under the same monitor as autoConnect, so the flag cannot be set while a pass is
     * reading and resetting it. No active network, or a mobile network whose type differs from the
     * last one (type X to type Y), sets the unsuspend flag. The same type repeated, or a
     * non-mobile active network, changes nothing.
     */
    private void onCellularConnectivityChange() {
    	synchronized(this) {
        	
   			Network activeNetwork = networkConnector.getActiveNetwork();
   			if(activeNetwork == null) {
   				unsuspendLowQoE = true;
   				lastCellularNetworkType = 0;
   				ConnectionLog.info(logTag,  "Received cellular connectivity change to nothing, will unsuspend the low QoE networks");
   			} else if (activeNetwork instanceof MobileNetwork) {
	    		MobileNetwork mobileNetwork = (MobileNetwork)activeNetwork;
	    		int mdsNetworkType = mobileNetwork.getMdsNetworkType();
	    		if (lastCellularNetworkType != mdsNetworkType) {
	    			unsuspendLowQoE = true;
	    			lastCellularNetworkType = mdsNetworkType;
	    			ConnectionLog.info(logTag,  
	    					String.format("Received cellular connectivity change to %d, will unsuspend the low QoE networks",  mdsNetworkType));
	    		}
	    	}
    	}
    }
    

    /**
     * Per-SSID history. Ranks used here are 3 (new or promoted), 2, 1 (suspended) and 0
     * (disabled). activeTime uses -1000 to mean "no current adequate-signal streak".
     */
    @SuppressWarnings("unused")
	private class NetworkHistoryEntry 
    {
        private String networkKey;           // the networkKey of the entry
        private int    rank;            // network rank from  0 = disabled/do_not_connect to the highest of maxRank 
        private long   lastSeenTime;     // time when the network was last seen, by object timestamp
        
        /**
         * Only an Integer payload of 22 on SUSPEND sets this, and onConnectivityChange reads it to
         * decide whether a rank-1 entry may be lifted.
         */
        private boolean qoeSuspended; 			// is the network suspended because of QoE check
 
        // updated as networks are seen
        private long	activeTime      = -1000;// # msec network measured on a scan to have "adequate" signal
        /**
         * Uses the same -1000 sentinel as activeTime and is reset alongside it in checkUnsuspend.
         */
        private long	freshTime       = -1000;

        // updated as the rank changes
        private long   lastActionTime;   // time of the last rank change

        /**
         * Stamping lastActionTime here makes suspension timing measurable from creation.
         */
        public NetworkHistoryEntry(String key, int rank)
        {
            this.networkKey = key;
            this.rank = rank;
            this.qoeSuspended = false;
            lastActionTime = System.currentTimeMillis();
        }

        /**
         * Formats only minutes and seconds in the default time zone, building a new formatter on
         * each call.
         */
        private String formatTime (long time){
            SimpleDateFormat sdf = new SimpleDateFormat("mm:ss"); //$NON-NLS-1$
            return sdf.format(time);
        }

        /**
         * called when a network has been found to be present in scan results
         * 
         * @param timeNow
         *            time of the scan
         * @param adequateCacSignal
         *            true if the signal can be used for a new or current connection
         */
        void updateDwell(long timeNow, boolean adequateCacSignal)
        {
            // Streak example: first adequate sighting at t=10000 with activeTime -1000 gives 0;
            // next adequate scan at t=25000 with lastSeenTime 10000 gives 15000; one weak scan
            // resets to -1000. lastSeenTime must be updated after this step because the increment
            // reads the previous value.
            if (adequateCacSignal)
            {
                activeTime = (activeTime != -1000) ? activeTime + (timeNow - lastSeenTime) : 0;
            } else
                activeTime = -1000;
            lastSeenTime = timeNow;
        }

        /**
         * The -1000 sentinel fails any non-negative minimum; a first sighting (0) passes only when
         * minDwell is 0.
         */
        boolean hasDwelledFor(long minDwell)
        {
            return activeTime >= minDwell;
        }

        /**
         * Called with the same timestamp that updateDwell used, so lastSeenTime != timeNow means
         * the network was missing from this scan and its streak is reset. Example: suspended at
         * t=0 with suspendDuration 60000, a pass at t=60001 lifts rank 1 to 2. A true return tells
         * the caller to evict the entry because it has gone unseen longer than relocationInterval.
         */
        boolean checkUnsuspend(long timeNow, long suspendDuration, long relocationInterval)
        {
            if (lastSeenTime != timeNow)
            {
                activeTime = -1000;
                freshTime = -1000;
            }

            // Only suspended entries recover over time; rank 0 stays disabled until promoted.
            if (rank == 1) {
            	if (timeNow - lastActionTime > suspendDuration) {
            		ConnectionLog.info(logTag,  "unsuspending " + networkKey);
            		rank++;
            	}
            }

            return timeNow - lastSeenTime > relocationInterval;
        }
        
      
        /**
         * Rank floors at 1, so demotion goes 3, 2, 1, 1 and never reaches 0. The action time is
         * restamped even when the rank does not move, which restarts the suspension timer for a
         * rank-1 entry.
         */
        public void demote()
        {
            lastActionTime = System.currentTimeMillis();
            if (rank > 1)
            	rank--;
            ConnectionLog.info(logTag,  "demote " + networkKey + " " + Integer.toString(rank));
        }        
        
        /**
         * Rank 0 is neither lifted by checkUnsuspend nor by onConnectivityChange; only promote
         * raises it.
         */
        public void disable()
        {
            lastActionTime = System.currentTimeMillis();
            rank = 0;
            ConnectionLog.info(logTag,  "disable " + networkKey + " " + Integer.toString(rank));
        }        
        
        /**
         * Lifts only QoE-suspended entries at rank 1 to rank 2; lastActionTime and the
         * qoeSuspended flag are left as they are.
         */
        public void onConnectivityChange() {
        	if (qoeSuspended && rank == 1) {
        		ConnectionLog.info(logTag,  "unsuspending because of connectivity change" + networkKey);
        		rank++;
        	}
        }
        
        /**
         * Jumps straight to the top rank from any value, including a disabled 0.
         */
        public void promote()
        {
            lastActionTime = System.currentTimeMillis();
            rank = 3;
            ConnectionLog.info(logTag,  "promote " + networkKey + " " + Integer.toString(rank));
        }   
        
        /**
         * Rank 1 makes isPreferredOver reject the network until checkUnsuspend or
         * onConnectivityChange raises it.
         */
        public void suspend()
        {
            lastActionTime = System.currentTimeMillis();
            rank = 1;
            ConnectionLog.info(logTag,  "suspend " + networkKey + " " + Integer.toString(rank));
        }
        
        /**
         * Times are divided by 1000 for display, so the -1000 sentinel prints as -1.
         */
        @Override
        public String toString()
        {
            return String.format("%d s=%s r=%s dac=%d dfac=%d %s", rank, formatTime(lastSeenTime), formatTime(lastActionTime), //$NON-NLS-1$
                    activeTime / 1000, freshTime / 1000, networkKey);
        }
		
    }

    /**
     * SSID-keyed cache of NetworkHistoryEntry objects; lock guards every access to historyMap.
     */
    private class NetworkInfoCache {
        private final Object lock = new Object();
        private HashMap<String, NetworkHistoryEntry> historyMap;
        /**
         * Raw signal level a sighting must strictly exceed to extend its dwell streak.
         */
        private int rankThreshold;
        /**
         * Milliseconds of continuous adequate signal required before canAutoConnect can pass.
         */
        private long minDwellTime;
        private long relocationInterval;
        
        public NetworkInfoCache(long relocationInterval, int rankThreshold, long minDwellTime) {
        	this.historyMap = new HashMap<String, NetworkHistoryEntry>();
        	this.rankThreshold = rankThreshold;
        	this.minDwellTime = minDwellTime;
        	this.relocationInterval = relocationInterval;
        }
        
        // creates the entry with the top rank when it is missing
        private NetworkHistoryEntry getOrCreateEntry(String key) {
            // Every lookup creates a missing entry, so hasMetDwell and applyRank also add networks
            // that were never seen in updateEntries.
            NetworkHistoryEntry entry;
            synchronized (lock) {
                entry = historyMap.get(key);
                if (entry == null) {
                    entry = new NetworkHistoryEntry(key, 3);
                    historyMap.put(key, entry);
                }
            }
            return entry;
        }
        
        /**
         * Drops all ranks, suspensions and streaks; the next sighting recreates an entry at rank 3
         * with no dwell.
         */
        private void clearCache() {
        	synchronized (lock) {
        		ConnectionLog.info(logTag, "flushing NetworkInfo cache");
        		historyMap.clear();
        	}
        }
        
        /**
         * Entries are keyed by SSID, so events for networks without a defined SSID are logged and
         * ignored. The entry is created at rank 3 if missing, then changed by the action.
         */
        private void recordConnectionEvent(WiFiNetwork aNetwork, Action aAction, Object payload) {
        	if (!aNetwork.ssidDefined()) {
        		ConnectionLog.warning(logTag, "recordConnectionEvent: ssid not defined");
        		return;
        	}
        	
        	NetworkHistoryEntry entry = getOrCreateEntry(aNetwork.ssid);
        	switch (aAction) {
	        	case SUSPEND:
	        		// The instanceof test already rejects null; only an Integer equal to 22 marks
	        		// the entry as QoE-suspended before the normal suspend.
	        		if(payload != null && payload instanceof Integer  
	        			&& ((Integer)payload) ==  22) {
	        			entry.qoeSuspended = true;
	        			ConnectionLog.info(logTag,   "Mark the network as low performing because of QoE less than cellular");
	        		}
	        		entry.suspend();
	        		break;
	        	case DEMOTE:
	        		entry.demote();
	        		break;
	        	case DISABLE:
	        		entry.disable();
	        		break;
	        	case PROMOTE:
	        		entry.promote();
	        	default:
	        		break;
        	}    
        	ConnectionLog.info(logTag, "Network:  " +  aNetwork.ssid 
        			+ " Action:  " +  aAction.toString() 
					+ " New Rank:  " + entry.rank);
        }
        
        /**
         * Two phases with one timestamp: first every scanned network gets its entry created or its
         * streak updated, then every cached entry, including ones absent from this scan, gets the
         * connectivity lift, suspension expiry and eviction check. Reversing the phases would make
         * checkUnsuspend treat just-seen networks as missing. networks must be non-null here.
         */
        private void updateEntries(List<WiFiNetwork> networks, long suspendDuration, boolean hasConnectivityChanged) {
        	 long now = System.currentTimeMillis();
        	 
        	 for (WiFiNetwork network : networks) {
        		 NetworkHistoryEntry entry = getOrCreateEntry(network.ssid); 
        		 // Strictly greater: a signal equal to rankThreshold resets the streak.
        		 entry.updateDwell(now, network.signalLevel> rankThreshold);
        	 }
        	 synchronized (lock) {
        		 for (Iterator<NetworkHistoryEntry> iterator = historyMap.values().iterator(); iterator.hasNext();) {
                     NetworkHistoryEntry entry = iterator.next();
                     if(hasConnectivityChanged) {
                    	 entry.onConnectivityChange();
                     }
                     if (entry.checkUnsuspend(now, suspendDuration, relocationInterval)) {
                         iterator.remove();	// evict scan-to-scan cache
                     }
                 }               
             }
        }
        
        /**
         * Looking up the entry creates it when absent, so a network unknown to the cache fails
         * with the -1000 sentinel.
         */
        private boolean hasMetDwell(WiFiNetwork network) {
        	 NetworkHistoryEntry entry = getOrCreateEntry(network.ssid); 
        	 return entry.hasDwelledFor(minDwellTime);
        }
        /**
         * Base decision needs met dwell, auto-connectability and a credentials pass; a network
         * that needs username and password passes only when credentials are set and not
         * suppressed. Non-preferred networks then face the ranking-status checks below; preferred
         * ones skip them. statusBuffer collects one log fragment per identified network.
         */
        private boolean canAutoConnect(WiFiNetwork network, boolean suppressCredentials, StringBuffer statusBuffer ) {
       	 	boolean hasMetDwell = hasMetDwell(network);
       	 	boolean autoConnectable = network.isAutoConnectable();
       	 	boolean requiresAuth =  network.requiresUsernamePassword();
       	 	boolean credentialsRequirementCheckPassed = !requiresAuth 
       	 			|| (NetworkSelector.this.credentialsSet && !suppressCredentials);
       	 	
       	 	boolean decision = hasMetDwell && autoConnectable
       	 		&& credentialsRequirementCheckPassed;
    
       	 	if (decision && !network.isPreferred()) {
				int themisRankingStatus = network.getThemisRankingStatus();
				
				// A non-preferred network must have status 50, status 100, or status 1 with a
				// non-empty response; for example status 1 with an empty response is rejected with
				// reason 13.
				if (themisRankingStatus != 50 
						&& themisRankingStatus != 100
						&& !(themisRankingStatus == 1 
								&& !network.hasEmptyThemisNetworksResponse())) {
					
					network.setNoConnectReason(13);
					decision = false;
				}
				
				// For status 50 with a usable response, an empty or non-auto-connectable response
				// rejects the network without setting a reason code.
				if (decision && (themisRankingStatus == 50)) {
					if (network.canUseThemisResponse()) {
							if (network.hasEmptyThemisNetworksResponse()
								|| !network.hasAutoConnectableThemisResponse()) {
								decision = false;
						}
						if (!network.isIpassIdentifiedNetwork()) {
							network.setNoConnectReason(100);
						}
					}
				}
       	 }
       	 
        // -------------------------------------------------------
        // Purely for logging of WiFi networks being considered
        // -------------------------------------------------------
        if (statusBuffer != null && network.isIpassIdentifiedNetwork()) 
            statusBuffer.append(String.format(" %s = %s(%s,%s,%s,%s,%s,%s,%s,%s,%s)", //$NON-NLS-1$
            		network.getSSID(), 
                    decision, 
                    toFlag(hasMetDwell), 
                    toFlag(autoConnectable), 
                    network.signalLevel, 
                    toFlag(network.supportsAuthentication()), 
                    toFlag(network.isPreferred()), 
                    toFlag(credentialsSet),
                    toFlag(requiresAuth), 
                    toFlag(suppressCredentials),
                    network.getThemisRankingStatus()));

        // Logging only appends to the buffer; the returned decision is not changed by it.
        return decision;
       } 
      
       /**
        * Copies the cached rank onto the network; isPreferredOver compares getRank, so this must
        * run before it.
        */
       private void applyRank(WiFiNetwork network){
            NetworkHistoryEntry entry = getOrCreateEntry(network.ssid); 
            network.setRank(entry.rank);
        }
        
        /**
         * One line per cached entry under a fixed header.
         */
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer(512);
            sb.append("### SMCNetworkSelector history\n"); //$NON-NLS-1$
            Collection<NetworkHistoryEntry> values;
            synchronized (lock)
            {
                values = historyMap.values();
            }
            for (Iterator<NetworkHistoryEntry> i = values.iterator(); i.hasNext();)
                sb.append(i.next().toString() + "\n"); //$NON-NLS-1$
            return sb.toString();
        }

    }
  
    /**
     * Resources for relocation interval, dwell and interscan interval are seconds converted to
     * milliseconds; the signal threshold is used unconverted. Listeners and the cache are built
     * before the screen-state call and subscriptions, and the selector stays subscribed until
     * unregisterListeners runs.
     */
    NetworkSelector(Context context, ConnectionController networkConnector, 
    			AutoConnectProcessor.ScreenStateListener screenStateListener) {
      
    	int relocationInterval;
    	int rankThreshold;
        int minDwellTime;
        this.screenOnForcedAutoConnect = false;
        // Set before the initial onScreenStateChanged, so that check sees almost no elapsed time.
        lastAutoConnectTime = System.currentTimeMillis();     
        autoConnectEnabled = true;

        this.context = context;
        relocationInterval = 1000 * this.context.getResources().getInteger(R.integer.relocation_interval);
        rankThreshold  = this.context.getResources().getInteger(R.integer.min_ac_signal_level);
        minDwellTime =  1000 * this.context.getResources().getInteger(R.integer.min_ac_dwell);
        
        this.networkConnector = networkConnector;
        // Must be assigned before onScreenStateChanged below, which forwards to it.
        this.screenStateListener = screenStateListener;
        maxInterscanInterval = this.context.getResources().getInteger(R.integer.max_interscan_interval) * 1000;
        
        this.recordConnectionListener = new RecordConnectionListener();
        this.connectivityListener = new ConnectivityListener();
        this.networkInfoCache = new NetworkInfoCache(relocationInterval, rankThreshold, minDwellTime);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the initial screen state is neither forwarded nor used to set the
        // forced flag.
        if (pm != null) {
			boolean isScreenOn = pm.isScreenOn();
			this.onScreenStateChanged(isScreenOn);
        }
        
        EventCenter.getInstance().subscribe(OMRecordConnectionEvent.class, this.recordConnectionListener);
        EventCenter.getInstance().subscribe(OMConnectivityEvent.class, this.connectivityListener);
        	
        // Runs before the credentials check so the flag reflects any password just cleared.
        clearPasswordIfNeeded();
        this.credentialsSet = CredentialUtil.areCredentialsSet(this.context);
        ConnectionLog.info(logTag,  "cred available=", Boolean.valueOf(credentialsSet));
        
        provisionListener.register();
        ConnectionLog.info(logTag, "AutoConnect initialized");
        logAutoConnectSetting();
    }

    /**
     * Non-identified networks get reason 100 and are skipped. Each identified network passes
     * canAutoConnect (reason 11 on failure), the signal check, the motion check and the directory
     * check before it is ranked and compared. A null list yields null.
     */
    private WiFiNetwork selectBestNetwork(List<WiFiNetwork> networks, boolean suppressCredentials) {
    	WiFiNetwork bestNetwork = null;

        StringBuffer logBuffer = new StringBuffer();
        boolean isActivityDetectionStarted = false;
        
        if (networks != null) {
        	for (WiFiNetwork network : networks) {
        		if (!network.isIpassIdentifiedNetwork()) {
        			network.setNoConnectReason(100);
        			continue;
        		}
        		else {
        			ActivityDetectionUtil.startDetection(context);
        			isActivityDetectionStarted = true;
        			if (networkInfoCache.canAutoConnect(network, suppressCredentials, logBuffer)) {
        				// Used by isSignalAcceptable only when no preference profile provider
        				// exists.
        				int minAcSignalLevel = AppResources.getMinAcSignalLevel();
        				if (this.isSignalAcceptable(network, minAcSignalLevel)) {
        					// A moving device with a non-moving network gets reason 5 and is left
        					// out of the comparison.
        					if(ActivityDetectionUtil.isMoving() && !network.isMovingNetwork()) {
        						ConnectionLog.info(logTag,  "Device is moving but network is not moving with device");
        						network.setNoConnectReason(5);	
        					} else if(!isAutoConnectAllowed(network)) {
        						network.setNoConnectReason(12);
        					    continue;
        					} else {
        						networkInfoCache.applyRank(network);
        						if (isPreferredOver(network, bestNetwork)) {
        							bestNetwork = network;
        						}
        					}
        				} 
        			} else {
        				network.setNoConnectReason(11);
        			}
        		}
        	} 
        }
        
		// The status buffer is logged only when no network was chosen and something was recorded.
		if (bestNetwork == null) {
			String supplementalInfo = logBuffer.toString();
			if(!StringUtils.isNullOrEmpty(supplementalInfo)) {
				ConnectionLog.info(logTag,  String.format("AutoConnect status :%s",  supplementalInfo));
			}
		} 
 
		// Detection is stopped only when no identified network appeared in this pass, including a
		// null or empty list; otherwise it is left running.
		if(!isActivityDetectionStarted) {
			ActivityDetectionUtil.stopDetection(this.context);
		}

        return bestNetwork;
    }
  
    private void recordConnectionEvent(WiFiNetwork aNetwork, Action aAction, Object payload) {
        this.networkInfoCache.recordConnectionEvent(aNetwork, aAction, payload);
    }

    /**
     * Connection proceeds unless auto-connect is paused or authorization is Rejected; any other
     * authorization result continues.
     */
    private void initiateAutoConnect(WiFiNetwork network, EnumConnectionMode connectionMode) {
    	if (!autoConnectEnabled) {
            ConnectionLog.debug(logTag, "not AutoConnecting (paused)");
            return;
        }
    	
    	AuthorizationResult authorizationResult = 
    			AuthorizationManager.getInstance(context).getAuthorizationResult();
    	if(authorizationResult == AuthorizationResult.Rejected) {
    		ConnectionLog.debug(logTag,  "authorization failed, not AutoConnecting");
    		return;     		
    	}
    	
        ConnectionLog.info(logTag, String.format("initiating AutoConnect to %s rank=%d", network, network.getRank())); //$NON-NLS-1$

        // The managed QoE flag is set only when the profile from the latest autoConnect asks for a
        // Wi-Fi QoE check.
        if (preferenceProfile != null && preferenceProfile.getIsQoECheckWiFi()) {
        	network.setManagedQoEFlag(true);
        }
      
        networkConnector.tryConnect(connectionMode, network);
    }
   
    /**
     * Fails only when latency is at or above its threshold and download or upload is at or below
     * its threshold. Example: thresholds latency 200, download 1000; metrics latency 250, download
     * 800 fail with reason 6, while latency 150 passes whatever the speeds. Missing metrics or
     * thresholds pass.
     */
    private boolean passesQoECheck (ISMCPreferenceProfile prefProfile, WiFiNetwork network) {
        ConnectionQualityThresholds threshold = prefProfile.getQoEWiFiParam();
    	QoeMetrics metrices = network.getThemisQoE();
    	if (metrices!= null && threshold!= null 
    		&& metrices.getLatency() >=threshold.getLatencyThreshold()
    			&& (metrices.getDownloadSpeed() <=threshold.getDownloadSpeedThreshold()
    				| metrices.getUploadSpeed() <=threshold.getUploadSpeedThreshold())) {
    		ConnectionLog.info(logTag,  
    				String.format("Historic QoE check failed because required latency= %d, "
    						+ "downloadRate=%d, uploadRate=%d  is better quality than "
    						+ "historic latency= %d, downloadRate=%d, uploadRate=%d of network= %s",   
    						threshold.getLatencyThreshold(),threshold.getDownloadSpeedThreshold(), threshold.getUploadSpeedThreshold(),
    						metrices.getLatency(), metrices.getDownloadSpeed(), metrices.getUploadSpeed(), network.getSSID()));
    		network.setNoConnectReason(6);
    		return false;
    	}
    	  	
    	return true;
    }

    /**
     * A null network counts as having no directory auto-connect setting.
     */
    private boolean hasDirAutoConnect (WiFiNetwork network) {
        boolean hasDirAutoConnect = false;
        if(network != null) {
        	hasDirAutoConnect = Config.getInstance(context).isDirAutoConnectDefined(network);
        }
    	return hasDirAutoConnect;
    }
    
    /**
     * With a provider and an active profile, checks run in order: profile RSSI threshold (reason
     * 1), minimum ranking against predicted success when a response exists (reason 9), then QoE
     * (reason 6). A provider without an active profile accepts everything. Without a provider only
     * minAcSignalLevel applies and no reason code is set. Example: threshold -75 and signal -80
     * give reason 1. An SMCException yields false.
     */
    private boolean isSignalAcceptable(WiFiNetwork network, int minAcSignalLevel) {
        try {
        	boolean isAcceptable = true;
        	PreferenceProfileProvider smcPrefProfileProvider = SolleVel.getSMCPreferenceProfileManager();
        	// Check to SMC preferenceProfileManager if it set.
        	if(smcPrefProfileProvider !=null) {
			
	        	ISMCPreferenceProfile preferenceProf = smcPrefProfileProvider.getActive();
	        	// If no preference profile enabled then return true
	        	if(preferenceProf !=null) {
		    		if(network.getSignalLevel() < preferenceProf.getDefaultConnectRSSIThreshold()) {
		    			isAcceptable = false;
		    			ConnectionLog.info(logTag, String.format("Network signal level =%d is lower than minimum connect signal level",  network.getSignalLevel()));
		    			network.setNoConnectReason(1);
		    		} else if(!network.hasEmptyThemisNetworksResponse() && preferenceProf.getMinConnectRanking() > network.getBestThemisPredictedSuccess()) {
		    			isAcceptable = false;
		    			ConnectionLog.warning(logTag, String.format("For current network predicted success =%d is lower than minimum connect ranking",  
		    					network.getBestThemisPredictedSuccess()));
		    			network.setNoConnectReason(9);
		    		} else if (preferenceProf.getIsQoECheckWiFi() && !passesQoECheck(preferenceProf, network)) {
		    			isAcceptable = false;		    			
		    		}
	        	
	        	} 
        	} else if (network.getSignalLevel() <  minAcSignalLevel) {
    			isAcceptable = false;
    			ConnectionLog.info(logTag, 
    					String.format("Network signal level =%d is lower than minimum connect signal level of %d",  
    							network.getSignalLevel(), minAcSignalLevel));
    		} 
        	
        	return isAcceptable;
        	
        }
        catch(SMCException smcEx) {
        	ConnectionLog.error(logTag, "Exception occurred: ", smcEx.toString());
        }
		return false;
    }
    
    /**
     * Higher predicted success wins; on equal scores the lower priority number wins; on equal
     * priority the stronger signal wins. Example: scores 80 and 80, priorities 2 and 1, so the
     * priority-1 network wins. A full tie returns false, so the earlier network keeps its place.
     * nwRecord must be non-null on both.
     */
    private boolean isBetterNetwork (WiFiNetwork newNet ,WiFiNetwork existingNet) {
    	int newNetScore = newNet.getBestThemisPredictedSuccess();
    	int existingNetScore = existingNet.getBestThemisPredictedSuccess();

    	if (newNetScore == existingNetScore) {
			if (newNet.nwRecord.getPriority() == existingNet.nwRecord.getPriority()) {
				return newNet.signalLevel > existingNet.signalLevel;
			}
			return newNet.nwRecord.getPriority() < existingNet.nwRecord.getPriority();
		}

       	return newNetScore > existingNetScore;
    }
   
    /**
     * Compact t/f flags keep the per-network status line short.
     */
    private String toFlag(boolean value) {
        return value  ? "t" : "f"; //$NON-NLS-1$
    }

    /**
     * Allowed by default; a directory setting, when defined for the network, overrides that.
     */
    private boolean isAutoConnectAllowed(WiFiNetwork network) {
        
    	boolean autoConnectesAllowed = true;
    	if(hasDirAutoConnect(network)) {
    		autoConnectesAllowed =  Config.getInstance(context).isAutoConnectEnabledinDir(network.getDirID());
    	}
    	return autoConnectesAllowed;
    }

    /**
     *
     * @param nextNet - the network under evaluation
     * @param currentNet - the best network found so far, may be null
     * @return true if nextNet should be chosen over currentNet
     */
    private boolean isPreferredOver(WiFiNetwork nextNet, WiFiNetwork currentNet) {
        if (nextNet == null) {
            ConnectionLog.debug(logTag, "the network to be compared is null"); //$NON-NLS-1$
            return false;
        }

        
        // Rank 1 or 0 is never chosen, even with no other candidate, so a pass where every ranked
        // network is suspended or disabled returns null.
        if ((nextNet.getRank() <= 1)) {
        	return false;
        }
        
        if (currentNet == null)  {
        	// nextNet has positive rank and there is no current candidate
        	return true;
        }
        
		// current network has lower rank
		if (nextNet.getRank() > currentNet.getRank()) {
			// Rank dominates: a rank-3 network beats a rank-2 one whatever their scores or
			// signals.
			return true;
		}

		// Equal ranks: both non-50 with both status 1 compare by score; otherwise non-50 pairs
		// compare by priority then signal. Both 50 compare by score. A mixed pair favors the
		// status-50 network.
		if (nextNet.getRank() == currentNet.getRank()) {			
			// neither network has ranking status 50
			if (nextNet.getThemisRankingStatus() != 50 
					&& currentNet.getThemisRankingStatus() != 50) {
				
				// Both have ranking status 1
				if (nextNet.getThemisRankingStatus() == 1 && 
						currentNet.getThemisRankingStatus() == 1) {
					
			    	return isBetterNetwork(nextNet, currentNet);
				}
				
				if (nextNet.nwRecord.getPriority() == currentNet.nwRecord.getPriority()) {
					return nextNet.signalLevel > currentNet.signalLevel;
				}
				
				return nextNet.nwRecord.getPriority() < currentNet.nwRecord.getPriority();
			}
			else if (nextNet.getThemisRankingStatus() == 50 
					&& currentNet.getThemisRankingStatus() == 50) {
				return isBetterNetwork(nextNet, currentNet);
			}

			// only one of the two has ranking status 50: prefer nextNet if it is that one
			return nextNet.getThemisRankingStatus() == 50;
		}
		
		// nextNet has a lower rank than currentNet.
		return false;
	}

    /**
     * Clears the stored password only when credentials were not auto-assigned, remember-password
     * is off and account settings are enabled.
     */
    private void clearPasswordIfNeeded()
    {       
        boolean isAccountSettingsEnabled = ApplicationPrefs.getInstance(context).isAccountSettingsEnabled();
        
        if (!UserPreferences.getInstance(context).isAutoAssignedCredentials() &&
            !UserPreferences.getInstance(context).getRememberpwd() &&
            isAccountSettingsEnabled)
        {
            UserPreferences.getInstance(context).clearPassword();
        }
    }

    /**
     * Exceptions are logged and swallowed so this log call never breaks the constructor, the
     * provisioning callback or unregisterListeners.
     */
    private void logAutoConnectSetting() {
		try {
			boolean autoConnect = Config.getInstance(context).isAutoConnect();
			String autoConnectStatus = autoConnect ?"enabled" : "disabled";
			ConnectionLog.info(logTag, String.format("AutoConnect = %s", autoConnectStatus));
		}
		catch (Exception e) {
			ConnectionLog.error(logTag, e.getMessage());
		}
  	}
    
    /**
     * The block period defaults to the resource value in seconds times 1000, and a profile's
     * blacklist period in seconds overrides it. Returns 0 when no network qualifies and -1 after
     * handing a network to initiateAutoConnect, even if that call returned early because of a
     * pause or rejection. lastAutoConnectTime is updated on both paths.
     */
    int autoConnect(List<WiFiNetwork> networks, ISMCPreferenceProfile preferenceProfile, boolean suppressCredentials) {
    	synchronized (this) {
    		this.preferenceProfile = preferenceProfile;  
    		WiFiNetwork bestNetwork;

    		long blackListPeriod = 1000 * this.context.getResources().getInteger(R.integer.autoconnect_user_suspend_interval);//default;
    		if(this.preferenceProfile != null) {
    			blackListPeriod = this.preferenceProfile.getBlackListPeriod() * 1000;
    			if(this.preferenceProfile.getIsMotionTrackingEnabled()) {
    				// The result is discarded here; selectBestNetwork queries isMoving again for
    				// each candidate.
    				ActivityDetectionUtil.isMoving();
    			}	
    		}
    		networkInfoCache.updateEntries(networks, blackListPeriod, unsuspendLowQoE);    
    		// Reset right after use so one cellular change lifts QoE suspensions for a single
    		// pass.
    		unsuspendLowQoE = false;
    		
    		bestNetwork = selectBestNetwork(networks, suppressCredentials);
    		if (bestNetwork == null){
    			lastAutoConnectTime = System.currentTimeMillis();
    			return 0;
    		}

    		initiateAutoConnect(bestNetwork, EnumConnectionMode.AUTO_CONN);
    	}

    	lastAutoConnectTime = System.currentTimeMillis();
    	return -1;
    }
    
    /**
     * Re-reads credentials outside the selector's monitor.
     */
    void refreshCredentialsState()
    {
    	credentialsSet = CredentialUtil.areCredentialsSet(context);
    }
    
    /**
     * Forwards first, then on screen-on only sets the forced flag when time since the last
     * autoConnect exceeds maxInterscanInterval. Example: interval 300000 ms and last run 400000 ms
     * ago give enabled.
     */
    void onScreenStateChanged(boolean isOn)
    {
    	this.screenStateListener.onScreenStateChanged(isOn);
    	
        if (isOn)
        {
            if ((System.currentTimeMillis() - lastAutoConnectTime) > maxInterscanInterval)
                screenOnForcedAutoConnect = true;
            else
                screenOnForcedAutoConnect = false;
            ConnectionLog.info(logTag,  "ScreenOnForcedAutoConnect: ", (screenOnForcedAutoConnect ? "enabled" : "disabled"));
        }
    }
  
    /**
     * After this, record-connection, connectivity and provisioning events no longer change ranks,
     * flags or credentials.
     */
    void unregisterListeners() {
    	 EventCenter.getInstance().unsubscribe(recordConnectionListener);
    	 EventCenter.getInstance().unsubscribe(connectivityListener);
    	 provisionListener.unregister();
    	 ConnectionLog.info(logTag, "AutoConnect uninitialized");
    	 logAutoConnectSetting();
    }
    
    /**
     * Drops all history, resetting every network to rank 3 with no dwell on its next sighting.
     */
    void clearNetworkInfoCache() {
    	networkInfoCache.clearCache();
    }
    
    /**
     * The log line depends on the config setting, but the flag is cleared regardless.
     */
    protected void pauseAutoConnect() {
    	boolean autoConnect = Config.getInstance(context).isAutoConnect();
    	if(autoConnect) { 	
    		ConnectionLog.info(logTag, "AutoConnect Paused.");
    	}
    	this.autoConnectEnabled = false;
    }
    
    /**
     * Cache dump followed by the forced-auto-connect flag.
     */
    @Override
    public String toString()
    {
        return networkInfoCache.toString() +
            String.format("mScreenOnForcedAutoConnect=%s\n", screenOnForcedAutoConnect); //$NON-NLS-1$
    }
    
    /**
     * Forwards the event's network, action and extra to the cache; the extra is the payload tested
     * for 22 on SUSPEND.
     */
    private class RecordConnectionListener extends OMEventReceiver<OMRecordConnectionEvent> {

		@Override
		public void onEvent(OMRecordConnectionEvent aEvent) {
        	recordConnectionEvent(aEvent.getNetwork(), aEvent.getAction(), aEvent.getExtra());           
		}
    	
    }
}
