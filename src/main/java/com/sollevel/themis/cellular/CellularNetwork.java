/*
 * Holds one cell's identity as seven integers, built either from radio readings or from a JSON
 * object whose fields are numeric strings, and turns them back into that JSON. A colon-joined
 * string of all seven values is computed once in the constructor and is the key the cache uses to
 * store and look up the cell. Missing, empty or unparsable fields become zero, and zero fields are
 * written as empty strings, so a zero survives a round trip.
 */
package com.sollevel.themis.cellular;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CellularNetwork {
	private static String TAG = "OM.Themis.cellular.Network";

	private final int cellId;
	private final int mobileNetworkCode;
	private final int mobileCountryCode;
	private final int locationAreaCode;
	private final int networkId;
	private final int systemId;
	private final int baseStationId;
	private final String uniqueId;
	
	/**
	 * The parameter order (mcc, mnc, lac, cid, bid, nid, sid) differs from the order inside the
	 * unique id, so callers must pass the base station id before the network and system ids.
	 */
	CellularNetwork(int mcc, int mnc, int lac, int cid,
			int bid, int nid, int sid) {
		cellId = cid;
		mobileNetworkCode = mnc;
		mobileCountryCode = mcc;
		locationAreaCode = lac;

		networkId = nid;
		systemId = sid;
		baseStationId = bid;
		// This must run after every field is assigned, because buildUniqueId reads them all; since
		// the fields are final, the id can never go stale.
		this.uniqueId = buildUniqueId();
	}
		
	/**
	 * Returns 0 when the key is absent (getString throws and the error is logged), when the value
	 * is empty, or when it is not a decimal integer such as "abc".
	 */
	private static int parseIntField(JSONObject json, String key) {
		int result = 0;
		try {

			String fieldValue = json.getString(key);
			if (!StringUtils.isNullOrEmpty(fieldValue)) {
				result = Integer.parseInt(fieldValue);
			}
		} catch (Exception e) {
			Logger.info(TAG, "Exception while reading json object ", e.getMessage());
		}	

		return result;
	}
	
	static CellularNetwork fromJsonObject(JSONObject jsonObject) {

		int mcc = parseIntField(jsonObject, "mc");
		int mnc = parseIntField(jsonObject, "mn");
		int lac = parseIntField(jsonObject, "lac");
		int cid = parseIntField(jsonObject, "ci");
		int sid = parseIntField(jsonObject, "sid");
		int nid = parseIntField(jsonObject, "nid");
		int bid = parseIntField(jsonObject, "bid");
		CellularNetwork network = new CellularNetwork(mcc, mnc, lac, cid, bid,
				nid, sid);
			
		return network;
	}

	/**
	 * The order is mcc, mnc, lac, cid, sid, nid, bid; for example, a GSM cell 310/260/1234/5678
	 * gives "310:260:1234:5678:0:0:0".
	 */
	private String buildUniqueId() {
		return String.format("%d:%d:%d:%d:%d:%d:%d",
				mobileCountryCode, mobileNetworkCode, locationAreaCode, cellId, systemId, networkId, baseStationId);
	}

	public int getBaseStationId() {
		return baseStationId;
	}

	public int getCellId() {
		return cellId;
	}

	public int getLocationAreaCode() {
		return locationAreaCode;
	}

	public int getMobileCountryCode() {
		return mobileCountryCode;
	}

	public int getMobileNetworkCode() {
		return mobileNetworkCode;
	}

	public int getNetworkId() {
		return networkId;
	}

	public int getSystemId() {
		return systemId;
	}
	public String getUniqueId() {
		return uniqueId;
	}
	
	/**
	 * Returns null if the JSON library throws while filling the object.
	 */
	public JSONObject toJsonObject() {
		try {
			JSONObject json = new JSONObject();
			json.put("ci", (cellId != 0) ? String.format("%d", cellId) : "");

			json.put("mc", (mobileCountryCode != 0) ? String.format("%d", mobileCountryCode) : "");
			// The MNC is zero-padded to two digits, so 5 becomes "05", which parseIntField reads
			// back as 5.
			json.put("mn", (mobileNetworkCode != 0) ? String.format("%02d", mobileNetworkCode) : "");
			json.put("lac", (locationAreaCode != 0) ? String.format("%d", locationAreaCode) : "");
			json.put("bid", (baseStationId != 0) ? String.format("%d", baseStationId) : "");
			json.put("nid", (networkId != 0) ? String.format("%d", networkId) : "");
			json.put("sid", (systemId != 0) ? String.format("%d", systemId) : "");

			return json;
		} catch (JSONException e) {
			Logger.error(TAG, e.getMessage());
			return null;
		}
	}

}
