/*
 * Sends a NetworkQuery's pending access points and cellular requests to a REST service and turns
 * the JSON reply into broadcast events. processNewNetworks builds the body and posts it through a
 * KronosRequest, on the default transport or on a mobile data network; if that network is only
 * requested, the query is deferred behind a ten-second timer. A 200 reply is parsed, merged with
 * the query's cached successes and posted to this helper's own event thread, which rebroadcasts it
 * through EventCenter. Any other reply falls back to the local cache, reports still-pending access
 * points with code -1, and feeds the BackOffManager.
 */
package com.sollevel.themis;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.Network;
import android.os.Build;

import com.sollevel.conn.NetworkTransportHelper;
import com.sollevel.constants.EnumTransportNetwork;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisFindCNResponseEvent;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.net.http.HttpResponseListener;
import com.sollevel.net.http.ServiceHttpClient;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.CellularNetworkResponse;
import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.util.EventHandlerThread;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import app.event.EventCenter;
import app.network2.NetworkService;
import app.network2.OMNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as its own event thread, so posted ScanListResponseEvents reach onEvent on that thread. The
 * parsing itself runs on whichever thread delivers the HTTP response.
 */
public class ThemisRestHelper extends EventHandlerThread
{
    /**
     * Internal carrier between parsing and broadcasting: parseSuccessResponse and
     * handleFailedResponse post it, and onEvent turns it into an OMThemisFindAPResponseEvent with
     * code 200.
     */
    class ScanListResponseEvent extends Event
    {
        /**
         * The initializer is always replaced by the constructor argument, so this field holds
         * whatever list the poster passed in, which may be null.
         */
        ArrayList<AccessPointInfo> networkRequests = new ArrayList<>();
        protected ArrayList<ThemisAPResponse> apResponses;
        public final long dnsQueryTime;
        public final long scanDuration;
        /**
         * On the success path this is the query start time when a DNS query time was recorded,
         * otherwise the request send time. On the failure path it is always the request send time.
         */
        public final long queryStartTime;
        /**
         * Holds the wall-clock time when handling finished, not the time the reply arrived.
         */
        public final long responseTime;

        /**
         * Internal event carrying the requested networks, their responses and the query timings.
         */
        public ScanListResponseEvent(ArrayList<AccessPointInfo> networkRequests, ArrayList<ThemisAPResponse> apResponses, long dnsQueryTime,
                long scanDuration, long queryStartTime, long responseTime)
        {
            super("ThemisScanListResponseEvent");
            this.apResponses = apResponses;
            this.networkRequests = networkRequests;
            this.dnsQueryTime = dnsQueryTime;
            this.scanDuration = scanDuration;
            this.queryStartTime = queryStartTime;
            this.responseTime = responseTime;
        }

        public ArrayList<ThemisAPResponse> getAPResponseList()
        {
            return apResponses;
        }

        public ArrayList<AccessPointInfo> getNetworkRequestList()
        {
            return networkRequests;
        }
    }

    /**
     * Wraps one HTTP call and its reply handling. onResponse reads requestTime and pendingRequests
     * set by sendHttpRequestAsync, so every call site creates a fresh instance per request rather
     * than reusing one.
     */
    class KronosRequest implements HttpResponseListener
    {
        ServiceHttpClient httpClient = null;

        private ArrayList<AccessPointInfo> pendingRequests = new ArrayList<>();
        // The time request is sent
        private long requestTime;
        private ServiceHttpClient.Builder clientBuilder = null;
        private String clientName;
        /**
         * The query whose cached successes and pending cellular requests are merged into the
         * result. Callers hand in a clone or a deferred query.
         */
        private final NetworkQuery query;

        /**
         * A null socketFactory leaves the builder on its default transport. A Network's socket
         * factory routes the request over that network.
         */
        public KronosRequest(String clientName, SocketFactory socketFactory, NetworkQuery query)
        {
            this.clientName = clientName;
            this.query = query;
            clientBuilder = new ServiceHttpClient.Builder();
            clientBuilder.setConnectionTimeout(60);
            clientBuilder.setLogRequest(false);
            clientBuilder.setLogResponse(false);
            clientBuilder.setSocketFactory(socketFactory);
            httpClient = clientBuilder.createUnsafeIpassHttpClient();
        }

