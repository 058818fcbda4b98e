/*
 * Turns accumulator data about a Wi-Fi session into SQM connection records and hands them to
 * SQMDataCollector. A connect record is built on the shared wifiRecord: start, network, location
 * and link attributes come first, then one record is written per entry of the Authentication
 * accumulator, or a single record when there is no such accumulator. Disconnect records use the
 * same fill step, either on the shared record for writing or on a fresh record that is returned as
 * formatted text. Traces read from the accumulators, or passed in through the public add methods,
 * collect in diagnostics. They are attached as connectionDiagnostics only when diagnostics reports
 * an error, and finishRecord clears them after each connect record is written.
 */
package com.sollevel.sqm.connection;

import android.content.Context;
import android.util.Base64;

import accumulator.Accumulator;
import accumulator.CompositeAccumulator;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.sqm.SQMDataCollector;
import com.sollevel.sqm.SQMHelper;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;
import com.sollevel.util.TimeUtils;
import com.sollevel.util.WifiSignalUtil;

import java.util.Iterator;
import java.util.List;

/**
 *         Builds SQM Wi-Fi connection records from accumulator data and
 *         writes them out.
 */
class SQMConnectionRecordWriter {
	
	private static final String TAG = "SMC.SQMConnectionRecordWriter";
	
	private Context context;
	/**
	 * Collects link, IP, auth, AmIOn, login-poll and error traces across calls; only finishRecord
	 * clears it, so traces added between records land in the next connect record.
	 */
	private DiagnosticTrace diagnostics;
	/**
	 * Shared record reused by writeConnectRecord, writeDisconnectRecord and writeSqmRecord; only
	 * setStartAttributes clears it, so attributes from an earlier write stay until they are
	 * overwritten.
	 */
	private SQMWifiConnectionRecord wifiRecord;
	
    SQMConnectionRecordWriter(Context context) {
    	diagnostics = new DiagnosticTrace();
    	wifiRecord = new SQMWifiConnectionRecord();
        this.context = context;
    }

    /**
     * A non-empty ConnectionStatusCodeOverride in the second argument wins over
     * connectionStatusCode in the first; an empty override falls back, so "" and null behave
     * alike.
     */
    private String resolveStatusCode(CompositeAccumulator _NetworkInfo, CompositeAccumulator _statusInfo) {
        String statusCode = _statusInfo.getValue("ConnectionStatusCodeOverride");
        if (StringUtils.isNullOrEmpty(statusCode)) {
        	statusCode = _NetworkInfo.getValue("connectionStatusCode");
        }
        return statusCode;
    }

	/**
	 * Fills a "stop" stage record. Start and end times fall back to the current time when the
	 * accumulator lacks them, and access point, signal strength and byte counts come from the
	 * arguments rather than the accumulator.
	 */
	private void fillDisconnectRecord(int linkId, CompositeAccumulator _DisconnectInfo, 
			WiFiNetwork wpa, SQMWifiConnectionRecord record,
			double bytesSent, double bytesReceived) {
		CompositeAccumulator wifiInfo = _DisconnectInfo.getAccumulator("NetworkInfo"); //to get ssid
		if(wifiInfo != null)
			record.setAttribute("ssid", wifiInfo.getValue("ssid"));
		record.setAttribute("clientId",_DisconnectInfo.getValue("clientId"));
		record.setAttribute("timestamp", UserPreferences.getInstance(context).getClientIDTimestamp());
		record.setAttribute("companyid", Config.getInstance(context).getCompanyID());
		record.setAttribute("stage","stop");
		record.setAttribute("sdkVersion", _DisconnectInfo.getValue("sdkVersion"));
		String value = _DisconnectInfo.getValue("DisconnectStartTime");
		if(StringUtils.isNullOrEmpty(value))
			value = TimeUtils.getCurrentTime();
		record.setAttribute("startTime",value);
		setSessionIds(_DisconnectInfo, record);
		record.setAttribute("accessPointMacAddress", wpa.bssid);
		// The link id is written as the disconnect reason code, e.g. linkId 3 gives "3".
		record.setAttribute("disconnectReasonCode", String.format("%d",linkId));
		record.setAttribute("signalStrength", String.valueOf(WifiSignalUtil.convertWifiDbmToPercentage(wpa.getSignalLevel())));
		// The double is narrowed to int before formatting: 1500.7 becomes "1500", and Java clamps
		// values above Integer.MAX_VALUE to 2147483647.
		record.setAttribute("uploadedBytes", String.valueOf((int)bytesSent));
		record.setAttribute("downloadedBytes", String.valueOf((int)bytesReceived));
		value = _DisconnectInfo.getValue("DisconnectEndTime");
		if(StringUtils.isNullOrEmpty(value))
			value = TimeUtils.getCurrentTime();
		record.setAttribute("endTime",value);
		record.setAttribute("index", "1");
		value = _DisconnectInfo.getValue("userId");
		// A missing userId or the "cid-00000" placeholder is replaced by name@domain from user
		// preferences, e.g. "u1" and "d1" give "u1@d1"; with an empty domain the original value is
		// kept.
		if(value == null || value.equals("cid-00000"))
		{
			UserPreferences prefs = UserPreferences.getInstance(context);
			String name = prefs.getUserName();
			String domain = prefs.getDomain();
			if(domain.length() > 0)
				value = name+"@"+domain;	
		}
		record.setAttribute("userId",value);
		record.setAttribute("profileId", Config.getInstance(context).getProfileID());
	}

