package com.sollevel.conn.wlan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.LazySsidCache;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectDoneEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.conn.wlan.link.NetworkPayload;
import com.sollevel.conn.wlan.linkstates.ConnectedState;
import com.sollevel.conn.wlan.linkstates.ExitState;
import com.sollevel.conn.wlan.linkstates.IdleState;
import com.sollevel.conn.wlan.linkstates.LinkConnectingState;
import com.sollevel.conn.wlan.linkstates.LinkDisconnectedState;
import com.sollevel.conn.wlan.linkstates.LinkDisconnectingState;
import com.sollevel.conn.wlan.linkstates.LinkInitiatedState;
import com.sollevel.conn.wlan.linkstates.ObtainingIPState;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.statemachine.AnyState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtils;

import java.util.Iterator;
import java.util.List;

/********************************************************************************
 *   State machine tracking the Wifi link.
 *   Also drives WifiScanHandler to schedule Wifi scans.
 *   Network payloads are passed in state objects.
 ********************************************************************************/
public class WifiStateMachine extends StateMachine implements WiFiManager.WifiLinkListener
{

	// the states we are interested in
	private IdleState idleState;
	private LinkInitiatedState initiatedState;
	private LinkConnectingState connectingState;
	private ObtainingIPState obtainingIpState;
	private ConnectedState connectedState;
	private LinkDisconnectingState disconnectingState;
	private LinkDisconnectedState failedState;
	private ExitState finalState; // final ("stop") state
	private AnyState associatedState;
	
	private WifiNotificationListener listener; // notified of wifi link progress
	private WiFiManager wifiController;
	private boolean initialized = false; // has initialize() been called
	private WifiScanHandler wifiScanReceiver;
	private WifiLinkEvent delayedEvent;
	
	public static interface WifiNotificationListener {
		// called when the wifi link state changed
		public void onWifiNotification(WifiLinkEvent evt);
	}
	
	// constructs wifiController
	public WifiStateMachine(Context context, WifiNotificationListener listener)
	{
		super(context, "OM.WifiStateMachine", "OM.WifiStateMachine");
		
		this.listener = listener;
		
		wifiController = new WiFiManager(context, this);
	}
	

	/**
	 * Enumeration class that specifies the types of Wifi Locks that can be
	 * acquired
	 * 
	 * @see WiFiManager.WifiLockManager
	 */
	public enum WifiLock {
		WIFI_FULLPOWER_LOCK,
		WIFI_SCAN_LOCK
	}

	/**
	 * acquires the given wifi lock
	 */
	public boolean acquireLock(WifiLock lock)
	{
		WiFiManager.WifiLockManager manager = null;
		
		// The default branch is reached only if new WifiLock values are added; it reports failure
		// instead of a null manager.
		switch (lock) {
		
			case WIFI_FULLPOWER_LOCK: 
				manager = wifiController.fullLock; 
				break;
				
			case WIFI_SCAN_LOCK: 
				manager = wifiController.scanOnlyLock; 
				break;
				
			default:
				return false;
		}
		
		return manager.acquire();
	}

	/**
	 * Calculates signal level
	 * 
	 * @param rssi
	 * @param numLevels
	 * @return the signal level
	 */
	public int calculateSignalLevel(int rssi, int numLevels)
	{
		return wifiController.calculateSignalLevel(rssi, numLevels);
	}

	// Connects to the network
	public void connect(WiFiNetwork wiFiNetwork, Credentials credential)
	{
		JsonLog.ConnectionLog.info("OM.WifiStateMachine", "associating to access point: ", wiFiNetwork.ssid);
		wifiController.connect(wiFiNetwork, credential);
		
		JsonLog.ConnectionLog.info("OM.WifiStateMachine", "initiated association procedure");
	}
	
	// called from StateMachine on initialization
	@Override
	protected void createStates() 
	{
		// set up states
		this.idleState = new IdleState(this);
		this.associatedState = new AnyState(this);
		this.initiatedState = new LinkInitiatedState(this);
		this.connectingState = new LinkConnectingState(this);
		this.obtainingIpState = new ObtainingIPState(this);
		this.connectedState = new ConnectedState(this);
		this.disconnectingState = new LinkDisconnectingState(this);
		this.failedState = new LinkDisconnectedState(this);
		this.finalState = new ExitState(this); // final ("stop") state
	}
	
