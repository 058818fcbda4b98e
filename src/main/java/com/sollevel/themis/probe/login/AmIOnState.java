/*
 * Checks whether the joined Wi-Fi network already reaches the internet by fetching the URL of the
 * first configured AmIOn entry. onEnter records DHCP data and, on API level 21 and above, first
 * requests a Wi-Fi transport, starting the check at once when it is already available or later
 * from TransportAvailableReceiver. The HTTP callback records a trace, then posts StartLoginEvent
 * for a redirect or for a 200 body lacking the expected text, and DisassociateEvent otherwise.
 * AmIOnStartMillis and AmIOnEndMillis bracket the check in the state's accumulator.
 */
package com.sollevel.themis.probe.login;

import android.net.Network;

import accumulator.CompositeAccumulator;
import accumulator.LeafAccumulator;
import app.event.EventCenter;
import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.conn.NetworkWrapper;
import com.sollevel.conn.payload.ConfigFetchResult;
import com.sollevel.conn.wlan.DhcpData;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.conn.wlan.WifiStateMachine;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.data.Config;
import com.sollevel.events.OMTransportAvailableEvent;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;
import com.sollevel.themis.probe.events.DisassociateEvent;
import com.sollevel.themis.probe.events.StartLoginEvent;
import com.sollevel.themis.probe.requests.ProbingPayload;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.util.List;

public class AmIOnState extends State implements HttpCallback
{
    /**
     * Created anew for each check in startAmIOnCheck with this state as callback; handleHttpResult
     * reads status, body and user agent from it.
     */
    private OMHttpClient httpRequester;
    /**
     * The first entry of Config's AmIOn list, set in startAmIOnCheck and reused by
     * handleHttpResult for the expected response text and by postLoginEvent for the URL and
     * expected response.
     */
    private AmIOnEntry amIOnEntry;
    /**
     * A fresh "AmIOnTrace" node for each check; handleHttpResult fills it and attaches it to the
     * state's accumulator.
     */
    private CompositeAccumulator traceAccumulator;
    private NetworkTransportHelper transportHelper;
    private boolean transportHandled;
    private TransportAvailableReceiver transportReceiver;

    public AmIOnState(StateMachine caller)
    {
        super("AmIOnState: ", caller);
    }

    /**
     * Used when DHCP data is missing or the AmIOn result does not call for login; it carries the
     * network and auth method from the current ProbingPayload plus this state's accumulator.
     */
    private void postDisassociate()
    {
        ProbingPayload payload = (ProbingPayload)super.getPayload();
        StateMachineEvent event =
            new DisassociateEvent(payload.getProbingNetwork(),
                                  payload.getAuthMethod(), false);
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }

    private void addTraceStart(CompositeAccumulator accumulator, long start)
    {
        accumulator.addLeafAccumulator(new LeafAccumulator("traceStartMillis",
                                                           String.valueOf(start)));
    }

    /**
     * The status selects the next step. For example, 302 leads to StartLoginEvent; 200 with a body
     * containing amIOnEntry.getResponse() logs the connection and falls into default to
     * disassociate; 200 with a body lacking that text leads to login; 200 with a null or empty
     * body, or any other code such as 404, leads to disassociate.
     */
    private void handleHttpResult(OMHttpRequest request)
    {
        int httpResult = httpRequester.getStatusCode();
        ProbingPayload payload = (ProbingPayload) super.getPayload();
        // The trace is recorded before branching, so every outcome has one; ProxyUsed and
        // manualRedirect are passed as fixed values, and traceEndMillis is the moment the response
        // is handled.
        addTraceAccumulators(request.getRequestUrl(),
                httpRequester.getUserAgent(),
                httpRequester.getResponseData(), httpResult, false, true,
                System.currentTimeMillis(), this.traceAccumulator);
        WiFiNetwork network = payload.getProbingNetwork();

        switch (httpResult)
        {
            case 301:
            case 302:
            {
                postLoginEvent(network, payload.getAuthMethod(),
                        httpRequester.getHttpResponse(request), amIOnEntry);
                break;
            }
            case 200:
            {
                String response = httpRequester.getResponseData();
                if (!StringUtils.isNullOrEmpty(response))
                {
                    // Checking if a particular html or something else
                    // is expected in the response.
                    if (!response.contains(amIOnEntry.getResponse()))
                    {
                        postLoginEvent(network, payload.getAuthMethod(),
                                httpRequester.getHttpResponse(request), amIOnEntry);
                        // Leaving the switch here keeps a login attempt from being followed by
                        // postDisassociate.
                        break;
                    } else {
                        Logger.info(ownerName, displayName, "Connected to internet");
                    }
                }
                // fall through
            }
            default:
            {
                postDisassociate();
            }
        }
    }