        /**
         * Turns a 200 body into ThemisAPResponses and events. Top-level "act" sets the shared
         * Kronos state and "ttml" sets a suppression deadline in preferences. Each "aps" element
         * becomes one response, and "cns" becomes cellular responses. Any exception, such as a
         * missing "aps" or per-AP "b" array, abandons the rest of the parse and reports the
         * query's pending access points with code -1. Because of that, state and ttml already
         * written stay in place.
         */
        private void parseSuccessResponse(ArrayList<AccessPointInfo> handledRequests, String responseBody, long responseTime, NetworkQuery query)
        {
            try
            {
                JSONObject jo = new JSONObject(responseBody);
                ArrayList<ThemisAPResponse> handledResponses = new ArrayList<>();

                // The default is use. Any act other than "accept" or "ignore", or a null act,
                // leaves it unchanged.
                EnumKronosState kronosState = EnumKronosState.use;
                if(!jo.isNull("act"))
                {
                    String act = jo.getString("act");
                    Logger.info("OM.ThemisRestHelper", String.format("handleSuccessResponse : act value = %s", act));
                    if(act.equalsIgnoreCase("accept"))
                    {
                        kronosState = EnumKronosState.use;
                    }
                    else if(act.equalsIgnoreCase("ignore"))
                    {
                        kronosState = EnumKronosState.doNotUse;
                        // Only the requests sent in this call are cleared. The query's cached
                        // successes are appended to handledRequests later, so they are unaffected.
                        clearCachedRequests(handledRequests);
                    }
                }
                else
                {
                    Logger.error("OM.ThemisRestHelper", "handleSuccessResponse : act value is null!");
                }
                int ttmlSeconds = 0;
                if(!jo.isNull("ttml"))
                {
                    int ttml = jo.getInt("ttml");
                    Logger.info("OM.ThemisRestHelper", String.format("handleSuccessResponse : ttml value = %d", ttml));
                    //the value is in minutes and not seconds
                    ttmlSeconds = Math.abs(ttml) * 60;
                }
                else
                {
                    Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: ttml value is null");
                }

                // -181.0 marks a missing coordinate; it lies outside every valid latitude and
                // longitude. Both defaults are copied into every AP response even when absent.
                double latitude = -181.0;
                if(!jo.isNull("lat"))
                {
                    latitude = jo.getDouble("lat");
                }

                double longitude = -181.0;
                if(!jo.isNull("lng"))
                {
                    longitude = jo.getDouble("lng");
                }

                if(latitude != -181.0 && longitude != -181.0)
                {
                    Logger.info("OM.ThemisRestHelper", "Valid latlng values available");
                }

                //get application prefs instance
                ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(appContext);
                // A ttml of zero stores 0 in preferences. A positive value stores an absolute
                // deadline in milliseconds based on the last recorded call time.
                if(ttmlSeconds == 0)
                {
                    applicationPrefs.setThemisTtml("ThemisRestAPQueryTtml", 0L);
                }
                else if(ttmlSeconds > 0)
                {
                    //Get the last REST API service call time from application preferences
                    long lastRestAPICallTime = applicationPrefs.getThemisLastCallTime(
                            "ThemisRestAPQueryLastCallTime");
                    //Last call time + ttmlSeconds is the time until which probes are suppressed.
                    applicationPrefs.setThemisTtml("ThemisRestAPQueryTtml",
                            lastRestAPICallTime + ttmlSeconds * 1000);
                }
                Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: ttmlSeconds value is ", ttmlSeconds);

                // Written to the shared handler before "aps" is read, so a reply that later fails
                // to parse still changes the handler's state.
                responseCache.setKronosState(kronosState);

                //get aps array
                JSONArray apsArray = jo.getJSONArray("aps");
                for(int i = 0; i < apsArray.length(); i++)
                {
                    JSONObject apResponse = apsArray.getJSONObject(i);
                    // Every AP response gets the same Kronos state and coordinates, taken from the
                    // top level of the reply.
                    ThemisAPResponse r = new ThemisAPResponse(ThemisAPResponse.Source.REST);
                    r.setKronosState(kronosState);
                    r.setLatitude(latitude);
                    r.setLongitude(longitude);
                    if(!apResponse.isNull("pr"))
                    {
                        int pr = apResponse.getInt("pr");
                        r.setProfileRestricted(pr);
                    }
                    else
                    {
                        Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: pr value is null");
                    }
                    if(!apResponse.isNull("s"))
                    {
                        String hexSSID = apResponse.getString("s");
                        // Set the prefix value of the ThemisAPResponse to the new converted ssid as text.
                        r.prefix = StringUtils.hexToAscii(hexSSID);
                        if(StringUtils.isNullOrEmpty(r.prefix))
                        {
                            Logger.error("OM.ThemisRestHelper", String.format("handleSuccessResponse: Invalid ssid value in response : %s", hexSSID));
                        }
                    }
                    else
                    {
                        Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: ssid value is null");
                    }
                    if(!apResponse.isNull("mss"))
                    {
                        r.maxSegmentSize = apResponse.getInt("mss");
                    }
                    else
                    {
                        Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: min Signal Strength value is null");
                    }
                    if(!apResponse.isNull("mob"))
                    {
                        r.setIsMobile(apResponse.getBoolean("mob"));
                    }
                    else
                    {
                        Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: isMobile/Moving flag is null");
                    }
                    // Unlike the other AP fields, "b" has no null check, so a reply element
                    // without it aborts the whole parse.
                    JSONArray ba = apResponse.getJSONArray("b");
                    // Kept only for the log lines below; the loop re-reads the array length
                    // itself.
                    int bssidCount = ba.length();
                    for(int bi = 0; bi < ba.length(); bi++)
                    {
                        String bssidValue = ba.getString(bi);
                        r.tags.add(bssidValue);
                    }

                    int networkCount = 0;
                    // "as" is optional. Without it the response carries no network results and
                    // networkCount stays 0.
                    if(!apResponse.isNull("as"))
                    {
                        JSONArray networksArray = apResponse.getJSONArray("as");
                        networkCount = networksArray.length();
                        // These locals exist only for the summary log. -1 marks a missing "ps" or
                        // "pb", and rc falls back to 0.
                        int predictedSuccess;
                        int probe;
                        int rc;
                        for(int ni = 0; ni < networkCount; ni++)
                        {
                            // One ApNetworkResult per element of "as". Optional fields absent from
                            // the element keep whatever defaults ApNetworkResult has.
                            ApNetworkResult res = new ApNetworkResult();
                            JSONObject network = networksArray.getJSONObject(ni);
                            String type = null;
                            if(!network.isNull("t"))
                            {
                                type = res.time = network.getString("t");
                            }
                            else
                            {
                                Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: type value is null");
                            }
                            if(!network.isNull("ps"))
                            {
                                predictedSuccess = network.getInt("ps");
                                res.setPredictedSuccess(predictedSuccess);
                            }
                            else
                            {
                                predictedSuccess = -1;
                                Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: predictedSuccess value is null");
                            }
                            if(!network.isNull("pb"))
                            {
                                probe = network.getInt("pb");
                                res.predictedBlob = probe;
                            }
                            else
                            {
                                probe = -1;
                                Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: probe value is null");
                            }

                            if(!network.isNull("rc"))
                            {
                                rc = network.getInt("rc");
                                res.retryCount = rc;
                                Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: rc value is ", rc);
                            }
                            else
                            {
                                rc = 0;
                            }
                            if(!network.isNull("net"))
                            {
                                res.network = network.getString("net");
                                Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: net value is", res.network);
                            }
                            if(!network.isNull("b1"))
                            {
                                res.blobId1 = network.getLong("b1");
                            }
                            if(!network.isNull("b2"))
                            {
                                res.blobId2 = network.getLong("b2");
                            }
                            r.getThemisNetworksResponse().add(res);
                            Logger.info("OM.ThemisRestHelper", String.format("SSID=%s(%s), BSSID count=%s, network=%s, type=%s, predictedSuccess=%s, probe=%s, isRecovery=%s", r.prefix,
                                StringUtils.asciiToHex(r.prefix), bssidCount, ni + 1, type, predictedSuccess, probe, rc));
                        }
                    }
                    // QoE parse errors are caught inside parseQoe, so a bad "qoe" object costs
                    // only that AP's QoE data.
                    parseQoe(apResponse, r);

                    Logger.info("OM.ThemisRestHelper", String.format("SSID=%s(%s), BSSID Count=%s, Bssids = %s, networks count=%s, mss=%s, canUse=%s, pr=%s, isMobile=%s",
                        r.prefix, StringUtils.asciiToHex(r.prefix), bssidCount, formatList(r.tags), networkCount,
                        r.maxSegmentSize, r.canUse(), r.getProfileRestricted(), r.isMobile()));
                    if(r.qoeResponse != null)
                    {
                        Logger.info("OM.ThemisRestHelper", String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s",
                            r.qoeResponse.getUploadSpeed(), r.qoeResponse.getDownloadSpeed(), r.qoeResponse.getLatency(), r.qoeResponse.getPacketLoss()));
                    }
                    else
                    {
                        Logger.info("OM.ThemisRestHelper", "QoE is null");
                    }
                    handledResponses.add(r);
                }

                // Cellular parsing runs after every AP is parsed, so a malformed "cns" also
                // discards the parsed AP responses through the outer catch.
                ArrayList<CellularNetworkResponse> cellularResponses = new ArrayList<>();
                parseCellularNetworks(jo, cellularResponses);

                // Cached successes from the query are appended after the fresh results. Note that
                // handledRequests is the caller's list, so it is changed in place.
                if(query.hasSuccessfulResponses())
                {
                    handledRequests.addAll(query.getSucceededAPRequestList());
                    handledResponses.addAll(query.getSucceededAPResponseList());
                }

                // Cellular results are broadcast directly from the calling thread, while the AP
                // results below go through this helper's event thread.
                broadcastCellularResponses(cellularResponses, query);

                // Example: with no DNS time recorded, a request sent at 1000 ms and finished at
                // 1450 ms yields timestamp 1000, scanTime 450 and completeTime 1450.
                long timestamp = (query.getDnsQueryTime() > 0) ? query.getQueryStartTime() : responseTime;
                long completeTime = System.currentTimeMillis();
                long dnsTime = query.getDnsQueryTime();
                long scanTime = completeTime - responseTime;

                ScanListResponseEvent scanListResponse = new ScanListResponseEvent(handledRequests, handledResponses, dnsTime, scanTime, timestamp,
                        completeTime);
                postEvent(scanListResponse);
            }
            catch(Exception e)
            {
                Logger.error("OM.ThemisRestHelper", e.getMessage());
                // Every pending access point is reported with code -1 and zero timings, so
                // listeners still get an answer for each request.
                broadcastPendingRequests(query);
            }
        }