	// Delete WifiConfiguration
	public void delete(WifiConfiguration config, boolean updateNetworkInfo)
	{
		// Configuration changes go through the controller under this object's lock so they do not
		// interleave with each other or with disconnect.
		synchronized (this) {
			wifiController.delete(config, updateNetworkInfo);
		}
	}

	// Delete network configuration
	public boolean delete(WiFiNetwork network, boolean updateNetworkInfo)
	{
		synchronized (this) {
			return wifiController.delete(network, updateNetworkInfo);
		}
	}
	
	// Disable wifi network
	public void disableNetwork(WiFiNetwork network) {
		JsonLog.ConnectionLog.info("OM.WifiStateMachine","Disabling network..");
		wifiController.disableNetwork(network);
	}

	
	// Disconnects from access point
	public void disconnect()
	{
		synchronized (this) {
			boolean ret = wifiController.disconnect();
			if (!ret) {
				JsonLog.ConnectionLog.error("OM.WifiStateMachine", "disconnect returns: ", ret);
			}
		}
	}


	// find the configuration for the given SSID
	public WifiConfiguration findWifiConfiguration(String ssid, String bssid) {
		return wifiController.findConfig(ssid, bssid);
	}

	// Get list of all configured AP configs
	public List<WifiConfiguration> getConfiguredAccessPts()
	{
		return wifiController.getConfiguredAccessPt();
	}

	// Get wifi connection info
	@SuppressLint("NewApi")
	public WifiConnectionInfo getConnectionInfo()
	{
		WifiInfo info = wifiController.getConnectionInfo();

		if (info == null) {
			JsonLog.ConnectionLog.error("OM.WifiStateMachine", "getConnectionInfo() is null!");
			// Placeholder for an unavailable WifiInfo: empty strings, not hidden, and -1 for
			// network id and frequency.
			return new WifiConnectionInfo("", "", false, 0, 0, "", -1, 0, -1);
		}
		else{
			//Support for ANDROID version 5.0 and above
			int freq = -1;
			// WifiInfo.getFrequency exists only from API 21; older devices report -1.
			if(DeviceInfo.getAndroidSdkVersion() >= 21){
				freq = info.getFrequency();
			}
			WifiConnectionInfo connection = new WifiConnectionInfo(info.getSSID(), info.getBSSID(),
					isHiddenSsid(info), info.getIpAddress(), info.getLinkSpeed(), info.getMacAddress(), info.getNetworkId(), info.getRssi(), freq);
			return connection;
		}
	}
	
	/**
	 * Caller must make sure the state's payload is a NetworkPayload; otherwise the cast throws.
	 */
	private WiFiNetwork getNetworkFromState(com.sollevel.statemachine.State state) {
		NetworkPayload stateData = (NetworkPayload)state.getPayload();
		return stateData.getWifiNetwork();
	}

	// returns the DHCP info of the wifi connection, or null if unavailable
	public DhcpData getDhcpInfo()
	{
		DhcpInfo info = wifiController.getDhcpInfo();
		if (info != null)	{
			DhcpData data = new DhcpData(info.dns1, info.dns2, info.gateway, 
					info.ipAddress, info.leaseDuration,info.serverAddress);
			return data;
		}
		else {
			JsonLog.ConnectionLog.error("OM.WifiStateMachine", "DHCPInfo is null");
			return null;
		}
	}

	@Override
	public com.sollevel.statemachine.State getFinalState() {
		return this.finalState;
	}
	

	@Override
	public com.sollevel.statemachine.State getInitialState() {
		return idleState;
	}

	// returns the IP address of the current wifi connection
	public String getIpAddress()
	{
		WifiInfo info = wifiController.getConnectionInfo();
		if (info != null) {
			return StringUtils.ipAddressToString(info.getIpAddress());
		}
		else {
			JsonLog.ConnectionLog.error("OM.WifiStateMachine", "ConnectionInfo is null!");
			return "";
		}
	}

	@Override
	public String getOwnerName() {
		return null;
	}

	public String getWifiConfigurationSecurity(WifiConfiguration config) {
    synchronized (this) {
      return wifiController.getSecurityFor(config);
    }
	}
	
	// registers for wifi receiver and starts periodic scanning for wifi networks
	public void initialize(Context context, boolean isPassiveScanEnabled, boolean unregisterWifiScanReceiver) {
		// don't do this twice
		if (!this.initialized) {
			// The base machine is started before the controller and scan handler exist; the
			// initialized flag makes repeat calls do nothing.
			super.start();
			this.wifiController.initialize();

			this.wifiScanReceiver = new WifiScanHandler(context, isPassiveScanEnabled );
			
			// When the flag is true, the handler is created but not registered until
			// onResumeState.
			if (!unregisterWifiScanReceiver)
				this.wifiScanReceiver.registerEvent();

			this.initialized = true;
		}
	}