    /**
     * Pairs the configured URL and expected response with the actual response in a
     * ConfigFetchResult and sends both on StartLoginEvent, which the machine maps from AmIOn to
     * LoggingIn.
     */
    private void postLoginEvent(WiFiNetwork network,
                                EnumAuthenticationMethod method,
                                HttpResponse response,
                                AmIOnEntry amIOnEntry)
    {
        ConfigFetchResult fetchResult =
            new ConfigFetchResult(amIOnEntry.getUrl(), amIOnEntry.getResponse(),
                                  response);

        StateMachineEvent event =
            new StartLoginEvent(network, method, response, fetchResult);
        // send accumulator from this state
        event.setAccumulator(super.getAccumulator());
        super.postEvent(event);
    }
    
    private void addTraceAccumulators(String amIOnUrl,
                                      String userAgent,
                                      String data,
                                      int httpStatusCode,
                                      boolean isProxyUsed,
                                      boolean isManualRedirect,
                                      long traceTimeMillis,
                                      CompositeAccumulator traceAccumulator)
    {
        // A null trace accumulator skips recording entirely; otherwise seven leaves are added and
        // the node is attached to this state's accumulator.
        if (traceAccumulator != null)
        {
            traceAccumulator.addLeafAccumulator(new LeafAccumulator("URL", amIOnUrl));
            traceAccumulator.addLeafAccumulator(new LeafAccumulator("UserAgent", userAgent));
            traceAccumulator.addLeafAccumulator(new LeafAccumulator("ResponseData", data));
            traceAccumulator.addLeafAccumulator(new LeafAccumulator("StatusCode", String.valueOf(httpStatusCode)));
            traceAccumulator.addLeafAccumulator(new LeafAccumulator("ProxyUsed", String.valueOf(isProxyUsed)));
            traceAccumulator.addLeafAccumulator(new LeafAccumulator("manualRedirect", String.valueOf(isManualRedirect)));
            traceAccumulator.addLeafAccumulator(new LeafAccumulator("traceEndMillis", String.valueOf(traceTimeMillis)));
            super.addAccumulator(traceAccumulator);
        }
    }

    /**
     * Method to add dhcp info in accumulator.
     * @return boolean, true if successful or false otherwise
     */
    private boolean addDhcpInfoAccumulators()
    {
        WifiStateMachine wifiSM =
            ConnectionManagerSM.getInstance(super.appContext).getWifiSM();
        String nic        = wifiSM.getIpAddress(),
               dhcpServer = null,
               gateway    = null,
               dns1       = null,
               dns2       = null;

        DhcpData dhcpData = wifiSM.getDhcpInfo();
        // Without DhcpData nothing is added, and the false result makes onEnter post
        // DisassociateEvent instead of starting the check.
        if (dhcpData == null)
        {
            return false;
        }
        dns1 = dhcpData.getDns1();
        dns2 = dhcpData.getDns2();
        dhcpServer = dhcpData.getServerAddress();
        gateway = dhcpData.getGateway();

        CompositeAccumulator superAccumulator = super.getAccumulator();
        superAccumulator.addLeafAccumulator(new LeafAccumulator("clientIPAddress", nic));
        // dhcpAcquiredMillis is the time this method ran, not a time reported by DhcpData; the IP
        // address is stored both here as clientIPAddress and below as NIC.
        superAccumulator.addLeafAccumulator(new LeafAccumulator("dhcpAcquiredMillis",Long.toString(System.currentTimeMillis())));

        CompositeAccumulator dhcpAccum = new CompositeAccumulator("DHCPInfo");
        dhcpAccum.addLeafAccumulator(new LeafAccumulator("NIC", nic));
        dhcpAccum.addLeafAccumulator(new LeafAccumulator("DNS1", dns1));
        dhcpAccum.addLeafAccumulator(new LeafAccumulator("DNS2", dns2));
        dhcpAccum.addLeafAccumulator(new LeafAccumulator("DHCP", dhcpServer));
        dhcpAccum.addLeafAccumulator(new LeafAccumulator("Gateway", gateway));
        superAccumulator.addAccumulator(dhcpAccum);
        return true;
    }

    private void registerTransportReceiver()
    {
        transportReceiver = new TransportAvailableReceiver();
        EventCenter.getInstance().subscribe(OMTransportAvailableEvent.class, transportReceiver);
    }