        /**
         * Parses additional QoE data if present.
         *
         * @param apResponse API responses
         * @param r returned API response
         */
        private void parseQoe(JSONObject apResponse, ThemisAPResponse r)
        {
            if(!apResponse.isNull("qoe"))
            {
                try
                {
                    r.qoeResponse = QoeMetrics.loadJsonObject(apResponse.getJSONObject("qoe"));
                }
                catch(JSONException exception)
                {
                    Logger.error("OM.ThemisRestHelper", exception.getMessage());
                }
            }
            else
            {
                Logger.info("OM.ThemisRestHelper", "handleSuccessResponse: qoe value is null");
            }
        }

        /**
         * Parses cellular network responses in the REST response json.
         * @param jo REST response json
         * @param cellularResponses Output param: list of CellularNetworkResponses
         * @throws JSONException
         */
        private void parseCellularNetworks(JSONObject jo, ArrayList<CellularNetworkResponse> cellularResponses) throws JSONException
        {
            if(cellularResponses == null)
            {
                return;
            }

            if(jo.isNull("cns"))
            {
                return;
            }

            JSONArray cellNetworks = jo.getJSONArray("cns");
            Logger.info("OM.ThemisRestHelper", "Cellular networks REST response = ", cellNetworks.toString());
            if(cellNetworks.length() == 0)
            {
                return;
            }

            int cellCount = cellNetworks.length();
            for(int i = 0; i < cellCount; i++)
            {
                JSONObject respObj = cellNetworks.getJSONObject(i);

                if(respObj != null)
                {
                    CellularNetworkResponse cellResponse = new CellularNetworkResponse(respObj);
                    cellularResponses.add(cellResponse);
                    Logger.info("OM.ThemisRestHelper", "Received response for cellular network with id = ", cellResponse.cellularNetwork.getUniqueId());
                }
            }
        }


