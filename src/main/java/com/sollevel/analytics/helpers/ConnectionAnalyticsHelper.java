/*
 * Turns network-related events into analytics events, and handleEvent picks one handler by event
 * type. A visible Wi-Fi list becomes a count of the networks flagged by isIpassIdentifiedNetwork.
 * A false-positive add or remove becomes an event with a connection custom dimension, and a
 * captcha event becomes a label that joins type, SSID and whole seconds. Manual and preferred
 * network changes send the list's text under their own categories. All handlers share the
 * singleton's tracker, its lowercased CONNECTION category and an event value of 1.
 */
package com.sollevel.analytics.helpers;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sollevel.analytics.AnalyticsTracker;
import com.sollevel.analytics.ClientTrackerConstants;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFalsePositiveActionEvent;
import com.sollevel.events.OMFalsePositiveActionEvent.FalsePositiveAction;
import com.sollevel.events.OMManualNetworkChangeEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMVisibleWifiNetworksEvent;
import com.sollevel.util.Logger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connection Analytics Helper that performs logging on behalf of OM for Networking events
 */
@SuppressLint("DefaultLocale")
public class ConnectionAnalyticsHelper {

    private static ConnectionAnalyticsHelper instance;
    private String categoryName;
    /**
     * Set to 1 in the constructor and never changed; it is passed as the value of most events sent
     * here.
     */
    private long eventValue;

    /* AnalyticsTracker obj to access sendEvent, sendCustomDimension api */
    private AnalyticsTracker tracker;

    private ConnectionAnalyticsHelper(Context context, AnalyticsTracker t) {
        categoryName = ClientTrackerConstants.Category.CONNECTION.toString().toLowerCase();
        eventValue = 1;
        tracker = t;
    }

    /**
     * Private method which sends network captcha related events.
     */
    private void sendCaptchaAnalytics(OMConnectionCaptchaEvent event) {
        String action = event.getCaptchaType();
        String ssid = event.getSsid();
        long timeElapsed = event.getTimeElapsed();

        // Integer division truncates: 4500 becomes "4", and anything under 1000 becomes "0".
        String secs = Long.toString(timeElapsed / 1000);

        // With action "x", SSID "Cafe" and 4500 elapsed, the label reads "x_Cafe_4".
        String label = new StringBuilder(action).append("_").append(ssid).append("_").append(secs).toString();
        Logger.v("OM.ConnectionAnalyticsHelper", "Sending Captcha analytics");
        Logger.v("OM.ConnectionAnalyticsHelper", "action = ", action, " ssid = ", ssid, " time elapsed = ", timeElapsed);
        tracker.sendEvent(categoryName, "captchaNetwork", label, eventValue);
    }