    /**
     * Stamps the start time, opens a new trace, picks entry 0 of the AmIOn list and sends the
     * request with that entry's user agent; the reply arrives through httpInterfaceCallback.
     */
    private void startAmIOnCheck()
    {
        // set AmIOnStartTime in parent accumulator
        CompositeAccumulator superAccumulator = super.getAccumulator();
        superAccumulator.addLeafAccumulator(new LeafAccumulator("AmIOnStartMillis",Long.toString(System.currentTimeMillis())));

        // add trace accumulator and start trace time
        traceAccumulator = new CompositeAccumulator("AmIOnTrace");
        addTraceStart(traceAccumulator, System.currentTimeMillis());

        // figure out the "amiontest" url
        List amIOnList = Config.getInstance(super.appContext).getAmIOnList();
        if (amIOnList.size() > 0) {
            amIOnEntry = (AmIOnEntry) amIOnList.get(0);
        }        
    
        // send the HttpRequest
        httpRequester = new OMHttpClient(this, amIOnEntry.getUserAgent());
        // Allow to follow html redirect for this kind of method
        httpRequester.setAllowHtmlRedirect(true);
        OMHttpRequest httpRequest =
                new OMHttpRequest(1, amIOnEntry.getUrl(),
                             0, "", 0, false);
        httpRequester.sendHttpRequest(httpRequest);
    }

    private void unregisterTransportReceiver()
    {
        EventCenter.getInstance().unsubscribe(transportReceiver);
        transportReceiver = null;
    }

    public void httpInterfaceCallback(OMHttpRequest httpRequest)
    {
        handleHttpResult(httpRequest);
    }

    public void onEnter()
    {
        super.onEnter();
        if (addDhcpInfoAccumulators())
        {
            if (DeviceInfo.getAndroidSdkVersion() >= 21)
            {
                transportHandled = false;
                registerTransportReceiver();
                transportHelper = NetworkTransportHelper.getInstance(super.appContext);
                // With no helper the method returns without starting a check or posting any event;
                // the receiver stays subscribed until onExit.
                if (transportHelper == null)
                {
                    return;
                }
                NetworkTransportHelper.NetworkTransportStatusCode code =
                    transportHelper.requestNetwork(EnumTransportNetwork.TRANSPORT_NETWORK_WIFI);
                // Any status other than AVAILABLE leaves the start to TransportAvailableReceiver;
                // AVAILABLE goes on to start the check immediately.
                if (code != NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE)
                {
                    Logger.info(ownerName, displayName, "Request network transport to Wi-Fi");
                    return;
                }
            }
            startAmIOnCheck();
        } else {
            postDisassociate();
        }
    }

    /**
     * AmIOnEndMillis is stamped on every exit, whichever event ended the state, and on API level
     * 21 and above the receiver is unsubscribed, matching the API check in onEnter.
     */
    public void onExit()
    {
        super.onExit();
        CompositeAccumulator superAccumulator = super.getAccumulator();
        superAccumulator.addLeafAccumulator(new LeafAccumulator("AmIOnEndMillis", Long.toString(System.currentTimeMillis())));

        if (DeviceInfo.getAndroidSdkVersion() >= 21)
        {
            unregisterTransportReceiver();
        }
    }

    /**
     * Listens for OMTransportAvailableEvent only while this state is active, between
     * registerTransportReceiver in onEnter and unregisterTransportReceiver in onExit.
     */
    private class TransportAvailableReceiver
            extends OMEventReceiver<OMTransportAvailableEvent>
    {
        /**
         * transportHandled makes the check start at most once per entry. It is reset in onEnter, so
         * each entry into this state can start the check again.
         */
        public void onEvent(OMTransportAvailableEvent event)
        {
            if (event == null || transportHandled)
            {
                return;
            }
            NetworkWrapper activeNetwork = event.getTransportNetwork();
            if (activeNetwork != null)
            {
                Network network = activeNetwork.getNetwork();
                // Binding happens before startAmIOnCheck; its result is only logged, and the check
                // starts whether or not binding succeeded.
                boolean processSet = transportHelper.bindProcessToNetwork();
                Logger.info(ownerName, displayName, "onAvailable: ",
                             network, ", ProcessBound = ", processSet);
                startAmIOnCheck();
                transportHandled = true;
            } else
            {
                // An event without a network leaves transportHandled false, so a later event can
                // still start the check.
                Logger.error(ownerName, displayName, "invalid active transport");
            }
        }
    }
}
