/*
 * Wraps the platform Wi-Fi service to add, enable, prioritise and remove saved network
 * configurations, and turns Wi-Fi radio, network-state and supplicant-state events from the
 * EventCenter into WifiLinkEvent notifications for one listener. After construction, initialize()
 * must run to create the two locks and subscribe the three inner receivers; until then no state
 * events arrive and fullLock and scanOnlyLock are null. connect() records currentAccessPoint,
 * reuses or adds a configuration, enables it and arms a connect timeout. The state callbacks then
 * update currentAccessPoint, detailedState, supplicantState, connected and linkPending and report
 * connecting, connected, disconnected or failure events. The timeout handler reports an
 * association or IP failure when no connected or disconnected state cancels it in time.
 */
package com.sollevel.conn.wlan;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.mazuma.wifi.R;
import app.event.EventCenter;

import com.fendatro.smartconnect.network.NetworkConfigPolicy;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.events.LinkAssociationFailedEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticatingEvent;
import com.sollevel.conn.wlan.events.LinkAuthenticationFailed;
import com.sollevel.conn.wlan.events.LinkConnectedEvent;
import com.sollevel.conn.wlan.events.LinkConnectingEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectedEvent;
import com.sollevel.conn.wlan.events.LinkDisconnectingEvent;
import com.sollevel.conn.wlan.events.LinkIPFailedEvent;
import com.sollevel.conn.wlan.events.LinkInitiatedEvent;
import com.sollevel.conn.wlan.events.ObtainIPAddrEvent;
import com.sollevel.conn.wlan.events.WifiKeyInvalidEvent;
import com.sollevel.conn.wlan.events.WifiKeyRequiredEvent;
import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.constants.EnumSupplicantState;
import com.sollevel.constants.EnumWifiNetworkDetailedState;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.events.wifi.OMWiFiNetworkChangedEvent;
import com.sollevel.events.wifi.OMWiFiStateChangeEvent;
import com.sollevel.events.wifi.OMWiFiSupplicantStateEvent;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around Android's WifiManager.
 * Focus on updating state of WIFI network.
 */
public class WiFiManager
{
	/**
	 * Configuration chosen by the last connect() that got past its first enable; updatePriority
	 * writes the new network id and priority into it, so connect assigns it before calling
	 * updatePriority.
	 */
	private WifiConfiguration cachedConfig;

	/**
	 * Platform Wi-Fi service fetched in the constructor; every configuration, enable, disconnect
	 * and connection-info call goes through it.
	 */
	private WifiManager wifiManager;
	
	/**
	 * Last detailed state handled by onNetworkStateChanged. It is compared before being
	 * overwritten, so duplicate CONNECTED reports are dropped and a disconnect or timeout during
	 * LINK_OBTAINING_IPADDR is reported as an IP failure; connect() and an SSID change reset it to
	 * LINK_IDLE.
	 */
	private EnumWifiNetworkDetailedState detailedState = EnumWifiNetworkDetailedState.LINK_IDLE;
	
	/**
	 * Network being connected to or currently connected. It starts as an empty placeholder, so
	 * ssid reads and clone() calls never meet null; every event is built from a clone taken when
	 * the event is raised.
	 */
	private WiFiNetwork currentAccessPoint;

	/**
	 * Shared EventCenter instance; initialize() subscribes the three receivers to it.
	 */
	private EventCenter eventBus;

	private Context context;

	/**
	 * Only consumer of link events; notifyListener drops events when this is null.
	 */
	private WifiLinkListener listener;

	/**
	 * When non-null, delete(WifiConfiguration, boolean) asks it whether a saved network may be
	 * removed; when null, every removal is allowed.
	 */
	private NetworkConfigPolicy configPolicy;

	/**
	 * The three receivers are built in the constructor but only start receiving once initialize()
	 * subscribes them.
	 */
	private SupplicantStateReceiver supplicantReceiver;

	private NetworkStateReceiver   networkReceiver;

	private WifiStateReceiver      stateReceiver;

	/**
	 * Supplicant state seen before the current event. It is updated only at the end of
	 * onSupplicantStateChanged, so onSupplicantDisconnected can tell a disconnect right after
	 * FOUR_WAY_HANDSHAKE from other disconnects.
	 */
	private EnumSupplicantState    supplicantState = EnumSupplicantState.UNINITIALIZED;

	/**
	 * Created by initialize(); both lock fields stay null until that call.
	 */
	public WifiLockManager         fullLock;

	public WifiLockManager         scanOnlyLock;

	/**
	 * Last Wi-Fi radio state. Starting at WIFI_STATE_UNKNOWN means a DISABLED report that arrives
	 * while this is still UNKNOWN sends no LinkDisconnectedEvent.
	 */
	private int                    wifiState = WifiManager.WIFI_STATE_UNKNOWN;

	/**
	 * Bound to the Looper of the thread that constructs this object, so construction must happen
	 * on a thread with a Looper; timeout messages are handled on that thread.
	 */
	private Handler                timeoutHandler = new TimeoutHandler();

	/**
	 * Set by connect(); isConnectedOrConnecting treats the 10 seconds after it as connecting. The
	 * initial 0 places that window long in the past.
	 */
	private long                   connectStartTime = 0L;

	/**
	 * True from a non-duplicate LINK_CONNECTED until the next LINK_DISCONNECTED or LINK_FAILED;
	 * isAssociated and the disconnect reporting read it.
	 */
	private boolean                connected = false;

	/**
	 * Set when the connect timeout fires and cleared when a new one is armed; it stops a later
	 * disconnect from sending a second LinkIPFailedEvent for the same attempt.
	 */
	private boolean                timedOut = false;

	/**
	 * True while a connection attempt is in progress (connecting, authenticating or enabled). A
	 * LinkDisconnectedEvent from the network-state path is only sent when this or connected is
	 * set.
	 */
	private boolean                linkPending = false;