	@Override
	protected void initializeTransitionTable() {

		addTransition(LinkInitiatedEvent.class, this.idleState, this.initiatedState);
		addTransition(LinkConnectingEvent.class, this.initiatedState, this.connectingState);
		addTransition(LinkConnectingEvent.class, this.idleState, this.connectingState);
		addTransition(LinkConnectingEvent.class, this.connectedState, this.connectingState);
		addTransition(ObtainIPAddrEvent.class, this.connectingState, this.obtainingIpState);
		// associatedState is an AnyState, so these events transition from whatever the current
		// state is.
		addTransition(LinkConnectedEvent.class, this.associatedState, this.connectedState);
		addTransition(LinkConnectedEvent.class, this.obtainingIpState, this.connectedState);
		addTransition(LinkIPFailedEvent.class, this.obtainingIpState, this.failedState);
		addTransition(LinkAssociationFailedEvent.class, this.initiatedState, this.failedState);
		addTransition(LinkAssociationFailedEvent.class, this.connectingState, this.failedState);
		addTransition(LinkAssociationFailedEvent.class, this.obtainingIpState, this.failedState);
		
		addTransition(WifiKeyInvalidEvent.class, this.initiatedState, this.failedState);
		addTransition(WifiKeyInvalidEvent.class, this.connectingState, this.failedState);
		
		addTransition(LinkDisconnectingEvent.class, this.connectedState, this.disconnectingState);
		addTransition(LinkDisconnectingEvent.class, this.obtainingIpState, this.disconnectingState);
		addTransition(LinkDisconnectingEvent.class, this.connectingState, this.disconnectingState);
		addTransition(LinkDisconnectedEvent.class, this.associatedState, this.failedState);
		addTransition(LinkDisconnectDoneEvent.class, this.failedState, this.idleState);
		
		// the disconnecting state must not be held indefinitely
		setStateTimeout(disconnectingState, 3);
	}

	public boolean isAssociated() {
		return wifiController.isAssociated();
	}
	
	public boolean isConnectedOrConnecting() {
		return wifiController.isConnectedOrConnecting();
	}

	// whether the state machine is in the idle state
	public boolean isIdle()
	{
		return (getCurrentState() == idleState);
	}

	// whether PSK credentials are available for the network
	public boolean isPskAvailable(WiFiNetwork wfn) {
		return wifiController.isPskAvailable(wfn);
	}
	
	// whether the wireless network has a hidden SSID or not
	private boolean isHiddenSsid(WifiInfo info) {
		
		boolean isHidden = false;
		
		// Any exception from getHiddenSSID is treated as not hidden so connection info can still
		// be built.
		try {
			// try to retrieve hidden SSID from WifiInfo if possible
			if (info != null) {
				isHidden = info.getHiddenSSID();
			}
		} catch (Exception e) {
			isHidden = false;
			JsonLog.ConnectionLog.error("OM.WifiStateMachine", e.getMessage());
		}
		return isHidden;
	}

