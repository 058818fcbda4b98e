/*
 * Carries one access-point network result and converts lists of them to and from a compact JSON
 * array keyed t, ps, pb, rc, net, b1 and b2. getResponseJsonObject and parseJson use the same
 * keys, so a list written by one can be read back by the other. getResponseJsonString only
 * serializes that array.
 */
package com.sollevel.themis;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApNetworkResult {

    /**
     * A default of -1 here, in predictedBlob and in both blob ids marks a value never set, and a
     * fresh result serializes it as -1.
     */
    public int predictedSuccess = -1;
    public int predictedBlob = -1;
    public int retryCount;
    public String time;
    public String network = "";
    public long  blobId1 = -1;
    public long  blobId2 = -1;

    public void setPredictedSuccess(int predictedSuccess){
        this.predictedSuccess = predictedSuccess;
    }

    public static JSONArray getResponseJsonObject(ArrayList<ApNetworkResult> apResultList) {
        JSONArray apResults = new JSONArray();
        // A JSONException ends the loop, and the array is returned holding only the results put
        // before the failure.
        try{
            for(ApNetworkResult apResult:apResultList){
                JSONObject jsonResult = new JSONObject();
                jsonResult.put("t",apResult.time);
                jsonResult.put("ps", apResult.predictedSuccess);
                jsonResult.put("pb",apResult.predictedBlob);
                jsonResult.put("rc",apResult.retryCount);
                jsonResult.put("net",apResult.network);
                jsonResult.put("b1",apResult.blobId1);
                jsonResult.put("b2",apResult.blobId2);
                apResults.put(jsonResult);
            }
        } catch(JSONException e){
            //No action
        }
        return apResults;
    }
    
    public static String getResponseJsonString(ArrayList<ApNetworkResult> apResultList) {
        return (getResponseJsonObject(apResultList)).toString();
    }

    @Override
    public String toString() {
        return String.format("t=%s,ps=%s,pb=%s",time, predictedSuccess, predictedBlob);
    }

    /**
     * Both -1, which parseJson stores when b1 or b2 is absent, and 0 count as no blob id.
     */
    public static boolean isBlobIDValid(long blobId){
        return (blobId != -1 && blobId != 0);
    }

    public static List<ApNetworkResult> parseJson(String value) {
        List<ApNetworkResult> returnList = new ArrayList<>();
        try {
            JSONArray jsonAPList = new JSONArray(value);
            for (int i = 0; i < jsonAPList.length(); i++) {
                JSONObject obj = (JSONObject) jsonAPList.get(i);
                ApNetworkResult apResult = new ApNetworkResult();
                // t, pb and ps are required: if one is missing, getString or getInt throws, the
                // loop ends, and only the results parsed before this element are returned. rc,
                // net, b1 and b2 fall back to 0, empty and -1.
                apResult.time = obj.getString("t");
                apResult.predictedBlob = obj.getInt("pb");
                apResult.retryCount = obj.optInt("rc", 0);
                apResult.predictedSuccess = obj.getInt("ps");
                apResult.network = obj.optString("net","");
                apResult.blobId1 = obj.optLong("b1",-1);
                apResult.blobId2 = obj.optLong("b2",-1);
                returnList.add(apResult);
            }
        } catch (JSONException e) {
            // No action
        }
        return returnList;
    }

}