	private void addDhcpInfoTraces(CompositeAccumulator wifiAccumulator)
	{
		List<CompositeAccumulator> dhcpInfo = wifiAccumulator.getAllAccumulators("DHCPInfo");
		if(dhcpInfo != null)
		{
			for(CompositeAccumulator dhcpTrace : dhcpInfo)
			{
				if(dhcpTrace != null)
				{
					addDhcpTrace(dhcpTrace.getValue("NIC"), dhcpTrace.getValue("DNS1"),
							dhcpTrace.getValue("DHCP"),
							dhcpTrace.getValue("Gateway"));
				}
			}
		}
	}
	/**
	 * sessionId defaults to baseSessionId and is replaced by the sessionId of the last
	 * Authentication entry. An empty list throws inside the try, so neither attribute is set and
	 * only the error is logged.
	 */
	private void setSessionIds(CompositeAccumulator _accumulator, SQMWifiConnectionRecord record)
	{
		try
		{
			String baseSessionId = _accumulator.getValue("baseSessionId");
			String sessionId 	 = baseSessionId;

			CompositeAccumulator authAccumulator = _accumulator.getAccumulator("Authentication");

			if(authAccumulator != null)
			{
				List<Accumulator> authList = authAccumulator.getList();
				Accumulator accumulator = authList.get(authList.size()-1);

				if(accumulator != null && accumulator instanceof CompositeAccumulator)
				{
					sessionId = ((CompositeAccumulator)accumulator).getValue("sessionId");
				}
				else
				{
					Logger.error(TAG, "Invalid data inside AuthAccumulator");
				}
			}
			record.setAttribute("sessionId", sessionId);
			record.setAttribute("baseSessionId", baseSessionId);
		}
		catch (Exception e)
		{
			Logger.error(TAG, e.getMessage());
		}
	}
	
