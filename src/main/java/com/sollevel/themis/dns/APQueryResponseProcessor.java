/*
 * Turns the raw DNS responses of finished access point query tasks into one NetworkQuery and hands
 * it, with a TTL in seconds, to a listener. processResponses walks the tasks in order. Each task
 * that sent and got a non-empty response is decoded through JniHelper into an action, and
 * handleAction dispatches on it. On success, handleSuccessResponse parses the JSON into
 * ThemisAPResponse and CellularNetworkResponse objects and appends them to the succeeded list; any
 * other outcome puts the task's requests on the pending list. The ttl field is shared state that
 * persists between batches and is reported after each one.
 */
package com.sollevel.themis.dns;

import android.content.Context;

import com.cytaren.themis.dns.JniHelper;
import com.sollevel.themis.AccessPointInfo;
import com.sollevel.themis.NetworkQuery;
import com.sollevel.themis.QoeMetrics;
import com.sollevel.themis.ApNetworkResult;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisEcdhKeyExchanger;
import com.sollevel.themis.ThemisHandler;
import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.CellularNetworkResponse;
import com.sollevel.themis.consts.EnumKronosState;
import com.sollevel.util.StringUtils;
import com.sollevel.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for processing the access point dns query responses.
 */
public class APQueryResponseProcessor {
    private static String logTag = "OM.ThemisDns.APQueryResponseProcessor";
    private Context context;
    /**
     * Seconds, taken from the "ttml" field of a success response; it is only overwritten when that
     * field is present, so a batch without it reports the last value seen (0 before any).
     */
    private int ttl;

    /**
     * May be null; clearCacheEntries checks it before use.
     */
    private final ThemisHandler cache;

    /**
     * One JniHelper per processor, reused for every decode.
     */
    JniHelper helper;

    /**
     * Called once per processResponses call, on the same thread and while the processor's lock is
     * held, after every task has been sorted into succeeded or pending.
     */
    public interface ResponseListener {
        public void onResponseProcessingCompleted(NetworkQuery networkQuery, int ttl);
    }

    final ResponseListener listener;

    APQueryResponseProcessor(Context ctx, ThemisHandler cacheRef, ResponseListener _listener) {
        context = ctx;
        listener = _listener;
        cache = cacheRef;
        helper = new JniHelper(context);
    }

    /**
     * Returns null for a null or empty response string, which the caller treats as a failed task;
     * otherwise a fresh action object is filled in by the native call.
     */
    private JniHelper.ThemisResponseMsgAction decodeResponse(JniHelper.ThemisMessageHeader header,
                                                             int requestSize, int cellularNetworksRequestlistSize,
                                                             String responseString) {
        // at this point, we have received a response, parse it...
        if (StringUtils.isNullOrEmpty(responseString)) {
            return null;
        }

        JniHelper.ThemisResponseMsgAction action = new JniHelper.ThemisResponseMsgAction();
        // The AP and cellular request counts are passed along with the header so the native side
        // can check the response against what was asked.
        helper.JniProcessThemisMsgAPQueryResponse(header, requestSize, cellularNetworksRequestlistSize, responseString, action);
        return action;
    }

    private void queueFailedRequest(APQueryRunner.QueryTask t, NetworkQuery nt) {
        // Both lists of the task go to the pending list together, even when only the AP part or
        // only the cellular part was at fault.
        nt.appendToPendingList(t.getAPRequestList(), t.getCNRequestList());
    }

    /**
     * Removes the given access points from the cache.
     * @param apRequestList - A list of access point info objects.
     *
     */
    private void clearCacheEntries(ArrayList<AccessPointInfo> apRequestList) {
        if (cache != null) {
            cache.clearFromCache(apRequestList);
        }
    }

    /**
     * When "qoe" is absent or null, qoeResponse is left as it was. A parse error is only logged,
     * so a bad QoE block does not fail the whole response.
     */
    private void handleQoe(JSONObject json, ThemisAPResponse response) {
        if (!json.isNull("qoe")) {
            try {
                response.qoeResponse = QoeMetrics.loadJsonObject(json.getJSONObject("qoe"));
            } catch (JSONException e) {
                Logger.e(logTag, e.getMessage());
            }
        } else {
            Logger.i(logTag, "handleSuccessResponse: qoe value is null");
        }
    }

