package com.sollevel.analytics.helpers;

import android.content.Context;

import com.sollevel.analytics.AnalyticsTracker;
import com.sollevel.analytics.ClientTrackerConstants;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.events.OMThemisFindAPResponseEvent;
import com.sollevel.events.OMThemisProbeEvent;
import com.sollevel.events.OMThemisProbeEvent.ProbeCompletionType;
import com.sollevel.themis.AccessPointInfo;
import com.sollevel.themis.ApNetworkResult;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisAPResponse.Source;
import com.sollevel.util.Logger;
import app.network2.NetworkService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Themis Analytics Helper that performs logging on behalf of OM for Themis events
 */
public class ThemisAnalyticsHelper {
    private static ThemisAnalyticsHelper instance;
    private String categoryName;
    private long eventValue;
    private AnalyticsTracker tracker;
    /**
     * Kept so hasFalsePositiveNetwork can reach the network collection.
     */
    private Context context; // needed to be able to get instance of network collection

    private ThemisAnalyticsHelper(Context context, AnalyticsTracker t) {
        categoryName = ClientTrackerConstants.Category.THEMIS.toString().toLowerCase();
        eventValue = 1;
        tracker = t;
        this.context = context;
    }

    /**
     * Themis related events Analytics for false positive
     */
    private void sendFalsePositiveResponse(OMThemisFalsePositiveResponseEvent resp) {
        WiFiNetwork network = resp.getNetwork();
        // Label is ssid-bssid, for example "Cafe-aabbcc".
        String label = String.format("%s-%s", network.getSSID(), network.strippedBssid);

        tracker.sendEvent(categoryName, "false_positives", label, eventValue);
    }

    /**
     * Sends themis findAP API results for responses that match false positive networks
     *
     * @param event OMThemisFindAPResponseEvent
     */
    private void sendFindApResponse(OMThemisFindAPResponseEvent event) {
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        String body = AccessPointInfo.getLogString(event.getNetworkRequestList());
        paramMap.put("req", body);

        boolean sendAnalytics = false;
        String status = "fail"; // success or fail
        // Only HTTP 200 responses are scanned; any other code sets sendAnalytics to false, so the
        // early return below sends nothing for failures.
        if (event.getResponseCode() == 200) {
            status = "success";
            for (ThemisAPResponse tr : event.getScanListResponse()) {
                // CACHE responses are skipped; only live sources can trigger a send.
                if (tr.getSource() != Source.CACHE) { // do not send cache responses
                    if (hasFalsePositiveNetwork(tr.tags)) {
                        sendAnalytics = true;
                        String apResponse = ApNetworkResult.getResponseJsonString(tr.getThemisNetworksResponse());
                        addResponseEntry(tr.prefix, apResponse, tr.getSource(), paramMap);
                    }
                }
            }
        }

        // Nothing is sent unless at least one live response matched a false-positive network.
        if (sendAnalytics == false) {
            return;
        }

        // add start/end time
        paramMap.put("typ", "themis");
        // Start and end times are sent as decimal strings under the dns and http keys.
        String dnsStartTime = String.format("%d", event.startTime);
        String httpEndTime = String.format("%d", event.endTime);
        paramMap.put("dnsquerytime", dnsStartTime);
        paramMap.put("httpquerytime", httpEndTime);
        String customParam = CustomParamHelper.getCustomParam(paramMap);
        Logger.v("OM.ThemisAnalyticsHelper", "ThemisAnalyticsData : ", customParam);
        tracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.Extra_Params.index(),
                customParam,
                categoryName,
                "query_results",
                status,
                eventValue);
    }

    /**
     * Sends Themis Probe Completions.
     *
     * @param event OMThemisProbeEvent
     */
    private void sendProbeCompletion(OMThemisProbeEvent event) {
        String label = "";
        ProbeCompletionType type = event.getCompletionType();
        // Only these three completion types send an event; others are silently dropped.
        switch (type) {
            case SUCCESSFUL:
            case ABORTED:
            case FAILED: {
                WiFiNetwork network = event.getProbingNetwork();
                String typeStr = type.toString().toLowerCase();
                label = String.format("%s-%s-%s", network.getSSID(), network.strippedBssid, typeStr);
                tracker.sendEvent(categoryName, "probe_completion", label, 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Helper method, adds the response string to the param map, keyed by the prefix and the response source.
     */
    private void addResponseEntry(String prefix, String apResponse, Source source, Map<String, String> paramMap) {
        // Key is prefix&src=SOURCE; two responses with the same prefix and source overwrite each
        // other in the map.
        String key = String.format("%s&src=%s", prefix, source.toString());
        paramMap.put(key, apResponse);
    }

    /**
     * Checks if results have any tags matching profile false positive networks
     * Called to check for results from live results, not cache results.
     *
     * @param tags List<String>, list of the tags for the networkResults for an ap
     */
    private boolean hasFalsePositiveNetwork(List<String> tags) {
        WiFiNetwork network = null;

        // Stops at the first tag that resolves to a known network; later tags are never checked.
        for (String tag : tags) {
            network = NetworkService.getInstance(context).getNetworkCollection().findNetwork(tag);
            if (network != null) {
                break;
            }
        }

        // A network whose Themis status is unknown counts as not a false positive.
        if (network != null && network.isThemisStatusKnown()) {
            return network.isThemisFalsePositiveNetwork();
        }

        return false;
    }

    /**
     * Call this method to get an instance of ThemisAnalyticsHelper
     *
     * @param context Context
     * @return instance of ThemisAnalyticsHelper
     */
    public static ThemisAnalyticsHelper getInstance(Context context, AnalyticsTracker t) {
        // Not synchronized; the first context and tracker passed are retained.
        if (instance == null) {
            instance = new ThemisAnalyticsHelper(context, t);
        }

        return instance;
    }

    /**
     * Handles Themis events for analytics
     */
    public void handleEvent(OMEvent omEvent) {
        if (omEvent instanceof OMThemisFindAPResponseEvent) {
            sendFindApResponse((OMThemisFindAPResponseEvent) omEvent);
        } else if (omEvent instanceof OMThemisFalsePositiveResponseEvent) {
            sendFalsePositiveResponse((OMThemisFalsePositiveResponseEvent) omEvent);
        } else if (omEvent instanceof OMThemisProbeEvent) {
            sendProbeCompletion((OMThemisProbeEvent) omEvent);
        }
    }
}
