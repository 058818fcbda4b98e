/*
 * Stores upload speed, download speed, latency and packet loss, and converts them to and from a
 * JSON object keyed up, ds, l and pl. The writers return null or an empty string instead of
 * throwing. The readers return null for null, empty or malformed input, so callers must check for
 * null.
 */
package com.sollevel.themis;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QoeMetrics {
    private long uploadSpeed;
    private long downloadSpeed;
    private int latency;
    private int packetLoss;

    /**
     * Returns null both for null input and when a put fails, so a null result doesn't say which of
     * the two happened.
     */
    public static JSONObject getResponseJsonObject(QoeMetrics qoeMetrics){
        if(qoeMetrics != null) {
            JSONObject qoeOject = new JSONObject();
            try{
                qoeOject.put("up", qoeMetrics.getUploadSpeed());
                qoeOject.put("ds", qoeMetrics.getDownloadSpeed());
                qoeOject.put("l", qoeMetrics.getLatency());
                qoeOject.put("pl",qoeMetrics.getPacketLoss());

            } catch(JSONException e){
                Logger.e("OM.QoE", "Exception occurred : ", e);
                qoeOject = null;
            }
            return qoeOject;
        }
        return null;
    }

    public static String getResponseJsonString(QoeMetrics qoeMetrics) {
        JSONObject jsobject = getResponseJsonObject(qoeMetrics);
        if(jsobject != null) {
            return jsobject.toString();
        }
        return "";
    }

    public static QoeMetrics loadJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        // An object with no keys, such as {}, is treated like null input rather than producing
        // all-zero metrics.
        if(jsonObject.names() == null || jsonObject.names().length() == 0 ){
            Logger.i("OM.QoE", "QoE json object is empty, returning null.");
            return null;
        }

        QoeMetrics qoeMetrics = new QoeMetrics();
        try{
            // org.json's isNull is true for a missing key as well as for a JSON null, so absent
            // values leave the field at 0. A value of the wrong type throws, and the whole result
            // becomes null.
            if(!jsonObject.isNull("up")) qoeMetrics.setUploadSpeed(jsonObject.getLong("up"));
            if(!jsonObject.isNull("ds")) qoeMetrics.setDownloadSpeed(jsonObject.getLong("ds"));
            if(!jsonObject.isNull("l")) qoeMetrics.setLatency(jsonObject.getInt("l"));
            if(!jsonObject.isNull("pl")) qoeMetrics.setPacketLoss(jsonObject.getInt("pl"));
        } catch(JSONException e) {
            Logger.e("OM.QoE", "Exception occurred : ", e);
            qoeMetrics = null;
        }
        return qoeMetrics;
    }

    public static QoeMetrics parseJson(String content) {
        // Text that is not a JSON object is caught and logged below, giving null.
        if (StringUtils.isNullOrEmpty(content)) return null;
        QoeMetrics qoeMetrics = null;
        try {
            JSONObject jsonObject  =  new JSONObject(content);
            qoeMetrics = loadJsonObject(jsonObject);
        } catch (Exception e) {
            Logger.e("OM.QoE", "Exception occurred : ", e);
        }
        return qoeMetrics;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public int getLatency() {
        return latency;
    }

    public int getPacketLoss() {
        return packetLoss;
    }

    public long getUploadSpeed() {
        return uploadSpeed;
    }

    public void setDownloadSpeed(long downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public void setPacketLoss(int packetLoss) {
        this.packetLoss = packetLoss;
    }

    public void setUploadSpeed(long uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }
}
