/*
 * Turns ACA state-change events into one analytics event that carries an activation custom
 * dimension. handleEvent keeps only OMAcaStateChangeEvent and hands it to sendMigrationAnalytics.
 * That method maps the state to an action name and an activation flag, lowercases the request and
 * response fields into one parameter string, and builds a second string of activation parameters.
 * Both strings go to the AnalyticsTracker given to the first getInstance call, which the shared
 * instance keeps for all later calls.
 */
package com.sollevel.analytics.helpers;

import com.sollevel.aca.AcaMigrationData;
import com.sollevel.aca.OMAcaStateChangeEvent;
import com.sollevel.analytics.AnalyticsTracker;
import com.sollevel.analytics.ClientTrackerConstants;
import com.sollevel.constants.EnumCredentialType;
import com.sollevel.events.OMEvent;
import com.sollevel.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * ACAAnalytics Helper that performs logging on behalf of OM for ACA related events
 */
public class AcaAnalyticsHelper {
    private static AcaAnalyticsHelper instance;
    private static final String categoryName = ClientTrackerConstants.Category.ACA.toString().toLowerCase();
    private AnalyticsTracker tracker;

    private AcaAnalyticsHelper(AnalyticsTracker t) {
        tracker = t;
    }

    /**
     * Private Helper method to send  Analytics information for Auto Customer Assignment activations/deactivations triggered
     * by OMACAStateChangeEvent
     */
    private void sendMigrationAnalytics(OMAcaStateChangeEvent acaStateChangeEvent) {
        try {
            // For any state outside the switch, action stays empty and activationValue stays 0, so
            // such events are still sent with an empty action and the inactive parameters.
            String action = "";
            AcaMigrationData.RequestData requestData = (acaStateChangeEvent.getPayload()).requestData;
            AcaMigrationData.ResponseData responseData = (acaStateChangeEvent.getPayload()).responseData;
            OMAcaStateChangeEvent.AcaStateType state = acaStateChangeEvent.getAcaState();
            int activationValue = 0;
            // Success, reissue success and reverting to manual assignment count as active (1);
            // deactivation and suspended-user deactivation count as inactive (0).
            switch (state) {
                case aca_success:
                    action = "success";
                    activationValue = 1;
                    break;

                case aca_deactivated:
                    action = "deactivated";
                    activationValue = 0;
                    break;

                case aca_user_suspended_deactivated:
                    action = "aca_user_suspended_deativated";
                    activationValue = 0;
                    break;

                case aca_reissue_success:
                    action = "aca_reissue_success";
                    activationValue = 1;
                    break;

                case reverted_to_manual_assigned:
                    action = "nonaca";
                    activationValue = 1;
                    break;

                default:
                    break;
            }

            Logger.i("OM.AcaAnalyticsHelper", "sendACAMigrationAnalytics action:", action);

            // send analytics
            Map<String, String> paramMap = new HashMap<String, String>();
            // Every value is lowercased, so a null from any getter throws here; the catch below
            // then logs the exception and no event is sent.
            paramMap.put("acareq", requestData.getRequestType().toString().toLowerCase());
            paramMap.put("acaresp", responseData.getAcaMigarationResponseCode().toLowerCase());
            paramMap.put("guid", ((requestData.getGuid()).toLowerCase()));
            paramMap.put("emailid", requestData.getEmailaddress().toLowerCase());
            paramMap.put("compid", requestData.getCustomerid().toLowerCase());
            paramMap.put("dialerid", requestData.getDialerId().toLowerCase());
            paramMap.put("profileId", requestData.getProfileid().toLowerCase());
            paramMap.put("httperror", responseData.getError().toLowerCase());
            paramMap.put("httprespcode", responseData.getHttpResponseCode().toLowerCase());

            String params = CustomParamHelper.getCustomParam(paramMap);

            //send activation Params
            Map<String, String> actMap = new HashMap<String, String>();
            if (activationValue == 1) {
                actMap.put("act", "1");
                EnumCredentialType credType = acaStateChangeEvent.getCredType();
                // Credential types other than the three checked below leave credtype as an empty
                // string.
                String credTypeStr = "";
                if (credType == EnumCredentialType.AUTO_ASSIGNED) {
                    credTypeStr = "auto_assigned";
                } else if (credType == EnumCredentialType.ACA_MIGRATED) {
                    credTypeStr = "aca_migrated";
                } else if (credType == EnumCredentialType.MANUAL_ASSIGNED) {
                    credTypeStr = "manual_assigned";
                }
                actMap.put("credtype", credTypeStr);
            } else {
                // Inactive states report act "0" with src "aca" and no credential type.
                actMap.put("act", "0");
                actMap.put("src", "aca");
            }
            String cd78 = CustomParamHelper.getCustomParam(actMap);
            tracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.Activation_Params.index(), cd78, categoryName.toLowerCase(), action, params, 1L);
        } catch (Exception ex) {
            // Catching Exception stops a failure in a getter, in CustomParamHelper or in the
            // tracker from reaching the caller of handleEvent; only the message is logged.
            Logger.e("OM.AcaAnalyticsHelper", ex.getMessage());
        }
    }

    public static AcaAnalyticsHelper getInstance(AnalyticsTracker t) {
        // The first call creates the shared instance with its tracker; later calls return it
        // unchanged and ignore their argument.
        if (instance == null) {
            instance = new AcaAnalyticsHelper(t);
        }

        return instance;
    }

    public void handleEvent(OMEvent omEvent) {
        // Other event types, and null, fail the instanceof check and are ignored.
        if (omEvent instanceof OMAcaStateChangeEvent) {
            sendMigrationAnalytics((OMAcaStateChangeEvent) omEvent);
        }
    }
}