        /**
         * Keeps an unexpected exception out of handleResponse. The caller then goes on to reset
         * the back off even though nothing was broadcast.
         */
        private void parseResponseSafely(ArrayList<AccessPointInfo> handledRequests, String responseBody, long responseTime, NetworkQuery query)
        {
            try
            {
                parseSuccessResponse(handledRequests, responseBody, responseTime, query);
            }
            catch(Exception exception)
            {
                Logger.error("OM.ThemisRestHelper", exception.getMessage());
            }
        }

        /**
         * Handles the response from Themis server. On successful responses this
         * method parses the response to create ThemisAPResponses and broadcasts
         * the result added to any successful responses in the local cache.
         * On unsuccessful response the last cache is broadcasted.
         *
         * @param pendingRequests list of pending network requests
         * @param responseTime The time request is sent
         * @param httpResponse The http response received from Themis server
         */
        synchronized void handleResponse(ArrayList<AccessPointInfo> pendingRequests, long responseTime, HttpResponse httpResponse, NetworkQuery query)
        {
            final int responseCode = httpResponse.getResponseCode();
            if(responseCode == 200)
            {
                try
                {
                    parseResponseSafely(pendingRequests, httpResponse.getResponseBody(), responseTime, query);
                }
                catch(SecurityException se)
                {
                    Logger.error("OM.ThemisRestHelper", String.format("SecurityException %s", se.getMessage()));
                }
                Logger.debug("OM.ThemisRestHelper", "Successfully processed response from Themis server");

                //reset the back off time stamp if it was set
                if(backOffManager.isBackoffStarted())
                {
                    backOffManager.resetBackOff();
                }
            }
            else
            {
                handleFailedResponse(responseTime, responseCode, query);
            }
        }

        /**
         * Handles the response received on async call
         * from the kronos server.
         * @param res
         */
        @Override
        public void onResponse(HttpResponse res)
        {
            handleResponse(pendingRequests, requestTime, res, query);
        }

        /**
         * Sends a http request to the indicated url using asynchronous network call.
         * @param requests      Networks being requested.
         * @param url           url of the REST API.
         * @param jsonRequest   The formatted JSON request string.
         */
        public void sendHttpRequestAsync(ArrayList<AccessPointInfo> requests, String url, String jsonRequest)
        {
            // Recorded before posting so the later duration covers the whole round trip plus
            // parsing.
            requestTime = System.currentTimeMillis();
            // Stored for onResponse, which runs later on the HTTP client's callback.
            pendingRequests = requests;
            httpClient.postAsync(-1, url, jsonRequest, "application/json", clientName, null, this);
        }

