/*
 * Pairs a cell with a map from a type key ("tt") to QoE metrics, read from and written to JSON in
 * which the cell's fields sit beside a "qoes" array. parseJson and toJsonString are the string
 * entry points; an error inside either is logged and gives null or an empty string. When a type
 * key repeats, only the first entry read is kept.
 */
package com.sollevel.themis.cellular;

import com.sollevel.themis.QoeMetrics;
import com.sollevel.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CellularNetworkResponse {
	private static String TAG = "OM.Themis.cellular.ThemisCNResponse";

	/**
	 * This map is package-visible and is replaced as a whole by clone, so a response and its clone
	 * can share the same map.
	 */
	HashMap<String, QoeMetrics> qoes = new HashMap<String, QoeMetrics>();
	public final CellularNetwork cellularNetwork;
	
	public CellularNetworkResponse(CellularNetwork cellularNetwork, JSONObject jsonObject) {
		this.cellularNetwork = cellularNetwork;
		readQoes(jsonObject);
	}
	
	public CellularNetworkResponse(JSONObject jsonObject) {
		cellularNetwork =  CellularNetwork.fromJsonObject(jsonObject);
		readQoes(jsonObject);
	}
	
	/**
	 * The first entry wins, and a later entry with the same type is ignored.
	 */
	private void putQoe(String type, QoeMetrics qoe) {
		if (!qoes.containsKey(type)) {
			qoes.put(type, qoe);
		}
	}

	private void readQoes(JSONObject jsonObject) {
		try {
			// isNull is true both for a missing key and for JSON null, and either one leaves the
			// map empty.
			if (jsonObject.isNull("qoes")) return;

			JSONArray qoeMetrics = jsonObject.getJSONArray("qoes");
			int size = qoeMetrics.length();
			if (size == 0) return;

			for (int i = 0; i < size; i++) {
				JSONObject qoeManifest = qoeMetrics.getJSONObject(i);
				if (qoeManifest == null) continue;
				// getString throws when "tt" is absent, and the catch below then stops reading all
				// the remaining entries.
				String tt = qoeManifest.getString("tt");

				if (qoeManifest.isNull("qoe")) continue;

				QoeMetrics qoe = QoeMetrics.loadJsonObject(qoeManifest.getJSONObject("qoe"));
				if (qoe == null) continue;

				putQoe(tt, qoe);
			}
		} catch (Exception e) {
			Logger.error(TAG, "Exception occurred while reading response ", e.getMessage());
		}
	}

	public static CellularNetworkResponse parseJson(String str) {
		try {
			JSONObject jsonObject = new JSONObject(str);
			CellularNetworkResponse response = new CellularNetworkResponse(jsonObject);
			return response;
			
		} catch (Exception e) {
			Logger.error(TAG, "Exception occurred while converting to string ", e.getMessage());
			return null;
		}
	}

	/**
	 * The new response shares this response's map instead of copying it.
	 */
	public CellularNetworkResponse clone(CellularNetwork newCellularNetwork) {
		CellularNetworkResponse newResponse = new CellularNetworkResponse(newCellularNetwork, null);
		newResponse.qoes = this.qoes;
		return newResponse;
	}

	public String toJsonString() {
		String result = "";
		try {
			// If toJsonObject returned null, the put below throws and the catch leaves the result
			// as an empty string.
			JSONObject jsonQoeMetrics = this.cellularNetwork.toJsonObject();
			JSONArray qoeMetricsArray = new JSONArray();
			
		    for (Map.Entry<String, QoeMetrics> savedQoeMetrics : qoes.entrySet()) {
		    	String tt = savedQoeMetrics.getKey();
		    	// This local name shadows the qoes field inside the loop.
		    	QoeMetrics qoes = savedQoeMetrics.getValue();
		    	
		    	JSONObject qoeMetrics = new JSONObject();
		    	qoeMetrics.put("tt", tt);
		    	if (qoes != null) {
		    		qoeMetrics.put("qoe", QoeMetrics.getResponseJsonObject(qoes));
		    	}
		        
		    	qoeMetricsArray.put(qoeMetrics);
		    }
		    jsonQoeMetrics.put("qoes", qoeMetricsArray);

			result = jsonQoeMetrics.toString();
		} catch (Exception e) {
			Logger.error(TAG, "Exception occurred while converting to string ", e.getMessage());
		}
		return result;
	}

}
