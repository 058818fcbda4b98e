/*
 * Holds a device's IP address, two DNS servers and gateway, set through IpStackRecord.Builder, and
 * writes them to JSON as "ip", a "dns" array and "gw". Only serialization is offered here; unlike
 * the GSM signal and traffic records, there is no fromJson to read it back.
 */
package com.sollevel.demeter.records;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

/**
 * {"ip": "203.0.113.4", "dns":["",""],"gw":""}
 *
 * */
public class IpStackRecord extends Record
{
	
	public static class Builder extends RecordBuilder {
		/*
		 Ip Stack parameters
		 */
		private String ipAddress;
		/**
		 * The two DNS servers are kept as separate fields so their order is fixed: dns1 becomes
		 * the first element of the "dns" array and dns2 the second.
		 */
		private String dns1;
		private String dns2;
		private String gateway;

		/********************************************************************************************
		 Builder method for IP stack parameters
		 *******************************************************************************************/
		public Builder addIPAddress(String ip){
			this.ipAddress = ip;
			return this;
		}
		public Builder addDNS1(String dns1){
			this.dns1 = dns1;
			return this;
		}
		public Builder addDNS2(String dns2){
			this.dns2 = dns2;
			return this;
		}
		public Builder addGateway(String gateway){
			this.gateway = gateway;
			return this;
		}
		
        public IpStackRecord build() {
     	   return new IpStackRecord(this);
        }
	}	


	
	/***********************************************************************************************
	 Constructor. Accepts only Builder
	 **********************************************************************************************/
	public IpStackRecord(Builder  builder ) {	
		super(builder);
		this.ipAddress = builder.ipAddress;
		this.dns1 = builder.dns1;
		this.dns2 = builder.dns2;
		this.gateway = builder.gateway;
	}	
	
	// IP Stack attributes
	private String ipAddress;
	private String dns1;
	private String dns2;
	private String gateway;
	
	/**
	* Overriding the method of Record class and produce the JSON object for IP stack record
	*/        
	@Override
	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();  	
		try {
			jsonObject.put("ip", ipAddress);
			
			// dns1 is put before dns2, so the array order follows which setter was used, not the
			// order in which they were called.
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(dns1);
			jsonArray.put(dns2);
			jsonObject.put("dns", jsonArray);
			
			jsonObject.put("gw", gateway);
			
		} catch (JSONException e) {
			// The error is only logged and the object built so far is returned, so a failure after
			// "ip" still leaves that key in the result.
			Logger.error("OM.IPStackRecord", "Exception:", e.getMessage());			
		}
		return jsonObject;
	}

}
