/*
 * Assesses nearby Wi-Fi networks against the Themis server on a dedicated event thread: batches
 * come in through postProcessNetworks as NetworksEvent, and assessOmNetworks answers what it can
 * from CacheManager and posts the rest as a NewNetworksFoundEvent. On the handler thread,
 * sendApRequest then picks REST over Wi-Fi, or DNS first with REST over non-roaming mobile data as
 * fallback. DNS replies come back through DnsResponseReceiver, which broadcasts the responses or
 * reposts the whole query as a DnsRequestFailedEvent for a REST retry. Single-network lookups from
 * FindStatusReceiver run on their own thread with a private DnsQueryHandler. Expiry and last-call
 * timestamps kept in ApplicationPrefs gate every DNS and REST request, and kronosState holds the
 * last state reported by a successful query.
 */
package com.sollevel.themis;

import android.content.Context;
import android.location.Location;

import com.sollevel.conn.Connection;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMFindThemisStatusEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.osplugin.location.LocationHelper;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.cellular.CellularNetwork;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.CellularNetworkScanner;
import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.themis.db.CacheManager;
import com.sollevel.themis.dns.APQueryResponseProcessor;
import com.sollevel.themis.dns.DnsQueryHandler;
import com.sollevel.themis.probe.ThemisProbeManager;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.EventHandlerThread;
import com.sollevel.util.Logger;
import com.sollevel.util.NamedThread;
import com.sollevel.util.StringUtils;
import app.event.EventCenter;
import app.network2.NetworkService;
import app.network2.OMNetwork;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/*
 * ThemisHandler - Works as main handler for processing networks, assessing them 
 *                (by DNS or REST), updating scan results, launching new probes etc.
 */
public class ThemisHandler extends EventHandlerThread
{
	private final static String LOG_TAG = "OM.ThemisHandler";
	
	/**
	 * Number of consecutive assessments that must end in the "cannot process at start, can process
	 * at end" branch before the saved pending networks are re-posted; the counter is compared with
	 * == after each increment.
	 */
	private static int MAX_NOT_PROCESSED = 3;
	/**
	 * Minimum percentage of a network's BSSIDs that must also appear in a pending entry. Integer
	 * percentages are used, so 3 of 5 (60) passes and 2 of 5 (40) fails.
	 */
	private static int MATCH_PERCENT_THRESHOLD = 60;
	/**
	 * While this is null, every is*Disabled check returns false, so cache, DNS and REST all stay
	 * enabled.
	 */
	private static ThemisFeatureGate featureGate;
	
	/**
	 * Shared handler for batch DNS queries; its replies go to dnsResponseListener. Single-network
	 * lookups build their own handler instead.
	 */
	private DnsQueryHandler dnsProcessor = null;
	private DnsResponseReceiver dnsResponseListener;
	private ProvisionEventReceiver provisionReceiver;
	private PolicyLoadedReceiver policyReceiver;
	private ConnectionProgressReceiver connectionProgressReceiver;
	private FindStatusReceiver findStatusReceiver;
	private CacheManager cacheManager;
	private ThemisProbeManager probe;
	private ThemisRestHelper restClient;
	private ApplicationPrefs prefs;	
	/**
	 * Replaced by the Kronos state of each successful DNS batch or single-network lookup.
	 */
	private EnumKronosState kronosState = EnumKronosState.use;
	/**
	 * Counts assessments in which processing became possible only after the network loop had
	 * started. It is reset to 0 whenever a batch is posted, rejected, or the maximum is reached.
	 */
	private int notProcessedCount;
	/**
	 * The batch saved when notProcessedCount first becomes 1; later batches are matched against it
	 * by SSID and BSSID overlap.
	 */
	private ArrayList<AccessPointInfo> pendingNetworks;
	private CellularNetworkScanner cellularInfoProvider;
	
	private Context context;
	
	/**
	 * Wires the REST, cache and DNS helpers to this handler and subscribes the find-status,
	 * connection-progress, provision and policy receivers to EventCenter.
	 */
	public ThemisHandler(Context context)
	{
		super(LOG_TAG);
		this.start();
        
		this.context = context;
		restClient = new ThemisRestHelper(context, this);
		cacheManager = new CacheManager(context, this);
		dnsResponseListener = new DnsResponseReceiver(); 

		dnsProcessor = new DnsQueryHandler(context, this, dnsResponseListener);
		prefs = ApplicationPrefs.getInstance(context);
		
		connectionProgressReceiver = new ConnectionProgressReceiver();
		
		findStatusReceiver = new FindStatusReceiver();
		EventCenter.getInstance().subscribe(OMFindThemisStatusEvent.class, findStatusReceiver);
		EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionProgressReceiver);

		provisionReceiver = new ProvisionEventReceiver();
        EventCenter.getInstance().subscribe(OMProvisionEvent.class, provisionReceiver);
        cellularInfoProvider = new CellularNetworkScanner(context);
        