  // override to handle the wifi link events posted to the state machine
  @Override
  protected boolean onEvent( StateMachineEvent event ) {
      Class<? extends StateMachineEvent> msgClass = event.getClass();

      if (msgClass.equals(LinkInitiatedEvent.class)) {
          return this.handleLinkInitiated((LinkInitiatedEvent)event);
      }
      else if (msgClass.equals(LinkConnectingEvent.class)) {
          return this.handleLinkConnecting((LinkConnectingEvent)event);
      }
      else if (msgClass.equals(ObtainIPAddrEvent.class)) {
          return this.handleObtainIpAddr((ObtainIPAddrEvent)event);
      }
      else if (msgClass.equals(LinkIPFailedEvent.class)) { 
          return this.handleLinkIpFailed((LinkIPFailedEvent)event);
      }
      else if (msgClass.equals(LinkConnectedEvent.class)) {
          return this.handleLinkConnected((LinkConnectedEvent)event);
      }
      else if (msgClass.equals(LinkAssociationFailedEvent.class)) { 
          return this.handleLinkAssociationFailed((LinkAssociationFailedEvent)event);
      }
      else if (msgClass.equals(WifiKeyRequiredEvent.class)) {
          return this.handleWifiKeyRequired((WifiKeyRequiredEvent)event);
      }
      else if (msgClass.equals(WifiKeyInvalidEvent.class)) {
          return this.handleWifiKeyInvalid((WifiKeyInvalidEvent)event);
      }
      else if (msgClass.equals(LinkAuthenticatingEvent.class)) {
          return this.handleLinkAuthenticating((LinkAuthenticatingEvent)event);
      }
      else if (msgClass.equals(LinkAuthenticationFailed.class)) {
          return this.handleLinkAuthenticationFailed((LinkAuthenticationFailed)event);
      }
      else if (msgClass.equals(LinkDisconnectingEvent.class)) {
          return this.handleLinkDisconnecting((LinkDisconnectingEvent)event);
      }
      else if (msgClass.equals(LinkDisconnectedEvent.class)) {
          return this.handleLinkDisconnected((LinkDisconnectedEvent)event);
      }
      else if (msgClass.equals(LinkDisconnectDoneEvent.class)) {
          return this.handleLinkDisconnectDone((LinkDisconnectDoneEvent)event);
      }
      
      return false;
  }

	
	// registers the scan receiver again and restarts periodic scans
	public void onResumeState()
	{
		if (wifiScanReceiver != null)
		{
			wifiScanReceiver.registerEvent();
		    wifiScanReceiver.startPeriodicWifiScan();
		}
	}

	// unregisters the scan receiver and stops future scans
	public void onSuspendState()
	{
		if (wifiScanReceiver != null)
		{
			wifiScanReceiver.unregisterEvent();
			wifiScanReceiver.removeFutureWifiScans();
		}
	}

	// callback routine for WiFiManager class
	// 
	// processes WifiLink notifications that are received from WiFiManager
	// these can be delayed or directly posted to WifiStateMachine
	@Override
	public void onWifiLinkNotification(WifiLinkEvent evt) {
		// A LinkDisconnectedEvent arriving while still initiating or connecting is often
		// transient, so it is held back for 2000 ms under id 90210 instead of being dispatched; a
		// later event either cancels it or releases it early.
		if ( (getCurrentState() == connectingState || getCurrentState() == initiatedState)
			&& evt instanceof LinkDisconnectedEvent)
		{
			// Kept so dispatchWifiLinkEvent can tell that a disconnect is pending and can re-post
			// it if the network switches.
			delayedEvent = evt;
			JsonLog.ConnectionLog.info("OM.WifiStateMachine", "Delaying " + evt.getName());
			// The id 90210 must match the removeEvent calls in dispatchWifiLinkEvent, or the
			// delayed event cannot be cancelled.
			super.postEvent(evt, 2000L, 90210);
			return;
		}
		else
		{
			dispatchWifiLinkEvent(evt);
		}
	}
		
	
	private boolean handleLinkAssociationFailed(LinkAssociationFailedEvent msg) {
		notifyListener(msg);
		return true;
	}


	private boolean handleLinkAuthenticating(LinkAuthenticatingEvent msg) {
		notifyListener(msg);
		return true;
	}

	private boolean handleLinkAuthenticationFailed(LinkAuthenticationFailed msg) 
	{
		notifyListener(msg);
		return true;
	}

	/**
	 * Returning false reports the event as not handled, so no listener is told and the duplicate
	 * does not notify twice.
	 */
	private boolean handleLinkConnected(LinkConnectedEvent msg) 
	{
		// if already connected, a further LinkConnectedEvent is a duplicate and is not passed on
		if(getCurrentState() == connectedState){
		        JsonLog.ConnectionLog.info( "OM.WifiStateMachine", "already LinkConnected, ignoring duplicate");
		        return false;
		}
		notifyListener(msg);
		return true;
	}
	
	private boolean handleLinkConnecting(LinkConnectingEvent msg) {
		notifyListener(msg);
		return true;
	}
	
	private boolean handleLinkDisconnectDone(LinkDisconnectDoneEvent msg) 
	{
		return true;
	}

	/**
	 * In idle there is no link to lose, so the disconnect is not passed on.
	 */
	private boolean handleLinkDisconnected(LinkDisconnectedEvent msg) 
	{
		// the held disconnect has now been delivered, so it is no longer pending
		if (msg == delayedEvent)
			delayedEvent = null;
		if (getCurrentState() == idleState)
			return false;
		
		notifyListener(msg);
		return true;	
	}

