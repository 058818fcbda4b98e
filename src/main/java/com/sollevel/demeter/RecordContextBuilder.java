/*
 * Turns connection telemetry gathered elsewhere into record objects for the records package.
 * Callers fill plain holder classes (TunnelSummary, ActiveSession and its state classes,
 * DeviceInfo, the per-radio cell classes, MobileSummary) or pass CompositeAccumulator trees read
 * by string keys. The static build methods then copy those values into a builder, either taken
 * from RecordFactory or passed in, and return the built record. Records nest, so children must be
 * built first and handed to the parent: identity and signal records go into GsmData-style holders,
 * those into MobileSummary and a MobileRecord, and that into a ScanRecord. In the same way, start,
 * auth and scan records are placed in an ActiveSession before buildActiveRecord.
 */
package com.sollevel.demeter;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import accumulator.Accumulator;
import accumulator.CompositeAccumulator;
import app.network2.NetworkCollection;
import app.network2.NetworkService;

import com.sollevel.conn.mds.MdsUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.demeter.records.ActionRecord;
import com.sollevel.demeter.records.ActiveRecord;
import com.sollevel.demeter.records.ActiveStartRecord;
import com.sollevel.demeter.records.ActivityRecognitionRecord;
import com.sollevel.demeter.records.AmIOnAttemptRecord;
import com.sollevel.demeter.records.AmIOnRecord;
import com.sollevel.demeter.records.AssociationRecord;
import com.sollevel.demeter.records.AuthAttemptRecord;
import com.sollevel.demeter.records.AuthRecord;
import com.sollevel.demeter.records.CDMARecord;
import com.sollevel.demeter.records.CdmaIdentityRecord;
import com.sollevel.demeter.records.CdmaSignalRecord;
import com.sollevel.demeter.records.CellUsageRecord;
import com.sollevel.demeter.records.CurationRecord;
import com.sollevel.demeter.records.DeviceRecord;
import com.sollevel.demeter.records.FlightInfoRecord;
import com.sollevel.demeter.records.GeoRecord;
import com.sollevel.demeter.records.GsmIdentityRecord;
import com.sollevel.demeter.records.LteRecord;
import com.sollevel.demeter.records.GsmRecord;
import com.sollevel.demeter.records.GsmSignalRecord;
import com.sollevel.demeter.records.IpStackRecord;
import com.sollevel.demeter.records.KronosResponseRecord;
import com.sollevel.demeter.records.LteIdentityRecord;
import com.sollevel.demeter.records.LteSignalRecord;
import com.sollevel.demeter.records.MobileRecord;
import com.sollevel.demeter.records.NetworkListRecord;
import com.sollevel.demeter.records.NetworkRecord;
import com.sollevel.demeter.records.PageSourceRecord;
import com.sollevel.demeter.records.RecordFactory;
import com.sollevel.demeter.records.ScanRecord;
import com.sollevel.demeter.records.WcdmaSignalRecord;
import com.sollevel.demeter.records.SpeedRecord;
import com.sollevel.demeter.records.TrafficRecord;
import com.sollevel.demeter.records.VpnRecord;
import com.sollevel.demeter.records.WcdmaIdentityRecord;
import com.sollevel.demeter.records.WcdmaRecord;
import com.sollevel.util.Logger;
import com.sollevel.util.NumberParser;
import com.sollevel.util.StringUtils;
import com.sollevel.util.ZipUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class RecordContextBuilder
{
	/**
	 * Tag passed to Logger for the "builder cannot be null" errors and JSON parse failures
	 * reported by the methods below.
	 */
	private static String logTag = "OM.RecordContextBuilder";
	
	/**
	 * Mutable holder that callers fill before calling buildTunnelRecord, which copies every field
	 * unchanged. Nothing sets defaults, so unset strings reach the record as null and unset
	 * numbers as zero.
	 */
	public static class TunnelSummary
	{
		public long startTimeStamp, endTimeStamp;
		public String tunnelName;
		public String hostName;
		public String provider;
		public String connectionSource;
		public boolean connectionSuccess;
		public String failureReason;
		public double duration;
		public double bytesRx;
		public double bytesTx;
	}
	
	/**
	 * Only carrier and radio technology come from the device; byte counts, packet counters and
	 * both timestamps are read from ctrCounter, which must not be null. When no TelephonyManager
	 * is returned, the record carries traffic figures only.
	 */
	static CellUsageRecord buildCellularRecord(Context context, CombinedTrafficCounter ctrCounter)
	{
		// The cast relies on RecordFactory returning this builder type for CELL_SESSION. The
		// builder is used without a null check, so a null from the factory would throw at the
		// first setter.
		CellUsageRecord.Builder builder = (CellUsageRecord.Builder) RecordFactory.createBuilder(RecordFactory.CELL_SESSION);

		TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (mTelephonyManager != null) {
			String operatorName = mTelephonyManager.getNetworkOperatorName();
			// An empty operator name leaves the carrier unset instead of storing an empty string;
			// radio technology below is still set.
			if (!StringUtils.isNullOrEmpty(operatorName)) {
				builder.setCarrier(operatorName);
			}
			String networkType = MdsUtil.getDetailedNetworkClass(context);
			builder.setRadioTech(networkType);
		}

		builder.setReceivedBytes(ctrCounter.getCellBytesRx());
		builder.setTransferredBytes(ctrCounter.getCellBytesTx());
		builder.setRxCounter(ctrCounter.getCellRxCounter());
		builder.setTxCounter(ctrCounter.getCellTxCounter());
		builder.addStartTimeStamp(ctrCounter.getCellStartTimeStamp());
		builder.addEndTimeStamp(ctrCounter.getCellEndTimeStamp());
		return builder.build();
	}
	
	/**
	 * Straight field-by-field copy of a TunnelSummary into a VpnRecord, with no checks or
	 * conversions; ts must not be null.
	 */
	static VpnRecord buildTunnelRecord(RecordContextBuilder.TunnelSummary ts)
	{
		VpnRecord.VpnRecordBuilder builder = (VpnRecord.VpnRecordBuilder) RecordFactory.createBuilder(RecordFactory.VPN);

		builder.setHostName(ts.hostName);
		builder.setTunnelName(ts.tunnelName);
		builder.setProvider(ts.provider);
		builder.setConnectionSuccess(ts.connectionSuccess);
		builder.setFailureReason(ts.failureReason);
		builder.setConnectionSource(ts.connectionSource);
		builder.setDuration(ts.duration);
		builder.setBytesRx(ts.bytesRx);
		builder.setBytesTx(ts.bytesTx);
		builder.addStartTimeStamp(ts.startTimeStamp);
		builder.addEndTimeStamp(ts.endTimeStamp);
		return builder.build();
	}
	
	/**
	 * Records only the Wi-Fi session receive and transmit byte totals; unlike buildCellularRecord,
	 * no timestamps or counters are added.
	 */
	static TrafficRecord buildWifiSessionRecord(CombinedTrafficCounter ctrCounter)
	{
		TrafficRecord.Builder builder = (TrafficRecord.Builder) RecordFactory.createBuilder(RecordFactory.TRAFFIC);

		builder.setReceivedBytes(ctrCounter.getWifiSessionRx());
		builder.setTransferredBytes(ctrCounter.getWifiSessionTx());
		
		return builder.build();
	}
	
	/**
	 * Returns null when the factory gives no builder, when macCA has no "DHCPInfo" children, or
	 * when every child is null. Otherwise the result comes from the last non-null entry's build
	 * call.
	 */
	static IpStackRecord buildDhcpInfoRecord(CompositeAccumulator macCA, boolean isDilutedIP)
	{
		IpStackRecord.Builder builder = (IpStackRecord.Builder) RecordFactory.createBuilder(RecordFactory.IP_STACK);
        IpStackRecord ipStackRecord = null;

        if (builder != null) {
            List<CompositeAccumulator> dhcpInfoList; 
			dhcpInfoList = macCA.getAllAccumulators("DHCPInfo");

            if (dhcpInfoList != null) {
                /* Every DHCP entry is added to the same builder; the last build is returned */
                Iterator<CompositeAccumulator> it = dhcpInfoList.iterator();
                while (it.hasNext()) {
					CompositeAccumulator dhcpInfo = it.next();
					if (dhcpInfo != null) {
						builder.addDNS1(dhcpInfo.getValue("DNS1"));
						builder.addDNS2(dhcpInfo.getValue("DNS2"));
                        // NIC becomes the record's IP address only when isDilutedIP is true;
                        // otherwise the record carries DNS and gateway values only.
                        if (isDilutedIP) {
                            builder.addIPAddress(dhcpInfo.getValue("NIC"));
                        }
						builder.addGateway(dhcpInfo.getValue("Gateway"));
						ipStackRecord = builder.build();
					}
				}
			}				
        }
		return ipStackRecord;
	}

    /**
     * Compresses with ZipUtil and then Base64-encodes with NO_WRAP, so the result has no line
     * breaks and fits in a single string field. buildAuthRecord uses it for every form and page
     * string.
     */
    private static String compressToBase64(String pageContent)
    {
        String result = null;
        byte[] compressedPageContent = ZipUtil.compress(pageContent);
        result = Base64.encodeToString(compressedPageContent, Base64.NO_WRAP);
        return result;
    }

    /**
     * Builds one CurationRecord per "fhis2Attempt" child and returns an empty list, never null,
     * when there are none. A missing or non-numeric blobID makes Double.parseDouble throw. That
     * exception is not caught here, so it ends the surrounding buildAuthRecord call.
     */
    private static List<CurationRecord> buildFhisAttemptList(CompositeAccumulator authCA)
    {
        LinkedList<CurationRecord> result = new LinkedList<CurationRecord>();
        CurationRecord.Builder attemptRecordBuilder = null;
        List<CompositeAccumulator> caList = authCA.getAllAccumulators("fhis2Attempt");
        if (caList != null) {
            Iterator<CompositeAccumulator> iter = caList.iterator();
            while (iter.hasNext()) {
                CompositeAccumulator ca = iter.next();
                // A fresh builder per child keeps one attempt's status, blob and id from carrying
                // into the next.
                attemptRecordBuilder = new CurationRecord.Builder();
                String blob = ca.getValue("blob");
                String blobId = ca.getValue("blobID");
                int errCode = NumberParser.getInteger(ca.getValue("errorCode"));
                // errorCode goes through NumberParser rather than Integer.parseInt, so a missing
                // code does not take the exception path that blobID can.
                attemptRecordBuilder.setStatus(errCode);
                if (!StringUtils.isNullOrEmpty(blob)) {
                    try {
                        ActionRecord.ActionRecordBuilder actionRecordBuilder = new ActionRecord.ActionRecordBuilder();
                        actionRecordBuilder.setType("js");
                        // The blob must be a JSON array; an object or malformed text raises
                        // JSONException. That is logged below, and the record is still added
                        // without a blob.
                        actionRecordBuilder.setAction(new JSONArray(blob));
                        attemptRecordBuilder.setBlob(actionRecordBuilder.build());
                    } catch (JSONException e) {
                        Logger.e(logTag, e.getMessage());
                    }
                }
                attemptRecordBuilder.setBlobId(Double.parseDouble(blobId));
                result.add(attemptRecordBuilder.build());
            }
        }
        return result;
    }

    /**
     * Passes null through as null instead of handing it to buildNetworkRecordList, whose for-each
     * loop cannot take a null list.
     */
    private static List<NetworkRecord> toNetworkRecordList(List<WiFiNetwork> list)
    {
        return((list == null) ? null : buildNetworkRecordList(list));
    }

    /**
     * Normalises the "frequency" value by cutting everything from "MHz" on and appending ":MHz".
     * For example, "5180MHz" becomes "5180:MHz" and "2437 MHz" becomes "2437 :MHz", because the
     * space before the unit is kept. A value without "MHz" is returned unchanged. A null macCA or
     * missing key gives null, which makes buildNetworkRecord fall back to the network's own
     * frequency.
     */
    private static String getFrequencyValue(CompositeAccumulator macCA) 
    {
		String frequencyValue = null;

        if (macCA != null) {
            frequencyValue = macCA.getValue("frequency"); 
            if (frequencyValue != null) {
                int i = frequencyValue.indexOf("MHz"); 
                if (i != -1) {
                    frequencyValue = frequencyValue.substring(0, i) + ":" + "MHz"; 
                }
            }
        }
        return frequencyValue;
    }
    
    /**
     * Collects the already built parts of one active Wi-Fi session so that buildActiveRecord can
     * combine them. The lists start empty so callers can add without null checks, and
     * wifiDisconnectReason starts at -1 so an unrecorded reason reaches the record as -1, not 0.
     */
    public static class ActiveSession
    {
    	/**
    	 * This and the other state classes are inner (non-static) classes, so each instance needs
    	 * an enclosing ActiveSession, created as session.new ActiveStartState().
    	 */
    	public class ActiveStartState
    	{
    		public long timeStamp;
    		public String baseSessionId;
    		public String connectionSource;
    		public String authType;
    		public NetworkRecord activeNetworkRecord;
    		public ScanRecord scanRecord;
    		public DeviceRecord deviceRecord;
    		public List<KronosResponseRecord> kronosResponseList;
    		public int decisionSource;
            public int wifiConnectReason;
            public int signalStrength;
    		
    		/**
    		 * decisionSource starts at -1 to mark it as not chosen, while wifiConnectReason and
    		 * signalStrength stay at the int default of 0.
    		 */
    		public ActiveStartState()
    		{
    			kronosResponseList = new ArrayList<KronosResponseRecord>();
    			decisionSource = -1;
    		}
    	}
    	
    	/**
    	 * Input to buildAmIOnRecord; amIOnAttempts is replaced there whenever the validating
    	 * accumulator holds at least one trace.
    	 */
    	public class AmIOnState
    	{
    		public long startTimeStamp;
    		public long endTimeStamp;
    		public List<AmIOnAttemptRecord> amIOnAttempts;
    		public int result;
    		public String connectionType;
    	}
    	
    	/**
    	 * Input to buildAssociationRecord, which copies all five fields unchanged.
    	 */
    	public class AssociationState
    	{
    		public long startTimeStamp;
    		public IpStackRecord ipStack;
    		public long endTimeStamp;
    		public String resultCode;
    		public int signalStrength;
    	}
    	
    	/**
    	 * Input to buildAuthRecord. That method overwrites authAttempts, result and sqmStatusCode,
    	 * and also startTimeStamp when "loginStartTimeMillis" is present. The constructor's
    	 * timestamp therefore survives only when that value is missing.
    	 */
    	public class AuthState
    	{
    		public long startTimeStamp; 
    		public AmIOnRecord amIOnRecord;
    		public FlightInfoRecord flightInfoRecord;
    		public AssociationRecord associationRecord;
    		public List<AuthAttemptRecord> authAttempts;
    		public int result;
            public int inheritSource;
    		public int sqmStatusCode;
    		
    		public AuthState()
    		{
    			startTimeStamp = System.currentTimeMillis();
    		}
    	}
    	
    	public ActiveStartRecord activeStartRecord;
    	public NetworkRecord networkRecord;
    	public AuthRecord authRecord;
    	public GeoRecord geoRecord;
    	public List<ScanRecord> scanRecords = new ArrayList<ScanRecord>();
    	public List<SpeedRecord> speedTestRecords = new ArrayList<SpeedRecord>();
    	public long endTimeStamp;
    	public int wifiDisconnectReason = -1;
    	
    }
	    
    public static class LocationFix
    {
    	public double latitude;
    	public double longitude;
    	public float accuracy;
    	public String provider;
    	public long time;
    	public double altitude;
    	public float speed;
    	public float bearing;
    }
    
    /**
     * Defaults make unset fields reach buildDeviceRecord as fixed placeholders: "Android" for os,
     * "-1" for several id and name strings, and 0 for the two int flags. Fields without a default
     * stay null.
     */
    public static class DeviceInfo
    {
    	public String installId;
        public String manufacturerName;
        public String modelName;
        public String productName;
        public String productVersion;
        public String language;
        public String os = "Android";
        public String osVersion;
        public String profileId;
        public String profileVersion;
        public String networkName = "-1";
        public String mobileCarrierNumber = "-1";
        public String sdkVersion;
        public String applicationId = "-1";
        public String preferenceProfileId = "-1";
        public String preferenceProfileVersion;
        public String preferenceProfileName;
        public String preferenceProfileType;
        public int locationPermissionInfo = 0;
        public String hotspotUuid = "-1";
        public int whiteBatteryInfo = 0;
    }

    /**
     * The private constructor can still be called by the subclasses below, because Java lets
     * nested classes of the same top-level class reach each other's private members. Classes
     * outside RecordContextBuilder cannot extend it.
     */
    static class TimedData
    {
    	public long timeStamp;

    	private TimedData() {}
    }
    
    /**
     * Pairs a GSM signal and identity record taken at timeStamp. Both records must be built first
     * with buildGSMSignalRecord and buildGSMIdentityRecord, then combined by buildGSMRecord; the
     * LTE, WCDMA and CDMA variants follow the same pattern.
     */
    public static class GsmData extends TimedData
    {
    	public GsmSignalRecord signalRecord;
    	public GsmIdentityRecord identityRecord;
    }
    
    public static class LteData extends TimedData
    {
    	public LteSignalRecord signalRecord;
    	public LteIdentityRecord identityRecord;
    }
    
    public static class WcdmaData extends TimedData
    {
    	public WcdmaSignalRecord signalRecord;
    	public WcdmaIdentityRecord identityRecord;
    }
    
    public static class CdmaData extends TimedData
    {
    	public CdmaSignalRecord signalRecord;
    	public CdmaIdentityRecord identityRecord;
    }
    
    /**
     * Raw radio readings that buildGSMSignalRecord copies unchanged; the other signal and identity
     * classes below feed their matching build methods the same way.
     */
    public static class GsmSignal
    {
    	public int signalStrength;
    	public int signalLevel;
    	public int asuSignalLevel;
    }
    
    public static class GsmIdentity
    {
    	public int cellId;
    	public int areaCode;
    	public int countryCode;
    	public int networkCode;
    }
    
    public static class LteSignal
    {
    	public int signalStrength;
    	public int signalLevel;
    	public int asuSignalLevel;
    	public int rsrpLevel;
    	public int rsrqLevel;
    	public int rssnrLevel;
    }
    
    public static class WcdmaSignal
    {
    	public int signalStrength;
    	public int signalLevel;
    	public int asuSignalLevel;
    }
    
    public static class WcdmaIdentity
    {
    	public int cellId;
    	public int areaCode;
    	public int countryCode;
    	public int networkCode;
    	public int physicalCellId;
    	public int scramblingCode;
    }
    
    public static class CdmaSignal
    {
    	public int signalStrength;
    	public int evSignalStrength;
    	public int signalLevel;
    	public int evDbSignalLevel;
    }
    
    public static class LteIdentity
    {
    	public int cellId;
    	public int areaCode;
    	public int countryCode;
    	public int networkCode;
    	public int physicalCellId;
    	public int trackingAreaCode;
    	public int earfcn;
    }
    
    public static class CdmaIdentity
    {
    	public int baseStationId;
    	public int networkId;
    	public int latitude;
    	public int longitude;
    	public int systemId;
    }
    
    /**
     * Passed whole to buildMobileRecord. Any of the four lists may be left null, and it is
     * forwarded as null.
     */
    public static class MobileSummary 
    {
    	public int roamingValue;
    	public String radioTechnology;
    	public String mobileCarrierNumber;
    	public List<GsmRecord> gsmRecords;
    	/**
    	 * LTE samples are kept in the LteRecord type, as built by buildLteRecord.
    	 */
    	public List<LteRecord> lteRecords;
    	public List<WcdmaRecord> wcdmaRecords;
    	public List<CDMARecord> cdmaRecords;
    }
    
    /**
     * Prefers the old auth method whenever it is non-empty and otherwise uses the current one,
     * then maps the chosen value to a label through DemeterUtils. For example, an empty old method
     * with a current method of X yields X's label. nwRecord must not be null; the network builders
     * check this before calling.
     */
    public static String getAuthMethodFromNwRecord(IpassNwRecord nwRecord) {
		String oldAuthMethod = nwRecord.getOldAuthMethod();
		String newAuthMethod = nwRecord.getAuthMethod();
		return DemeterUtils.getAccessTypeLabel(StringUtils.isNullOrEmpty(oldAuthMethod) ? newAuthMethod: oldAuthMethod);    	
    }

    /*
     * NetworkRecord builders. 
     */
    public static NetworkRecord buildNetworkRecord(WiFiNetwork network, String bssid, int rssi,
                                                   double frequency, CompositeAccumulator macCA) {
        // Variant for a single access point: BSSID, RSSI and frequency come from the arguments
        // rather than from the network. Frequency is always formatted by
        // DemeterUtils.getFrequency, and macCA supplies only the link speed.
        // buildNetworkRecordList passes null for macCA, so its records carry a null link speed.
        NetworkRecord.NetworkRecordBuilder builder =(NetworkRecord.NetworkRecordBuilder)
                                            RecordFactory.createBuilder(RecordFactory.WIFI_NETWORK);
        NetworkRecord nr = null;
        if (builder != null) {
            String linkSpeed = getLinkSpeedValue(macCA);
            String frequencyValue = DemeterUtils.getFrequency(frequency);
            IpassNwRecord nwRecord = network.getBestNwRecord();
            // Falls back to the label "Other" when the network has no best record to take an auth
            // method from.
            String authMethod = nwRecord != null ? getAuthMethodFromNwRecord(nwRecord) : "Other";
            builder.addSSID(network.ssid);
            builder.addBSSID(bssid);
            builder.addSecurity(network.security);
            builder.addFrequency(frequencyValue);
            builder.addSignalStrength(rssi);
            builder.addHidden(network.hidden);
            builder.addLinkSpeed(linkSpeed);
            builder.addNoConnectReason(network.getNoConnectReason());
            builder.addAuthType(authMethod);
            nr = builder.build();
        } else {
            Logger.e(logTag, "builder cannot be null");
        }

        return nr;
    }
    
    /**
     * Variant that takes BSSID and signal level from the network itself. It prefers the
     * accumulator's "frequency" text and falls back to the network's frequency. Both variants
     * return null after logging if the factory gives no builder.
     */
    public static NetworkRecord buildNetworkRecord(WiFiNetwork network, CompositeAccumulator macCA) {
        NetworkRecord.NetworkRecordBuilder builder =(NetworkRecord.NetworkRecordBuilder)
                                            RecordFactory.createBuilder(RecordFactory.WIFI_NETWORK);
        NetworkRecord nr = null;

        if (builder != null) {
            String linkSpeed = getLinkSpeedValue(macCA);
            String frequencyValue = getFrequencyValue(macCA);
            // Reached when macCA is null or has no "frequency" value, so the record still gets a
            // formatted frequency.
            if (frequencyValue == null) {
                frequencyValue = DemeterUtils.getFrequency(Double.valueOf(network.getFrequency()));
            }
            IpassNwRecord nwRecord = network.getBestNwRecord();
            String authMethod = nwRecord != null ? getAuthMethodFromNwRecord(nwRecord) : "Other";
            builder.addSSID(network.ssid);
            builder.addBSSID(network.bssid);
            builder.addSecurity(network.security);
            builder.addFrequency(frequencyValue);
            builder.addSignalStrength(network.signalLevel);
            builder.addHidden(network.hidden);
            builder.addLinkSpeed(linkSpeed);
            builder.addNoConnectReason(network.getNoConnectReason());
            builder.addAuthType(authMethod);
            nr = builder.build();
        } else {
            Logger.e(logTag, "builder cannot be null");
        }

        return nr;
    }
    
    /**
     * Every child record must already be built and stored on ac, because this only passes the
     * session's fields through. wifiDisconnectReason goes in as -1 if it was never set.
     */
    public static ActiveRecord buildActiveRecord(ActiveSession ac)
    {
		ActiveRecord.ActiveRecordBuilder builder = (ActiveRecord.ActiveRecordBuilder) RecordFactory.createBuilder(RecordFactory.ACTIVE);
		ActiveRecord a = null;

		if (builder != null) {
			builder.addActiveStartRecord(ac.activeStartRecord);
			builder.addNetworkRecord(ac.networkRecord);
			builder.addSpeedTestRecord(ac.speedTestRecords);
			builder.addAuthRecord(ac.authRecord);
			builder.addGeoPointRecord(ac.geoRecord);
			builder.addScanRecords(ac.scanRecords);
			builder.addWiFiDisconnectReason(ac.wifiDisconnectReason);
			builder.addEndTimeStamp(ac.endTimeStamp);
			a = builder.build();
		} else {
			Logger.e(logTag, "active rec builder cannot be null");
		}
		return a;
	}
    
    /**
     * Copies the start state as it is; decisionSource reaches the record as -1 unless the caller
     * replaced the constructor default.
     */
    public static ActiveStartRecord buildActiveStartRecord(ActiveSession.ActiveStartState s)
    {
        ActiveStartRecord.ActiveStartRecordBuilder builder = (ActiveStartRecord.ActiveStartRecordBuilder) RecordFactory.createBuilder(RecordFactory.ACTIVE_START);
        ActiveStartRecord a = null;

        if (builder != null) {
            builder.addTimeStamp(s.timeStamp);
            builder.addActiveNetworkRecord(s.activeNetworkRecord);
            builder.addBaseSessionId(s.baseSessionId);
            builder.addScanRecord(s.scanRecord);
            builder.addDeviceRecord(s.deviceRecord);
            builder.addConnectionSource(s.connectionSource);
            builder.addAuthType(s.authType);
            builder.addDecisionSource(s.decisionSource);
            builder.addKronosResponseList(s.kronosResponseList);
            builder.addWiFiConnectReason(s.wifiConnectReason);
            builder.addSignalStrength(s.signalStrength);
            a = builder.build();
        } else {
            Logger.e(logTag, "builder cannot be null");
        }
        return a;
    }

    /**
     * Builds one attempt record, each with its own page-source record, for every "AmIOnTrace"
     * child of validating. validating must not be null. StatusCode goes through Integer.parseInt,
     * so a missing or non-numeric code throws NumberFormatException, while the trace timestamps go
     * through NumberParser. A null factory builder returns null without logging.
     */
    public static AmIOnRecord buildAmIOnRecord(ActiveSession.AmIOnState rt, boolean isTxU,
                                               CompositeAccumulator validating) {
        AmIOnRecord.AmIOnRecordBuilder builder = (AmIOnRecord.AmIOnRecordBuilder) RecordFactory.createBuilder(RecordFactory.AMI_ON);
        AmIOnRecord a = null;
        // The same list is stored on rt after each attempt, so rt ends up holding every attempt.
        // When there are no traces, rt.amIOnAttempts keeps whatever value the caller gave it.
        List<AmIOnAttemptRecord> amionRecs = new ArrayList<AmIOnAttemptRecord>();
        if (builder != null) {
            List<CompositeAccumulator> validationTraces;
            validationTraces = validating.getAllAccumulators("AmIOnTrace");

            if (validationTraces != null) {
                Iterator<CompositeAccumulator> iter = validationTraces.iterator();
                while (iter.hasNext()) {
                    CompositeAccumulator amionCA = iter.next();
                    if (amionCA != null) {
                        AmIOnAttemptRecord.AmIOnAttemptRecordBuilder amionAttempt = (AmIOnAttemptRecord.AmIOnAttemptRecordBuilder) RecordFactory.createBuilder(RecordFactory.AMI_ON_ATTEMPT);
                        PageSourceRecord.PageSourceRecordBuilder pageSourceBuilder = (PageSourceRecord.PageSourceRecordBuilder) RecordFactory.createBuilder(RecordFactory.PAGE_SOURCE);
                        String url = amionCA.getValue("URL");
                        String userAgent = amionCA.getValue("UserAgent");
                        String responseData = amionCA.getValue("ResponseData");
                        int statusCode = Integer.parseInt(amionCA.getValue("StatusCode"));
                        // Boolean.parseBoolean is true only for "true" in any letter case, so a
                        // missing or other value counts as no manual redirect.
                        int manualRedirect = Boolean.parseBoolean(amionCA.getValue("manualRedirect")) ? 1:0;
                        String tsMillis = amionCA.getValue("traceStartMillis");
                        String teMillis = amionCA.getValue("traceEndMillis");
                        /* 0 for a manual redirect, 1 otherwise */
                        int redirectType = manualRedirect ^ 1;

                        /* Compress and encode responseData */
                        if (isTxU) {
                            // Performs the same two steps as compressToBase64. When isTxU is
                            // false, the page content is stored as plain response text.
                            responseData =  Base64.encodeToString(ZipUtil.compress(responseData), Base64.NO_WRAP);
                        }

                        pageSourceBuilder.addUserAgent(userAgent);
                        pageSourceBuilder.addRedirectType(redirectType);
                        pageSourceBuilder.addPageContent(responseData);
            
                        PageSourceRecord page = pageSourceBuilder.build();

                        long startTs = NumberParser.getLong(tsMillis);
                        long endTs = NumberParser.getLong(teMillis);
                        amionAttempt.addStartTimeStamp(startTs);
                        amionAttempt.addEndTimeStamp(endTs);
                        amionAttempt.addUrl(url);
                        amionAttempt.addPageSourceRecord(page);
                        amionAttempt.addHttpStatusCode(statusCode);
                        amionRecs.add(amionAttempt.build());
                        rt.amIOnAttempts = amionRecs;
                    }
                }
            }
            // The state's own times, result and connection type are used as given; only the
            // attempt list comes from the traces.
            builder.addStartTimeStamp(rt.startTimeStamp);
            builder.addEndTimeStamp(rt.endTimeStamp);
            builder.addAmIOnAttempts(rt.amIOnAttempts);
            builder.addResult(rt.result);
            builder.addConnectionType(rt.connectionType);
            a = builder.build();
        }
        return a;
    }
    
    /**
     * Straight copy of the association state; the IP stack record is usually built first by
     * buildDhcpInfoRecord.
     */
    public static AssociationRecord buildAssociationRecord(ActiveSession.AssociationState ci) {
        AssociationRecord.AssociationRecordBuilder builder = (AssociationRecord.AssociationRecordBuilder) RecordFactory.createBuilder(RecordFactory.ASSOCIATION);
        AssociationRecord a = null;

        if (builder != null) {
            builder.addStartTimeStamp(ci.startTimeStamp);
            builder.addEndTimeStamp(ci.endTimeStamp);
            builder.addIPStack(ci.ipStack);
            builder.addResultCode(ci.resultCode);
            builder.addSignalStrength(ci.signalStrength);
            a = builder.build();
        } else {
            Logger.e(logTag, "assoc builder cannot be null");
        }
        return a;
    }
    
    /**
     * Reads overall status and login start from authCA, then builds one attempt per child of its
     * "Authentication" accumulator. ti.result is overwritten by each attempt, so the final record
     * reports the last attempt's status, or the top-level status when there are no attempts.
     * ti.authAttempts is replaced on every call. A null authCA gives a record with no attempts and
     * an end time of now.
     */
    public static AuthRecord buildAuthRecord(ActiveSession.AuthState ti, CompositeAccumulator authCA) {
        AuthRecord.AuthRecordBuilder builder = (AuthRecord.AuthRecordBuilder) RecordFactory.createBuilder(RecordFactory.AUTHENTICATION);
        AuthRecord a = null;
        ti.authAttempts = new ArrayList<AuthAttemptRecord>();
        CompositeAccumulator authListCA = null;
        // endTs carries over between attempts: an attempt without "ConnectionEndTimeMillis" reuses
        // the previous attempt's end, or the time of this call. For example, with attempt A ending
        // at 1000 and attempt B having no end, both attempts and the final record get 1000.
        long endTs = System.currentTimeMillis(); /* Used when no attempt reports an end time */
        if (authCA != null) {
            authListCA = authCA.getAccumulator("Authentication");
            ti.result = NumberParser.getInteger(authCA.getValue("connectionStatus"));
            ti.sqmStatusCode = NumberParser.getInteger(authCA.getValue("connectionStatusCode"));
            String temp = authCA.getValue("loginStartTimeMillis");
            if (!StringUtils.isNullOrEmpty(temp)) {
                ti.startTimeStamp = NumberParser.getLong(temp);
            }
            if (authListCA != null) {
                List<Accumulator> caList = authListCA.getList();
                // Every element of the list is cast to CompositeAccumulator, so another
                // Accumulator type in the list throws ClassCastException.
                for (int i = 0; i < caList.size(); i++) {
                    CompositeAccumulator ca = (CompositeAccumulator) caList.get(i);
                    AuthAttemptRecord.AuthAttemptRecordBuilder authAttempt = null;
                    authAttempt = (AuthAttemptRecord.AuthAttemptRecordBuilder) RecordFactory.createBuilder(RecordFactory.AUTH_ATTEMPT);
                    long startTime = NumberParser.getLong(ca.getValue("loginStartTimeMillis"));
                    String authMethod = DemeterUtils.getAccessTypeLabel(ca.getValue("authMethod"));
                    // For the "8021x" label, the attempt records the raw "accessProcedure" value
                    // instead, which may be null.
                    if (authMethod.equals("8021x")) {
                        authMethod = ca.getValue("accessProcedure");
                    }
                    ti.result = NumberParser.getInteger(ca.getValue("connectionStatus"));
                    // A non-empty override code takes priority; otherwise the ordinary
                    // "connectionStatusCode" is parsed.
                    String statusCode = ca.getValue("ConnectionStatusCodeOverride");
                    if (StringUtils.isNullOrEmpty(statusCode)) {
                        statusCode = ca.getValue("connectionStatusCode");
                    }
                    int sqmstatuscode = NumberParser.getInteger(statusCode);
                    String sessionId = ca.getValue("sessionId");
                    temp = ca.getValue("ConnectionEndTimeMillis");
                    if (!StringUtils.isNullOrEmpty(temp)) {
                        endTs = NumberParser.getLong(temp);
                    }
                    String dsLoginSequence = ca.getValue("dsLoginSequence");
                    String numberRedirect = ca.getValue("GISRedirectCount");
                    // A missing or empty redirect count is recorded as 1, not 0.
                    int redirect = !StringUtils.isNullOrEmpty(numberRedirect) 
                                            ? NumberParser.getInteger(numberRedirect) : 1;
                    authAttempt.addStartTimeStamp(startTime);
                    authAttempt.addEndTimeStamp(endTs);
                    // Curation records, forms and pages are collected only for attempts that carry
                    // a "fhis2LoginInfo" child; buildFhisAttemptList can throw here on a bad
                    // blobID.
                    CompositeAccumulator fhisCA = ca.getAccumulator("fhis2LoginInfo");
                    List<CurationRecord> records = new LinkedList<CurationRecord>();
                    if (fhisCA != null) {
                        records.addAll(buildFhisAttemptList(fhisCA));
                        List<String> temps = fhisCA.getAllValues("forms");
                        List<String> pages = fhisCA.getAllValues("pages");
                        if (null != temps) {
                            Iterator<String> iter = temps.iterator();
                            while (iter.hasNext()) {
                                // Each form string is compressed and encoded separately, in list
                                // order; pages are handled the same way below.
                                String compressedString = compressToBase64(iter.next());
                                authAttempt.addForm(compressedString);
                            }
                        }
                        if (null != pages) {
                            Iterator<String> iter = pages.iterator();
                            while (iter.hasNext()) {
                                String compressedString = compressToBase64(iter.next());
                                authAttempt.addPage(compressedString);
                            }
                        }
                    }
                    authAttempt.addAuth(authMethod);
                    authAttempt.addSQMStatusCode(sqmstatuscode);
                    authAttempt.addSessionId(sessionId);
                    authAttempt.addNumberRedirect(redirect);
                    authAttempt.addResult(ti.result);
                    authAttempt.addDSLoginSequence(dsLoginSequence);
                    // Curation records are attached only when at least one exists, so attempts
                    // without them never receive an empty list.
                    if (records.size() > 0) {
                        authAttempt.addCurationRecords(records);
                    }
                    AuthAttemptRecord attempt = authAttempt.build();
                    ti.authAttempts.add(attempt);
                }
            }
        }
	// The outer record is built after the loop so its end time and result reflect the last
	// attempt. The attempts are still built and stored on ti when the factory returns null, and in
	// that case the method returns null without logging.
	if (builder != null) {
	    builder.addStartTimeStamp(ti.startTimeStamp);
	    builder.addEndTimeStamp(endTs);
	    builder.addAssociationRecord(ti.associationRecord);
	    builder.addAmIOnRecord(ti.amIOnRecord);
	    builder.addAuthAttemptsRecord(ti.authAttempts);
	    builder.addResult(ti.result);
	    builder.addFlightInfoRecord(ti.flightInfoRecord);
	    builder.addSQMStatusCode(ti.sqmStatusCode);
	    builder.addInheritSource(ti.inheritSource);
	    a = builder.build();
	}
	return a;
    }
    
    /**
     * The record's timestamp is the time of this call, not a value from info. info must not be
     * null when builder is non-null.
     */
    public static DeviceRecord buildDeviceRecord(DeviceRecord.DeviceRecordBuilder builder, DeviceInfo info) {
        DeviceRecord a = null;
        if (builder != null) {
            builder.addTimeStamp(System.currentTimeMillis());
            builder.addInstallId(info.installId);
            builder.addManufacturerName(info.manufacturerName);
            builder.addModelName(info.modelName);
            builder.addProductName(info.productName);
            builder.addProductVersion(info.productVersion);
            builder.addLanguage(info.language);
            builder.addOS(info.os);
            builder.addOSVersion(info.osVersion);
            builder.addProfileId(info.profileId);
            builder.addProfileVersion(info.profileVersion);
            builder.addNetworkName(info.networkName);
            builder.addMobileCarrierNumber(info.mobileCarrierNumber);
            builder.addSdkVersion(info.sdkVersion);
            builder.addApplicationId(info.applicationId);
            builder.addPreferenceProfileId(info.preferenceProfileId);
            builder.addPreferenceProfileVersion(info.preferenceProfileVersion);
            builder.addPreferenceProfileName(info.preferenceProfileName);
            builder.addPreferenceProfileType(info.preferenceProfileType);
            builder.addHotspotUUID(info.hotspotUuid);
            builder.addLocationPermissionInfo(info.locationPermissionInfo);
            builder.addWhiteBatteryInfo(info.whiteBatteryInfo);
            a = builder.build();
	} else {
	    Logger.e(logTag, "builder cannot be null");
	}
	return a;
    }
    
    /**
     * Combines a timestamp with already built identity and signal records; a null builder is
     * logged and gives null, as in every builder-taking method below.
     */
    public static GsmRecord buildGSMRecord(GsmRecord.GsmRecordBuilder builder, GsmData g) {
        GsmRecord a = null;
        if (builder != null) {
            builder.addTimeStamp(g.timeStamp);
            builder.addIdentityRecord(g.identityRecord);
            builder.addSignalRecord(g.signalRecord);
            a = builder.build();
        } else {
            Logger.e(logTag, "builder cannot be null");
        }
        return a;
    }
    
    /**
     * Copies the seven LTE identity fields unchanged into the caller-supplied builder.
     */
    public static LteIdentityRecord buildLteIdentityRecord(LteIdentityRecord.LteIdentityRecordBuilder builder, LteIdentity id) {
		LteIdentityRecord a = null;
		if (builder != null) {
			builder.addCellId(id.cellId);
			builder.addAreaCode(id.areaCode);
			builder.addCountryCode(id.countryCode);
			builder.addNetworkCode(id.networkCode);
			builder.addPhysicalCellId(id.physicalCellId);
			builder.addTrackingAreaCode(id.trackingAreaCode);
			builder.addEarfcn(id.earfcn);
			a = builder.build();
		} else {
			Logger.e(logTag, "builder cannot be null");
		}
		return a;
	}
    
    /**
     * LTE counterpart of buildGSMRecord; identity and signal records must be built before g is
     * passed in.
     */
    public static LteRecord buildLteRecord(LteRecord.LteRecordBuilder builder, LteData g) 
    {
		LteRecord a = null;
		if (builder != null) {
			builder.addTimeStamp(g.timeStamp);
			builder.addIdentityRecord(g.identityRecord);
			builder.addSignalRecord(g.signalRecord);
			a = builder.build();
		} else {
			Logger.e(logTag, "builder cannot be null");
		}
		return a;
	}
    
    /**
     * Copies the three WCDMA signal values; the builder type is the one WcdmaSignalRecord declares
     * for this purpose.
     */
    public static WcdmaSignalRecord buildWcdmaSignalRecord(WcdmaSignalRecord.ScanRecordBuilder builder, WcdmaSignal s) {
		WcdmaSignalRecord a = null;
		if (builder != null) {
			builder.addSignalLevel(s.signalLevel);
	        builder.addAsuSignalLevel(s.asuSignalLevel);
	        builder.addSignalStrength(s.signalStrength);
	        a = builder.build();
		} else {
			Logger.e(logTag, "builder cannot be null");
		}
		return a;
	}
    
    /**
     * WCDMA counterpart of buildGSMRecord, combining timestamp, identity and signal.
     */
    public static WcdmaRecord buildWcdmaRecord(WcdmaRecord.WcdmaRecordBuilder builder, WcdmaData g) 
    {
		WcdmaRecord a = null;
		if (builder != null) {
			builder.addTimeStamp(g.timeStamp);
			builder.addIdentityRecord(g.identityRecord);
			builder.addSignalRecord(g.signalRecord);
			a = builder.build();
		} else {
			Logger.e(logTag, "builder cannot be null");
		}
		return a;
	}
    
    /**
     * Copies the four GSM identity values unchanged.
     */
    public static GsmIdentityRecord buildGSMIdentityRecord(GsmIdentityRecord.GsmIdentityRecordBuilder builder, GsmIdentity id) {
        GsmIdentityRecord a = null;
        if (builder != null) {
            builder.addCellId(id.cellId);
            builder.addAreaCode(id.areaCode);
            builder.addCountryCode(id.countryCode);
            builder.addNetworkCode(id.networkCode);
            a = builder.build();
        } else {
            Logger.e(logTag, "builder cannot be null");
        }
        return a;
    }
    
    /**
     * Copies the three GSM signal values unchanged.
     */
    public static GsmSignalRecord buildGSMSignalRecord(GsmSignalRecord.Builder builder, GsmSignal s) {
        GsmSignalRecord a = null;
        if (builder != null) {
            builder.addSignalLevel(s.signalLevel);
            builder.addAsuSignalLevel(s.asuSignalLevel);
            builder.addSignalStrength(s.signalStrength);
            a = builder.build();
        } else {
            Logger.e(logTag, "builder cannot be null");
        }
        return a;
    }
    
    /**
     * Copies the six WCDMA identity values, including physical cell id and scrambling code.
     */
    public static WcdmaIdentityRecord buildWcdmaIdentityRecord(WcdmaIdentityRecord.WcdmaIdentityRecordBuilder builder, WcdmaIdentity id) {
		WcdmaIdentityRecord a = null;
		if (builder != null) {
			builder.addCellId(id.cellId);
			builder.addAreaCode(id.areaCode);
			builder.addCountryCode(id.countryCode);
			builder.addNetworkCode(id.networkCode);
			builder.addPhysicalCellId(id.physicalCellId);
			builder.addScramblingCode(id.scramblingCode);
			a = builder.build();
		} else {
			Logger.e(logTag, "builder cannot be null");
		}
		return a;
	}
    
    /**
     * Copies the five CDMA identity values; latitude and longitude are ints as they come from
     * CdmaIdentity, with no conversion here.
     */
    public static CdmaIdentityRecord buildCdmaIdentityRecord(CdmaIdentityRecord.Builder builder, CdmaIdentity id) {
		CdmaIdentityRecord a = null;
		if (builder != null) {
			builder.addBaseStationId(id.baseStationId);
			builder.addNetworkId(id.networkId);
			builder.addSystemId(id.systemId);
			builder.addLatitude(id.latitude);
			builder.addLongitude(id.longitude);
			a = builder.build();
		} else {
			Logger.e(logTag, "builder cannot be null");
		}
		return a;
	}
    
    /**
     * Copies the LTE signal values, including the RSRP, RSRQ and RSSNR levels.
     */
    public static LteSignalRecord buildLteSignalRecord(LteSignalRecord.LteSignalRecordBuilder builder, LteSignal s) {
		LteSignalRecord a = null;
		if (builder != null) {
			builder.addSignalLevel(s.signalLevel);
			builder.addAsuSignalLevel(s.asuSignalLevel);
			builder.addSignalStrength(s.signalStrength);
			builder.addRsrpLevel(s.rsrpLevel);
			builder.addRsrqLevel(s.rsrqLevel);
			builder.addRssnrLevel(s.rssnrLevel);
			a = builder.build();
		} else {
			Logger.e(logTag, "builder cannot be null");
		}
		return a;
	}
    
    /**
     * CDMA counterpart of buildGSMRecord, combining timestamp, identity and signal.
     */
    public static CDMARecord buildCdmaRecord(CDMARecord.CDMARecordBuilder builder, CdmaData g) 
    {
		CDMARecord a = null;
		if (builder != null) {
			builder.addTimeStamp(g.timeStamp);
			builder.addIdentityRecord(g.identityRecord);
			builder.addSignalRecord(g.signalRecord);
			a = builder.build();
		} else {
			Logger.e(logTag, "builder cannot be null");
		}
		return a;
	}
    
    /**
     * Fills the CDMA signal builder from the CdmaSignal holder and builds it.
     */
    public static CdmaSignalRecord buildCdmaSignalRecord(CdmaSignalRecord.Builder builder, CdmaSignal s) {
		CdmaSignalRecord a = null;
		if (builder != null) {
			builder.addSignalStrength(s.signalStrength);
			builder.addEVSignalStrength(s.evSignalStrength);
			builder.addSignalLevel(s.signalLevel);
			builder.addEvSignalLevel(s.signalLevel);
			builder.addEvDBSignalLevel(s.evDbSignalLevel);
			a = builder.build();
		} else {
			Logger.e(logTag, "builder cannot be null");
		}
		return a;
	}

    /**
     * Passes the MobileSummary through unchanged; any null per-radio list is forwarded as null.
     */
    public static MobileRecord buildMobileRecord(MobileRecord.MobileRecordBuilder builder, 
                                                 MobileSummary ms) 
    {
		MobileRecord a = null;
		if (builder != null) {
			builder.addRoamingValue(ms.roamingValue);
			builder.addRadioTechnology(ms.radioTechnology);
			builder.addMobileCarrierNumber(ms.mobileCarrierNumber);
			builder.addGsmRecords(ms.gsmRecords);
			builder.addLteRecords(ms.lteRecords);
			builder.addWcdmaRecords(ms.wcdmaRecords);
			builder.addCdmaRecords(ms.cdmaRecords);
			a = builder.build();
		} else {
			Logger.e(logTag, "builder cannot be null");
		}

		return a;
	}
    
    /**
     * The scan timestamp is the time of this call. Each argument may be null and is handed to the
     * builder as it is.
     */
    public static ScanRecord buildScanRecord(NetworkListRecord ntkScanListRec, GeoRecord geoRec, 
                                                 MobileRecord mobileRec, ActivityRecognitionRecord activityRec)
    {
		ScanRecord.ScanRecordBuilder builder = null;
		ScanRecord scanRecord = null;

		builder = (ScanRecord.ScanRecordBuilder) RecordFactory.createBuilder(RecordFactory.SCAN);

		if (builder != null) {
			builder.addTimeStamp(System.currentTimeMillis());
			builder.addScanListRecord(ntkScanListRec);
			builder.addGeoRecord(geoRec);
			builder.addMobileRecord(mobileRec);
			builder.addActivityRecognitionRecord(activityRec);
			scanRecord = builder.build();
		} else {
			Logger.e(logTag, "builder cannot be null");
		}
        return scanRecord;
    }
    
    /**
     * Wraps an already built list of network records, for example from buildNetworkRecordList, so
     * buildScanRecord can take it.
     */
    public static NetworkListRecord buildScanListRecord(List<NetworkRecord> ntkScanList) {
		NetworkListRecord.NetworkListRecordBuilder builder = null;
		NetworkListRecord ntkScanListRec = null;

		builder = (NetworkListRecord.NetworkListRecordBuilder) RecordFactory.createBuilder(RecordFactory.NETWORK_LIST);

		if (builder != null) {
			builder.addNetworkList(ntkScanList);
			ntkScanListRec = builder.build();
		} else {
			Logger.e(logTag, "builder cannot be null");
		}
		return ntkScanListRec;
	}

    /**
     * Produces one record per access point, not per network. For example, networks with 3 and 1
     * access points give 4 records, and a network without access points gives none. The list must
     * not be null; toNetworkRecordList guards this.
     */
    public static List<NetworkRecord> buildNetworkRecordList(List<WiFiNetwork> ntwScanResultList) {
		List<NetworkRecord> ntkRecList = new ArrayList<NetworkRecord>();
		for (WiFiNetwork n : ntwScanResultList) {
			for (WiFiNetwork.AccessPoint ap : n.getAccessPointList()) {
				ntkRecList.add(buildNetworkRecord(n, ap.getBssid(), ap.getSignalLevel(), ap.getFrequency(), null));
			}
		}
		return ntkRecList;
	}

    /**
     * Same normalisation as getFrequencyValue, but for "Mbps": "72 Mbps" becomes "72 :Mbps", and a
     * value without the unit is returned unchanged. Returns null when macCA is null or has no
     * "linkSpeed".
     */
    private static String getLinkSpeedValue(CompositeAccumulator macCA)
    {
        String linkSpeed = null;

        if (macCA != null) {
            linkSpeed = macCA.getValue("linkSpeed"); 
            if (linkSpeed != null) {
                int i = linkSpeed.indexOf("Mbps"); 
                if (i != -1) {
                    linkSpeed = linkSpeed.substring(0, i) + ":" + "Mbps"; 
                }
            }
        }
        return linkSpeed;

    }

    public static String getConnStatusCode(CompositeAccumulator authCA) {
        // Returns an empty string rather than null when there is no accumulator to read.
        return authCA != null ? authCA.getValue("connectionStatusCode") : "";
    }

    /**
     * Reads every network known to the NetworkService instance for this context. Returns null when
     * there is no collection or it yields a null list, otherwise one record per access point.
     */
    public static List<NetworkRecord> getNetworkRecordList(Context context) {
        NetworkCollection networkCollection = NetworkService.getInstance(context).getNetworkCollection();
        return networkCollection != null ? toNetworkRecordList(networkCollection.getAllNetworks()) : null;
    }
}