    private void sendFalsePositiveAnalytics(OMFalsePositiveActionEvent fpsEvent) {
        FalsePositiveAction action = fpsEvent.getAction();
        String ssid = fpsEvent.getSsid();
        String mac = fpsEvent.getMacAddress();
        String profileId = fpsEvent.getProfileId();
        String lat = fpsEvent.getmLat();
        String lon = fpsEvent.getmLon();

        // Actions other than ADD and REMOVE leave the action string empty, and the event is still
        // sent.
        String actionString = "";
        if (action == FalsePositiveAction.ADD) {
            actionString = "false+ve";
        } else if (action == FalsePositiveAction.REMOVE) {
            actionString = "false+veRemoved";
        }
        Logger.v("OM.ConnectionAnalyticsHelper", "Sending False positive analytics event");
        Logger.v("OM.ConnectionAnalyticsHelper", "False Positive action = ", action, " ssid = ", ssid, " profileId = ", profileId);

        // LinkedHashMap keeps insertion order, so the custom parameter lists ssid, mac, profileId,
        // Lat and Lon in that order.
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        paramMap.put("ssid", ssid);
        paramMap.put("mac", mac);
        paramMap.put("profileId", profileId);
        paramMap.put("Lat", lat);
        paramMap.put("Lon", lon);
        String customDimension = CustomParamHelper.getCustomParam(paramMap);
        Logger.v("OM.ConnectionAnalyticsHelper", customDimension);

        // The SSID goes out twice: inside the custom dimension and again after the action, in the
        // position where sendEvent calls here take their label.
        tracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.Connection_Params.index(), customDimension,
                categoryName, actionString, ssid, eventValue);
    }

    private void sendManualNetworkChange(OMManualNetworkChangeEvent event) {
        List<String> networks = event.getManualNetworks();
        String manualNetworkCategoryName = ClientTrackerConstants.Category.MANUAL_NETWORK.toString().toLowerCase();
        // List.toString renders a two-entry list as "[Home, Work]", and that text becomes the
        // label under the MANUAL_NETWORK category, not CONNECTION.
        tracker.sendEvent(manualNetworkCategoryName, "Manual_Network_Change", networks.toString(), eventValue);
    }

    private void sendPreferredNetworks(OMPreferredNetworksEvent event) {
        List<String> preferredList = event.getPreferredList();
        Logger.d("OM.ConnectionAnalyticsHelper", "Sending favorite networks list : ", preferredList);

        String favoriteNetworkCategoryName = ClientTrackerConstants.Category.FAVORITE_NETWORKS.toString().toLowerCase();
        // Uses the same list-to-text label as manual changes, under the FAVORITE_NETWORKS
        // category.
        tracker.sendEvent(favoriteNetworkCategoryName, "favorite_networks_change", preferredList.toString(), eventValue);
    }

    public static ConnectionAnalyticsHelper getInstance(Context context, AnalyticsTracker t) {
        // Only the first call's tracker is kept; later arguments are ignored.
        if (instance == null) {
            instance = new ConnectionAnalyticsHelper(context, t);
        }

        return instance;
    }

    public void handleEvent(OMEvent omEvent) {
        // Exactly one handler runs per event, chosen by the first matching type; events of any
        // other type, and null, are dropped.
        if (omEvent instanceof OMVisibleWifiNetworksEvent) {
            sendVisibleNetworks((OMVisibleWifiNetworksEvent) omEvent);
        } else if (omEvent instanceof OMFalsePositiveActionEvent) {
            OMFalsePositiveActionEvent actionEvent = (OMFalsePositiveActionEvent) omEvent;
            sendFalsePositiveAnalytics(actionEvent);
        } else if (omEvent instanceof OMConnectionCaptchaEvent) {
            sendCaptchaAnalytics((OMConnectionCaptchaEvent) omEvent);
        } else if (omEvent instanceof OMManualNetworkChangeEvent) {
            sendManualNetworkChange((OMManualNetworkChangeEvent) omEvent);
        } else if (omEvent instanceof OMPreferredNetworksEvent) {
            sendPreferredNetworks((OMPreferredNetworksEvent) omEvent);
        }
    }

    /**
     * Sends the number of visible iPass networks.
     * @param event Instance of OMVisibleWifiNetworksEvent
     */
    public void sendVisibleNetworks(OMVisibleWifiNetworksEvent event) {
        List<WiFiNetwork> networks = event.getListOfNetworks();

        // calculate the total number of iPass Networks

        long numiPassNetworks = 0;
        // Counts only networks flagged by isIpassIdentifiedNetwork; with five visible and two
        // flagged, the label sent is "2".
        for (WiFiNetwork network : networks) {
            if (network.isIpassIdentifiedNetwork()) {
                numiPassNetworks++;
            }
        }
        Logger.v("OM.ConnectionAnalyticsHelper", "Sending Visible networks analytics");
        Logger.v("OM.ConnectionAnalyticsHelper", "Num of networks = ", networks.size(), " Num of iPass Networks = ", numiPassNetworks);

        String value = String.valueOf(numiPassNetworks);
        // The value here is the literal 1, equal to eventValue.
        tracker.sendEvent(categoryName, "visibleiPassNetworks", value, 1);
    }
}