	private boolean handleLinkDisconnecting(LinkDisconnectingEvent msg) 
	{
		notifyListener(msg);
		return true;
	}

	private boolean handleLinkIpFailed(LinkIPFailedEvent msg) 
	{
		notifyListener(msg);
		return true;
	}

	private boolean handleLinkInitiated(LinkInitiatedEvent msg) {
		return true;
	}

	private boolean handleObtainIpAddr(ObtainIPAddrEvent msg) 
	{
		notifyListener(msg);
		  return true;
	}
	
	private boolean handleWifiKeyInvalid(WifiKeyInvalidEvent msg)
  {
      notifyListener(msg);
      return true;
  }


  private boolean handleWifiKeyRequired(WifiKeyRequiredEvent msg) 
	{
	  notifyListener(msg);
		return true;
	}

	private boolean isNetworkSwitch(WifiLinkEvent evt)
	{
	    boolean isNetworkSwitch = false;
	    com.sollevel.statemachine.State currentState = getCurrentState();

      // Without a NetworkPayload on the current state there is nothing to compare, so it counts as
      // no switch.
      if (currentState != null && currentState.getPayload() != null 
      		&& currentState.getPayload() instanceof NetworkPayload) {
          WiFiNetwork currentWiFiNetwork = getNetworkFromState(currentState);
          // Assumes every event reaching here carries a NetworkPayload; a different payload type
          // would throw ClassCastException.
          WiFiNetwork wiFiNetworkEvent = ((NetworkPayload)evt.getPayload()).getWifiNetwork();

          isNetworkSwitch = !wiFiNetworkEvent.isSsidSame(currentWiFiNetwork);
          JsonLog.ConnectionLog.info( "OM.WifiStateMachine",
        		  String.format("Current State :%s , Current Network : %s, Connecting network : %s, isNetworkSwitch : %s",
        				  currentState.toString(), currentWiFiNetwork.toString() ,
        				  wiFiNetworkEvent.toString(),isNetworkSwitch));
          
      }
      return isNetworkSwitch;
	}
	
  // call any listener of WifiNotification events
	private void notifyListener(WifiLinkEvent evt){
		if (this.listener != null) {
			this.listener.onWifiNotification(evt);
		}
		else {
			JsonLog.ConnectionLog.error("OM.WifiStateMachine", "Unable to notify ConnectionManager on connection progress. " +
					"Callback is null.");
		}
	}

	private void removeConfiguredSsid(String ssid)
	{
		if (ssid != null && ssid.length() > 0) {
			List<WifiConfiguration> configList = getConfiguredAccessPts();
			// remove the configurations of this ssid that are not hidden
			if (configList != null && configList.size() > 0) {
				Iterator<WifiConfiguration> iter = configList.iterator();
				while (iter.hasNext()) {
					WifiConfiguration config = iter.next();
					// Configured SSIDs come with quotes, so they are stripped before comparing
					// with the bare name.
					if (WiFiNetwork.stripSsidQuotes(config.SSID).equals(ssid)) {
						JsonLog.ConnectionLog.info("OM.WifiStateMachine", "removing ssid from Android ", ssid);
						// Hidden-SSID configurations are kept even when the name matches.
						if( !config.hiddenSSID )
						{
							delete (config, false);
						}
					}
				}
			}
		}
	}