    private void parseCellularResponses(JSONObject json,
                                        ArrayList<CellularNetworkHolder> assocCellularRequestHolderList,
                                        ArrayList<CellularNetworkResponse> cellularNetworkResponseList)
        throws JSONException
    {
        // With no output list there is nowhere to put results, so nothing is parsed.
        if (cellularNetworkResponseList == null) {
            return;
        }

        // A missing or null "cns" field, or an empty array, adds nothing, and the cellular
        // requests still reach the succeeded list without responses.
        if (!json.isNull("cns")) {
            JSONArray cellularNetworksArray = json.getJSONArray("cns");
            Logger.i(logTag, new Object[] { "Cellular networks DNS responses = ", cellularNetworksArray.toString() });
            if (cellularNetworksArray.length() == 0) {
                return;
            }
            int cellularNetworksArrayLength = cellularNetworksArray.length();

            // find the matching cellular network for the given response JSOn object
            for (int i = 0; i < cellularNetworksArrayLength; i++) {
                // Responses are paired with requests by index. If "cns" has more entries than
                // there are holders, get throws, and handleSuccessResponse's catch turns that into
                // a failed task. Fewer entries leave the trailing holders with no response.
                CellularNetworkHolder cellularNetworkHolder = assocCellularRequestHolderList.get(i);
                JSONObject cellularResponseJSON = cellularNetworksArray.getJSONObject(i);
                if (cellularResponseJSON == null) {
                    continue;
                }

                // for each cellular network response create a CellularNetworkResponse object
                CellularNetworkResponse cnResponse = new CellularNetworkResponse(cellularNetworkHolder.getCellularNetwork(),
                                                                                 cellularResponseJSON);
                // The output list keeps the order of the "cns" array.
                cellularNetworkResponseList.add(cnResponse);

                Logger.i(logTag, new Object[] {
                        "Received response for cellular network with id = ",
                        cnResponse.cellularNetwork.getUniqueId()
                });
            }
        }
    }