	/**
	 * Stores the context and listener and builds the receivers without subscribing them;
	 * initialize() must follow before any state event is handled.
	 */
	public WiFiManager(Context context, WifiLinkListener listener)
	{
		JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] {String.format("constructor %d", hashCode())});
		this.context = context;
		this.listener = listener;
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// Empty placeholder with blank SSID, so the ASSOCIATING and LINK_CONNECTING branches raise
		// no events until a real network is known.
		currentAccessPoint = new WiFiNetwork("", "", "", 0, 0.0, "");
		eventBus = EventCenter.getInstance();
		stateReceiver = new WifiStateReceiver();
		networkReceiver = new NetworkStateReceiver();
		supplicantReceiver = new SupplicantStateReceiver();
	}

	/**
	 * Forwards radio state changes; note the arguments are passed as (current, previous), the
	 * reverse of the event getters' order.
	 */
	private class WifiStateReceiver extends OMEventReceiver<OMWiFiStateChangeEvent>
	{
		@Override
		public void onEvent(OMWiFiStateChangeEvent event)
		{
			if (event != null)
			{
				int prevWiFiState = event.getPreviousWiFiState();
				int currentWiFiState = event.getCurrentWiFiState();
				onWifiStateChanged(currentWiFiState, prevWiFiState);
			}
		}
	}

	/**
	 * Forwards detailed network state, BSSID and NetworkInfo to onNetworkStateChanged; null events
	 * are ignored.
	 */
	private class NetworkStateReceiver extends OMEventReceiver<OMWiFiNetworkChangedEvent>
	{
		@Override
		public void onEvent(OMWiFiNetworkChangedEvent event)
		{
			if (event != null)
			{
				EnumWifiNetworkDetailedState detailedState = event.getDetailedState();
				String bssid =  event.getBssid();
				NetworkInfo networkInfo = event.getNetworkInfo();
				onNetworkStateChanged(detailedState, bssid, networkInfo);
			}
		}
	}

	/**
	 * Forwards supplicant events to onSupplicantStateChanged; null events are ignored.
	 */
	private class SupplicantStateReceiver extends OMEventReceiver<OMWiFiSupplicantStateEvent>
	{
		@Override
		public void onEvent(OMWiFiSupplicantStateEvent event)
		{
			if (event != null)
			{
				onSupplicantStateChanged(event);
			}
		}
	}

	
	/**
	 * Creates a full-mode and a scan-only lock and subscribes the receivers; it is not guarded
	 * against repeated calls.
	 */
	public void initialize()
	{
		JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "initialize" });
		fullLock = new WifiLockManager(WifiManager.WIFI_MODE_FULL);
		scanOnlyLock = new WifiLockManager(WifiManager.WIFI_MODE_SCAN_ONLY);
		eventBus.subscribe(OMWiFiStateChangeEvent.class, stateReceiver);
		eventBus.subscribe(OMWiFiNetworkChangedEvent.class, networkReceiver);
		eventBus.subscribe(OMWiFiSupplicantStateEvent.class, supplicantReceiver);
	}

	/**
	 * Handles a supplicant transition: refreshes connection info for non-terminal states, raises
	 * authenticating or connecting events, hands DISCONNECTED to onSupplicantDisconnected, and
	 * finally records the new state.
	 */
	public void onSupplicantStateChanged(OMWiFiSupplicantStateEvent event)
	{
		int supErrorCode = event.getErrorCode();
		WifiLinkEvent wSEvent;
		EnumSupplicantState newSupState = event.getSupplicantState();
		JsonLog.ConnectionLog.i("OM.WifiManager",
								new Object[] {"onSupplicantStateChanged:",
											  "SupplicantState:", newSupState.toString(),
											  "EXTRA_SUPPLICANT_ERROR=", supErrorCode });

		// Passes an empty BSSID and null NetworkInfo, so the SSID fallback from NetworkInfo inside
		// updateConnectionInfo cannot apply on this path.
		if (!isTerminalSupplicantState(newSupState))
		{
			updateConnectionInfo("", (NetworkInfo)null);
		}

		switch (newSupState)
		{
			case AUTHENTICATING:
				// Raised regardless of whether an SSID is known, unlike the ASSOCIATING branch
				// below.
				wSEvent = new LinkAuthenticatingEvent(currentAccessPoint.clone());
				notifyListener(wSEvent);
				linkPending = true;
				break;
			case ASSOCIATING:
				// A placeholder with no SSID raises no connecting event and leaves linkPending
				// unchanged.
				if (StringUtils.isNullOrEmpty(currentAccessPoint.ssid) == false)
				{
					wSEvent = new LinkConnectingEvent(currentAccessPoint.clone());
					notifyListener(wSEvent);
					linkPending = true;
				}
				break;
			case DISCONNECTED:
				// Uses the previous supplicant state, which is still stored in the field.
				onSupplicantDisconnected(supErrorCode);
				break;
			default:
				break;
		}
		// Must stay after the switch; moving it above would make onSupplicantDisconnected compare
		// against DISCONNECTED instead of the preceding state.
		this.supplicantState = newSupState;
	}

	/**
	 * Returns true for states in which no link is in progress; for example ASSOCIATING gives
	 * false, so connection info is refreshed, while DORMANT gives true.
	 */
	private boolean isTerminalSupplicantState(EnumSupplicantState supState)
	{
		boolean isTerminal = false;

		switch (supState)
		{
			case DISCONNECTED:
			case INVALID:
			case UNINITIALIZED:
			case INACTIVE:
			case DORMANT:
			case INTERFACE_DISABLED:
				isTerminal = true;
				break;
			default:
				isTerminal = false;
		}

		return isTerminal;
	}

	/**
	 * Linear scan of the saved configurations for the first one with the given id; returns null
	 * when the platform list is null or nothing matches.
	 */
	private WifiConfiguration getConfigByNetworkId(int networkId)
	{
		WifiConfiguration config = null;
		List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
		if (configList != null)
		{
			for (WifiConfiguration cfg : configList)
	        {
	            if (cfg.networkId == networkId)
	            {
	                config = cfg;
	                break;
	            }
	        }
		}
		return config;
	}

	/**
     * Add a new Wifi configuration.
     *
     * @param accessPt AccessPoint info.
     * @param configAction Bit 1 enables the network, bit 2 saves the configuration.
     * @param cred Credentials for the network.
     * @return <code>WifiConfiguration</code> object only if the network was added and the
     *         requested actions succeeded, else null.
     */
    private WifiConfiguration addConfiguration(WiFiNetwork accessPt, int configAction, Credentials cred)
    {
        // A fresh configuration is filled from the access point and credentials; nothing is
        // changed on accessPt if addNetwork then rejects it.
        WifiConfiguration wifiConfig = new WifiConfiguration();

        accessPt.updateWifiConfiguration(context, wifiConfig, cred);
        JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "addConfiguration" +
        		":Updated Configuration " + configToString(wifiConfig, accessPt, cred, false) });
        // addNetwork returns -1 when the platform rejects the configuration.
        int netId = wifiManager.addNetwork(wifiConfig);
        if (netId == -1)
        {
            return null;
        }
        // The id is copied back so the returned configuration can be used with the id-based
        // platform calls.
        wifiConfig.networkId = netId;
        JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "addConfiguration" +
        		":Network Id from addNetwork " + String.valueOf(wifiConfig.networkId)});

        // Recording the id on accessPt is what lets enableNetwork below target the new entry.
        // Example: configAction 3 enables then saves, 1 (updatekey) only enables, 0 (connect and
        // saveConfiguration) only adds.
        accessPt.setNetworkId(netId);
        accessPt.setConfigured(true);

        /* Enable the new config */
        if ((configAction & 1) != 0)
        {
            // A null return here leaves the network added to the platform list; only the returned
            // value signals the failure.
            if (enableNetwork(accessPt, false) == false)
            {
                return null;
            }
        }

        /* Save the the configuration to supplicant conf settings. */
        if ((configAction & 2) != 0)
        {
            if (!saveConfig())
            {
                return null;
            }
        }
        JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "addConfiguration" +
        		":Returned config " + configToString(wifiConfig, accessPt, cred, false) });
        return wifiConfig;
    }

    /**
     * Delegates to the platform helper that maps an RSSI value in dBm onto 0 to numLevels - 1.
     */
    public int calculateSignalLevel(int level, int numLevels)
    {
        return WifiManager.calculateSignalLevel(level, numLevels);
    }

    /**
     * Builds the security tag of the currently connected network.
     */
    private String getSecurityTag()
    {
        // The tag always begins with "[ESS]" and gets one suffix per enabled key-management type.
        // Example: WPA_PSK with RSN yields "[ESS][WPA2-PSK]"; with no current network, or no saved
        // configuration for its id, the result is just "[ESS]".
        String securityTag = "[ESS]";
        WifiInfo info = wifiManager.getConnectionInfo();
        StringBuffer secTag = new StringBuffer(securityTag);

        if ((info != null) && (info.getNetworkId() != -1))
        {
            WifiConfiguration config = getConfigByNetworkId(info.getNetworkId());
            if (config != null)
            {
                if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
                {
                    if (config.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
                    {
                        secTag.append("[WPA2-PSK]");
                    } else
                    {
                        secTag.append("[WPA-PSK]");
                    }
                }
                if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
                {
                    // The EAP and 802.1X suffixes test allowedProtocols by raw bit index, so a
                    // configuration with several key-management bits gets several suffixes
                    // appended in this order.
                    if (config.allowedProtocols.get(2))
                    {
                        secTag.append("[WPA-EAP-CCMP]");
                    } else if (config.allowedProtocols.get(1))
                    {
                        secTag.append("[WPA-EAP-TKIP]");
                    } else
                    {
                        secTag.append("[WPA-EAP]");
                    }
                }
                if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
                {
                    if (config.allowedProtocols.get(2))
                    {
                        secTag.append("[IEEE8021X-CCMP]");
                    } else if (config.allowedProtocols.get(1))
                    {
                        secTag.append("[IEEE8021X-TKIP]");
                    } else
                    {
                        secTag.append("[IEEE8021X]");
                    }
                }
            }
        }
        return secTag.toString();
    }

    /**
     * Returns the configuration as a string for logging. For 802.1x networks the password,
     * the username and the anonymous identity are masked.
     *
     * @param config The Wifi configuration.
     * @param accessPt The network the configuration belongs to.
     * @param cred The credentials used for the network.
     * @param retPsk Keep the password unmasked.
     * @return String containing the WifiConfiguration details.
     */
    private String configToString(WifiConfiguration config, WiFiNetwork accessPt, Credentials cred, boolean retPsk)
    {
        // Used only for logging; returns a marker string instead of throwing when either argument
        // is null.
        StringBuilder buffer = new StringBuilder();

        if ((config == null) || (accessPt == null))
        {
            return "config or accessPt is null";
        }

        String configStr = config.toString();
        IpassNwRecord nwRecord = accessPt.nwRecord;
        // When nwRecord is null the masking steps still run; only a known non-802.1x record
        // returns the platform string unchanged.
        if ((nwRecord != null) && (!nwRecord.is8021X()))
        {
            JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "wifiConfigToString(): Not an 802.1x network. " +
            "Returning WifiConfiguration.toString() AS IS" });
            return configStr;
        }
        String secPwd = "";

        if (cred != null)
        {
            secPwd = cred.getPassword();
        }

        if (secPwd == null)
        {
            secPwd = "";
        }

        // Builds a mask with one asterisk per password character, e.g. password "abc" becomes
        // "***".
        for (int i = 0; i < secPwd.length(); i++)
        {
            buffer.append('*');
        }

        try
        {
            // The password is replaced only when retPsk is false and the password is non-empty.
            if (((retPsk) || (secPwd.length() <= 0)) == false)
            {
                JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "wifiConfigToString(): " +
                		"Modifying WifiConfiguration.toString() for 802.1x" });
                configStr = configStr.replace(secPwd, buffer.toString());
            }
            if ((cred != null) && (!StringUtils.isNullOrEmpty(cred.getUsername())))
            {
                // The username is swapped for a filtered, delimited form produced by CoreUtil.
                String cUser = CoreUtil.addEncDelimiter(
                                CoreUtil.getLogFilteredString(cred.getUsername(), 2));

                // The username is replaced as literal text. Any exception from the
                // masking is logged, and the string masked so far is returned.
                configStr = configStr.replace(cred.getUsername(), cUser);
            }

            // The anonymous identity is masked only in production builds, and only from API 18,
            // where enterpriseConfig exists.
            if(context.getResources().getBoolean(R.bool.production_build)){
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
	            {
	                String anonName = config.enterpriseConfig.getAnonymousIdentity();
	                if (!StringUtils.isNullOrEmpty(anonName))
	                {
	                    configStr = configStr.replace(anonName, "*****");
	                }
	            }
            }
        } catch (Exception e)
        {
            // Exceptions from the masking steps are logged and the string as masked so far is
            // returned.
            JsonLog.ConnectionLog.e("OM.WifiManager", e.getMessage());
        }
        return configStr;
    }

    /**
     * Called from the receiver class when the WiFi state changes.
     *
     * @param state Current wifi state. For a list of states, see
     *            <a href="#getHumanReadableWifiState(int)">getHumanReadableWifiState(int)</a>.
     * @param prevState Previous wifi state.
     */
    private void onWifiStateChanged(int state, int prevState)
    {
        JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "Received Wi-Fi status changed from "
                                                    + getHumanReadableWifiState(prevState) + " to "
                                                    + getHumanReadableWifiState(state) });
        // Only a transition to DISABLED triggers work; every state, including DISABLED, is stored
        // at the end.
        if (state == WifiManager.WIFI_STATE_DISABLED)
        {
            JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "WIFI disabled - sending LinkDisconnected" });

        	// Skipped while the stored state is still UNKNOWN, so a DISABLED report right after
        	// startup raises no disconnect.
        	if (wifiState != WifiManager.WIFI_STATE_UNKNOWN)
        	{
        		LinkDisconnectedEvent wdEvent = new LinkDisconnectedEvent(currentAccessPoint.clone());
        		linkPending = false;
        		notifyListener(wdEvent);
        	}
            JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "WIFI disabled" });
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels this app's notification posted with id 0 once the radio is off.
            nm.cancel(0);
        }
        wifiState = state;
    }

    /**
     * Starts a connection to accessPt. Returns true when the attempt was started or when a key is
     * required (WifiKeyRequiredEvent sent, no timeout armed), and false after sending
     * LinkAssociationFailedEvent when adding or enabling the configuration fails.
     */
    public boolean connect(WiFiNetwork accessPt, Credentials cred)
    {
        JsonLog.ConnectionLog.logDiagInfoEx("OM.WifiManager", "Association to " + accessPt.toString() + " started");
        // Removes any timeout still pending from an earlier attempt before the new one is armed.
        cancelTimeout();

        // This event carries the caller's object itself, not a clone.
        notifyListener(new LinkInitiatedEvent(accessPt));
        this.currentAccessPoint = accessPt.clone();
        connectStartTime = System.currentTimeMillis();
        // Resetting to LINK_IDLE keeps the duplicate-CONNECTED check from suppressing the
        // connected event of this new attempt.
        resetDetailedState();

        // Reuse a saved configuration for this network if one exists.
        WifiConfiguration config = findConfig(accessPt.getSSID(), accessPt.getSecurity());

        if (config != null)
        {
            JsonLog.ConnectionLog.v("OM.WifiManager", " WiFiManager::connectToNetwork. Found configured network "
                                       + describeConfig(config));
        }

        IpassNwRecord ipassNwRecord = accessPt.nwRecord;
        // Saved configurations of broadcast directory networks are rebuilt: on API 23 and above
        // the existing one is reused only if deletion fails, below API 23 it is always discarded
        // even if deletion fails.
        if ((ipassNwRecord != null) && (ipassNwRecord.getSource() == IpassNwRecord.Source.DIRECTORY) &&
                            (ipassNwRecord.getBroadcast() == true))
        {
            if (delete(accessPt, false) ||
                                     (DeviceInfo.getAndroidSdkVersion() < Build.VERSION_CODES.M))
            {
                 config = null;
            }
        }

        if (config == null)
        {
            // With no saved configuration and no key on accessPt, the caller is asked for a key
            // and no timeout is armed.
            if (isPskAvailable(accessPt) == false)
            {
                notifyListener(new WifiKeyRequiredEvent(accessPt));
                return true;
            }
            else
            {
                // Action 0 only adds; enabling and saving follow below for both the new and the
                // reused configuration.
                config = addConfiguration(accessPt, 0, cred);
                if (config == null)
                {
                    JsonLog.ConnectionLog.e("OM.WifiManager", "WiFiManager::connectToNetwork."
                                              + " Config is still null, even after attempting to add configuration.");
                    notifyAssociationFailed(currentAccessPoint.clone());
                    return false;
                }
            }
        }
        else
        {
            // A reused configuration supplies the id that enableNetwork needs.
            accessPt.networkId = config.networkId;
        }

        // First enable leaves other networks enabled; on API 23 and above it always reports
        // success because the work runs asynchronously.
        if (enableNetwork(accessPt, false) == false)
        {
        	 JsonLog.ConnectionLog.e("OM.WifiManager", "WiFiManager::connectToNetwork. "
        	                                                        + "Could not enable network ID " + accessPt.networkId);
        	notifyAssociationFailed(currentAccessPoint.clone());
            return false;
        }
        // Must be set before updatePriority, which writes the updated id and priority into it.
        cachedConfig = config;
        // The timeout is armed before the final enable, so a slow platform call still counts
        // against the limit.
        startConnectTimeout(accessPt);

        // Priorities are adjusted only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            updatePriority(accessPt);
        }
        JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "Configuration got : " + describeConfig(config) });
        saveConfig();

        // Second enable disables all other networks; its failure is only logged and the method
        // still returns true.
        if (enableNetwork(accessPt, true) == false)
        {
            JsonLog.ConnectionLog.e("OM.WifiManager", "Could not enable network ID "
                                                          + accessPt.networkId);
        }
        JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { " Enabled network " + accessPt.networkId });
        linkPending = true;
        return true;
    }

    /**
     * @param nwSsid
     * @param nwSecurity
     * @return the configured network corresponding to the given SSID name and security, or null if
     *         none exists.
     */
    WifiConfiguration findConfig(String nwSsid, String nwSecurity)
    {
        // Walks the list from the end, so when several saved entries match, the one listed last
        // wins. An empty list yields null; nwSecurity must not be null because it is compared with
        // equals.
        WifiConfiguration returned = null;
        List<WifiConfiguration> configuredAccessPt = getConfiguredAccessPt();
        for (int i = configuredAccessPt.size() - 1; i >= 0; i--)
        {
            WifiConfiguration config = configuredAccessPt.get(i);
            if (matchesConfig(config, nwSsid, nwSecurity))
            {
                returned = config;
                break;
            }
        }
        return returned;
    }

    /**
     * Return the security algorithm for a given {@link WifiConfiguration}.
     *
     * @param config
     * @return one of Open, WEP, EAP, 8021X, WPA2 or WPA.
     */
    String getSecurityFor(WifiConfiguration config)
    {
        // Key management is checked before protocols, so a configuration with WPA_EAP and RSN
        // yields "EAP", not "WPA2". Example: KeyMgmt NONE plus WEP40 without CCMP yields "WEP"; a
        // configuration matching no branch yields "Open" after a warning.
        String security = null;
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
        {
            if (!config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP)
                    && (config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40)
                            || config.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104)))
            {
                security = "WEP";
            }
            else
            {
                security = "Open";
            }
        }
        else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
        {
            security = "EAP";
        }
        else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
        {
            security = "8021X";
        }
        else if (config.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
        {
            security = "WPA2";
        }
        else if (config.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
        {
            security = "WPA";
        }
        else
        {
            // Fallback.
            JsonLog.ConnectionLog.w("OM.WifiManager", "Unknown security type from WifiConfiguration, falling back on open.");
            security = "Open";
        }
        return security;
    }

    /**
     * @param config
     * @param nwSsid
     * @param nwSecurity
     * @return True if the given {@link WifiConfiguration} matches the given SSID and security.
     */
    private boolean matchesConfig(WifiConfiguration config, String nwSsid, String nwSecurity)
    {
        // Both SSID and the derived label must match; e.g. SSID "Home" with nwSecurity "WPA2" does
        // not match a saved "Home" whose label is "EAP".
        final String itsSec = getSecurityFor(config);
        return (matchesConfig(config, nwSsid) && nwSecurity.equals(itsSec));
    }

    /**
     * One single indirection to compare any candidate WifiConfiguration ssid with the value given.
     *
     * @param config
     * @param nwSsid
     * @return True if the given {@link WifiConfiguration} matches the given SSID.
     */
    private boolean matchesConfig(WifiConfiguration config, String nwSsid)
    {
        if ((config != null) && (config.SSID != null))
        {
            // Saved SSIDs are compared in quoted form, so nwSsid "Home" matches only a config SSID
            // of "\"Home\""; an unquoted saved SSID never matches.
            return config.SSID.equals("\"" + nwSsid + "\"");
        }
        JsonLog.ConnectionLog.e("OM.WifiManager", "config/ssid is null");
        return false;
    }

    /**
     * Set up the supplied network ID to connect.
     *
     * @param accessPt AccessPoint of the ssid.
     * @param disableOthers Disable all other configured networks.
     * @return True on success.
     */
    private boolean enableNetwork(WiFiNetwork accessPt, boolean disableOthers)
    {
    	JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "NEtwork Id" + accessPt.networkId});
		// On API 23 and above the call runs on a worker thread and this returns true without
		// knowing the outcome; below that the platform result is returned.
		if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M) {
			enableNetworkAsync(accessPt.networkId, disableOthers);
			return true;
		}
		boolean returnVal = wifiManager.enableNetwork(accessPt.networkId, disableOthers);
		if (returnVal)
		{
			JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "Enabled Network Id = " + accessPt.networkId });
		}
        return returnVal;
    }
    
    private void enableNetworkAsync(final int networkId,final boolean disableOthers)
    {
    	try
    	{
    		// Runs enableNetwork on its own thread and interrupts it if it is still running after 3 seconds.
    		Runnable runnable = new Runnable ()
    		{
    			@Override
				public void run() {
					try{
						JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "Calling enableNetwork" });
						wifiManager.enableNetwork(networkId, disableOthers);
						JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "Network is enabled successfully!" });
					}
					catch (Exception e)
					{
						JsonLog.ConnectionLog.e("OM.WifiManager", e.getMessage());
					}
				}
    		};
    		
    		// The worker is started and not joined, so the caller returns before enabling
    		// finishes.
    		final Thread thread = new Thread(runnable);
    		thread.start();
    		
    		// This Handler binds to the calling thread's Looper, so the method must run on a
    		// thread that has one; interrupt() only sets the worker's interrupt status.
    		new Handler().postDelayed(new Runnable() 
    		{
				@Override
				public void run() {
					try
					{
						if (thread.isAlive())
						{
							JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "Killing enableNetwork thread!" });
							thread.interrupt();	
						}
					}
					catch (Exception e)
					{
						JsonLog.ConnectionLog.e("OM.WifiManager", e.getMessage());
					}
				}
			}, 3 * 1000);
    	}
    	catch (Exception e)
    	{
    		JsonLog.ConnectionLog.e("OM.WifiManager", e.getMessage());
    	}
    }

    /**
     * @return True if the PSK (aka WEP password/or WPA password) is available for this network. If
     *         the nw requires a psk and if it's not present in the saved configurations, return
     *         false. In all other cases, return true.
     */
    public boolean isPskAvailable(WiFiNetwork accessPt)
    {
        // Defaults to true, so a null accessPt or any saved configuration counts as key available.
        // Example: a secured network with no saved entry and no key gives false; an open network
        // with no saved entry gives true.
        boolean isKeyPresent = true;

        if (accessPt != null)
        {
            WifiConfiguration config = findConfig(accessPt.getSSID(), accessPt.getSecurity());
            if (config == null)
            {
                if (accessPt.requiresPsk() && (!accessPt.pskDefined()))
                {
                    JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { accessPt.ssid,
                                                               "requires preshared key" });
                    isKeyPresent = false;
                }
            }
            else
            {
                JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "Found configured network ",
                                                           describeConfig(config) });
            }
        }
        return isKeyPresent;
    }

    public boolean isLollipopAnd8021x(WiFiNetwork accessPt)
    {
        // True only for a network record marked 802.1x on API 21 and above; disconnects of such
        // networks are reported from the supplicant path instead of the network-state path.
        boolean b8021x = ((accessPt.nwRecord != null) && (accessPt.nwRecord.is8021X()));
        boolean lollipopAndAbove = (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.LOLLIPOP);
        return(b8021x && lollipopAndAbove);
    }

    public boolean isAssociated()
    {
        // True when this object saw a connection or when WifiUtil reports one.
        return connected || WifiUtil.getsInstance(context).isConnected();
    }

    /**
     * Called when the network state changes. Keeps the current access point up to date and
     * reports the link state to the listener.
     *
     * @param ipassState the current network state
     * @param bssid the current access point's bssid
     * @param info the current network info
     */
    private void onNetworkStateChanged(EnumWifiNetworkDetailedState ipassState, String bssid, NetworkInfo info)
    {
        JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "onNetworkStateChanged", 
        		" BSSID: ", bssid, " detailed state: ", ipassState });

        // The refresh can replace currentAccessPoint and raise connecting events, so it is skipped
        // while the link is going down.
        if (!isDisconnectState(ipassState))
        {
            updateConnectionInfo(bssid, info);
        }


        WifiLinkEvent wCStateEvent = null;
        switch (ipassState)
        {
            case LINK_CONNECTED :
            	// Cleared before the duplicate check, so a repeated CONNECTED still ends the
            	// pending state.
            	linkPending = false;
                if (detailedState == EnumWifiNetworkDetailedState.LINK_CONNECTED)
                {
                	// Ignore a repeated CONNECTED notification.
                	JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "ignoring duplicate CONNECTED state"});
                	break;
                }

                connected = true;
				// A real connection ends the attempt, so the pending timeout is removed.
				cancelTimeout();
                wCStateEvent = new LinkConnectedEvent(currentAccessPoint.clone());
                notifyListener(wCStateEvent);
                break;
            case LINK_OBTAINING_IPADDR :
                JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "obtaining ip address" });
				// No IP event is raised while currentAccessPoint is still the empty placeholder.
				if (isEmptySsid(currentAccessPoint.getSSID()) == false)
				{
	                wCStateEvent = new ObtainIPAddrEvent(currentAccessPoint.clone());
	                notifyListener(wCStateEvent);
				}
                break;
            case LINK_AUTHENTICATING :
                wCStateEvent = new LinkAuthenticatingEvent(currentAccessPoint.clone());
                notifyListener(wCStateEvent);
                break;
            case LINK_DISCONNECTING :
                wCStateEvent = new LinkDisconnectingEvent(currentAccessPoint.clone());
                notifyListener(wCStateEvent);
                break;
            case LINK_DISCONNECTED :
            case LINK_FAILED :
            	// The timeout is removed first, so a disconnect never also produces a later
            	// timeout event.
            	cancelTimeout();
            	// Disconnected while obtaining an IP address, before the timeout fired.
            	if ((detailedState == EnumWifiNetworkDetailedState.LINK_OBTAINING_IPADDR)
            		&& (timedOut == false))
            	{
                	JsonLog.ConnectionLog.e("OM.WifiManager", "failed to obtain ip!");
                	notifyListener(new LinkIPFailedEvent(currentAccessPoint.clone()));
            	}

				// Only report the disconnect if a connecting or connected state was seen.
				if ((linkPending || connected) && ((isLollipopAnd8021x(currentAccessPoint)) == false))
				{
					JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "disconnected from",
																							currentAccessPoint.ssid,
																							currentAccessPoint.bssid });
					wCStateEvent = new LinkDisconnectedEvent(currentAccessPoint.clone());
					notifyListener(wCStateEvent);

					// The event is built from a clone before the record is cleared, so the
					// listener still receives the old SSID and BSSID.
					currentAccessPoint.clear();
					linkPending = false;
				}

                detailedState = EnumWifiNetworkDetailedState.LINK_IDLE;
				connected = false;
                break;
            case LINK_CONNECTING :
				if (isEmptySsid(currentAccessPoint.getSSID()) == false)
				{
	                wCStateEvent = new LinkConnectingEvent(currentAccessPoint.clone());
	                notifyListener(wCStateEvent);
	                linkPending = true;
				}
                break;
            case LINK_SCANNING :
            case VERIFYING_POOR_LINK :
            case UNKNOWN :
            	// Returning early skips the assignment at the end, so detailedState stays
            	// LINK_OBTAINING_IPADDR and a later disconnect or timeout is still reported as an
            	// IP failure.
            	if (detailedState == EnumWifiNetworkDetailedState.LINK_OBTAINING_IPADDR)
            	{
            		return; // ignore state changes while obtaining ip address
            	}
            	break;
            default:
                break;
        }
        // Stored after the switch so every case compares against the previous state.
        detailedState = ipassState;
    }

    /**
     * Update service state by querying {@link WifiInfo}.
     */
    private void updateConnectionInfo(String bssid, NetworkInfo info)
    {
        // Reconciles currentAccessPoint with the live connection: a different SSID starts a new
        // tracked attempt, the same SSID only refreshes BSSID, signal and hop data.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null)
        {
            JsonLog.ConnectionLog.e("OM.WifiManager", "getConnectionInfo() is null!");
            return;
        }

        String infoStr = wifiInfo.toString();
        // The MAC address is masked in the logged text only.
        if (wifiInfo.getMacAddress() != null)
        {
            infoStr = CoreUtil.obfuscateParam(infoStr, wifiInfo.getMacAddress().toString(), 1, true);
        }

        JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "Current Connection Info: ", infoStr });

        // A network id of -1 means the device is not on any saved network, so nothing is updated.
        if (wifiInfo.getNetworkId() != -1)
        {
            String ssid = StringUtils.null2Empty(wifiInfo.getSSID());
            String mBssid = StringUtils.null2Empty(wifiInfo.getBSSID());
            // When WifiInfo has no usable SSID but the supplicant reports COMPLETED, the SSID
            // comes from NetworkInfo extra info and the BSSID from the event.
            if (ssid.equals("<unknown ssid>") || ssid.isEmpty())
            {
                JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] {"SSID is <unknown ssid> or empty."});
                SupplicantState wifiState = wifiInfo.getSupplicantState();
                if (wifiState == SupplicantState.COMPLETED)
                {
                    if (info != null)
                    {
                        // Take the SSID from the network info when WifiInfo does not report one.
                        JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] {"current ssid:",
                                                                   info.getExtraInfo()});
                        ssid = StringUtils.null2Empty(info.getExtraInfo());
                        mBssid = StringUtils.null2Empty(bssid);
                    }
                }
            }
            int rssi = wifiInfo.getRssi();
            if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                // From API 17 the reported SSID is quoted, so quotes are stripped before comparing
                // with currentAccessPoint.ssid.
                ssid = WiFiNetwork.stripSsidQuotes(ssid);
            }
            if ((ssid != null) && (ssid.length() > 0) && (!ssid.equals("<unknown ssid>")))
            {
                // Example: currentAccessPoint.ssid "A" and live SSID "B" send LinkDisconnected for
                // A, then build a record for B, arm a new timeout and send LinkConnecting for B;
                // with an empty recorded SSID only the connecting part happens.
                if (!ssid.equals(currentAccessPoint.ssid))
                {
                    JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "connecting ssid changed,",
                    							"Previous:", currentAccessPoint.ssid,
                                                "Current:", ssid});
                    if (isEmptySsid(currentAccessPoint.ssid) == false)
                    {
                    	notifyListener(new LinkDisconnectedEvent(currentAccessPoint.clone()));
                    	linkPending = false;
                    	currentAccessPoint.clear();
                    }

					// The new record takes its security tag and type from the saved configuration
					// of the live network id.
					currentAccessPoint = new WiFiNetwork(ssid, "", getSecurityTag(), 0, 0.0, getCurrentSecurityType());
					currentAccessPoint.setBssid(mBssid);
                    currentAccessPoint.setSignal(rssi);
                    resetDetailedState();
                    startConnectTimeout(currentAccessPoint);
                    notifyListener(new LinkConnectingEvent(currentAccessPoint.clone()));
                    linkPending = true;
                }
                else
                {
                    // An empty or all-zero BSSID is not stored, so a valid earlier BSSID is kept.
                    if ((mBssid != null) && (mBssid.length() > 0)
                            && (!mBssid.equals("00:00:00:00:00:00")))
                    {
                        currentAccessPoint.setBssid(mBssid);

                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
                        {
                            // Only readings with a positive frequency and an RSSI above -127 are
                            // added as hop data, from API 21.
                            if ((wifiInfo.getFrequency() > 0) && (wifiInfo.getRssi() > -127))
                            {
                                currentAccessPoint.addHopOnAccessPoint(mBssid, wifiInfo.getRssi(), wifiInfo.getFrequency());
                            }
                        }
                    }
                    currentAccessPoint.setSignal(rssi);
                }
            }
        }
	}

	/**
	 * One single indirection to determine an empty SSID.
	 *
	 * @param ssid
	 * @return True if the given SSID is empty.
	 */
	private boolean isEmptySsid(String ssid)
	{
		return StringUtils.isNullOrEmpty(ssid);
	}

    /**
     * Describes the current Wi-Fi state for logging.
     */
    @Override
    public String toString()
    {
		// Builds a multi-line log summary; when connection info is unavailable the last line is
		// empty.
		String ext ="";
		WifiInfo info = wifiManager.getConnectionInfo();

		if (info == null)
		{
			JsonLog.ConnectionLog.e("OM.WifiManager", "getConnectionInfo() is null!");
		}
		else
		{
			ext = info.toString();
		}
		return ("### WiFiManager\nwifiState="
					+ getHumanReadableWifiState(wifiState) + "\ndetailedState="
					 + detailedState.toString() + "\n"
					 + "supState=" + supplicantState.toString() + "\n"
					+ ext + "\n");
    }

    public boolean updatekey(WiFiNetwork accessPt)
    {
        // Stores the key from accessPt: a new entry is added and enabled when none matches,
        // otherwise the key is written into the existing entry, and in both cases the
        // configuration list is saved.
        WifiConfiguration config = null;

        config = findConfig(accessPt.getSSID(), accessPt.getSecurity());

        if (config == null)
        {
            // Action 1 enables without saving; the save follows below for both branches.
            if (addConfiguration(accessPt, 1, null) == null)
            {
                JsonLog.ConnectionLog.e("OM.WifiManager", "Could not save configuration,"
                            + " call to addConfiguration failed.");
                return false;
            }
        }
        else
        {
            accessPt.updateWifiKey(context, config);

            if (wifiManager.updateNetwork(config) == -1)
            {
                JsonLog.ConnectionLog.e("OM.WifiManager", "Could not update configuration, call to WifiManager failed.");
                return false;
            }
        }

        if (saveConfig() == false)
        {
            JsonLog.ConnectionLog.e("OM.WifiManager", "Could not save configuration, call to WifiManager failed.");
            return false;
        }
        // The id is set to -2 and stays so when the re-lookup after saving finds no matching
        // entry.
        accessPt.setNetworkId(-2);
        config = findConfig(accessPt.getSSID(), accessPt.getSecurity());
        if (config != null)
        {
            accessPt.setNetworkId(config.networkId);
        }
        return true;
    }

    /**
     * Disables the saved configuration matching the given network.
     *
     * @param accessPt
     * @return True if the saved network was disabled successfully.
     */
    public boolean disableNetwork(WiFiNetwork accessPt)
    {
        // Returns false when no saved entry matches SSID and security, without calling the
        // platform.
        WifiConfiguration config = findConfig(accessPt.getSSID(), accessPt.getSecurity());
        if (config != null)
        {
            return wifiManager.disableNetwork(config.networkId);
        }
        return false;
    }

    /**
     * Call WifiManager.disconnect.
     *
     * @return True if the execution succeeded.
     */
    public boolean disconnect()
    {
        // This is the only method that synchronizes on this object, so it does not serialize the
        // other methods.
        synchronized (this)
        {
            return wifiManager.disconnect();

        }
    }

    /**
     * @param accessPt
     * @return
     */
    public boolean saveConfiguration(WiFiNetwork accessPt, Credentials cred)
    {

        // Replaces any saved entry for the network: delete removes every entry with this SSID,
        // whatever its security, before a fresh one is added.
        WifiConfiguration config = findConfig(accessPt.getSSID(), accessPt.getSecurity());
        if (config != null)
        {
            JsonLog.ConnectionLog.v("OM.WifiManager", "saveConfiguration. Found configured network "
                                    + describeConfig(config));
            delete(accessPt, false);
        }
        // Runs after the deletion, so a key held only by the deleted entry no longer counts; a
        // missing key sends WifiKeyRequiredEvent and returns true.
        if (isPskAvailable(accessPt) == false)
        {
            notifyListener(new WifiKeyRequiredEvent(accessPt));
            return true;
        }
        else
        {
            config = addConfiguration(accessPt, 0, cred);
            if (config == null)
            {
                JsonLog.ConnectionLog.e("OM.WifiManager", "saveConfiguration. Config is still null,"
                                          + " even after attempting to add configuration.");
                return false;
            }
        }
        // On API 23 and above this enable cannot fail, since it runs asynchronously.
        if (enableNetwork(accessPt, false) == false)
        {
            JsonLog.ConnectionLog.e("OM.WifiManager", "saveConfiguration. "
                                       + "Could not enable network ID ", accessPt.networkId);
            return false;
        }
        saveConfig();
        return true;
    }

    public WifiInfo getConnectionInfo()
    {
        return wifiManager.getConnectionInfo();
	}

    public DhcpInfo getDhcpInfo()
    {
        return wifiManager.getDhcpInfo();
    }

	/**
	 * Returns false whenever the radio is off. Otherwise it is true when the Wi-Fi NetworkInfo is
	 * connected or connecting, or within 10 seconds of the last connect(); e.g. a call 4 seconds
	 * after connect() returns true even if NetworkInfo says disconnected.
	 */
	@TargetApi(21)
	public boolean isConnectedOrConnecting()
	{
		boolean connected = false;

		if (wifiManager.isWifiEnabled())
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo	wifiInfo = null;

			if (connectivityManager != null)
			{
				if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.M)
				{
					// On API 23 and above the first network of Wi-Fi type among all networks is
					// used; below that the type-based lookup is used.
					for (Network net : connectivityManager.getAllNetworks()) {
						NetworkInfo networkInfo = connectivityManager.getNetworkInfo(net);

						if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
							wifiInfo = networkInfo;
							break;
						}
					}
				}
				else
				{
					wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				}

				connected = (wifiInfo != null) && wifiInfo.isConnectedOrConnecting();
			}

			connected = connected || ((System.currentTimeMillis() - connectStartTime) < 10000L);
		}

		return connected;
	}

	/**
	 * Call WifiManager.getConfiguredNetworks and return the results.
	 *
	 * @return <code>List&lt;WifiConfiguration&gt;</code> objects configured previously by android
	 *         devices. WifiConfiguration Object has all the details related to the AP like
	 *         SSID, BSSID, security type etc.
	 */
	public List<WifiConfiguration> getConfiguredAccessPt()
	{
		// Never returns null: a platform exception or null list becomes an empty list, so callers
		// can iterate without checks.
		List<WifiConfiguration> accessPts = null;

		try
		{
			accessPts = wifiManager.getConfiguredNetworks();
		}
		catch (Exception e)
		{
			JsonLog.ConnectionLog.e("OM.WifiManager", "Exception:", e.getMessage());
		}
		if (accessPts == null)
		{
			return new ArrayList<WifiConfiguration>();
		}
		return accessPts;
	}
    
    private String getCurrentSecurityType()
    {
        // Defaults to "Open", which is also the result when a WPA_PSK entry has neither RSN nor
        // WPA, or a NONE entry lacks the SHARED auth algorithm. WEP is detected here by auth
        // algorithm, whereas getSecurityFor uses group ciphers, so the two can label one entry
        // differently.
        String security = "Open";

        WifiInfo info = wifiManager.getConnectionInfo();

        if ((info != null) && (info.getNetworkId() != -1))
        {
            WifiConfiguration config = getConfigByNetworkId(info.getNetworkId());
            if (config != null)
            {
                if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
                {
                    if (config.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED))
                    {
                        security = "WEP";
                    }
                }
                else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
                {
                    if (config.allowedProtocols.get(WifiConfiguration.Protocol.RSN))
                    {
                        security = "WPA2";
                    }
                    else if (config.allowedProtocols.get(WifiConfiguration.Protocol.WPA))
                    {
                        security = "WPA";
                    }
                }
                else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP))
                {
                    security = "EAP";
                }
                else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
                {
                    security = "8021X";
                }
            }
        }
        return security;
    }

    private void onSupplicantDisconnected(int supErrorCode)
    {
		JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "Last Supplicant state:", supplicantState });
		// Classifies a supplicant disconnect from the state before it: after FOUR_WAY_HANDSHAKE on
		// a known non-802.1x network it is an invalid key, an authentication error on 802.1x is an
		// authentication failure, and otherwise only 802.1x on API 21 and above with a known SSID
		// reports a plain disconnect.
		boolean is8021x = (currentAccessPoint.nwRecord != null) && (currentAccessPoint.nwRecord.is8021X());

		if (supplicantState == EnumSupplicantState.FOUR_WAY_HANDSHAKE)
		{
			// Without a network record, or on 802.1x, a handshake disconnect is not treated as a
			// wrong key; returning here also leaves linkPending unchanged.
			if ((currentAccessPoint.nwRecord == null) || (is8021x == true))
			{
				return;
			}
			// A disconnect after the four-way handshake means a wrong key on non-8021x networks.
			notifyListener(new WifiKeyInvalidEvent(currentAccessPoint.clone()));
			cancelTimeout();
		}
		else if ((is8021x == true) && (supErrorCode ==
                 WifiManager.ERROR_AUTHENTICATING))
		{
			JsonLog.ConnectionLog.e("OM.WifiManager", "8021x authentication failed");
			notifyListener(new LinkAuthenticationFailed(currentAccessPoint.clone()));
			cancelTimeout();
		}
		else
		{
			if ((isLollipopAnd8021x(currentAccessPoint) == false) || isEmptySsid(currentAccessPoint.ssid))
			{
				// Non-802.1x disconnects are left to onNetworkStateChanged; returning here leaves
				// linkPending unchanged.
				return;
			}
	      	JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "disconnected from 8021x network - ",
																			currentAccessPoint.ssid,
																			currentAccessPoint.bssid
																			});
	      	notifyListener(new LinkDisconnectedEvent(currentAccessPoint.clone()));
	      	currentAccessPoint.clear();
		}
		// Reached only when one of the three branches reported an event.
		linkPending = false;
	}

    /**
     * Removes the saved network configuration matching the given network and saves the
     * configuration list.
     *
     * @return True of the network was removed successfully.
     */
    public boolean removeNetworkConfig(WiFiNetwork accessPt)
    {
        boolean result = false;
        // Only an entry matching both SSID and security is removed; returns false when none is
        // found.
        WifiConfiguration config = findConfig(accessPt.getSSID(), accessPt.getSecurity());
        if (config != null)
        {
            result = removeConfig(config);
        }
        else
        {
        	JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "no saved configuration found for ssid", accessPt.ssid });
        }
        return result;
    }

    /**
     * Will remove the currently active connection info from the supplicant configuration.
     *
     * @return
     */
    public boolean removeActiveNetworkConfig()
    {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null)
        {
            try
            {
                // getConfigByNetworkId returns null when the active id has no saved entry, and
                // removeConfig then returns false.
                return removeConfig(getConfigByNetworkId(info.getNetworkId()));
            }
            catch (Exception e)
            {
                JsonLog.ConnectionLog.e("OM.WifiManager", e.getMessage());
                if (!(info instanceof WifiInfo) && (info != null))
                {
                    JsonLog.ConnectionLog.e("OM.WifiManager", info.toString());
                }
                else if (info == null)
                {
                    JsonLog.ConnectionLog.e("OM.WifiManager", "info Object is null");
                }
            }
        }
        else
        {
        	JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "disconnect: getConnectionInfo() returned null" });
        }
        return false;
    }

    /**
     * Remove the saved configuration.
     *
     * @param config
     * @return
     */
    private boolean removeConfig(WifiConfiguration config)
    {
        // True only when both removal and save succeed; the save is attempted even when removal
        // failed.
        boolean disc = false;
        boolean savedConfig = false;
        if (config != null)
        {
            JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { String.format(
                                            "removeNetworkConfig WiFiNetwork %s (%d)", config.SSID,
                                            config.networkId) });

            disc = delete(config, false);

            JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { String.format(
                                            "removeNetworkConfig WiFiNetwork:"
                                                    + " removeNetwork returned %b %s (%d)", disc,
                                            config.SSID, config.networkId) });

            savedConfig = saveConfig();

            JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { String.format(
                                            "disconnect WiFiNetwork:"
                                                    + " saveConfiguration returned %b", savedConfig) });
        }

        return disc && savedConfig;
    }
    
    public boolean delete(WiFiNetwork accessPt, boolean overrideIfPaired)
    {
        // Removes every saved entry whose SSID matches, whatever its security. result holds only
        // the last match's outcome and stays true with no matches, e.g. first removal failing and
        // second succeeding gives true if the save succeeds.
        boolean result = true;
        List<WifiConfiguration> configList = getConfiguredAccessPt();
        for (WifiConfiguration config : configList)
        {
            if (matchesConfig(config, accessPt.getSSID()))
            {
                JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "Found configured accessPt - "
                                                            + config.SSID });
                result = delete(config, overrideIfPaired);

                if (result)
                {
                    JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] {String.format(
                                                    "Removed network ID %d %s",
                                                    config.networkId, config.SSID) });
                }
                else
                {
                    JsonLog.ConnectionLog.e("OM.WifiManager", new Object[] {String.format(
                                                    "FAILED TO REMOVE NETWORK ID %d %s",
                                                    config.networkId, config.SSID) });
                }
            }
        }
        // The list is saved even when nothing matched or a removal failed.
        boolean savedConfig = wifiManager.saveConfiguration();

        JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "Removed Config = " + result
                                                    + " ,Saved Config = " + savedConfig });
        return savedConfig && result;
    }
    
    public boolean delete(WifiConfiguration config, boolean overrideIfPaired)
    {
		// Removal is allowed with no policy, with overrideIfPaired, or when the policy permits
		// this SSID and BSSID; a refusal returns false without calling the platform.
		boolean ok = (configPolicy == null) || overrideIfPaired || configPolicy.canRemoveNetworkConfig(WiFiNetwork.stripSsidQuotes(config.SSID), config.BSSID);

		boolean netRemoved = false;

		try
		{
			if(ok && wifiManager.removeNetwork(config.networkId))
			{
				netRemoved = true;
			}
		}
		catch(NullPointerException e)
		{
			JsonLog.ConnectionLog.e("OM.WifiManager", "Exception : "+e.getMessage());
		}

		return netRemoved;
	}

    /**
     * Update the connect priority of the saved config.
     *
     * @return True if the network was updated.
     */
    private boolean updatePriority(WiFiNetwork accessPt)
    {
        // Finds the first matching entry that is not disabled and has a non-negative priority and
        // uses its priority plus one, otherwise 0; e.g. an entry at priority 5 gives 6.
        int priority = 0;
        List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();

        if (configList != null)
        {
            for (WifiConfiguration config : configList)
            {
                if ((config.status != WifiConfiguration.Status.DISABLED) && (config.priority >= 0)
                        && (matchesConfig(config, accessPt.getSSID())))
                {
                    priority = config.priority + 1;
                    break;
                }
            }

            // The update carries only the network id and the new priority.
            WifiConfiguration newConfig = new WifiConfiguration();
            newConfig.networkId = accessPt.networkId;
            newConfig.priority = priority;

            int netId = wifiManager.updateNetwork(newConfig);

            // cachedConfig must be non-null here; connect() sets it before calling. It receives
            // netId even when that is -1.
            cachedConfig.networkId = netId;
            cachedConfig.priority = priority;

            if (netId == -1)
            {
                JsonLog.ConnectionLog.e("OM.WifiManager", String.format(
                                                "FAILED TO UPDATE NETWORK ID %d TO WITH PRIORITY %d",
                                                newConfig.networkId, newConfig.priority));
                accessPt.networkId = newConfig.networkId;
                return false;
            }
        }
        // Also returns true when the platform list is null, in which case nothing is updated.
        return true;
    }

    private String describeConfig(WifiConfiguration config)
    {
        // Formats id, SSID, BSSID, priority and status; a status index beyond the platform's name
        // table is printed as a number.
        StringBuilder builder = new StringBuilder().append("ID: ").append(config.networkId).append(" SSID: ")
                .append(config.SSID).append(" BSSID: ").append(config.BSSID).append(" PRIO: ")
                .append(config.priority).append(" STATUS: ");
        int status = config.status;
        String[] statusNames = WifiConfiguration.Status.strings;
        return builder.append(status < statusNames.length ? (Object) statusNames[status] : (Object) Integer.valueOf(status))
                .toString();
    }

    /**
     * Runs on the Looper thread of timeoutHandler. It only reports: an attempt stuck in
     * LINK_OBTAINING_IPADDR is an IP failure, any other state is an association failure. It leaves
     * linkPending and connected as they are.
     */
    private class TimeoutHandler extends Handler
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
            if (msg.what == CONNECT_TIMEOUT)
            {
            	WifiLinkEvent wEvent;
            	if (detailedState != EnumWifiNetworkDetailedState.LINK_OBTAINING_IPADDR)
            	{
                	JsonLog.ConnectionLog.e("OM.WifiManager", "timeout, failed to associate!");
                	wEvent = new LinkAssociationFailedEvent(currentAccessPoint.clone());
            	}
            	else
            	{
                	JsonLog.ConnectionLog.e("OM.WifiManager", "timeout, failed to obtain ip!");
                	wEvent = new LinkIPFailedEvent(currentAccessPoint.clone());
            	}
                notifyListener(wEvent);
                timedOut = true;
            }
    	}
    }

	/**
	 * Message code for the pending timeout, distinct from the CONNECTION_TIMEOUT duration.
	 */
	private static final int CONNECT_TIMEOUT = 2;

    private void startConnectTimeout(WiFiNetwork accessPt)
    {
    	// Cancelling first keeps at most one timeout message pending.
    	cancelTimeout();

    	// 30 seconds by default, 60 seconds for 802.1x networks from the directory.
    	long delay = CONNECTION_TIMEOUT;
    	if ((accessPt.nwRecord != null) &&
    		((accessPt.nwRecord.getSource() == IpassNwRecord.Source.DIRECTORY) && (accessPt.nwRecord.is8021X())))
    	{
			delay = DIRECTORY_8021x_TIMEOUT;
    	}

		timeoutHandler.sendEmptyMessageDelayed(CONNECT_TIMEOUT, delay);
        timedOut = false;
    }

    private void cancelTimeout()
    {
		// Does nothing when no timeout is pending.
		if (timeoutHandler.hasMessages(CONNECT_TIMEOUT))
		{
			JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { "remove timeout message" });
			timeoutHandler.removeMessages(CONNECT_TIMEOUT);
		}
    }

    /**
     * Save {@link WifiConfiguration}s.
     *
     * @return
     */
    private boolean saveConfig()
    {
        // Persists the platform's configuration list; the result is ignored in connect() and
        // saveConfiguration().
        return wifiManager.saveConfiguration();
    }

    private void resetDetailedState()
    {
    	detailedState = EnumWifiNetworkDetailedState.LINK_IDLE;
    }

    private boolean isDisconnectState(EnumWifiNetworkDetailedState detailState)
    {
    	// LINK_DISCONNECTING, LINK_DISCONNECTED and LINK_FAILED count as going down; they skip the
    	// connection-info refresh.
    	boolean isDisconnect = false;

    	switch (detailState)
    	{
    		case LINK_DISCONNECTING:
    		case LINK_DISCONNECTED:
    		case LINK_FAILED:
    			isDisconnect = true;
    			break;
    		default:
    			isDisconnect = false;
    	}

    	return isDisconnect;
    }

    /**
     * Change a number representing a wifi state to a human readable one for logging purposes.
     *
     * @param state a numeric constant representing a Wi-Fi state.
     * @return Wi-fi state in human readable format.
     */
    public static String getHumanReadableWifiState(int state)
    {
        // Unknown codes map to a generic label instead of throwing.
        switch (state)
        {
            case WifiManager.WIFI_STATE_DISABLING :
                return "WIFI_STATE_DISABLING";
            case WifiManager.WIFI_STATE_DISABLED :
                return "WIFI_STATE_DISABLED";
            case WifiManager.WIFI_STATE_ENABLING :
                return "WIFI_STATE_ENABLING";
            case WifiManager.WIFI_STATE_ENABLED :
                return "WIFI_STATE_ENABLED";
            case WifiManager.WIFI_STATE_UNKNOWN :
                return "WIFI_STATE_UNKNOWN";
            default :
                return "Some other state!";
        }
    }

    private final static int         CONNECTION_TIMEOUT = 30 * 1000;

    //1-min timeout for 8021x based connections of directory networks
    private final static int         DIRECTORY_8021x_TIMEOUT = 60 * 1000;

    /**
     * Inner class that uses the outer wifiManager, so locks can only be made after the outer
     * constructor has run.
     */
    public class WifiLockManager
    {
        private WifiManager.WifiLock wifiLock;

        public WifiLockManager(int mode)
        {
            // A null lock makes acquire and release return false.
            wifiLock = wifiManager.createWifiLock(mode, "OM.WifiLockManager");
        }

        /**
         * Acquire WifiLock.
         *
         * @return Indicates if the lock is acquired
         */
        public boolean acquire()
        {
            boolean lockAcquired = false;

            if (wifiLock != null)
            {

                JsonLog.ConnectionLog.i("OM.WifiLockManager", new Object[]
                { "Lock :" + wifiLock.toString() });

                // Acquiring only when not held keeps a second acquire() from stacking a second
                // hold on the platform lock, which is reference-counted by default.
                if (!wifiLock.isHeld())
                {

                    JsonLog.ConnectionLog.i("OM.WifiLockManager", new Object[]
                    { "Acquiring lock" });

                    wifiLock.acquire();
                }

                // Reports the lock's actual held state after the attempt, not just whether acquire
                // was called.
                lockAcquired = wifiLock.isHeld();
            }

            JsonLog.ConnectionLog.i("OM.WifiLockManager", new Object[]
            { "Lock Acquired? " + lockAcquired });

            return lockAcquired;
        }

        /**
         * Release WifiLock.
         *
         * @return Indicates if the lock is released
         */
        public boolean release()
        {
            boolean lockReleased = false;

            if (wifiLock != null)
            {

                JsonLog.ConnectionLog.i("OM.WifiLockManager", new Object[]
                { "Lock :" + wifiLock.toString() });

                // Releases only a held lock, so repeated release() calls do not call release on an
                // unheld lock.
                if (wifiLock.isHeld())
                {
                    JsonLog.ConnectionLog.i("OM.WifiLockManager", new Object[]
                    { "Releasing lock" });

                    wifiLock.release();
                }

                lockReleased = !wifiLock.isHeld();
            }

            JsonLog.ConnectionLog.i("OM.WifiLockManager", new Object[]
            { "Lock Released? " + lockReleased });

            return lockReleased;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
    	// Logs the instance's hash code when it is collected, matching the constructor log.
    	super.finalize();
    	JsonLog.ConnectionLog.i("OM.WifiManager", new Object[] { String.format("finalize %d", hashCode()) });
    }

    private void notifyAssociationFailed(WiFiNetwork network)
    {
    	// Always called with a clone of currentAccessPoint in this class.
    	notifyListener(new LinkAssociationFailedEvent(network));
    }

    private void notifyListener(WifiLinkEvent wEvent)
    {
    	// Delivers synchronously on the caller's thread; a null event is logged and dropped, and a
    	// null listener drops every event.
    	if (wEvent == null)
    	{
    		JsonLog.ConnectionLog.e("OM.WifiManager", "error... received null WifiStateEvent");
    		return;
    	}

    	if (listener != null)
    	{
    		listener.onWifiLinkNotification(wEvent);
    	}
    }

    /**
     * Package-private callback through which every link event of this class is delivered.
     */
    interface WifiLinkListener
    {
        void onWifiLinkNotification(WifiLinkEvent link);
    }
}
