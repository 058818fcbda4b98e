package com.sollevel.demeter.records;

import org.json.JSONObject;

/**
 * The IP host details record. Nothing in the tree adds a detail to it, so it holds only the
 * time stamps of its base and its JSON object is empty.
 * */
public class IpHostDetailRecord extends Record
{

	/**
	 * Adds no setters, so build() yields a record holding only what RecordBuilder collected.
	 */
	public static class Builder extends RecordBuilder {

        public IpHostDetailRecord build() {
     	   return new IpHostDetailRecord(this);
        }
	}

	/***********************************************************************************************
	 Constructor. Accepts only Builder
	 **********************************************************************************************/
	public IpHostDetailRecord(Builder builder) {
		super(builder);
	}

	@Override
	public JSONObject getJSONObject() {
		// A new empty object on each call, so callers can add to it without changing this record.
		return new JSONObject();
	}

}