    /**
     * Returns true only for THEMIS_SUCCESS whose JSON parsed fully. A bad-crypto reply renews the
     * key but still returns false, so that task is queued as pending along with every other
     * non-success action.
     */
    private boolean handleAction(ArrayList<AccessPointInfo> apRequestList,
                                 ArrayList<CellularNetworkHolder> cellularRequestHolderList,
                                 JniHelper.ThemisResponseMsgAction action, NetworkQuery requestsToUpdate)
    {
        Logger.i(logTag, new Object[] { String.format("Response: %s", action.toString()) });
        boolean result = false;
        switch (action.getAction()) {
            case THEMIS_SUCCESS:
                result = handleSuccessResponse(apRequestList, cellularRequestHolderList,
                                               action.mResponseData, requestsToUpdate);
                break;
            case THEMIS_BAD_CRYPTO:
                Logger.i(logTag, new Object[] { "Received bad crypto error, renewing themis key." });
                // The key renewal goes through the shared exchanger instance for this context.
                ThemisEcdhKeyExchanger thek = ThemisEcdhKeyExchanger.getInstance(context);
                thek.renewThemisKey();
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Parses a successful query response and adds the results to the given NetworkQuery.
     */
    private synchronized boolean handleSuccessResponse(ArrayList<AccessPointInfo> apRequestList,
                                                       ArrayList<CellularNetworkHolder> assocCellularRequestHolderList,
                                                       String response, NetworkQuery requestsToUpdate)
    {
        // Results are collected in local lists and appended only at the end. Any exception or size
        // mismatch therefore adds nothing to the succeeded list, though the Kronos state and cache
        // clearing done earlier in the method still take effect.
        try {
            ArrayList<ThemisAPResponse> themisNetworkResponses = new ArrayList<>();
            JSONObject json = new JSONObject(response);

            // "networks" is required: a missing field throws, and the catch below reports failure.
            JSONArray networksArray = json.getJSONArray("networks");
            // Every AP needs exactly one entry. For example, 3 APs answered with 2 entries fails
            // the task, and all 3 APs go to the pending list.
            if (apRequestList.size() != networksArray.length()) {
                Logger.i(logTag, new Object[] { "Request and response size are not equal, failing this request..." });
                return false;
            }

            // Since the requests and responses are the same we can assume they are at the same index in each array!
            Logger.i(logTag, new Object[] { "Request and response size are equal, processing responses..." });

            // Process the mAct flag first.
            EnumKronosState act = EnumKronosState.use;
            // A missing "act", or a value other than accept or ignore, leaves the default use.
            // Only "ignore" switches to doNotUse and drops these APs from the cache.
            if (!json.isNull("act")) {
                String actStr = json.getString("act");
                Logger.i(logTag, new Object[] { String.format("handleSuccessResponse : act value = %s", actStr) });
                if (actStr.equalsIgnoreCase("accept")) {
                    act = EnumKronosState.use;
                } else if (actStr.equalsIgnoreCase("ignore")) {
                    act = EnumKronosState.doNotUse;
                    // We have been asked to ignore the query response, don't cache it!
                    clearCacheEntries(apRequestList);
                }
            } else {
                Logger.e(logTag, "handleSuccessResponse : act value is null!");
            }
            // Minutes become seconds with the sign dropped, e.g. -5 gives 300. The field is shared
            // by every task in the batch, so the last task carrying "ttml" decides the value
            // reported.
            if (!json.isNull("ttml")) {
                int ttmlValue = json.getInt("ttml");
                Logger.i(logTag, new Object[] { String.format("handleSuccessResponse : ttml value = %d", ttmlValue) });
                // convert to seconds from the received number of minutes, making a negative value positive
                ttl = Math.abs(ttmlValue) * 60;
            } else {
                Logger.i(logTag, "handleSuccessResponse: ttml value is null");
            }

            // The state is set on the whole NetworkQuery, so with several successful tasks the
            // last one processed wins.
            requestsToUpdate.setKronosState(act);

            for (int i = 0; i < networksArray.length(); i++) {
                JSONObject networkJson = networksArray.getJSONObject(i);
                ThemisAPResponse themisNetworkResponse = new ThemisAPResponse(ThemisAPResponse.Source.DNS);
                themisNetworkResponse.setKronosState(act);
                // Entry i of "networks" is matched to AP i of the request, which the size check
                // above makes possible.
                AccessPointInfo apInfo = apRequestList.get(i);
                themisNetworkResponse.prefix = apInfo.ssid;
                if (!networkJson.isNull("pr")) {
                    themisNetworkResponse.setProfileRestricted(networkJson.getInt("pr"));
                } else {
                    Logger.i(logTag, "handleSuccessResponse: pr value is null");
                }

                if (!networkJson.isNull("mss")) {
                    themisNetworkResponse.maxSegmentSize = networkJson.getInt("mss");
                } else {
                    Logger.i(logTag, "handleSuccessResponse: min Signal Strength value is null");
                }

                if (!networkJson.isNull("mob")) {
                    themisNetworkResponse.setIsMobile(networkJson.getBoolean("mob"));
                } else {
                    Logger.i(logTag, "handleSuccessResponse: mobile/moving network flag is null");
                }

                // The BSSID count is only logged; every BSSID of the AP is copied into the
                // response tags.
                int numMacsInSSID = apInfo.bssids.size();
                themisNetworkResponse.tags.addAll(apInfo.bssids);

                // Stays 0 when "as" is absent, so the response then carries no network results.
                int networksCount = 0;
                if (!networkJson.isNull("as")) {
                    JSONArray networks = networkJson.getJSONArray("as");
                    networksCount = networks.length();
                    for (int j = 0; j < networksCount; j++) {
                        // Get the network responses
                        ApNetworkResult nr = new ApNetworkResult();
                        JSONObject network = networks.getJSONObject(j);
                        // The locals keep null, -1 or 0 when a field is absent, and only feed the
                        // log lines. The matching ApNetworkResult field is set only when the field
                        // is present.
                        String type = null;
                        if (!network.isNull("t")) {
                            type = network.getString("t");
                            nr.time = type;
                        } else {
                            Logger.i(logTag, "handleSuccessResponse: type value is null");
                        }

                        int ps = -1;
                        if (!network.isNull("ps")) {
                            ps = network.getInt("ps");
                            nr.setPredictedSuccess(ps);
                        } else {
                            Logger.i(logTag, "handleSuccessResponse: predictedSuccess value is null");
                        }

                        int probe = -1;
                        if (!network.isNull("pb")) {
                            probe = network.getInt("pb");
                            nr.predictedBlob = probe;
                        } else {
                            Logger.i(logTag, "handleSuccessResponse: probe value is null");
                        }

                        int rc = 0;
                        if (!network.isNull("rc")) {
                            rc = network.getInt("rc");
                            nr.retryCount = rc;
                            Logger.i(logTag, new Object[] {"handleSuccessResponse: rc value is ", rc});
                        }

                        if (!network.isNull("net")) {
                            String network_attatchment = nr.network = network.getString("net");
                            Logger.i(logTag, new Object[] {"handleSuccessResponse: net value is", network_attatchment});
                        }

                        if (!network.isNull("b1")) {
                            long boolean1 = nr.blobId1 = network.getLong("b1");
                            Logger.i(logTag, new Object[] {"handleSuccessResponse: b1 value is", boolean1});
                        }

                        // A result is added for every "as" entry, even one with none of the known
                        // fields set.
                        themisNetworkResponse.getThemisNetworksResponse().add(nr);

                        Logger.i(logTag, new Object[] {
                                String.format("SSID=%s(%s), BSSID count=%s, network=%s, type=%s, predictedSuccess=%s, probe=%s, " +
                                              "isRecovery=%s",
                                              themisNetworkResponse.prefix,
                                              StringUtils.asciiToHex(themisNetworkResponse.prefix),
                                              numMacsInSSID, j + 1, type, ps, probe, rc)
                        });
                    }
                }
                // QoE is read after the network list so that its outcome can be logged with the
                // rest of this AP's response.
                handleQoe(networkJson, themisNetworkResponse);

                Logger.i(logTag,
                          new Object[] { "SSID=", themisNetworkResponse.prefix, ",BSSID Count=",
                                         numMacsInSSID, " networks count=", networksCount });
                Logger.i(logTag, new Object[] {
                        String.format("SSID=%s(%s), BSSID Count=%s, networks count=%s, mss=%s, canUse=%s, pr=%s," +
                                      " isMobile=%s",
                                      themisNetworkResponse.prefix,
                                      StringUtils.asciiToHex(themisNetworkResponse.prefix),
                                      numMacsInSSID, networksCount, themisNetworkResponse.maxSegmentSize,
                                      themisNetworkResponse.canUse(), themisNetworkResponse.getProfileRestricted(),
                                      themisNetworkResponse.isMobile())
                });

                if(themisNetworkResponse.qoeResponse != null ) {
                    Logger.i(logTag, new Object[] {
                            String.format("qoe uploadSpeed=%s, downloadSpeed=%s, latency=%s, packetLoss=%s",
                                          themisNetworkResponse.qoeResponse.getUploadSpeed(),
                                          themisNetworkResponse.qoeResponse.getDownloadSpeed(),
                                          themisNetworkResponse.qoeResponse.getLatency(),
                                          themisNetworkResponse.qoeResponse.getPacketLoss())
                    });
                } else {
                    Logger.i(logTag, new Object[] { "QoE is null" });
                }

                themisNetworkResponses.add(themisNetworkResponse);
            } // for (int i = 0; i < networksArray.length(); i++)

            // Cellular responses are parsed only after every AP entry succeeded. An exception here
            // still fails the whole task, discarding the AP results built above.
            ArrayList<CellularNetworkResponse> cellularNetworkResponseList = new ArrayList<>();
            parseCellularResponses(json, assocCellularRequestHolderList, cellularNetworkResponseList);

            // Reached only when nothing above threw, so AP and cellular results of one task are
            // recorded together.
            requestsToUpdate.appendToSucceededList(apRequestList, themisNetworkResponses,
                                                   assocCellularRequestHolderList, cellularNetworkResponseList);

        } catch (Exception e) {
            Logger.e(logTag, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Processes the query responses.
     * This method in turn calls three methods:
     * 1) decodeResponse - decodes the dns query response using JNI.
     * 2) handleAction - Based on the type of response. The action is taken and the cache is updated.
     * 3) queueFailedRequest - Processes failed requests
     * <p/>
     * Once processing is complete the ResponseListener is notified with the NetworkQuery object.
     *
     * @param queryTasks    - The completed query tasks list.
     * @param queryStartTime - query start time.
     */
    public synchronized void processResponses(List<APQueryRunner.QueryTask> queryTasks, long queryStartTime) {
        // A new NetworkQuery collects the outcome of every task in this one batch.
        NetworkQuery requestsToUpdate = new NetworkQuery();
        int successCount = 0;
        int errorCount = 0;
        // Enumerate all the tasks that were run and parse their corresponding responses...
        for (APQueryRunner.QueryTask queryTask : queryTasks) {
            // True only when the send succeeded and a non-empty response string was stored.
            if (queryTask.isSuccessful()) {
                // Dns sent and accepted, process the response...
                Logger.i(logTag, new Object[] { String.format("Dns request succeeded, raw response = %s", queryTask.getResponse()) });
                JniHelper.ThemisResponseMsgAction action = decodeResponse(queryTask.getHeader(),
                                                                          queryTask.getAPRequestList().size(),
                                                                          queryTask.getCNRequestList().size(),
                                                                          queryTask.getResponse());
                // A null action means the response string was empty; control falls through to
                // queueing the task as failed.
                if (action == null) {
                    Logger.i(logTag, new Object[] { String.format("Could not decode the response... sending to rest...") });
                } else  if (handleAction(queryTask.getAPRequestList(), queryTask.getCNRequestList(),
                                         action, requestsToUpdate)) {
                    successCount++;
                    // Skips the failure queueing below for this task.
                    continue;
                }
            }
            // If there was any issue, queue the failed request to a pending list...
            queueFailedRequest(queryTask, requestsToUpdate);
            errorCount++;
        }

        Logger.i(logTag, new Object[] {
                String.format("Dns query results: Success = %d, Failed = %d", successCount, errorCount)
        });

        long queryEndTime = System.currentTimeMillis();
        // The query time runs from the caller's queryStartTime to now, so it covers sending,
        // waiting and the parsing done above, not just the DNS round trip.
        requestsToUpdate.setDnsQueryTime(queryEndTime - queryStartTime);
        requestsToUpdate.setQueryStartTime(queryStartTime);
        requestsToUpdate.setQueryEndTime(queryEndTime);

        // The ttl passed is the field's current value, which may have come from an earlier batch.
        listener.onResponseProcessingCompleted(requestsToUpdate, ttl);
    }

}