	/**
	 * Adds one authentication entry's attributes and traces to the record. Exceptions are logged
	 * and swallowed here, so the caller still writes the record for a failing entry.
	 */
	private void writeAuthentication(CompositeAccumulator _ConnectionInfo , SQMWifiConnectionRecord _data, Accumulator _accumulator, String ssid) {
		try 
		{
			if(_accumulator != null && _accumulator instanceof CompositeAccumulator)
			{
				CompositeAccumulator _AuthInfo = (CompositeAccumulator)_accumulator;  

				setConnectionAttributes(_data, _AuthInfo, _ConnectionInfo, ssid);

				addAuthLoginUrlTraces(_AuthInfo);
				addAuthLoginPollTraces(_AuthInfo);
				addAuthTraces(_AuthInfo);
				addErrorTraces(_AuthInfo);
				// The diagnostics text holds every trace since the last clear, not just this
				// entry's, and is only attached when an error trace is present.
				if(diagnostics.hasError())
				{
					String connectionDiagnostics = diagnostics.toString();
					if(connectionDiagnostics.length() > 0)
						_data.setAttribute("connectionDiagnostics", connectionDiagnostics);					
				}
			}
			else
			{
				Logger.error(TAG, "Invalid AuthAccumulator");
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}
	/**
	 * Clearing first makes each connect record start from an empty attribute set, whatever the
	 * previous write left on the shared record.
	 */
	private void setStartAttributes(SQMConnectionRecord _data, CompositeAccumulator _NetworkInfo) {
		_data.clear();
		
		Config config = Config.getInstance(context);
		_data.setAttribute("stage", "start");
		_data.setAttribute("startTime", _NetworkInfo.getValue("ConnectionStartTime"));
		_data.setAttribute("sdkVersion", _NetworkInfo.getValue("sdkVersion"));
		String clientId = _NetworkInfo.getValue("clientId");
		// A missing client id or the "00000" placeholder is replaced by the application's stored
		// client id, unless that one is also "00000".
		if(clientId == null || clientId.equals("00000"))
		{
			String appClientId = ApplicationPrefs.getInstance(context).getClientID();
			if(!appClientId.equals("00000"))
				clientId = appClientId;
		}
		_data.setAttribute("clientId",clientId);
		String value = _NetworkInfo.getValue("userId");
		if(value == null || value.equals("cid-00000"))
		{
			UserPreferences prefs = UserPreferences.getInstance(context);
			String name = prefs.getUserName();
			String domain = prefs.getDomain();
			if(domain.length() > 0)
				value = name+"@"+domain;	
		}
		_data.setAttribute("userId",value);
		_data.setAttribute("timestamp", UserPreferences.getInstance(context).getClientIDTimestamp());
		_data.setAttribute("companyid", config.getCompanyID());
		_data.setAttribute("profileId", config.getProfileID());
	}
	
	
	/**
	 * Tags the record as connection/wifi before the collector writes it; diagnostics are not
	 * cleared here.
	 */
	private void submitRecord(SQMWifiConnectionRecord _data) {
		SQMDataCollector dataCollector = SQMDataCollector.getInstance(context);
		_data.setRecType("connection");
		_data.setSubRecType("wifi");
		dataCollector.writeSQMRecord(_data);
	}

	private void setAccessAttributes(SQMWifiConnectionRecord _data, CompositeAccumulator _AuthInfo){
		_data.setAttribute("accessProcedure", _AuthInfo.getValue("accessProcedure"));
		_data.setAttribute("authMethod", _AuthInfo.getValue("authMethod"));
		_data.setAttribute("directoryId", _AuthInfo.getValue("directoryId"));
	}
	/**
	 * Every string attribute below is always written, with "" in place of a missing loginUrl,
	 * locationId, locationDescription or NAIString, so a later entry never inherits these from an
	 * earlier one.
	 */
	private void setConnectionAttributes(SQMWifiConnectionRecord _data, CompositeAccumulator _AuthInfo, CompositeAccumulator _ConnectionInfo, String ssid) {
		setAccessAttributes(_data,_AuthInfo);
		_data.setAttribute("connectionStatus",_AuthInfo.getValue("connectionStatus"));
		// Argument order means the override is read from the connection accumulator and the base
		// code from this authentication entry.
		String statusCode = resolveStatusCode(_AuthInfo, _ConnectionInfo);
		_data.setAttribute("connectionStatusCode", statusCode);
		_data.setAttribute("endTime",_AuthInfo.getValue("ConnectionEndTime"));
		logStatusCode(statusCode, ssid);
		String value = _AuthInfo.getValue("loginUrl");
		if (!StringUtils.isNullOrEmpty(value)) {
			// The login URL is stored Base64-encoded, e.g. "ab" becomes "YWI=".
			_data.setAttribute("loginUrl", encodeBase64(value));
		} else {
			_data.setAttribute("loginUrl", "");
		}
		value = _AuthInfo.getValue("locationId");
		if (!StringUtils.isNullOrEmpty(value)) {
			_data.setAttribute("locationId", value);
		} else {
			_data.setAttribute("locationId", "");
		}
		value = _AuthInfo.getValue("locationDescription");
		if (!StringUtils.isNullOrEmpty(value)) {
			_data.setAttribute("locationDescription", value);
		} else {
			_data.setAttribute("locationDescription", "");
		}
		// The accumulator key NAIString is written under the record attribute loginString.
		value = _AuthInfo.getValue("NAIString");
		if (!StringUtils.isNullOrEmpty(value)) {			
			_data.setAttribute("loginString", value);
		} else {
			_data.setAttribute("loginString", "");
		}
		// Replaces the baseSessionId value that writeConnectRecord set, so each authentication
		// entry's record carries its own session id.
		_data.setAttribute("sessionId", _AuthInfo.getValue("sessionId"));
	}

	private void setNetworkAttributes(SQMWifiConnectionRecord _data, CompositeAccumulator _ConnectionInfo, WiFiNetwork wpa) {
        CompositeAccumulator NetworkInfo = _ConnectionInfo.getAccumulator("NetworkInfo");
        if (NetworkInfo == null) {
            Logger.error(TAG, "NetworkInfoAccumulator is null!");
        } else {
            _data.setAttribute("clientMacAddress", NetworkInfo.getValue("clientMacAddress"));
            _data.setAttribute("accessPointMacAddress", wpa.bssid);
            _data.setAttribute("securityMode", NetworkInfo.getValue("securityMode"));
            _data.setAttribute("ssid", NetworkInfo.getValue("ssid"));
            _data.setAttribute("signalStrength", String.valueOf(WifiSignalUtil.convertWifiDbmToPercentage(wpa.getSignalLevel())));
            String ssid = NetworkInfo.getValue("ssid");
            // Adds a link trace from the scan's signal level and the accumulator's security mode
            // and SSID.
            diagnostics.addLinkTrace(ssid, wpa.getSignalLevel(), NetworkInfo.getValue("securityMode"), NetworkInfo.getValue(wpa.bssid));
            _data.setAttribute("accessProcedure", NetworkInfo.getValue("accessProcedure"));
            _data.setAttribute("authMethod", NetworkInfo.getValue("authMethod"));
            _data.setAttribute("directoryId", NetworkInfo.getValue("directoryId"));
        }
    }

	private void setLocationAttributes(SQMWifiConnectionRecord _data, String latlong, String source) {

		_data.setAttribute("latlong", latlong);
		_data.setAttribute("source", source);
	}
	private void setLinkAttributes(SQMWifiConnectionRecord _data, CompositeAccumulator _ConnectionInfo)
	{
		 _data.setAttribute("linkSpeed", _ConnectionInfo.getValue("linkSpeed"));
		 _data.setAttribute("frequency", _ConnectionInfo.getValue("frequency")); 
	}

	private void logStatusCode(String _statusCode, String ssid) {
        if (!StringUtils.isNullOrEmpty(_statusCode)) {
            Logger.info(TAG, "SQM_CODE : ", ssid, " - ", _statusCode);
        }
    }
	private void addTrace(String authMethod, String dirId, String userAgent)
	{
		diagnostics.addAuthTrace(authMethod, dirId, userAgent);
	}
	private void addDhcpTrace(String nic, String dns1, String dhcp, String gateway)
	{
		diagnostics.addIpTrace(nic, dns1, dhcp, gateway);
	}
	private void recordAmIOnTrace(String url, String userAgent, String response, int statusCode, boolean proxyUsed)
	{
		diagnostics.addPostAuthAmion(url, userAgent, response, statusCode, proxyUsed);
	}
	/**
	 * Uses the platform default charset for the bytes and NO_WRAP so the output has no line
	 * breaks; null becomes the text "<null>" before encoding.
	 */
	private static String encodeBase64(String str)
	{
		if(str == null) str = "<null>";	
		String base64Str = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
		return base64Str;
	}
	private void addErrorTraces(CompositeAccumulator _ConnectionInfo)
	{
		List<CompositeAccumulator> errorAccumulator = _ConnectionInfo.getAllAccumulators("ErrorTrace");
		if(errorAccumulator != null)
		{
			for(CompositeAccumulator error : errorAccumulator)
			{
				if(error != null)
				{
					addErrorTrace(error.getValue("Code"), error.getValue("Detail"));
				}
			}
		}
	}
	private void addAmIOnTraces(CompositeAccumulator _ConnectionInfo)
	{
		List<CompositeAccumulator> amIOnAccumulator = _ConnectionInfo.getAllAccumulators("AmIOnTrace");
		if(amIOnAccumulator != null)
		{
			for(CompositeAccumulator amIOn : amIOnAccumulator)
			{
				if(amIOn != null)
				{
					// Integer.parseInt throws on a missing or non-numeric StatusCode, and the
					// exception leaves this method; Boolean.parseBoolean yields false for anything
					// but "true" in any case, including null.
					addAmIOnTrace(amIOn.getValue("URL"), amIOn.getValue("UserAgent"), amIOn.getValue("ResponseData"), 
							Integer.parseInt(amIOn.getValue("StatusCode")), Boolean.parseBoolean(amIOn.getValue("ProxyUsed")));
				}
			}
		}
	}
	private void addAuthLoginPollTraces(CompositeAccumulator _ConnectionInfo)
	{
		List<CompositeAccumulator> authPollAccumulator = _ConnectionInfo.getAllAccumulators("AuthLoginPollTrace");
		if(authPollAccumulator != null)
		{
			for(CompositeAccumulator authPoll : authPollAccumulator)
			{
				if(authPoll != null)
				{
					addAuthLoginPollTrace(authPoll.getValue("URL"), authPoll.getValue("Resp"));
				}
			}
		}
	}
	
	private void addAuthLoginUrlTraces(CompositeAccumulator _ConnectionInfo)
	{
		List<CompositeAccumulator> authLoginUrlAccumulator = _ConnectionInfo.getAllAccumulators("AuthLoginURLTrace");
		if(authLoginUrlAccumulator != null)
		{
			for(CompositeAccumulator authLoginUrl : authLoginUrlAccumulator)
			{
				if(authLoginUrl != null)
				{
					addAuthLoginUrlTrace(authLoginUrl.getValue("URL"));	
				}
			}
		}
	}
	private void addAuthTraces(CompositeAccumulator _ConnectionInfo)
	{
		List<CompositeAccumulator> authAccumulator = _ConnectionInfo.getAllAccumulators("AuthTrace");
		if(authAccumulator != null)
		{
			for(CompositeAccumulator authTrace : authAccumulator)
			{
				if(authTrace != null)
				{
					addTrace(authTrace.getValue("AuthMethod"), 
							authTrace.getValue("DirID"), authTrace.getValue("UserAgent"));
				}
			}
		}
	}
	/**
	 * Clearing after submit keeps one record's traces out of the next; writeDisconnectRecord uses
	 * submitRecord alone, so its call leaves collected traces for the next connect record.
	 */
	private void finishRecord(SQMWifiConnectionRecord _data) {
		submitRecord(_data);
		//clear trace
    	diagnostics.clearTraces();
	}

    /**
     * Writes a disconnect record through the shared wifiRecord; a null accumulator only logs an
     * error and writes nothing.
     */
    void writeDisconnectRecord(int linkId, 
    		CompositeAccumulator _DisconnectInfo, WiFiNetwork wpa,
    		double bytesSent, double bytesReceived) {
        if (_DisconnectInfo != null) {
        	//set wifi record fields
        	fillDisconnectRecord(linkId, _DisconnectInfo, wpa, wifiRecord, bytesSent, bytesReceived);
        	//write out
        	submitRecord(wifiRecord);
        } else {
            Logger.error(TAG, "Accumulator is null!");
        }
    }

	/**
	 * Builds the connection-level attributes once, then writes one record per authentication
	 * entry, or one record when the Authentication accumulator is absent.
	 */
	void writeConnectRecord(CompositeAccumulator _ConnectionInfo, WiFiNetwork wpa, SQMHelper.SQMRecordType type, String latlong, String source) {
        if (_ConnectionInfo != null ) {
            setStartAttributes(wifiRecord, _ConnectionInfo);
            setNetworkAttributes(wifiRecord, _ConnectionInfo, wpa);
            wifiRecord.setAttribute("connectReason", _ConnectionInfo.getValue("connectReason"));
            wifiRecord.setAttribute("locClass", _ConnectionInfo.getValue("locClass"));
            wifiRecord.setAttribute("baseSessionId", _ConnectionInfo.getValue("baseSessionId"));
            wifiRecord.setAttribute("index", "0");
            setLocationAttributes(wifiRecord, latlong, source);
            setLinkAttributes(wifiRecord, _ConnectionInfo);
            // sessionId and status start out as connection-level values; writeAuthentication
            // overwrites them per entry.
            wifiRecord.setAttribute("sessionId", _ConnectionInfo.getValue("baseSessionId")); 
    		wifiRecord.setAttribute("connectionStatus",_ConnectionInfo.getValue("connectionStatus"));
    		String statusCode = _ConnectionInfo.getValue("connectionStatusCode");
    		wifiRecord.setAttribute("connectionStatusCode" , statusCode);
    		wifiRecord.setAttribute("endTime",_ConnectionInfo.getValue("ConnectionEndTime"));
            // Connection-level traces are added before the loop, so only the first record written
            // by this call includes them; finishRecord clears them after that record.
            addDhcpInfoTraces(_ConnectionInfo);
            addAmIOnTraces(_ConnectionInfo);
            addAuthTraces(_ConnectionInfo);
            String ssid = wpa.getSSID();
        	logStatusCode(statusCode, ssid);
            CompositeAccumulator authAccumulator = _ConnectionInfo.getAccumulator("Authentication");
			if(authAccumulator != null)
			{
				//Set connection record fields
				Iterator<Accumulator> iter = authAccumulator.getList().iterator();
				while(iter.hasNext())
				{
					// With two entries, two records are written: the first with the link, IP,
					// AmIOn and connection auth traces plus entry one's, the second with entry
					// two's traces only.
					CompositeAccumulator _AuthInfo = (CompositeAccumulator) iter.next();
					writeAuthentication(_ConnectionInfo, wifiRecord, _AuthInfo, ssid);
					// For a cancelled connection only the last entry's record is marked with
					// status "0" and code "23003"; the end time goes under the ConnectionEndTime
					// key instead of endTime.
					if (type == SQMHelper.SQMRecordType.CANCEL) {
						if (!iter.hasNext()) {
							wifiRecord.setAttribute("connectionStatus","0");
							wifiRecord.setAttribute("connectionStatusCode","23003");
							wifiRecord.setAttribute("ConnectionEndTime",_ConnectionInfo.getValue("ConnectionEndTime"));
						}
					}
					//write out
					finishRecord(wifiRecord);
				}
			}
			else
			{
				// Without authentication entries, the connection-level traces are attached only
				// when diagnostics reports an error, and are then cleared by finishRecord.
				if(diagnostics.hasError())
				{
					String connectionDiagnostics = diagnostics.toString();
					if(connectionDiagnostics.length() > 0)
						wifiRecord.setAttribute("connectionDiagnostics", connectionDiagnostics);					
				}
				finishRecord(wifiRecord);
			}
        } else {
            Logger.error(TAG, "Accumulator is null!");
        }
    }

    /**
     * Writes the shared record as it currently stands, tagged connection/wifi, passing the session
     * id on to the collector; nothing is rebuilt or cleared here.
     */
    void writeSqmRecord(String sessionId) {
        SQMDataCollector dataCollector = SQMDataCollector.getInstance(context);
        wifiRecord.setRecType("connection");
        wifiRecord.setSubRecType("wifi");
        dataCollector.writeSQMRecord(wifiRecord, sessionId);
    }
    
    //fills a separate record instance so the shared wifi record is left untouched
    String buildDisconnectRecord(int linkId, 
    		CompositeAccumulator _DisconnectInfo, WiFiNetwork wpa,
    		double bytesSent, double bytesReceived) {
    	// Returns null when the accumulator is null; otherwise the formatted text of the fresh
    	// record, with nothing written to the collector.
    	String formattedData = null;
    	SQMWifiConnectionRecord record = new SQMWifiConnectionRecord();
        if (_DisconnectInfo != null) {
        	//set wifi record fields
        	fillDisconnectRecord(linkId, _DisconnectInfo, wpa, record, bytesSent, bytesReceived);
        	formattedData = record.getFormattedRecord(context);
        } else {
            Logger.error(TAG, "Accumulator is null!");
        }
        return formattedData;
    }

	/**
	 * Routes the trace by current state: post-auth when Wi-Fi is connected, login trace when login
	 * is required or in progress, and otherwise it is dropped.
	 */
	public void addAmIOnTrace(String url, String userAgent, String response, int statusCode, boolean proxyUsed) {
		ConnectionManagerSM connManager = ConnectionManagerSM.getInstance(context);
		if(connManager.isWifiConnected())
			recordAmIOnTrace(url, userAgent, response, statusCode , proxyUsed);
		else if(connManager.isWifiRequiresLogin() || connManager.isLoggingIn())
			recordAmIOnTraceLogin(url, userAgent, response, statusCode, proxyUsed);
	}

	private void recordAmIOnTraceLogin(String url, String userAgent,
			String response, int statusCode, boolean proxyUsed) {
		diagnostics.addAmion(url, userAgent, response, statusCode, proxyUsed);
	}

	public void addAuthLoginPollTrace(String url, String response) {
		diagnostics.addLoginPoll(url, response);
	}

	public void addAuthLoginUrlTrace(String url) {
		// login url traces are not recorded
	}

	/**
	 * Error traces make diagnostics report an error, which is what lets connectionDiagnostics be
	 * attached.
	 */
	public void addErrorTrace(String errorCode, String detail) {
		diagnostics.addErrorTrace(errorCode, detail);
	}

}
