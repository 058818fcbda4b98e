/*
 * Reports profile and activation outcomes to analytics. handleEvent routes network-update,
 * replace-profile, activation and client-ID events to handlers that map each state or mode to a
 * lowercase string and send it through the shared tracker, sending an empty string for an unmapped
 * state. Activation results take the longest path: they read the profile IDs, client ID and device
 * ID through the stored context. They then send one activation event carrying act and src
 * parameters, followed by a batch of custom dimensions. Client-ID events set the Client_ID
 * dimension on its own.
 */
package com.sollevel.analytics.helpers;

import android.content.Context;

import com.sollevel.analytics.AnalyticsTracker;
import com.sollevel.analytics.ClientTrackerConstants;
import com.sollevel.constants.ActivationMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.events.OMActivationEvent;
import com.sollevel.events.OMClientIDReceivedEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMReplaceProfileEvent;
import com.sollevel.events.OMUpdateNetworkEvent;
import com.sollevel.events.OMUpdateNetworkEvent.UpdateState;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileChangeAnalyticHelper {

    private static ProfileChangeAnalyticHelper instance = null;
    /**
     * This lowercased PROFILE category is shared by the replace-profile and network-update events;
     * activation events use the ACTIVATION category instead.
     */
    private static final String categoryName = ClientTrackerConstants.Category.PROFILE.toString().toLowerCase();
    private Context context;
    private AnalyticsTracker tracker;

    /**
     * The constructor is public, so callers may build instances besides the one that getInstance
     * shares.
     */
    public ProfileChangeAnalyticHelper(Context context, AnalyticsTracker t) {
        this.context = context;
        this.tracker = t;
    }

    /**
     * Private helper method to handle OMActivationEvent
     */
    private void sendActivationResult(OMActivationEvent activationEvent) {
        // results
        boolean activationResult = activationEvent.getResult();
        ActivationMode mode = activationEvent.getType();
        // Only forwards the event's bundle flag, mode and result; all lookups happen in
        // sendActivationAnalytics.
        sendActivationAnalytics(activationEvent.isBundle(), mode, activationResult);
    }

    /**
     * Private helper to handle OMClientIDReceivedEvent
     */
    private void sendClientId(OMClientIDReceivedEvent omClientIDReceivedEvent) {
        // handleEvent reaches this only after an instanceof check, which already excludes null.
        if (omClientIDReceivedEvent != null) {
            String clientId = omClientIDReceivedEvent.getClientID();
            Logger.d("OM.ProfileChangeAnalyticHelper", "OMClientIDReceivedEvent Sending ClientID:", clientId);
            tracker.sendCustomDimension(ClientTrackerConstants.Dimension.Client_ID.index(), clientId);
        }
    }

    /**
     * Private Helper method to send the result for OMReplaceProfileEvent:
     * analytics corresponding to replace profile action attempted are sent
     */
    private void sendReplaceProfileResult(OMReplaceProfileEvent profileEvent) {
        OMReplaceProfileEvent.ReplaceProfileState state = profileEvent.getReplaceProfileState();
        String replaceProfileResultStr = "";
        // States other than ABORTED and COMPLETE send an empty label.
        switch (state) {
            case ABORTED:
                replaceProfileResultStr = "abort";
                break;

            case COMPLETE:
                replaceProfileResultStr = "success";
                break;

            default:
                break;
        }
        Logger.d("OM.ProfileChangeAnalyticHelper", "sending Analytics Replace profile attempted  Result = ", replaceProfileResultStr);
        tracker.sendEvent(categoryName, "replace_profile", replaceProfileResultStr, 1);
    }

    /**
     * Private Helper method to send the result for OMUpdateNetworkEvent
     */
    private void sendUpdateNetworkResult(OMUpdateNetworkEvent omUpdateNetworkEvent) {

        UpdateState updateState = omUpdateNetworkEvent.getUpdateState();
        String updateNetworkStr = "";
        // Each of the four listed states maps to its lowercase name; any other value sends an
        // empty label.
        switch (updateState) {
            case AVAILABLE:
                updateNetworkStr = "available";
                break;

            case FAILED:
                updateNetworkStr = "failed";
                break;

            case NOT_AVAILABLE:
                updateNetworkStr = "not_available";
                break;
            case SUCCESS:
                updateNetworkStr = "success";
                break;
            default:

                break;
        }

        Logger.d("OM.ProfileChangeAnalyticHelper", "sending analytics  UpdateNetworks result = ", updateNetworkStr);
        tracker.sendEvent(categoryName, "network_update", updateNetworkStr, 1);
    }

    /**
     * Private Helper method to send  Analytics information for User Activation Result
     */
    private void sendActivationAnalytics(boolean isBundleDownload, ActivationMode mode, boolean result) {
        // get the profile id

        String configProfileId = Config.getInstance(context).getProfileID();
        // configProfileId is compared against this for NONE mode; a null configProfileId counts
        // as no match.
        String userProfileId = UserPreferences.getInstance(context).getProfileID();
        String clientID = ApplicationPrefs.getInstance(context).getClientID();
        String deviceId = DeviceInfo.getSecuredDeviceId(context);

        // This local is not lowercased and feeds only the log line; the event below lowercases
        // ACTIVATION on its own.
        String categoryName = ClientTrackerConstants.Category.ACTIVATION.toString();
        Logger.d("OM.ProfileChangeAnalyticHelper", "Category = ", categoryName, " mode = ", mode.toString());
        // Maps dimension index to value and is sent in one batch at the end, in insertion order:
        // Client_ID first on success, then Install_ID, then Profile_ID when known.
        Map<Integer, String> cd = new LinkedHashMap<Integer, String>();

        String activationStatusStr = "activated";
        // A failed activation adds no Client_ID dimension and labels the event "failed".
        if (!result) {
            activationStatusStr = "failed";
        } else {
            cd.put(ClientTrackerConstants.Dimension.Client_ID.index(), clientID);
        }

        String activationMode = "";
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        // act follows the result alone, "1" on success and "0" on failure, whatever the mode.
        paramMap.put("act", result ? "1" : "0");
        switch (mode) {
            case EMAIL:
                activationMode = "email";
                break;

            case URL_DRIVEN:
                activationMode = "url";
                break;

            case PIN_PROFILEID:
                activationMode = "pin";
                break;

            case DEFAULT_ACTIVATE:
                activationMode = "default";
                break;

            case WEB_WIZARD:
                activationMode = "web";
                break;

            case NONE:
                // A bundle download wins; otherwise matching config and user profile IDs give
                // "regular" and anything else "finder". For example, with no bundle and both IDs
                // "p1" the source is "regular", while config "p1" and user "p2" give "finder".
                activationMode = isBundleDownload ? "bundle" : (configProfileId != null && configProfileId.equals(userProfileId)) ? "regular" : "finder";
                break;

            // Modes without a case leave src as an empty string.
            default:
                break;
        }

        paramMap.put("src", activationMode);
        String cd36 = CustomParamHelper.getCustomParam(paramMap);
        Logger.d("OM.ProfileChangeAnalyticHelper", "sending activation analytics : label:", activationStatusStr, " CD:", cd36);
        // The activation event, with "activation_result" as action and the status string after it,
        // is sent before the dimension batch, whether the result was success or failure.
        tracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.Activation_Params.index(), cd36,
                ClientTrackerConstants.Category.ACTIVATION.toString().toLowerCase(), "activation_result", activationStatusStr, 1);

        // Install_ID is added whether activation succeeded or failed, while Profile_ID is added
        // only when Config has one.
        cd.put(ClientTrackerConstants.Dimension.Install_ID.index(), deviceId);
        if (configProfileId != null) {
            cd.put(ClientTrackerConstants.Dimension.Profile_ID.index(), configProfileId);
        }
        tracker.sendCustomDimension(cd);
    }

    public static ProfileChangeAnalyticHelper getInstance(Context context, AnalyticsTracker t) {
        // The first call fixes the context and tracker of the shared instance; later arguments are
        // ignored.
        if (instance == null) {
            instance = new ProfileChangeAnalyticHelper(context, t);
        }

        return instance;
    }

    public void handleEvent(OMEvent omEvent) {
        // The fully qualified name refers to the same OMUpdateNetworkEvent class imported above;
        // events matching none of the four types are ignored.
        if (omEvent instanceof com.sollevel.events.OMUpdateNetworkEvent) {
            sendUpdateNetworkResult((OMUpdateNetworkEvent) omEvent);
        } else if (omEvent instanceof OMReplaceProfileEvent) {
            sendReplaceProfileResult((OMReplaceProfileEvent) omEvent);

        } else if (omEvent instanceof OMActivationEvent) {
            sendActivationResult((OMActivationEvent) omEvent);
        } else if (omEvent instanceof OMClientIDReceivedEvent) {
            sendClientId((OMClientIDReceivedEvent) omEvent);
        }
    }
}