	/**
	 * If we have a delayed event
	 *   if this is not a network switch
	 *      ignore a duplicate LinkDisconnectedEvent
	 *   if this is a network switch
	 *      set the network of a WifiKeyInvalidEvent to the current state's network
	 *      and broadcast it first
	 *      broadcast the delayed event
	 * Otherwise the event is broadcast.
	 *      
	 * @param evt the wifi link event
	 */
	private void dispatchWifiLinkEvent(WifiLinkEvent evt)
	{
	    // Set false only when the incoming WifiKeyInvalidEvent has already been posted, so it is
	    // not posted twice.
	    boolean broadcastEvent = true;
	    if(delayedEvent != null)
	    {
	        // A switch means the incoming event names a different SSID than the current state's
	        // payload, so the held disconnect belongs to the old network and must still go out.
	        if(isNetworkSwitch(evt)){
                if(evt instanceof WifiKeyInvalidEvent)
                {
                    // The key error is re-attributed to the network of the current state, then
                    // posted before the delayed disconnect so listeners see the key failure first.
                    WiFiNetwork curNetwork = getNetworkFromState(getCurrentState());
                    NetworkPayload newNetworkPayload = (NetworkPayload)evt.getPayload();
                    newNetworkPayload.setWifiNetwork(curNetwork);
                    JsonLog.ConnectionLog.info( "OM.WifiStateMachine", "Got WifiKeyInvalidEvent. Broadcasting this first");
                    super.postEvent(evt);
                    broadcastEvent = false;
                }
                
                // Cancels the timed copy so the disconnect is delivered once, by the immediate
                // post below.
                removeEvent(90210);
                JsonLog.ConnectionLog.info( "OM.WifiStateMachine", "Broadcasting delayed LinkDisconnected because we received " + evt.getName());
                super.postEvent(delayedEvent);
            }
	        else{
	            //Ignore delayed event if already received 
	            if(evt instanceof LinkDisconnectedEvent)
	            {
	                JsonLog.ConnectionLog.info( "OM.WifiStateMachine", "Ignoring second instance of LinkDisconnected");
	                return;
	            }
	        }
	    }
	    
	    // Any other event on the same network means the link recovered, so the held disconnect is
	    // discarded.
	    removeEvent(90210); // remove the delayed event
        delayedEvent = null;
        
	    if(broadcastEvent){
	        super.postEvent(evt);
	    }
	}
	
	/** Releases the wifi lock. */
	public boolean releaseLock(WifiLock lock)
	{
		WiFiManager.WifiLockManager manager = null;
		
		// Same lock mapping as acquireLock; both switches must be kept in sync.
		switch (lock){
		
	        case WIFI_FULLPOWER_LOCK:
	            manager = wifiController.fullLock;
	            break;
	            
	        case WIFI_SCAN_LOCK: 
	            manager = wifiController.scanOnlyLock;
	            break;
	            
	        default: 
	            return false;
		}
	        
	    return manager.release();
	  } 

	
	// removes expired lazy entries, except for the active network,
	// and deletes their configured networks
	/**
	 * @param lazyList the lazy ssid entries
	 */
	public void removeConfiguredNetworks(List<LazySsidCache.LazySsidInfo> lazyList) {
		if (lazyList != null && lazyList.size() > 0) {
			// get the current time
			long now = System.currentTimeMillis();
			// The connected SSID is compared with plain equals against info.ssid, so the two must
			// use the same quoting.
			String connectedSsid = getConnectionInfo().getSSID();
			Iterator<LazySsidCache.LazySsidInfo> iterator = lazyList.iterator();
			// if the lazy ssid has expired, remove from the list
			while (iterator.hasNext()) {
				LazySsidCache.LazySsidInfo info = iterator.next();
				long expiration = info.expiration;
				// don't remove the active network entry
				if (info.ssid.equals(connectedSsid)) {
					continue;
				}
				// Entries whose expiration is still in the future are kept; an expiration equal to
				// now counts as expired.
				if (now < expiration) {
					continue;
				}
				// log and remove from lazy list
				JsonLog.ConnectionLog.info("OM.WifiStateMachine", "flushing lazy entry ", info.toString());
				// Removes from the caller's list, so lazyList must be modifiable.
				iterator.remove();
				removeConfiguredSsid(info.ssid);
			}
		}
	}

	// helper routine to support removal or disconnection of network config
	public void removeNetworkConfigOrDisable(WiFiNetwork network) {
		synchronized (this) {
			JsonLog.ConnectionLog.info("OM.WifiStateMachine", "initiating  disconnect to: ", network.ssid);
			// disconnect from active network
			boolean ret = wifiController.removeNetworkConfig(network);
			if (!ret) {
				ret = wifiController.removeActiveNetworkConfig();
			}
			
			// Disabling is tried only on API 23+, and ret stays false so the plain disconnect
			// still runs afterwards.
			if (!ret && DeviceInfo.getAndroidSdkVersion() >= 23) {
				JsonLog.ConnectionLog.info("OM.WifiStateMachine","Disabling Network for MarshMallow and above");
				wifiController.disableNetwork(network);
			}
			
			// final fallback in case network config removal doesnt succeed
			if (!ret) {
				wifiController.disconnect();
			}
		}
	}

	// Save network configuration
	public boolean saveNetwork(WiFiNetwork wiFiNetwork, Credentials credential)
	{
		synchronized (this) {
			return wifiController.saveConfiguration(wiFiNetwork, credential);
		}
	}


	public boolean updateKey(WiFiNetwork network) {
		return wifiController.updatekey(network);
	}
	

}