        policyReceiver = new PolicyLoadedReceiver();
        EventCenter.getInstance().subscribe(OMPolicyLoadedEvent.class, policyReceiver);
	}
	
	/**
	 * Receives the result of a DNS batch query sent through dnsProcessor and converts it into
	 * broadcasts, or into a retry when parts of it were not answered.
	 */
	private class DnsResponseReceiver implements APQueryResponseProcessor.ResponseListener
	{	
	   public DnsResponseReceiver()
	   {
		   	
	   }

		@Override
		public void onResponseProcessingCompleted(NetworkQuery request, int ttlSeconds)
		{
			// One unanswered request sends the whole query back to the handler thread, where
			// handleDnsRequestFailed tries REST over mobile data or reports failure with code -1.
			if (request.isAnyPending())
			{
				postEvent(new DnsRequestFailedEvent(request));
			}
			else
			{
				setKronosState(request.getKronosState());
				OMThemisFindAPResponseEvent responseEvent = new OMThemisFindAPResponseEvent(request.getSucceededAPRequestList(),
						request.getSucceededAPResponseList(), HttpURLConnection.HTTP_OK,
						request.getDnsQueryTime(), 0, request.getQueryStartTime(),
						request.getQueryEndTime());
				
				EventCenter.getInstance().broadcast(responseEvent);
				
				// Cellular responses get their own broadcast, and only when at least one cellular
				// lookup succeeded.
				if (request.hasSuccessfulCNResponses())
				{
					OMThemisFindCNResponseEvent omFindCNResponseEvent = 
												new OMThemisFindCNResponseEvent(request.getSucceededCNRequestList(),
												request.getSucceededCNResponseList(), HttpURLConnection.HTTP_OK);
					EventCenter.getInstance().broadcast(omFindCNResponseEvent);
				}
			}
			
			if (ttlSeconds > 0) {
				Logger.info(LOG_TAG, "DnsResponseReceiver: Received ttmlSeconds of : ", ttlSeconds, " seconds");
			}
			
			// A TTL of 0 clears the DNS expiry so the next DNS query is not held back. A positive
			// TTL sets the expiry to the last DNS call time plus the TTL in milliseconds, for
			// example 1,000,000 + 30 × 1000 = 1,030,000. A negative TTL leaves the stored expiry
			// unchanged.
			if (ttlSeconds == 0)
			{				
      	prefs.setThemisTtml("ThemisDnsAPQueryTtml", 0);
			}
			else if (ttlSeconds > 0)
			{
				long lastCallTime = prefs.getThemisLastCallTime("ThemisDnsAPQueryLastCallTime");
			   prefs.setThemisTtml("ThemisDnsAPQueryTtml", lastCallTime + ttlSeconds*1000);		
			}
			
		}
	}
	
	/**
	 * Prunes old cache records after a profile update, so responses cached under the previous
	 * profile are not kept indefinitely.
	 */
	private class ProvisionEventReceiver extends OMEventReceiver<OMProvisionEvent>
    {
		
		public ProvisionEventReceiver()
		{
			
		}
		
        public void onEvent(OMProvisionEvent event)
        {
            ProvisionManager.ProvisionOperationState operationState = event.getOperationState();
            ProvisionManager.ProvisionResult result = event.getResult();
            boolean isStartUp = event.isStartUp();
            // only for a completed, successful provision that did not happen at start-up
            if (operationState == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED && result == ProvisionManager.ProvisionResult.SUCCESS &&  ! isStartUp)
            {
                Logger.info(LOG_TAG, "Profile updated. Reset cached response expiry time");
                cacheManager.deleteRecordsOlderThan30Days();
            }
        }
    }
	
	/**
	 * Decides on each policy load whether the probe manager should exist. An existing probe is
	 * torn down only when the device becomes excluded; otherwise it is kept. A new probe is
	 * created only when none exists, prefs allow probing and the device is not excluded.
	 */
	private class PolicyLoadedReceiver extends OMEventReceiver<OMPolicyLoadedEvent>
    {
        public PolicyLoadedReceiver()
        {
            
        }
        
        public void onEvent(OMPolicyLoadedEvent event)
        {
            if(probe != null)
            {
                if(ThemisUtil.isProbeExcludedDevice())
                {
                    probe.uninitialize();
                    probe = null;
                    return;
                }
                else
                {
                    return;
                }
            }
            else if(!prefs.allowThemisProbe())
            {
                Logger.error(LOG_TAG, "ThemisProbe not allowed by configuration");
                return;
            }
            else if(ThemisUtil.isProbeExcludedDevice())
            {
                Logger.error(LOG_TAG, "ThemisProbe is disabled through policy");   
                return;
            }
            
            Logger.info(LOG_TAG, "Loading ThemisProbe");
            probe = new ThemisProbeManager(context, cacheManager);
        }
    }
	
	/**
	 * Feeds Wi-Fi connection outcomes back into the cache: a plain connect promotes a network that
	 * is not user-probed, a successful login extends the TTL of a user-probed SSID, and a failed
	 * login with one of the three listed status codes demotes the SSID. Any other status, and
	 * non-Wi-Fi connections, change nothing.
	 */
	private class ConnectionProgressReceiver extends OMEventReceiver<OMConnectionProgressEvent>
	{
		
		public ConnectionProgressReceiver()
		{
			
		}

		@Override
		public void onEvent(OMConnectionProgressEvent event)
		{
			if (event == null || event.getStatus() == null || event.getNetwork() == null)
				return;
			
			Connection conn = event.getNetwork();
			if (conn.getNetworkType() != EnumOMNetworkType.WIFI)
				return;
			
			// The cast is guarded by the network-type check above.
			WiFiNetwork network = (WiFiNetwork) conn;
			switch (event.getStatus())
			{
				case CONNECTED:
					if (!network.isUserProbeEnabled())
						cacheManager.upgradeSuccessfullyConnectedNetwork(network);
					break;
				case LOGIN_SUCCESS:
					if (network.isUserProbeEnabled())
					{
						Logger.info(LOG_TAG, "Upgrading TTL for user-probed connection");
						cacheManager.upgradeSuccessfulTtl(network.getSSID());
					}
					break;
				case LOGIN_FAILED:
					int statusCode = event.getStatusCode();
					if (statusCode == 17103 || 
							statusCode == 17105 ||
							statusCode == 18100)
						cacheManager.downgradeFailedNetwork(network.getSSID());
					break;
			}
			
		}
		
	}
	
	/**
	 * Answers a request for one network's Themis status. A cached response is used first;
	 * otherwise the network's associated BSSIDs are queried on a background thread. Every early
	 * exit broadcasts a false result so the requester is not left waiting.
	 */
	private class FindStatusReceiver extends OMEventReceiver<OMFindThemisStatusEvent>
	{
		public FindStatusReceiver()
		{
			
		}

		@Override
		public void onEvent(OMFindThemisStatusEvent event)
		{
			final WiFiNetwork network = event.getNetwork();
			Logger.info(LOG_TAG, "Finding themis status for ", network.getSSID());
			
			NetworkService network_service = NetworkService.getInstance(context);
			OMNetwork omNetwork = network_service.getOMNetwork(network.ssid);
			ThemisAPResponse cacheResponse;
			// Cache lookups respect expiry here (false). A hit is broadcast both as a positive
			// status result and as an AP response event with no request list and zero timings.
			if (omNetwork != null && !isCacheDisabled())
			{
				if ((cacheResponse = cacheManager.getResponse(omNetwork, false)) != null)
				{
					network.setThemisNetworksResponse(context, cacheResponse);
					EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, true));
					ArrayList<ThemisAPResponse> cached = new ArrayList<ThemisAPResponse>();
					cached.add(cacheResponse);
					OMThemisFindAPResponseEvent dnsResponseEvent = new OMThemisFindAPResponseEvent(null,
							cached, HttpURLConnection.HTTP_OK,
							0, 0, 0, 0);
					EventCenter.getInstance().broadcast(dnsResponseEvent);
					return;
				}
			}
			
			// No query is attempted unless the app is activated and the device is associated or
			// online.
			if (!canProcessNetworks())
			{
				EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, false));
				return;
			}
			
			AccessPointInfo findRequest = new AccessPointInfo();
			findRequest.ssid = network.ssid;

			List<String> bssids = network_service.getAssociatedBSSIDs(findRequest.ssid);
			for (String b : bssids) {
				// Each associated BSSID is normalised by stripBssid before being added.
				String bssid = network.stripBssid(b);
				if (!StringUtils.isNullOrEmpty(bssid)) {		// skip adding to the list if BSSID is null/empty
					findRequest.bssids.add(bssid);
				}
			}
			findRequest.open = !network.hasSecurity();
			
			// A network with no usable BSSID cannot be queried, so the lookup ends with a false
			// result.
			if (findRequest.bssids.size() == 0) {
				EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, false));
				return;
			}

			ArrayList<AccessPointInfo> requests = new ArrayList<AccessPointInfo>();
			requests.add(findRequest);
			
			NetworkQuery query = new NetworkQuery();
			query.setPendingAPRequestList(requests);
			query.setLocation(getCurrentLocation());
			// A fresh DnsQueryHandler whose listener routes the answer to handleFindResult for
			// this one network, instead of the batch path in DnsResponseReceiver.
			DnsQueryHandler proc = new DnsQueryHandler(ThemisHandler.this.context, ThemisHandler.this,
					new APQueryResponseProcessor.ResponseListener() {
						@Override
						public void onResponseProcessingCompleted(NetworkQuery result, int ttlSeconds)
						{
							handleFindResult(network, result);
						}
			});
			queryThemisForNetwork(network, query, proc);
		}
		
		/**
		 * Applies a lookup result to the network. On success the network's ranking status is set
		 * to 2 and only the first AP response is applied and cached. Cache-sourced or unusable
		 * responses are not re-cached, as updateCache filters them. Any failure broadcasts a false
		 * status result.
		 */
		private void handleFindResult(WiFiNetwork network, NetworkQuery result)
		{
			if (result.hasSuccessfulResponses())
			{
				ArrayList<ThemisAPResponse> responses = result.getSucceededAPResponseList();
				// update the themis response in the network object
				network.setThemisRankingStatus(2);
				// only the first response is used
				ThemisAPResponse ro = responses.get(0);
				network.setThemisNetworksResponse(ThemisHandler.this.context, ro);
				ThemisHandler.this.updateCache(network, responses.get(0));
				EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, true));
				
				OMThemisFindAPResponseEvent dnsResponseEvent = new OMThemisFindAPResponseEvent(result.getSucceededAPRequestList(),
						result.getSucceededAPResponseList(), HttpURLConnection.HTTP_OK,
						result.getDnsQueryTime(), 0, result.getQueryStartTime(),
						result.getQueryEndTime());
				EventCenter.getInstance().broadcast(dnsResponseEvent);
				setKronosState(result.getKronosState());
			}
			else
			{
				EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, false));
			}
		}
	}

	// Switches between REST and DNS to query the server about available networks
	private void queryThemisForNetwork(final WiFiNetwork network, final NetworkQuery query,
			final DnsQueryHandler dnsQueryHandler)
	{
		// Runs on a new NamedThread so network I/O does not block the caller's event delivery.
		// REST is used when mobile data is connected and not roaming; otherwise DNS is tried, and
		// only a DNS request that was not sent produces a false status broadcast from here.
		Runnable queryThread = new Runnable() {
			@Override
			public void run() {
				ConnectionManagerSM connMgr = ConnectionManagerSM.getInstance(context);
				if (connMgr.isMdsConnected() && !connMgr.isMdsRoaming()) {
					sendRestRequest(query, true, connMgr.isAssociated());
				} else if (!sendDnsRequest(dnsQueryHandler, query, dnsQueryHandler.responseProcessor)) {
					EventCenter.getInstance().broadcast(new OMFindThemisStatusResultEvent(network, false));
				}
			}
		};
		
		NamedThread t = new NamedThread(queryThread);
		t.start();
	}
	
	/**
	 * Builds a NetworkQuery from a posted batch, with the AP list, the last known location and the
	 * cellular holders, and hands it to sendApRequest. Empty or null AP lists are only logged.
	 */
	private void handleNewNetworksEvent(NewNetworksFoundEvent newNetworksEvent)
	{
		if (newNetworksEvent != null)
		{
			ArrayList<AccessPointInfo> networksList = newNetworksEvent.getNetworkList();
			if (!isEmptyNetworkList(networksList))
			{
				NetworkQuery request = new NetworkQuery();
				request.setPendingAPRequestList(networksList);
				request.setLocation(getCurrentLocation());
				ArrayList<CellularNetworkHolder> pendingCNRequests  = newNetworksEvent.getCNsList();
				request.setPendingCNRequestList(pendingCNRequests);
				sendApRequest(request);
			}
			else
			{
				Logger.info(LOG_TAG, "no networks to process");
			}
		}
	}
	
	/**
	 * Entry point on the handler thread for batches posted through postProcessNetworks; null or
	 * empty lists are only logged.
	 */
	private void handleNetworksEvent(NetworksEvent networksEvent)
	{
		if (networksEvent != null)
		{
			ArrayList<OMNetwork> networksList = networksEvent.getNetworkList();
			if (networksList != null && networksList.size() > 0)
			{
				assessOmNetworks(networksList);
			}
			else
			{
				Logger.info(LOG_TAG, "no networks to process");
			}
		}
	}
	
	/**
	 * Chooses the transport for a batch. A connected Wi-Fi uses REST with both flags false.
	 * Otherwise, if associated or on mobile data, DNS is tried first; if DNS was not sent, REST
	 * over non-roaming mobile data is used, and failing that an event with code -1 and no
	 * responses is broadcast. With none of these connections, nothing is sent or broadcast.
	 */
	private void sendApRequest(NetworkQuery request)
	{
		if (request != null)
		{
			ConnectionManagerSM connMgr = ConnectionManagerSM.getInstance(context);
			
			if (connMgr.isWifiConnected())
			{
				sendRestRequest(request, false, false);
			}
			else if (connMgr.isAssociated() || connMgr.isMdsConnected())
			{
				if (!sendDnsRequest(dnsProcessor, request, dnsProcessor.responseProcessor))
				{
					// if mobile data is not roaming, then it's okay to use REST over it
					if (!connMgr.isMdsRoaming() && connMgr.isMdsConnected()) {
						sendRestRequest(request, true, connMgr.isAssociated());
					} else {
						OMThemisFindAPResponseEvent dnsResponseEvent = new OMThemisFindAPResponseEvent(request.getPendingAPRequestList(),
								null, -1,
								request.getDnsQueryTime(), 0, 0, 0);
						EventCenter.getInstance().broadcast(dnsResponseEvent);
					}
				}
			}
		}
	}
	
	/**
	 * Returns false without sending when no response processor is given, when the current time
	 * does not pass the DNS query and key-exchange expiries as judged by ThemisUtil.isAboveBoth,
	 * or when DNS is disabled. Otherwise it returns whatever the handler reports.
	 */
	private boolean sendDnsRequest(DnsQueryHandler dnsQueryHandler,
			NetworkQuery request, APQueryResponseProcessor responseProcessor)
	{
		long curTime = System.currentTimeMillis();
		long dnsTtml = prefs.getThemisTtml("ThemisDnsAPQueryTtml");
		long dnsKeyExchTtml = prefs.getThemisTtml("ThemisDnsKeyExchangeTtml");
		
		if (responseProcessor != null && ThemisUtil.isAboveBoth(curTime, dnsTtml, dnsKeyExchTtml) && !isDnsDisabled() )
		{			
			Logger.debug(LOG_TAG, "processNewNetworks via dns called for networks= " , request.getPendingAPRequestListString());
			// Recorded before sending; DnsResponseReceiver adds the returned TTL to this time to
			// compute the next allowed DNS query.
			prefs.setThemisLastCallTime("ThemisDnsAPQueryLastCallTime", curTime);
			return dnsQueryHandler.processNewNetworks(request, responseProcessor);
		}
		return false;
	}
	
	/**
	 * Sends through the REST helper unless the REST query and key-exchange expiries have not been
	 * passed, REST is disabled, or back-off is active. Any of these blocks broadcasts a failure
	 * event with code -1 for the pending APs. over_mds and over_wifi are passed through unchanged
	 * to the REST helper.
	 */
	private void sendRestRequest(NetworkQuery request, boolean over_mds, boolean over_wifi)
	{
		long curTime = System.currentTimeMillis();
		long restTtml = prefs.getThemisTtml("ThemisRestAPQueryTtml");
		long restKeyExchTtml = prefs.getThemisTtml("ThemisRestKeyExchangeTtml");
		boolean isBackOff = restClient.isBackOffActive();

		if (ThemisUtil.isAboveBoth(curTime, restTtml, restKeyExchTtml) && !isRestDisabled() && !isBackOff)
		{
			prefs.setThemisLastCallTime("ThemisRestAPQueryLastCallTime", System.currentTimeMillis());
			restClient.processNewNetworks(request, over_mds, over_wifi);
		}
		else
		{
			OMThemisFindAPResponseEvent dnsResponseEvent = new OMThemisFindAPResponseEvent(request.getPendingAPRequestList(),
					null, -1,
					request.getDnsQueryTime(), 0, 0, 0);
			EventCenter.getInstance().broadcast(dnsResponseEvent);			
		}
	}
	
	private boolean isEmptyNetworkList(ArrayList<AccessPointInfo> list)
	{
		return (list == null || list.size() <= 0);
	}
	
	/**
	 * Base event carrying an AP request list and cellular holders; subclasses fill both fields.
	 */
	class ThemisNetworksEvent extends EventHandlerThread.Event
	{
		protected ArrayList<AccessPointInfo> networks;
		protected ArrayList<CellularNetworkHolder> cnRequests;

		protected ThemisNetworksEvent(String name)
		{
			super(name);
			
		}

		public ArrayList<CellularNetworkHolder> getCNsList()
		{
			return cnRequests;
		}
		
		public ArrayList<AccessPointInfo> getNetworkList()
		{
			return networks;
		}
	}
	
	/**
	 * Carries a batch of OMNetworks from postProcessNetworks to the handler thread.
	 */
	class NetworksEvent extends EventHandlerThread.Event
	{
		protected ArrayList<OMNetwork> omNetworks;
		
		public NetworksEvent(ArrayList<OMNetwork> networks)
		{
			super("OMNetworksEvent");
			omNetworks = networks;
		}
		
		public ArrayList<OMNetwork> getNetworkList()
		{
			return omNetworks;
		}
	}
	
	// Marks the networks as being processed and posts them together with the uncached cellular networks
	private void markAndPostNewNetworks(ArrayList<AccessPointInfo> networks)
	{		
		for(AccessPointInfo sInfo: networks)
		{
			// Mark this network as being processed by themis
	    	NetworkService.getInstance(context).setThemisRankingStatus(sInfo.ssid, 1);
		}
		
		ArrayList<CellularNetworkHolder> handlers = createHandler();
    	Logger.info(LOG_TAG, "New networks for processing " + AccessPointInfo.getLogString(networks));
		postNewNetworksFound(networks, handlers);
	}
	
	// cellular networks that have no cached response
	private ArrayList<CellularNetworkHolder> createHandler()
	{
		ArrayList<CellularNetworkHolder> holders = new ArrayList<CellularNetworkHolder>();
		ArrayList<CellularNetwork> cellularNetworks = cellularInfoProvider.getCellularNetworkInfo();
		if (cellularNetworks != null)
		{
			for (CellularNetwork cellularNetwork : cellularNetworks)
			{
				if (!isCacheDisabled() && cacheManager.getResponse(cellularNetwork) == null)
				{
					holders.add(new CellularNetworkHolder(cellularNetwork));
				}
			}
		}
		return holders;
	}
	
	/**
	 * Carries networks that need a server query, plus uncached cellular holders, to
	 * handleNewNetworksEvent.
	 */
	class NewNetworksFoundEvent extends ThemisNetworksEvent
	{	
		public NewNetworksFoundEvent(ArrayList<AccessPointInfo> networks, ArrayList<CellularNetworkHolder> handlers)
		{
			super("NewNetworksFoundEvent");
			this.networks = networks;
			cnRequests = handlers;
		}
	}	
	
	/**
	 * Reposts a DNS query with unanswered requests so the REST retry runs on the handler thread,
	 * not in the DNS callback.
	 */
	class DnsRequestFailedEvent extends EventHandlerThread.Event
	{
		private final NetworkQuery request;
		
		public DnsRequestFailedEvent(NetworkQuery request)
		{
			super("OnDnsRequestFailedEvent");
			this.request = request;
		}
		
		NetworkQuery getRequest()
		{
			return request;
		}
	}

	/**
	 * Attaches the helper's last known location to a query; no new fix is requested.
	 */
	private Location getCurrentLocation()
	{
		LocationHelper helper = LocationHelper.getInstance(context);
		Location location = helper.getLastLocation();
		return location;
	}

	/**
	 * A network counts as pending when an entry with the same SSID shares at least
	 * MATCH_PERCENT_THRESHOLD percent of this network's BSSIDs.
	 */
	private boolean isPendingNetwork(AccessPointInfo info){
		if(pendingNetworks.isEmpty())
    			return false;
    	for(AccessPointInfo sInfo: pendingNetworks)
    	{
    	    	if(info.ssid.equals(sInfo.ssid) && isBssidSetSimilar(sInfo.bssids, info.bssids))
    	    		return true;
    	}
    	return false;
    }
	
    /**
     * Measures the share of set2 found in set1, so the percentage is relative to set2's size. For
     * example, set2 {a,b,c} against set1 {a,b,x} gives 2 × 100 / 3 = 66, which is at or above 60
     * and returns true.
     */
    @SuppressWarnings("static-method")
    private boolean isBssidSetSimilar(Set<String> set1, Set<String> set2)
    {
        	int percentage = 0;
        int totalObjects = set2.size();
        int matched = 0;
        
    	for(String str2: set2)
    	{
    	    	for(String str1: set1)
    	    	{
    	    	    	if(str2.equals(str1))
    	    	    	{
    	    	    	    	matched++;
    	    	    	    	break;
    	    	    	}
    	    	}
    	}
    	percentage = (matched * 100) / totalObjects;
    	return (percentage >= MATCH_PERCENT_THRESHOLD);
    }
    
	// convert OM networks into Themis networks; cached responses are broadcast,
	// the rest are sent for processing
	private void assessOmNetworks(ArrayList<OMNetwork> networksToProcess)
	{
		try
		{
			ArrayList<AccessPointInfo> toQueryServer = new ArrayList<AccessPointInfo>();
			ArrayList<ThemisAPResponse> hasCache = new ArrayList<ThemisAPResponse>();
			boolean shouldProcess = canProcessNetworks() ? true : false;

			if (networksToProcess != null && networksToProcess.size() > 0)
			{
				for(OMNetwork nw : networksToProcess)
				{
				    	// Networks whose Wi-Fi entries all already have a ranking status other
				    	// than -1 and 100 are skipped. An OMNetwork with no Wi-Fi entries also
				    	// counts as ranked.
				    	if(allNetworksRanked(nw))
				    		continue;		// all bssids are ranked
				    	
					ThemisAPResponse resp = null;
		            if (!isCacheDisabled() && (resp =  cacheManager.getResponse(nw, !shouldProcess)) != null)
					{
						hasCache.add(resp);
					}
					else 
					{
						List<WiFiNetwork> wifis = nw.getWifiNetworks();
						if (wifis.size() > 0)
						{
							// Merges all Wi-Fi entries of one OMNetwork into a single request. The
							// SSID is taken from the last non-null entry, and open becomes true as
							// soon as any entry lacks security.
							AccessPointInfo apInfo = new AccessPointInfo();
							apInfo.open = false;	// default

							for (WiFiNetwork wifi : wifis) {
								if (wifi != null) {
									apInfo.ssid = wifi.ssid;
									String bssid = wifi.strippedBssid;
									if (!StringUtils.isNullOrEmpty(bssid)) { // skip adding to the list if BSSID is null/empty									
										apInfo.bssids.add(bssid);
									}
									if(!apInfo.open) {
										apInfo.open = !wifi.hasSecurity();
									}
								}
							}
							// Requests without any BSSID are dropped, because the server query
							// needs at least one.
							if (apInfo.bssids.size() > 0) {
								toQueryServer.add(apInfo);
							}
						}
					}
				}
			}

			// Three outcomes: still processable, so post now; still not processable, so broadcast
			// the list with status 0 and no responses; or processable only since the loop started,
			// which counts toward MAX_NOT_PROCESSED and saves the first such batch as
			// pendingNetworks.
			if(toQueryServer.size()>0)
			{
			    	if(shouldProcess)
			    	{
			    	    	notProcessedCount = 0;
			    	    	markAndPostNewNetworks(toQueryServer);
			    	}
			    	else if(!canProcessNetworks())
			    	{
			    	    	notProcessedCount = 0;
			    	    	OMThemisFindAPResponseEvent themisEvent = new OMThemisFindAPResponseEvent(toQueryServer, null, 0, 0, 0, 0, 0);	            
			    	    	EventCenter.getInstance().broadcast(themisEvent);
			    	}
			    	else if(++notProcessedCount == 1)
			    	{
			    	    	pendingNetworks = toQueryServer;
			    	}
			    	
			    	// After the third consecutive late-processable batch, only networks resembling
			    	// the saved pending batch by SSID and BSSID overlap are posted, and the
			    	// counter restarts.
			    	if(notProcessedCount == MAX_NOT_PROCESSED)
			    	{
			    	    	Logger.debug(LOG_TAG, "Counter for RequestNotProcessed reached maximum");

			    	    	ArrayList<AccessPointInfo> moving_nw = new ArrayList<AccessPointInfo>();
			    	    	for(AccessPointInfo info : toQueryServer)
					{
			    	    	    	if(isPendingNetwork(info))
						{
			    	    	    		moving_nw.add(info);
			    	    	    }
					}
			    	    	if(moving_nw.size() > 0){
			    	    	    	Logger.info(LOG_TAG, "Request to Process moving networks");
			    	    	    	markAndPostNewNetworks(moving_nw);
					}
			    	    	notProcessedCount = 0;
			    	}
			}
			else
			{
				Logger.debug(LOG_TAG, "no networks found to assess using Themis Server");
			}
			
			// Cached answers are broadcast whatever happened to the uncached networks, with HTTP
			// 200 and zero timings.
			if (hasCache.size() > 0)
			{
			    OMThemisFindAPResponseEvent themisEvent = new OMThemisFindAPResponseEvent(null, hasCache, HttpURLConnection.HTTP_OK, 0, 0, 0, 0);	            
	            EventCenter.getInstance().broadcast(themisEvent);
			}
		}
		catch (Exception e)
		{
			Logger.error(LOG_TAG, "Exception:", e.getMessage());
		}
	}
	
	/**
	 * Returns false as soon as one Wi-Fi entry has status -1 or 100; any other value counts as
	 * ranked.
	 */
	private boolean allNetworksRanked(OMNetwork nw)
	{
	    	for(WiFiNetwork wifi : nw.getWifiNetworks())
	    	{
	    	    	int status = wifi.getThemisRankingStatus();
	    	    	if(status != -1 && status != 100)
	    	    	    	continue;
	    	    	else
	    	    	    	return false;
	    	}
	    	return true;
	}
	
    private boolean isCacheDisabled()
	{
    	return (featureGate != null && featureGate.cacheUsageDisabled());
	}
    private boolean isDnsDisabled()
    {
    	return (featureGate != null && featureGate.isDNSDisabled());
	}
    private boolean isRestDisabled()
    {
    	return (featureGate != null && featureGate.isRESTDisabled());
	}

    /**
     * Only activated state 2 allows processing, and then only while the device is associated or
     * online. Any other state is logged with its readable name.
     */
    private boolean canProcessNetworks()
    {
    	// ignore requests if application is not activated yet
    	boolean stillcontinue = true;
    	int activatedState = prefs.getAppActivatedState();
	if (activatedState == 2)
    	{
    			ConnectionManagerSM connMgr = ConnectionManagerSM.getInstance(context);
    			if (!connMgr.isAssociated() && !connMgr.isOnline())
    			{
    				stillcontinue = false;
    			}
    	} 
    	else
    	{
    		Logger.info(LOG_TAG, "App is not activated, cant process, current state is = " + ApplicationPrefs.getAppActivatedStateString(prefs.getAppActivatedState()));
    		stillcontinue = false;
    	}
		return stillcontinue;
    }
    
	/**
	 * Queues the batch for handleNewNetworksEvent on the handler thread; a failure to post is only
	 * logged.
	 */
	public void postNewNetworksFound(ArrayList<AccessPointInfo> networksFound, ArrayList<CellularNetworkHolder> handlers)
	{
		try
		{
			//post Event to handler
			postEvent(new NewNetworksFoundEvent(networksFound, handlers));
		}
		catch (Exception e)
		{
			Logger.error(LOG_TAG, "Exception:", e.getMessage());
		}
	}
	
	/**
	 * Public entry for a scan batch; the work runs later in handleNetworksEvent via onEvent.
	 */
	public void postProcessNetworks(ArrayList<OMNetwork> networks)
	{
		try 
		{
			postEvent(new NetworksEvent(networks));
		}
		catch (Exception e)
		{
			Logger.error(LOG_TAG, "Exception:", e.getMessage());
		}
	}
	
	/**
	 * Empties the cache and zeroes the stored expiry and last-call values, so the next DNS or REST
	 * query is not held back by old TTLs.
	 */
	public void deleteAllCachedData()
	{
		cacheManager.deleteAll();
		prefs.setThemisTtml("ThemisDnsAPQueryTtml", 0);
		prefs.setThemisTtml("ThemisRestAPQueryTtml", 0);
		prefs.setThemisTtml("ThemisDnsKeyExchangeTtml", 0);
		prefs.setThemisTtml("ThemisRestKeyExchangeTtml", 0);
		prefs.setThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime", 0);
		prefs.setThemisLastCallTime("ThemisDnsAPQueryLastCallTime", 0);
		prefs.setThemisLastCallTime("ThemisRestAPQueryLastCallTime", 0);
		prefs.setThemisLastCallTime("ThemisRestKeyExchangeTtml", 0);
	}
	
	/**
	 * Deletes one cache record per SSID and BSSID pair; null lists and null BSSID sets are
	 * skipped.
	 */
	public void clearFromCache(ArrayList<AccessPointInfo> nws)
	{
		if (nws != null)
		{
			for(AccessPointInfo nw : nws)
			{
				Set<String> bssids = nw.bssids;
				if(bssids != null)
					for(String bssid : bssids)
						cacheManager.delete(nw.ssid, bssid);
			}
		}
	}

	// update cache manager when we get a valid response from server
	public void updateCache(WiFiNetwork network, ThemisAPResponse response)
	{
		if (response.getSource() != ThemisAPResponse.Source.CACHE && response.canUse())
			cacheManager.add(network, response);
	}
	
	/**
	 * Reapplies a cached answer to a network, even an expired one (true). When NetworkService has
	 * no OMNetwork for the SSID, a single-BSSID OMNetwork is built from this network. Status 2 is
	 * set before the response is applied and 50 after, on both the WiFiNetwork and NetworkService.
	 */
	public void updateThemisResponseFromCache(WiFiNetwork network)
	{
		NetworkService network_service = NetworkService.getInstance(context);
		OMNetwork omNetwork = (network_service.getOMNetwork(network.ssid));
		if (omNetwork == null)
		{
			Logger.info(LOG_TAG, "Couldn't find OMNetwork for ", network.getSSID(), ". Loading single BSSID OMNetwork");
			omNetwork = new OMNetwork(network);
		}
		if (!isCacheDisabled())
		{
			ThemisAPResponse resp = cacheManager.getResponse(omNetwork, true);
			if (resp != null)
			{
				Logger.info(LOG_TAG, "Response for this network pair is updated", network.getSSID());
				network.setThemisRankingStatus(2);
				NetworkService.getInstance(context).setThemisRankingStatus(network.ssid, 2);
				network.setThemisNetworksResponse(context, resp);
				network.setThemisRankingStatus(50);
				NetworkService.getInstance(context).setThemisRankingStatus(network.ssid, 50);
			}
			else
				Logger.info(LOG_TAG, "Themis response for this network is not present");
		}
	}
	
	/**
	 * Returns null while the cache is disabled, without consulting the cache manager.
	 */
	public ThemisAPResponse getCachedResponse(OMNetwork nw, boolean ignore_expiry)
	{
		return ((!isCacheDisabled()) ? cacheManager.getResponse(nw, ignore_expiry) : null);
	}

	/**
	 * Written from the handler thread, the DNS callback and the single-lookup thread, hence
	 * synchronized.
	 */
	public synchronized void setKronosState(EnumKronosState state)
	{
		Logger.info(LOG_TAG, "Kronos state = ", state);
		
		kronosState = state;
	}
	
	public EnumKronosState getKronosState(){
		return kronosState;
	}

	/**
	 * Releases the receivers, probe, REST helper and cache, then shuts down the event thread last
	 * so the components are released before the thread stops.
	 */
	public void uninitialize()
	{
		EventCenter.getInstance().unsubscribe(findStatusReceiver);
		EventCenter.getInstance().unsubscribe(connectionProgressReceiver);
		EventCenter.getInstance().unsubscribe(provisionReceiver);
		
		if(probe != null)
		    probe.uninitialize();
		
		restClient.uninitialize();
		cacheManager.uninitialize(context);
		super.shutdown();
	}
	
   /**
    * Dispatches on the exact event class, so subclasses of these events are not matched.
    * Exceptions are logged, so one bad event does not escape onEvent.
    */
   @Override
    protected void onEvent(Event event)
    {
        if (event == null)
        {
            return;
        }

        try
        {
            Class<?> classifier = event.getClass();
            if (classifier.equals(ThemisHandler.NewNetworksFoundEvent.class))
            {
                handleNewNetworksEvent((ThemisHandler.NewNetworksFoundEvent) event);
            }
            if (classifier.equals(ThemisHandler.NetworksEvent.class))
            {
                handleNetworksEvent((ThemisHandler.NetworksEvent) event);
            }
            if (classifier.equals(ThemisHandler.DnsRequestFailedEvent.class))
            {
            		handleDnsRequestFailed((DnsRequestFailedEvent)event);
            }
        }
        catch (Exception e)
        {
            Logger.error(LOG_TAG, "Network AssessHandler raised exception while processing event:", e.getMessage());
        }
    }
   
   /**
    * Delegates periodic cleanup to the cache manager.
    */
   public void performCacheMaintenance()
   {
       cacheManager.doCacheMaintenance();
   }
    
    /**
     * Retries a partly failed DNS query over REST when mobile data is connected and not roaming.
     * Otherwise it broadcasts the still-pending APs with code -1 and the DNS query time.
     */
    void handleDnsRequestFailed(DnsRequestFailedEvent event)
    {
    		ConnectionManagerSM connMgr = ConnectionManagerSM.getInstance(context);
    		NetworkQuery request = event.getRequest();
    	
		if (connMgr.isMdsConnected() && !connMgr.isMdsRoaming()) {
			sendRestRequest(request, true, connMgr.isAssociated());
		} else {
			Logger.info(LOG_TAG, String.format("Dns request failed, not forwarding to REST, MB connected = %s, MB Roaming = %s",
							connMgr.isMdsConnected(), connMgr.isMdsRoaming()));
			
			OMThemisFindAPResponseEvent dnsResponseEvent = new OMThemisFindAPResponseEvent(request.getPendingAPRequestList(),
					null, -1,
					request.getDnsQueryTime(), 0, 0, 0);
			EventCenter.getInstance().broadcast(dnsResponseEvent);
		}
    }
    
    /**
     * Optional switches consulted before every cache, DNS and REST use; see the featureGate field.
     */
    public static interface ThemisFeatureGate
    {
    		boolean isDNSDisabled();
    		boolean isRESTDisabled();
    		boolean cacheUsageDisabled();
    }

}