        /**
         * Sends a http request to the indicated url using synchronous network call.
         * @param requests  Networks being requested.
         * @param url       url of the REST API.
         * @param jsonRequest   The formatted JSON request string.
         */
        public void sendHttpRequestSync(ArrayList<AccessPointInfo> requests, String url, String jsonRequest)
        {
            // Handling runs on the calling thread after postSync returns, so the caller is blocked
            // for the request and the parse. The requests argument is used directly and is never
            // stored in pendingRequests.
            requestTime = System.currentTimeMillis();

            HttpResponse res = httpClient.postSync(-1, url, jsonRequest, "application/json", clientName, null);
            handleResponse(requests, requestTime, res, query);
        }
    }

    /**
     * Static, so every instance shares the context of the most recently constructed helper.
     */
    private static Context appContext = null; // ApplicationContext
    /**
     * Guards deferredRequests between the network-available callback and the timeout task.
     */
    private static final Object staticLock = new Object();
    /**
     * Shared cache and Kronos state holder. It is set to null by uninitialize, and
     * clearCachedRequests checks for that.
     */
    private ThemisHandler responseCache;
    private TimeoutTask timeoutTask;
    private final Object timerLock = new Object();
    private Timer timer;
    private BackOffManager backOffManager;
    /**
     * Queries waiting for a requested mobile data network. The network callback or the timeout
     * task drains and clears the list.
     */
    private List<NetworkQuery> deferredRequests = new ArrayList<>();

    public ThemisRestHelper(Context mcontext, ThemisHandler themisHandler)
    {
        super("OM.ThemisRestHelper");
        // The event thread is started before the fields below are assigned.
        super.start();
        appContext = mcontext;
        responseCache = themisHandler;
        backOffManager = new BackOffManager();
    }

    /**
     * Builds a log string with a comma after every element. Example: ["a","b"] gives "[a,b,]", an
     * empty list gives "[]" and null gives "".
     */
    private String formatList(List<String> bssids)
    {
        if(bssids == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for(String str: bssids)
            sb.append(str).append(',');
        sb.append(']');
        return sb.toString();
    }

    /**
     * Takes the appropriate action for handling the errorState.
     *
     * @param errorState
     */
    private void handleErrorCode(int errorState)
    {
        //special handling for 200 and 510,511 and back off
        switch(errorState)
        {
        case 200:
            break;
        //exponential back off for 5XX errors
        case 500:
        case 501:
        case 502:
        case 503:
        case 504:
        case 505:
        case 506:
        case 507:
        case 508:
        case 510:
        case 511:
            Logger.info("OM.ThemisBackoff", "Exponential back off started for rest AP querry");
            backOffManager.set5XXError(true);
            backOffManager.backOffThemisCall(true);
            break;
        //otherwise add just a general back off
        default:
            backOffManager.set5XXError(false);
            if(errorState == -3 && backOffManager.isThresholdReached(5))
            {
                Logger.info("OM.ThemisBackoff", "General back off started for rest AP querry");
                backOffManager.backOffThemisCall(false);
            }
            else if(errorState >= 400 && errorState <= 451)
            {
                Logger.info("OM.ThemisBackoff", "General back off started for rest AP querry");
                backOffManager.backOffThemisCall(false);
            }
            break;
        }
    }

    /**
     * Handles a non-200 reply. It first moves any pending access points now in the cache into the
     * query's success lists and posts them as a normal scan result. It then reports whatever is
     * still pending with code -1. Back off is applied last, after both events are out.
     */
    private void handleFailedResponse(long responseTime, final int responseCode, NetworkQuery query)
    {
        long completeTime = System.currentTimeMillis();
        ArrayList<AccessPointInfo> handledRequests;
        ArrayList<ThemisAPResponse> handledResponses;
        //query local cache
        Logger.info("OM.ThemisRestHelper", "Failed to get response from Themis server..., rechecking cache ");
        fillFromCache(query);
        if(query.hasSuccessfulResponses())
        {
            handledRequests = query.getSucceededAPRequestList();
            handledResponses = query.getSucceededAPResponseList();

            long dnsTime = query.getDnsQueryTime();
            // Here responseTime is the request send time, so scanTime is the time from sending to
            // this failure handling.
            long scanTime = completeTime - responseTime;
            ScanListResponseEvent scanListResponse = new ScanListResponseEvent(handledRequests, handledResponses, dnsTime, scanTime, responseTime,
                completeTime);
            postEvent(scanListResponse);
        }

        if(!query.getPendingAPRequestList().isEmpty())
        {
            OMThemisFindAPResponseEvent event = new OMThemisFindAPResponseEvent(query.getPendingAPRequestList(), null, -1, query.getDnsQueryTime(), completeTime - responseTime,
                responseTime, completeTime);
            EventCenter.getInstance().broadcast(event);
        }

        // create the correct type of backoff
        handleErrorCode(responseCode);
    }

    /**
     * Checks the local cache to see if any of the requested networks are
     * already in the cache. Cached responses are added to the query's
     * response list and the network is removed from the query's pending list.
     *
     * @param query the query to process
     */
    private void fillFromCache(NetworkQuery query)
    {
        ArrayList<AccessPointInfo> pendingRequests = query.getPendingAPRequestList();
        ArrayList<AccessPointInfo> succeededRequests = query.getSucceededAPRequestList();
        ArrayList<ThemisAPResponse> succeededResponses = query.getSucceededAPResponseList();
        for(int i = pendingRequests.size() - 1; i >= 0; --i)
        {
            AccessPointInfo ap = pendingRequests.get(i);
            String ssid = ap.ssid;
            OMNetwork omNetwork = NetworkService.getInstance(appContext).getOMNetwork(ssid);
            if(omNetwork != null)
            {
                ThemisAPResponse res = responseCache.getCachedResponse(omNetwork, true);
                if(res != null)
                {
                    succeededRequests.add(ap);
                    succeededResponses.add(res);
                    pendingRequests.remove(i);
                }
            }
        }
    }

    /**
     * Runs on this helper's event thread through onEvent and rebroadcasts the internal event with
     * code 200 and its original timings. A null event is ignored.
     */
    private void broadcastScanResponse(ScanListResponseEvent response)
    {
        if(response != null)
        {
            ArrayList<ThemisAPResponse> rest = response.getAPResponseList();
            OMThemisFindAPResponseEvent restResponseEvent = new OMThemisFindAPResponseEvent(response.getNetworkRequestList(), rest, 200,
                    response.dnsQueryTime, response.scanDuration, response.queryStartTime, response.responseTime);
            EventCenter.getInstance().broadcast(restResponseEvent);
        }
    }

    /**
     * When the Kronos server indicates, thru ignore act, not to use the provided ssid's
     * the themis responses are removed from the local cache.
     *
     * @param requests
     */
    private void clearCachedRequests(ArrayList<AccessPointInfo> requests)
    {
        if(responseCache != null)
        {
            responseCache.clearFromCache(requests);
        }
    }

    /**
     * Sends an internal event OMThemisFindCNResponseEvent with a list of
     * CellularNetworkHolders and a list of CellularNetworkResponses. These
     * lists contain the network elements for which the Kronos service has provided
     * responses along with those responses.
     * @param newResponses List of all the new cellular network responses received from
     *                     REST API after a REST API call.
     * @param query NetworkQuery with successful AP and CN responses and pending CN requests.
     */
    private void broadcastCellularResponses(ArrayList<CellularNetworkResponse> newResponses, NetworkQuery query)
    {
        ArrayList<CellularNetworkHolder> cellularRequestsForResponses = new ArrayList<>();
        ArrayList<CellularNetworkResponse> cellularResponses = new ArrayList<>();

        if(query.hasSuccessfulCNResponses())
        {
            cellularRequestsForResponses.addAll(query.getSucceededCNRequestList());
            cellularResponses.addAll(query.getSucceededCNResponseList());

        }

        if(newResponses.size() > 0)
        {
            cellularRequestsForResponses.addAll(query.getPendingCNRequestList());
            cellularResponses.addAll(newResponses);
        }

        if(cellularResponses.size() > 0)
        {
            OMThemisFindCNResponseEvent cnResponseEvent = new OMThemisFindCNResponseEvent(cellularRequestsForResponses, cellularResponses, 200);
            EventCenter.getInstance().broadcast(cnResponseEvent);
        }
    }

    /**
     * Reports every pending access point as unanswered with code -1. It keeps the DNS time but
     * zeroes the other timings.
     */
    private void broadcastPendingRequests(NetworkQuery query)
    {
        OMThemisFindAPResponseEvent restResponseEvent = new OMThemisFindAPResponseEvent(query.getPendingAPRequestList(), null, -1, query.getDnsQueryTime(),
            0L, 0L, 0L);
        EventCenter.getInstance().broadcast(restResponseEvent);
    }

    private String getClientId()
    {
        return ApplicationPrefs.getInstance(appContext).getClientID();
    }

    /**
     * Joins the profile ID and version with ".V". Example: ID "123" and version 4 give "123.V4".
     */
    private String getProfileIdentifier()
    {
        return com.sollevel.data.Config.getInstance(appContext).getProfileID() + ".V" + com.sollevel.data.Config.getInstance(appContext).getProfileVersion();
    }

    /**
     * Starts timer.  This timer gets cancelled when the requested
     * network transport becomes available.
     */
    private void startTimer()
    {
        // An existing timer that has not fired yet is left running, so deferring several queries
        // keeps the first ten-second deadline.
        if(timeoutTask != null && timeoutTask.isTimerQueued()) return;
        // Cancels a timer that already fired before scheduling a new one, so only one Timer thread
        // is alive at a time.
        releaseHandler();

        synchronized(timerLock)
        {
            Logger.info("OM.ThemisRestHelper", "Timer Started");
            timer = new Timer();
            timeoutTask = new TimeoutTask();
            timer.schedule(timeoutTask, 10000L);
        }
    }

    /**
     * Sends the pending networks of the query to the Kronos REST API, either through
     * the mobile data transport (when requested and available) or the default transport.
     * When the mobile transport is only requested, the query is deferred until the
     * network becomes available or the timer expires.
     *
     * @param query the query holding the networks to send for FindNetworks
     */
    synchronized int processNewNetworks(NetworkQuery query, boolean useMobileData, boolean canPipeNetworkTransport)
    {
        if(query == null) return -1;


        boolean useDefaultTransport = true;
        // Recorded before the request is built, so the back off manager sees the attempt even if
        // building or sending throws.
        backOffManager.setLastCallTime(System.currentTimeMillis());
        Logger.debug("OM.ThemisRestHelper", "processNewNetworks via Rest called for networks= ", query.getPendingAPRequestListString());
        try
        {
            ArrayList<AccessPointInfo> networks = query.getPendingAPRequestList();
            // The same pending lists feed the body, and that pending AP list is passed on as the
            // requests, so the reply is tied to exactly what was sent.
            JSONObject obj = getJSONObjectforFindNetworks(networks, query.getPendingCNRequestList(), query);
            String body = obj.toString();
            String url = com.sollevel.data.Config.getInstance(appContext).getKronosRestAPQueryApi();

            if(useMobileData && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && canPipeNetworkTransport)
            {
                //Try and get Mobile Data transport network instance
                NetworkTransportHelper.NetworkTransportStatusCode networkTransportStatus =
                        TransportNetworkManager.getInstance(appContext).requestNetwork(
                                EnumTransportNetwork.TRANSPORT_NETWORK_CELLULAR,
                                new NetworkAvailableReceiver());

                if(networkTransportStatus != NetworkTransportHelper.NetworkTransportStatusCode.AVAILABLE)
                {
                    if(networkTransportStatus == NetworkTransportHelper.NetworkTransportStatusCode.REQUESTED)
                    {
                        Logger.info("OM.ThemisRestHelper", "Requesting transport through mobile data");
                        //queue the request
                        deferredRequests.add(query.clone());
                        //start the Timer
                        startTimer();
                        useDefaultTransport = false;
                    }
                }
                else
                {
                    //we have a transport network immediately. Submit the request.
                    final Network net = TransportNetworkManager.getInstance(appContext).getTransportNetwork();
                    if(net != null)
                    {
                        Logger.info("OM.ThemisRestHelper", "Transport Available. Sending request through mobile data");
                        KronosRequest kreq = new KronosRequest("iPassKronos",net.getSocketFactory(), query.clone());
                        kreq.sendHttpRequestSync(networks, url, body);
                        useDefaultTransport = false;
                    }
                }
            }

            if(useDefaultTransport)
            {
                // A null socket factory means the client's default transport.
                KronosRequest kreq = new KronosRequest("iPassKronos",null, query.clone());
                kreq.sendHttpRequestSync(networks, url, body);
            }
        }
        catch(Exception e)
        {
            Logger.error("OM.ThemisRestHelper", "processNewNetworks Exception: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Cancels the network request timer if it is running.
     */
    void releaseHandler()
    {
        synchronized(timerLock)
        {
            if(timer != null)
            {
                Logger.info("OM.ThemisRestHelper", "Resetting timer");
                timeoutTask = null;
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
    }

    /**
     * Generates a JSONArray containing each BSSID of the given access point.
     *
     * @param ap
     * @return
     */
    public JSONArray getJSONArrayForBSSIDList(AccessPointInfo ap)
    {
        JSONArray retJSONArray = new JSONArray();
        // Keeps BSSIDs in the access point's own iteration order; the reply echoes BSSIDs back in
        // its "b" arrays.
        for(String bssid : ap.bssids)
        {
            retJSONArray.put(bssid);
        }
        return retJSONArray;
    }

    /**
     * Generate a JSONArray representing this list of CellularNetworkHolders.
     * @param cellularRequests the networks to query.
     * @return
     */
    public JSONArray getJSONArrayForCellularNetworkList(ArrayList<CellularNetworkHolder> cellularRequests)
    {
        JSONArray retJSONCellularNetworkArray = new JSONArray();
        for(int i = 0; i < cellularRequests.size(); i++)
        {
            CellularNetworkHolder cellularNetworkHolder = cellularRequests.get(i);
            // Cellular networks whose toJsonObject returns null are left out, so the array can be
            // shorter than the request list.
            JSONObject obj = cellularNetworkHolder.getCellularNetwork().toJsonObject();
            if(obj != null)
            {
                retJSONCellularNetworkArray.put(obj);
            }
        }

        return retJSONCellularNetworkArray;
    }

    // the networks is a list of AccessPoint (networks not yet in local cache)
    public JSONArray getJSONArrayForNetworkList(ArrayList<AccessPointInfo> networks)
    {
        JSONArray retJSONArray = new JSONArray();
        for(int i = 0; i < networks.size(); i++)
        {
            AccessPointInfo lap = networks.get(i);
            JSONObject obj = getJSONObjectforNetwork(lap);
            retJSONArray.put(obj);
        }
        return retJSONArray;
    }

    /**
     * Builds the request body with platform, profile identifier and client ID. Coordinates are
     * added only when the query has a location, and "aps" and "cns" are added only for non-null
     * lists. A JSONException is logged and the partly filled object is still returned and sent.
     */
    public JSONObject getJSONObjectforFindNetworks(ArrayList<AccessPointInfo> networkRequests,
            ArrayList<CellularNetworkHolder> cellularNetworkRequest, NetworkQuery query)
    {
        JSONObject retObj = new JSONObject();
        try
        {
            retObj.put("pl", "android");
            retObj.put("pv", getProfileIdentifier());
            retObj.put("did", getClientId());
            Logger.debug("OM.ThemisRestHelper", "Dialer ID for REST = ", getClientId());
            Location l = query.getLocation();
            if(l != null)
            {
                retObj.put("lat", l.getLatitude());
                retObj.put("lng", l.getLongitude());
            }
            if(networkRequests != null)
            {
                retObj.put("aps", getJSONArrayForNetworkList(networkRequests));
            }
            // Add cellular networks as a JSONArray (JSONObject of each element in cellularNetworkRequest)
            if(cellularNetworkRequest != null)
            {
                retObj.put("cns", getJSONArrayForCellularNetworkList(cellularNetworkRequest));
            }
            retObj.put("ks", null);

        }
        catch(JSONException e)
        {
            Logger.error("OM.ThemisRestHelper", "Exception:", e.getMessage());
        }
        return retObj;
    }

    /**
     * Builds the JSON request object for a single access point.
     *
     * @param network
     */
    public JSONObject getJSONObjectforNetwork(AccessPointInfo network)
    {
        JSONObject retObject = new JSONObject();
        try
        {
            retObject.put("s", StringUtils.asciiToHex(network.ssid));
            retObject.put("b", getJSONArrayForBSSIDList(network));
            retObject.put("se", network.open ? 0 : 1);
        }
        catch(JSONException e)
        {
            Logger.error("OM.ThemisRestHelper", "JSONException: " + e.getMessage());
        }

        return retObject;
    }

    public boolean isBackOffActive()
    {
        return backOffManager.isBackOffActive();
    }

    /**
     * Only events whose class is exactly ScanListResponseEvent are handled, so subclasses are
     * ignored. Exceptions are logged so the event thread keeps running.
     */
    @Override
    protected void onEvent(Event inEvent)
    {
        try
        {
            if(inEvent != null && inEvent.getClass().equals(ScanListResponseEvent.class))
            {
                broadcastScanResponse((ScanListResponseEvent) inEvent);
            }
        }
        catch(Exception e)
        {
            Logger.error("OM.ThemisRestHelper", "ThemisRestHelper raised exception while processing ThemisScanListResponseEvent event:", e.getMessage());
        }
    }

    /**
     * Shuts down the current Looper
     */
    public void uninitialize()
    {
        super.shutdown();
        responseCache = null;
        backOffManager.uninitialize();
        backOffManager = null;
    }

    /**
     * Registered with requestNetwork. When the cellular network arrives it cancels the timeout and
     * sends every deferred query asynchronously over that network. The list is emptied afterward
     * in every case, so a null network drops the deferred queries without a send or a -1 report.
     */
    private class NetworkAvailableReceiver implements NetworkAvailableCallback
    {
        @Override
        @TargetApi(21)
        public void OnNetworkAvailable(Network network)
        {
            synchronized(staticLock)
            {
                //cancel the timer
                releaseHandler();

                //we have a working mobile data transport network; the request must have a Network
                for(NetworkQuery q : deferredRequests)
                {
                    if(network != null && q != null)
                    {
                        Logger.info("OM.ThemisRestHelper", "Received mobile network. Sending request");
                        // A new KronosRequest per query, because async handling reads the request
                        // state stored on the instance.
                        KronosRequest kreq = new KronosRequest("iPassKronos", network.getSocketFactory(), q);

                        ArrayList<AccessPointInfo> networks = q.getPendingAPRequestList();

                        //add pending cellular requests to REST API call body
                        JSONObject obj = getJSONObjectforFindNetworks(networks, q.getPendingCNRequestList(), q);
                        String body = obj.toString();
                        String url = com.sollevel.data.Config.getInstance(appContext).getKronosRestAPQueryApi();
                        kreq.sendHttpRequestAsync(networks, url, body);
                    }
                }
                deferredRequests.clear();
            }
        }
    }

    /**
     * Fires ten seconds after startTimer unless releaseHandler cancels it first. It gives up on
     * the mobile network, reports each deferred query's pending access points with code -1, and
     * empties the list. queued becomes false only at the end, and startTimer checks it to decide
     * whether a new timer is needed.
     */
    private class TimeoutTask extends TimerTask
    {
        private boolean queued = true;

        public boolean isTimerQueued()
        {
            return queued;
        }

        @Override
        public void run()
        {
            Logger.info("OM.ThemisRestHelper", "Network Request Timed Out");
            synchronized(staticLock)
            {
                //release the procured network
                //if timer has gone off, we have not gotten any network
                TransportNetworkManager.getInstance(appContext).releaseNetwork();

                //Handle any deferred request already queued up
                for(NetworkQuery q : deferredRequests)
                {
                    // Queries with no pending access points are dropped silently. Their cellular
                    // requests are not reported here.
                    if(!q.getPendingAPRequestList().isEmpty())
                    {
                        OMThemisFindAPResponseEvent event = new OMThemisFindAPResponseEvent(q.getPendingAPRequestList(), null, -1, q.getDnsQueryTime(), 0L, 0L, 0L);
                        EventCenter.getInstance().broadcast(event);
                    }
                }
                deferredRequests.clear();
                queued = false;
            }
        }
    }
}
