/*
 * Holds one Wi-Fi network seen in a scan or configured on the device. It keeps the scan fields,
 * the access points seen for the SSID, and an ordered list of authentication records that a
 * connection attempt walks through. loadDirectoryRecord or loadPersonalDirectoryRecord builds that
 * list from the network store. setThemisNetworksResponse can later rebuild it from ranking
 * results, CM policy may rewrite premium auth methods, and initNetworkFields copies the first
 * record's key, access type and broadcast flag into this object. getNextEnabledAuthRecord and
 * skipCurrentNwRecord move through the list by currentAuthIndex. updateWifiConfiguration writes
 * SSID, priority, hidden flag and WEP, WPA, enterprise or open settings into an Android
 * WifiConfiguration.
 */
package com.sollevel.conn.wlan;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.os.Build;
import android.text.TextUtils;

import com.fendatro.smartconnect.profile.ProfileCredentials;
import com.sollevel.auth.AuthNetworkRecordBuilder;
import com.sollevel.auth.AuthRecord;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.auth.fhis.data.FhisDbHelper;
import com.sollevel.auth.fhis.data.FhisV2DbHelper;
import com.sollevel.cert.Certificate;
import com.sollevel.cert.CertKey;
import com.sollevel.cert.CertificateManager;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.conn.Connection;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.CMPolicyXmlParser;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.IpassNwRecord.Source;
import com.sollevel.data.IpassNwRecordList;
import com.sollevel.data.ManualLogin.BlacklistNetworkStore;
import com.sollevel.data.PreferredNetworksManager;
import com.sollevel.data.UserPreferences;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.events.OMThemisFalsePositiveResponseEvent;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.themis.ApNetworkResult;
import com.sollevel.themis.QoeMetrics;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.StringUtils;

import app.event.EventCenter;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Class that provides the WiFi specific properties for a WiFi (802.11) network.
 */
public final class WiFiNetwork extends Connection implements Comparable<WiFiNetwork>
{
	private static final String TAG = "OM.WiFiNetwork";

    /**
     * Written into WifiConfiguration.priority by updateWifiConfiguration; stays -1 unless a caller
     * assigns it.
     */
    public int priority = -1;

	/**
	 * Copied into WifiConfiguration.networkId; -1 means unset, and updateFromScanResult turns -1
	 * into -2 but leaves any other id alone.
	 */
	public int networkId = -1;

	/**
	 * Constructors, setSsid and clear keep this non-null, which hashCode, compareTo and isSsidSame
	 * depend on.
	 */
	public String ssid = "";

	public String bssid = "";

	/**
	 * Once bssid holds "any", later calls change nothing, so bssid and strippedBssid both keep
	 * their values. Otherwise a null argument becomes "" and the colon-free form is recomputed,
	 * e.g. "00:1a:2b" gives "001a2b".
	 */
	public void setBssid(String bssid) {
		if (!this.bssid.equals("any")) { // avoid setting non-ANY value if current value is ANY
			this.bssid = StringUtils.null2Empty(bssid);
			strippedBssid = stripBssid(this.bssid);	
		}
	}

	/**
	 * Kept in step with bssid by setBssid, the scan constructor, clear and copy; nothing else
	 * recomputes it.
	 */
	public String strippedBssid = "";
	
	public String capabilities = ""; // just picked up from ScanResult without examining for WEP, WPA, etc.
	
	/**
	 * Compared by exact match in applyWifiSecurity and android2ipassWifiEncryption against "Open",
	 * "WEP", "WPA", "WPA2", "8021X" and "EAP", the values getScanResultSecurity produces.
	 * android2ipassWifiEncryption calls equals on it, so it must be non-null whenever a default
	 * record is built.
	 */
	public String security = "";
	public int signalLevel = -100;

	/**
	 * Sets the signal level, clamping values below -100 to -99.
	 * 
	 * @param signal Value of Android signalLevel of an network
	 */
	public void setSignal(int signal) {
		// Only values below -100 are clamped: -105 becomes -99, while -100 itself is stored
		// unchanged.
		if (signal < -100) {
			this.signalLevel = -99; // clamp values that are too low
		}
		else {
			this.signalLevel = signal;
		}
	}
	/**
	 * Kept apart from signalLevel; only setUISignalLevel and copy write it.
	 */
	public int uiSignalLevel = -100;
	
	public void setUISignalLevel(int uiSignalLevel) {
		this.uiSignalLevel = uiSignalLevel;
	}

    /**
     * Stays -1 until a scan sets it; clear puts it back to -1.
     */
    public double frequency = -1;

	public boolean autoJoin = false;    
	/**
	 * setConfigured writes this only when the value changes, which leaves the same result as a
	 * plain assignment.
	 */
	public boolean configured = false;
	/**
	 * initNetworkFields sets this to the opposite of the current record's broadcast flag, and
	 * updateWifiConfiguration writes it to hiddenSSID so the network can be joined when it is not
	 * broadcast.
	 */
	public boolean hidden = false;
	
	/**
	 * Derived from the current network record's auth method by syncAccessTypeFromRecord. It
	 * decides isAutoConnectable, requiresUsernamePassword, supportsAuthentication and the FHIS2
	 * probe check.
	 */
	private EnumAuthenticationMethod accessType = EnumAuthenticationMethod.Unknown;
	private EnumAuthenticationMethod altAccessType = EnumAuthenticationMethod.Unknown;

	public boolean favorite = false;
	
	/**
	 * Set by both load methods; initFhisNetworkFields does not set it.
	 */
	private boolean directoryInfoLoaded = false;
	
	/**
	 * Filled from the current record's security key by initNetworkFields or initFhisNetworkFields,
	 * or directly by setPassword. applyWifiSecurity turns it into a WEP key or WPA pre-shared key.
	 */
	private String wifiKey;
	
	// WEP key format: 0 detects hex keys, 1 always quotes, other values use the key as is
	private int passwordFormat;
	
	/**
	 * Set through setEapInnerIdenity and setEapOuterIdenity and used as identity and anonymous
	 * identity in both enterprise configuration paths; copy does not carry them over.
	 */
	private String eapInnerIdentity;
	private String eapOuterIdentity;
	
    /**
     * The record a connection attempt currently uses. It is replaced by initNetworkFields,
     * getNextEnabledAuthRecord, setNetworkRecord, the scan constructor and updateFromScanResult,
     * and it is null after the no-argument constructor, which is why readers test it first.
     */
    public IpassNwRecord nwRecord;
    /**
     * Holds the result of clone() on the store's list. It is the input for building auth records,
     * and the record-rebuilding cases of addRecordsForThemisMethod read it again.
     */
    private IpassNwRecordList directoryRecords;
    /**
     * Ordered candidates for authentication; index 0 is treated as the best record. The load
     * methods and applyThemisResponse replace the whole list, and its exclusive flag backs
     * isExclusive.
     */
    AuthRecordList authRecords = new AuthRecordList(null, false);
    
    /**
     * -1 means no record has been chosen yet. nextEnabledAuthIndex starts at currentAuthIndex + 1,
     * so -1 makes iteration begin at index 0, and resetAuthRecordIteration puts it back to -1.
     */
    private int currentAuthIndex = -1;

    private CMPolicyXmlParser.NetworkRule cmPolicy = null;
    
    /**
     * Defaults to 3; setRank replaces it and stamps lastRankTime.
     */
    private int rank = 3;
    public int getRank() {
		return rank;
	}

	private String captchaUrl;
	private String tcMessage;
	private ProfileCredentials smcCredential;
	
	/**
	 * applyThemisResponse runs only when this is 2 or 50 (see isThemisStatusKnown); -1 until
	 * setThemisRankingStatus is called.
	 */
	private int themisRankingStatus = -1;
	private long lastRankTime; // in millis
	/**
	 * Stored and reset to -128 by resetThemisState; it is not read in the code shown.
	 */
	private int themisMinSignalLevel = -128;
	/**
	 * Taken from each usable response. When it equals 1, applyThemisResponse leaves its result
	 * list empty, so the network ends up with only the default record.
	 */
	private int themisProfileRestricted = 0;
	
	/**
	 * Taken from response.isMobile() and cleared by resetThemisState.
	 */
	private boolean movingNetwork = false;
	/**
	 * When true, applyThemisResponse keeps the current records as they are and does not apply CM
	 * policy again.
	 */
	private boolean policyAuthApplied = false;

	// network info received from themis response
	ArrayList<ApNetworkResult> themisNetworks = new ArrayList<ApNetworkResult>();
	/**
	 * Replaced by each usable response and cleared by resetThemisState.
	 */
	private QoeMetrics themisQoE;
	private Location themisLocation;
	/**
	 * Replaced by each usable response and cleared by resetThemisState.
	 */
	private ThemisAPResponse.Source themisSource ;

	// access points seen for this SSID
	private HashSet<AccessPoint> accessPoints = new HashSet<AccessPoint>();

	/**
	 * An ordered history of access points. The String overload of addHopOnAccessPoint drops only
	 * an immediate repeat of the last BSSID.
	 */
	private ArrayList<AccessPoint> hopOnAccessPoints = new ArrayList<AccessPoint>();

	private boolean roamingAlertShown = false;
	/**
	 * loadDirectoryRecord clears this and loadPersonalDirectoryRecord sets it.
	 */
	private boolean tempBlacklisted;
	/**
	 * Set by applyThemisResponse when no ranking result reaches the threshold, or when the results
	 * are empty for a directory network. getThemisDerivedConfidence returns 0 while it is true.
	 */
	private boolean themisFalsePositive = false;
	private boolean falsePositiveNetwork = false;
	
	private boolean blacklistedInPreAuth = false;
    public boolean isBlackListedInPreAuth() {
		return blacklistedInPreAuth;
	}

	public void setBlackListedInPreAuth(boolean blacklistedInPreAuth) {
		this.blacklistedInPreAuth = blacklistedInPreAuth;
	}

	private boolean sendFalsePositiveRecord = false;
	private boolean preferred = false;

	private String redirectionUrl = null;
	/**
	 * -1 until OnLoginSuccess sets 5. getThemisDerivedConfidence returns this value whenever the
	 * ranking status is not known.
	 */
	private int loginSuccessConfidence = -1;
	/**
	 * Set from response.canUse() on every response and checked by applyThemisResponse before any
	 * rebuild.
	 */
	private boolean themisUsable = false;
	
	/**
	 * When true, isIpassIdentifiedNetwork returns true and isMarkedForFHIS2UserProbe returns
	 * false, whatever the auth records hold.
	 */
	private boolean userProbSuccess = false;
	private boolean userProbeEnabled = false;
	
	private boolean managedQoEFlag = false;

	/**
	 * The normal path looks up the store by the raw security string. The splFlow path looks in the
	 * unknown-network list using the numeric code from android2ipassWifiEncryption, e.g. "WPA2"
	 * becomes "512". Either way the auth records are rebuilt, the preferred and manual-login flags
	 * are refreshed, and held ranking results are applied if usable.
	 */
	public void loadDirectoryRecord(Context context, boolean splFlow)
	{
		JsonLog.ConnectionLog.i(TAG, "Loading directory record for ", ssid);
		
		IpassNwListStore nwListStore = IpassNwListStore.getInstance(context);
		IpassNwRecordList recList;
		
		if(!splFlow){
			recList = nwListStore.getNetworkRecord(ssid, security);
		}
		else{
			String strippedSecurity = android2ipassWifiEncryption(security);
			recList = nwListStore.getUnknownNetworkRecord(ssid, strippedSecurity);
		}
		directoryRecords = recList.clone();
		
		PreferredNetworksManager manager = PreferredNetworksManager.getInstance(context);
		preferred = manager.isNetworkPreferred(ssid);
		
		AuthNetworkRecordBuilder nwrb = AuthNetworkRecordBuilder.getInstance();
		authRecords = nwrb.buildAuthRecords(context, directoryRecords);
		// The manual-login check has to come before applyThemisResponse, which reads isExclusive()
		// from this list and carries it into the list it builds.
		BlacklistNetworkStore blacklistStore = BlacklistNetworkStore.getInstance(context);
		if (blacklistStore.isManualLoginNetwork(ssid, bssid)) {
			JsonLog.ConnectionLog.d(TAG, "N/W is set exclusive from profile ", ssid);
			authRecords.setExclusive(true);
		}
		
		// When applyThemisResponse returns true it has already run initNetworkFields and, where it
		// applies, the CM policy step, so these two calls run only on the false path.
		if (!applyThemisResponse(context)) {
			applyCmPolicyAuth();
			initNetworkFields();
		}
		tempBlacklisted = false;
		directoryInfoLoaded = true;
	}
	
	/**
	 * Unlike loadDirectoryRecord, this path always uses the unknown-network list, skips the
	 * preferred and manual-login checks, and discards held ranking results instead of applying
	 * them. It marks the network temporarily blacklisted.
	 */
	public void loadPersonalDirectoryRecord(Context context) {
		JsonLog.ConnectionLog.i(TAG, "Loading personal directory record for ", ssid);
		IpassNwListStore nwListStore = IpassNwListStore.getInstance(context);
		IpassNwRecordList recList = nwListStore.getUnknownNetworkRecord(ssid, WiFiNetwork.android2ipassWifiEncryption(security));
		directoryRecords = recList.clone();
		AuthNetworkRecordBuilder nwrb = AuthNetworkRecordBuilder.getInstance();
		authRecords = nwrb.buildAuthRecords(context, directoryRecords);
		
		// A new list replaces the old one instead of clearing it, so an instance that shares the
		// old list through copy keeps its results.
		themisNetworks = new ArrayList<ApNetworkResult>();
		
		initNetworkFields();
		
		// Clears only source, restriction, mobility, QoE and minimum signal. themisUsable and
		// themisRankingStatus keep their values.
		resetThemisState();
		tempBlacklisted = true;
		directoryInfoLoaded = true;
	}
	

	/**
	 * Rebuilds authRecords from the held ranking results and returns true, or changes nothing and
	 * returns false. It needs a non-null result list, a known ranking status and a usable
	 * response. A restricted profile, empty results or no qualifying result each end with a single
	 * default record.
	 */
	private synchronized boolean applyThemisResponse(Context context) {
		if ((themisNetworks != null) && isThemisStatusKnown() && canUseThemisResponse()) {
			JsonLog.ConnectionLog.d(TAG, "Reorganizing auth records based on Themis response");

			List<AuthRecord> newAuthRecords = new ArrayList<AuthRecord>();
			boolean directoryRecord = false;
			// Only the first stored record's source decides whether this SSID counts as a
			// directory network.
			if (directoryRecords != null && directoryRecords.size() > 0) {
				if (directoryRecords.get(0).getSource() == IpassNwRecord.Source.DIRECTORY) {
					directoryRecord = true;
				}
			}
			if (themisProfileRestricted != 1) {
                // An empty result list for a directory network is treated as a false positive: the
                // old records are dropped, the default record is used, reason code 7 is stored for
                // getNoConnectReason, and an event is broadcast.
                if (themisNetworks.size() == 0) {
                    // enforce false positive if and only if a directory record
                    // is present for the SSID list
                    if (directoryRecord) {
                        JsonLog.ConnectionLog.i(TAG,
                                String.format("Marking %s as false positive based on Themis response", ssid));
                        themisFalsePositive = true;
                        authRecords.dropAllRecords();
                        IpassNwRecord record = createDefaultNwRecord();
                        newAuthRecords.add(new AuthRecord(record));
                        setNoConnectReason(7);
                        EventCenter.getInstance().broadcast(new OMThemisFalsePositiveResponseEvent(this));
                    } else {
                        themisFalsePositive = false;
                    }
				} else if (policyAuthApplied) {
					// Records already rewritten by CM policy are kept unchanged rather than
					// rebuilt from the results.
					newAuthRecords = authRecords.getAllRecords();
				} else {
					ApNetworkResult[] netRes = new ApNetworkResult[themisNetworks.size()];
					themisNetworks.toArray(netRes);
					// Sorts by predictedSuccess from highest to lowest, e.g. 30, 80, 55 becomes
					// 80, 55, 30. Arrays.sort on objects is stable, so equal scores keep their
					// response order.
					Arrays.sort(netRes, new Comparator<ApNetworkResult>() {
						@Override public int compare(ApNetworkResult l1, ApNetworkResult l2) {
							if (l1.predictedSuccess == l2.predictedSuccess) {
								return 0;
							}
							return l1.predictedSuccess > l2.predictedSuccess ? -1 : 1;
						}
					});
					boolean foundTrueResponse = false;
					for (ApNetworkResult nwResult : netRes) {
						// With a threshold of 50, a result of 60 adds normal records, a result of
						// 40 with predictedBlob 1 adds user-probe records, and a result of 40 with
						// predictedBlob 0 adds nothing.
						if(nwResult.predictedSuccess >= UserPreferences.getInstance(context).getMinimumRankingThreshold()) {
			                addRecordsForAccessType(context, newAuthRecords, nwResult, false);
                            foundTrueResponse = true;
                        }
                        else if(nwResult.predictedBlob == 1){//if its a network for user probe
                            JsonLog.ConnectionLog.i(TAG,"found network:", ssid," for userProbe",nwResult.predictedSuccess);
                            addRecordsForAccessType(context, newAuthRecords, nwResult, true);
                        }
					}
					// Probe-only matches do not count, so a network with only user-probe records
					// is still flagged as a false positive.
					themisFalsePositive = !foundTrueResponse;
				}
			}
			// Read from the old list before it is replaced, so an exclusive network stays
			// exclusive.
			boolean exclusive = authRecords.isExclusive();
			boolean emptyAuth = false;
			// An empty outcome still gets one default record with source UNKNOWN, so index 0
			// always exists. emptyAuth then stops CM policy from running on that record.
			if (newAuthRecords.size() == 0) {
                IpassNwRecord record = createDefaultNwRecord();
                newAuthRecords.add(new AuthRecord(record));
                emptyAuth = true;
			}
			authRecords = new AuthRecordList(context, newAuthRecords, true, exclusive);
			if(!policyAuthApplied && !emptyAuth){
			    applyCmPolicyAuth();
			}
			initNetworkFields();
			JsonLog.ConnectionLog.v(TAG + "-OM.Themis",
					authRecords.getLogString());
			return true;
		}
		return false;
	}

	/**
	 * Adds records to the list being built, not to this.authRecords. The result's time field is
	 * used as the access-type name and upper-cased for lookup. Matching records already in the
	 * current list are reused with updated probe flags; if there are none, fresh records are
	 * created.
	 */
	private void addRecordsForAccessType(Context context, List<AuthRecord> authRecords, ApNetworkResult nwResult, boolean userProbe) {
		String accessTypeName = nwResult.time;
		EnumAuthenticationMethod accessType = NetworkUtil.getAccessType(accessTypeName.toUpperCase());
		// This local shadows the directoryRecords field and the parameter shadows the authRecords
		// field. The lookup reads the current list, and the additions go to the new one.
		List<AuthRecord> directoryRecords = this.authRecords.getAuthRecordsForAuthMethod(accessType);

		/* If we have a corresponding record for this access type in directory, use it always */
		if (directoryRecords.size() > 0) {
			for (AuthRecord dirRec: directoryRecords) {
			    dirRec.setThemisProbe(nwResult.predictedBlob == 1 ? true : false);
                dirRec.setThemisUserProbe(userProbe);
				if (accessType == EnumAuthenticationMethod.FHIS2) {
					IpassNwRecord.Fhis2AuthConfig fhisAuth = fhisAuthConfigIfValid(nwResult, context);
					// Returning here adds none of the matching records, even though flags were
					// already set on the records handled earlier in this loop.
					if (fhisAuth == null && hasNonFhisThemisAutoConnect()) {
						JsonLog.ConnectionLog.i(TAG, "Ignoring auth record due to non probe response");
						return; //have a non FHIS rec for autoconnect
					}
					dirRec.getNwRecord().setFHIS2AuthConfig(fhisAuth);
                    // A missing blob configuration forces the user-probe flag, so the record is
                    // tried as a probe even for a normal-ranked result.
                    dirRec.setThemisUserProbe(userProbe || fhisAuth==null ? true : false);
				}
			}
			// The same record objects move into the new list, so the flag changes above apply to
			// them there.
			authRecords.addAll(directoryRecords);
		} else {
			addRecordsForThemisMethod(context, authRecords, nwResult, accessType, userProbe);
		}
	}

    /**
     * Creates records from the ranking result when the current records have no match for its
     * access type. Each group builds a THEMIS-sourced record only when this network has no
     * security. Groups differ in prefix ("IPASS/" or ""), in the literal code string and in extra
     * checks; unhandled ordinals add nothing.
     */
    void addRecordsForThemisMethod(Context context, List<AuthRecord> authRecords, ApNetworkResult nwResult, EnumAuthenticationMethod accessType, boolean userProbe) {
		AuthRecord authRecord = null;
		// cases are ordinals of EnumAuthenticationMethod
		switch (accessType.ordinal()) {
		case 4: // fall through
		case 6: // fall through
		case 7: // fall through
		case 8:
			if(isSecurityUnset(nwResult.network)){
				IpassNwRecord rec = new IpassNwRecord(ssid, "IPASS/", "", NetworkUtil.getAuthMethodStr(accessType),  "", WiFiNetwork.android2ipassWifiEncryption(security), "", Source.THEMIS, 1 , "-108", "0", NetworkUtil.getAuthMethodStr(accessType));
				rec.setPasswordMode(UserPreferences.getInstance(context));
				Config cfg = Config.getInstance(context);
				String profileType = cfg.getAuthFormat("");					
				authRecord = new AuthRecord(rec, profileType, "IPASS/", "", true, nwResult.predictedBlob == 1 ? true : false, userProbe);
				authRecords.add(authRecord);
			} else {
				JsonLog.ConnectionLog.i(TAG, "True Positive Network: Not creating Auth record for network with key provided by themis");
			}
			break;
		case 12:
			if(isSecurityUnset(nwResult.network)){
				IpassNwRecord rec = new IpassNwRecord(ssid, "IPASS/", "", NetworkUtil.getAuthMethodStr(accessType),  "", WiFiNetwork.android2ipassWifiEncryption(security), "", Source.THEMIS, 1 , "-112", "0", NetworkUtil.getAuthMethodStr(accessType));
				rec.setPasswordMode(UserPreferences.getInstance(context));
				Config cfg = Config.getInstance(context);
				String profileType = cfg.getAuthFormat("");
				authRecord = new AuthRecord(rec, profileType, "IPASS/", "", true, nwResult.predictedBlob == 1 ? true : false, userProbe);
				authRecords.add(authRecord);
			} else {
				JsonLog.ConnectionLog.i(TAG, "True Positive Network: Not creating Auth record for network with key provided by themis");
			}
			break;
		case 5: 
			if(isSecurityUnset(nwResult.network)){
				IpassNwRecord rec = new IpassNwRecord(ssid, "", "", NetworkUtil.getAuthMethodStr(accessType),  "", WiFiNetwork.android2ipassWifiEncryption(security), "", Source.THEMIS, 1, "-109", "0", NetworkUtil.getAuthMethodStr(accessType));
				rec.setPasswordMode(UserPreferences.getInstance(context));
				Config cfg = Config.getInstance(context);
				String profileType = cfg.getAuthFormat("");
				authRecord = new AuthRecord(rec, profileType, "", "", true, nwResult.predictedBlob == 1 ? true : false, userProbe);
				authRecords.add(authRecord);
			} else {
				JsonLog.ConnectionLog.i(TAG, "True Positive Network: Not creating Auth record for network with key provided by themis");
			}
		    break;
		case 2:
			if (isSecurityUnset(nwResult.network)) {
				// This group adds a record only when FhisDbHelper holds data for the SSID;
				// otherwise it only logs.
				if (FhisDbHelper.getInstance(context).getFhisData(ssid) != null) {
					IpassNwRecord rec = new IpassNwRecord(ssid, "", "", NetworkUtil.getAuthMethodStr(accessType),  "", WiFiNetwork.android2ipassWifiEncryption(security), "", Source.THEMIS, 1, "-111", "0", NetworkUtil.getAuthMethodStr(accessType));
					rec.setPasswordMode(UserPreferences.getInstance(context));
					Config cfg = Config.getInstance(context);
					String profileType = cfg.getAuthFormat("");
					authRecord = new AuthRecord(rec, profileType, "", "", true, nwResult.predictedBlob == 1 ? true : false, userProbe);
					authRecords.add(authRecord);
				} else {
					JsonLog.ConnectionLog.i(TAG, "Not creating FHIS auth method as definition is not present in the DB");
				}
			} else {
				JsonLog.ConnectionLog.i(TAG, "True Positive Network: Not creating Auth record for network with key provided by themis");
			}
			break;
		case 3:
			if (isSecurityUnset(nwResult.network)) {
				IpassNwRecord rec = new IpassNwRecord(ssid, "", "", NetworkUtil.getAuthMethodStr(accessType),  "", WiFiNetwork.android2ipassWifiEncryption(security), "", Source.THEMIS, 1, "-111", "0", NetworkUtil.getAuthMethodStr(accessType));
				// Uses the same blob-configuration rule as addRecordsForAccessType. With no valid
				// configuration and a non-FHIS2 auto-connect result present, the break leaves the
				// switch and the record built above is dropped.
				IpassNwRecord.Fhis2AuthConfig fhisAuth = fhisAuthConfigIfValid(nwResult, context);
				if (fhisAuth == null && hasNonFhisThemisAutoConnect()) {
					break;
				}
				rec.setFHIS2AuthConfig(fhisAuth);
				rec.setPasswordMode(UserPreferences.getInstance(context));
				Config cfg = Config.getInstance(context);
				String profileType = cfg.getAuthFormat("");
				authRecord = new AuthRecord(rec, profileType, "", "", true, nwResult.predictedBlob == 1 ? true : false, userProbe || fhisAuth==null ? true : false);
				authRecords.add(authRecord);
			} else {
				JsonLog.ConnectionLog.i(TAG, "True Positive Network: Not creating Auth record for network with key provided by themis");
			}
			break;
		case 10: // fall through
		case 11:
			// Ignores the ranking result and rebuilds records from the stored directory list,
			// adding them only when any come back.
			AuthRecordList builtRecords = AuthNetworkRecordBuilder.getInstance().buildAuthRecords(context, directoryRecords);
			if (builtRecords.size() > 0) {
				authRecords.addAll(builtRecords.getAllRecords());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns a configuration only when at least one blob ID is valid and FhisV2DbHelper builds at
	 * least one config from them. Any other outcome returns null, which callers treat as a user
	 * probe. The first test differs from the second only in its log message.
	 */
	private IpassNwRecord.Fhis2AuthConfig fhisAuthConfigIfValid(ApNetworkResult nwResult, Context context) {
		if (nwResult.predictedSuccess >= UserPreferences.getInstance(context).getMinimumRankingThreshold()
				&& nwResult.predictedBlob == 1
				&& !ApNetworkResult.isBlobIDValid(nwResult.blobId1)
				&& !ApNetworkResult.isBlobIDValid(nwResult.blobId2)){
			JsonLog.ConnectionLog.i(TAG, "Dynamic page response. Returning user probe");
			return null;
		}
		if (!ApNetworkResult.isBlobIDValid(nwResult.blobId1)  && !ApNetworkResult.isBlobIDValid(nwResult.blobId2)) {
			JsonLog.ConnectionLog.i(TAG, "Returning user probe");
			return null;
		}
		// Both IDs are passed even when only one of them is valid.
		if (FhisV2DbHelper.getInstance(context).createConfigByID(Arrays.asList(nwResult.blobId1, nwResult.blobId2)).size() > 0) {
			JsonLog.ConnectionLog.i(TAG, "Valid config. Creating FHIS2");
			return buildFhisAuthConfig(nwResult);
		}
		JsonLog.ConnectionLog.i(TAG, "BlobIDs not present in DB. Returning user probe");
		return null;
	}

	/**
	 * Both blob IDs are added in order, whether or not each one is valid.
	 */
	private IpassNwRecord.Fhis2AuthConfig buildFhisAuthConfig(ApNetworkResult nwResult) {
		IpassNwRecord.Fhis2AuthConfig fhisAuth = new IpassNwRecord.Fhis2AuthConfig();
		fhisAuth.addBlobId(nwResult.blobId1);
		fhisAuth.addBlobId(nwResult.blobId2);
		return fhisAuth;
	}

	/**
	 * The result follows hasSecurity(): true when security is empty or contains "Open", and false
	 * for "WPA2" whatever the ranking result says.
	 */
	private boolean isSecurityUnset(String fromThemis) {
		return (StringUtils.isNullOrEmpty(fromThemis) && !hasSecurity())
			|| !hasSecurity();
	}

	// true if Themis returned an auto connectable (probeType 0) result that is not FHIS2
	private boolean hasNonFhisThemisAutoConnect() {
		// Reads themisNetworks without locking; it is reached from the synchronized
		// applyThemisResponse.
		for (ApNetworkResult nwResult : themisNetworks) {
			if (nwResult.predictedBlob == 0 && NetworkUtil.getAccessType(nwResult.time) != EnumAuthenticationMethod.FHIS2) {
				return true;
			}
		}
		return false;
	}

	private void resetThemisState() {
		themisMinSignalLevel = -128;
		themisSource = null; 
		themisProfileRestricted = 0;
		movingNetwork = false;
		themisQoE = null;
	}

	public boolean isDirectoryInformationLoaded() {
		return directoryInfoLoaded;
	}

	/**
	 * A null or empty BSSID is ignored. Otherwise the entry replaces any earlier one with the same
	 * BSSID, so the latest signal and frequency are kept.
	 */
	public synchronized void addAccessPoint(String bssid, int signalStrength, double frequency) {
		if (StringUtils.isNullOrEmpty(bssid)) {
			return;
		}
		AccessPoint accessPoint = new AccessPoint(bssid, signalStrength, frequency);

		/*
		 * Entries are equal when their BSSIDs match, so add alone would keep the old signal strength.
		 * Remove first to replace it.
		 */
		accessPoints.remove(accessPoint);
		accessPoints.add(accessPoint);
	}

	public synchronized void addAccessPoints(HashSet<AccessPoint> aps) {
		// HashSet.addAll keeps an existing entry when the BSSID is already present, so unlike
		// addAccessPoint this does not refresh signal values.
		this.accessPoints.addAll(aps);
	}

	public synchronized void addHopOnAccessPoint(AccessPoint aps){
	    // This overload skips both the empty-BSSID check and the repeat check of the String
	    // overload.
	    this.hopOnAccessPoints.add(aps);
	}

	public synchronized void addHopOnAccessPoint(String bssid, int signalStrength, double frequency) {
		if (StringUtils.isNullOrEmpty(bssid)) {
			return;
		}
		AccessPoint accessPoint = new AccessPoint(bssid, signalStrength, frequency);
		// Only an immediate repeat is dropped: BSSIDs A, A, B, A are stored as A, B, A.
		if(!hopOnAccessPoints.isEmpty()) {
			if(hopOnAccessPoints.get(hopOnAccessPoints.size()-1).getBssid().equals(bssid)) {
				JsonLog.ConnectionLog.d(TAG, "Last AP is same with the current one");
				return;
			}
		}
		hopOnAccessPoints.add(accessPoint);
	}

	/**
	 * Rewrites each record whose method is premium to the policy method, updating the AuthRecord,
	 * its network record's auth method and its access procedure. accessType and nwRecord are not
	 * resynced here; the callers follow with initNetworkFields.
	 */
	public void applyPolicyAuthMethod(String policyAuthMethod) {
		EnumAuthenticationMethod accessType = NetworkUtil.getAccessType(policyAuthMethod);
		List<AuthRecord> records = authRecords.getAllRecords();
		for (AuthRecord record : records) {
			if(EnumAuthenticationMethod.getPremiumAuthMethods().contains(record.getAuthMethod())) {
				record.setAuthMethod(accessType);
				record.getNwRecord().setAuthMethod(policyAuthMethod);
				record.getNwRecord().setAccessProcedure(NetworkUtil.getAuthMethodStr(accessType));
			}
		}
	}
	
	public boolean canUseThemisResponse() {
		return themisUsable;
	}

	/**
	 * Resets only the scan identity fields. Auth records, ranking state and access points stay.
	 * Writing bssid directly also clears an "any" value that setBssid would have kept.
	 */
	public void clear() {
		ssid = "";
		bssid = "";
		strippedBssid = ""; 
		capabilities = "";
		signalLevel = -1;
		frequency = -1;
	}

	public synchronized void clearAccessPoints() {
		accessPoints.clear();
	}

	public synchronized void clearHopOnAccessPoints(){
	    hopOnAccessPoints.clear();
	}

	@Override
	public synchronized WiFiNetwork clone() {
		WiFiNetwork clone = new WiFiNetwork();
		clone.copy(this);

		return clone;
	}

	/*
	 * By default sorts based on alphabetical network name. If network is a favorite, sort it above non-favorites..
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(WiFiNetwork that) {
		// Favorites sort first, then SSIDs in case-insensitive order. A favorite "zeta" comes
		// before a plain "Alpha", and plain "alpha" before "Beta". Instances whose hash codes
		// match compare as 0.
		return (this.equals(that) ? 0 : this.favorite && !that.favorite ? -1 : !this.favorite && that.favorite ? 1
				: this.ssid.compareToIgnoreCase(that.ssid));
	}

	/**
	 * Leaves nwRecord null and security "", so access-type queries report Other until a record is
	 * set.
	 */
	public WiFiNetwork() {
		super(EnumOMNetworkType.WIFI);
		this.ssid = "";
		networkId = -1;
		hidden = false;
		connectionStatus = EnumConnectionStatus.DISCONNECTED;
	}

	/**
	 * Create a WiFi Network with passed in properties.
	 */
	public WiFiNetwork(String netSsid, String netBssid, String netCapabilities, int netSignalStrength, double freq,
			String netSecurity) {
		super(EnumOMNetworkType.WIFI);
		// From SDK 17 surrounding quotes are removed, e.g. "\"Cafe\"" becomes Cafe; older versions
		// only turn null into "".
		if(DeviceInfo.getAndroidSdkVersion() >= 17){
			this.ssid = stripSsidQuotes(netSsid);
		}
		else{
			this.ssid = StringUtils.null2Empty(netSsid);
		}
		this.bssid = StringUtils.null2Empty(netBssid);
		this.strippedBssid = stripBssid(this.bssid); 
		this.capabilities = StringUtils.null2Empty(netCapabilities);
		this.signalLevel = netSignalStrength;
		this.frequency = freq;
		this.security = netSecurity;
		// Built last because the default record takes its encryption code from security, which
		// must already be non-null here.
		this.nwRecord = createDefaultNwRecord();
		this.connectionStatus = EnumConnectionStatus.DISCONNECTED;
	}

	/**
	 * Copies field by field. authRecords, directoryRecords, nwRecord, themisNetworks and
	 * hopOnAccessPoints are shared by reference, so a change through one instance shows in the
	 * other. Access points are cloned one by one. Preferred, EAP identities and noConnectReason
	 * are not taken from the source.
	 */
	public synchronized void copy(WiFiNetwork that) {
		if (that == null) {
			return;
		}
		this.accessType = that.accessType;
		this.altAccessType = that.altAccessType;
		this.authRecords= that.authRecords;
		this.bssid = that.bssid;
		this.strippedBssid = that.strippedBssid;
		this.capabilities = that.capabilities;
		this.captchaUrl = that.captchaUrl;
		this.cmPolicy = that.cmPolicy;
		this.configured = that.configured;
		this.connectionStatus = that.connectionStatus;
		this.creationTime = that.creationTime;
		this.currentAuthIndex = that.currentAuthIndex;
		this.autoJoin = that.autoJoin;
		this.frequency = that.frequency;
		this.hidden = that.hidden;
		this.favorite = that.favorite;
		this.falsePositiveNetwork = that.falsePositiveNetwork;
		this.blacklistedInPreAuth = that.blacklistedInPreAuth;
		this.themisFalsePositive = that.themisFalsePositive;
		this.roamingAlertShown = that.roamingAlertShown;
		this.networkId = that.networkId;
		this.nwRecord = that.nwRecord;
		this.directoryRecords = that.directoryRecords;
		this.priority = that.priority;
		this.rank = that.rank;
		this.lastRankTime = that.lastRankTime;
		this.security = that.security;
		this.sendFalsePositiveRecord = that.sendFalsePositiveRecord;
		this.signalLevel = that.signalLevel;
		this.ssid = that.ssid;
		this.uiSignalLevel = that.uiSignalLevel;
		this.wifiKey = that.wifiKey;
		this.passwordFormat = that.passwordFormat;
		this.themisNetworks = that.themisNetworks;
		this.themisRankingStatus = that.themisRankingStatus;
		this.themisSource = that.themisSource;
		this.themisProfileRestricted = that.themisProfileRestricted;
		this.smcCredential = that.smcCredential;
		this.movingNetwork = that.movingNetwork;
		this.themisUsable = that.themisUsable;
		this.themisMinSignalLevel = that.themisMinSignalLevel;
		this.tcMessage = that.tcMessage;
		this.userProbSuccess = that.userProbSuccess;
		this.userProbeEnabled = that.userProbeEnabled;
		this.directoryInfoLoaded = that.directoryInfoLoaded;
		this.tempBlacklisted = that.tempBlacklisted;
		this.policyAuthApplied = that.policyAuthApplied;
		this.themisQoE = that.themisQoE;
		this.managedQoEFlag = that.managedQoEFlag;
		this.accessPoints.clear();
		for (AccessPoint ap : that.accessPoints) {
			this.accessPoints.add(ap.clone());
		}
		
		this.loginSuccessConfidence = that.loginSuccessConfidence;
		this.hopOnAccessPoints = that.hopOnAccessPoints;
		// Only latitude and longitude are carried over. When the source has no location, this
		// object keeps whatever location it had.
		if(that.getThemisLocation() != null) {
			this.themisLocation = new Location("location");
			this.themisLocation.setLatitude(that.getThemisLocation().getLatitude());
			this.themisLocation.setLongitude(that.getThemisLocation().getLongitude());
		}
		this.redirectionUrl = that.redirectionUrl;
	}

	public void disableThemisProbeAuthRecords(boolean userProbe) {
		authRecords.skipThemisProbeRecords(ssid, userProbe);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		// if an object's hashcode value is the same, the objects should be equals..
		return hashCode() == ((WiFiNetwork) object).hashCode();
	}

	/**
	 * Returns the live set, not a snapshot; a caller iterating it holds no lock on this object.
	 */
	public synchronized HashSet<AccessPoint> getAccessPointList() {
		return accessPoints;
	}

	/**
	 * Reports Other whenever no network record is set, whatever the accessType field holds.
	 */
	public EnumAuthenticationMethod getAccessType() {
		if (nwRecord == null) 
		{
			return EnumAuthenticationMethod.Other;
		}
		return accessType;
	}

	public String getAuthMethod(){
		if(nwRecord != null){
			return nwRecord.getAuthMethod();
		}
		return "";
	}
	
	/**
	 * Retrieves the list of possible authentication records for this network 
	 * @return The list of possible authentication records
	 */
	public AuthRecordList getAuthRecords() {
		return this.authRecords;
	}

	public String getBSSID() {
		return bssid;
	}

	/**
	 * Index 0 is the best record because applyThemisResponse orders records by predicted success
	 * before building the list.
	 */
	public IpassNwRecord getBestNwRecord(){
		if(authRecords != null && authRecords.size() > 0 && authRecords.get(0) != null){
			return authRecords.get(0).getNwRecord();
		}
		return null;	
	}
	
	/**
	 * Negative scores are ignored and -1 means none qualified, e.g. scores 40, -1, 70 give 70.
	 */
	public synchronized int getBestThemisPredictedSuccess(){
		int rank, bestRank=-1;
		for(ApNetworkResult nwResult: themisNetworks){
			rank = nwResult.predictedSuccess;		
			if(rank >=0 &&  rank > bestRank)
				bestRank = rank;
				
		}
		return bestRank;
	}
	
	/**
	 * @return the capabilities (ex: [WPA2-PSK-CCMP][WPS][ESS])
	 */
	public String getCapabilities() {
		return this.capabilities;
	}

	/**
	 * @return the captchaUrl
	 */
	public String getCaptchaURL() {
		return captchaUrl;
	}

	public CMPolicyXmlParser.NetworkRule getCmPolicy() {
		return cmPolicy;
	}

	/**
	 * Any out-of-range index, including the initial -1, falls back to the first record.
	 */
	public AuthRecord getCurrentAuthRecord() {
		AuthRecord retAuthRecord = null;
		if(currentAuthIndex >=0 && currentAuthIndex < authRecords.size()){
			retAuthRecord = authRecords.get(currentAuthIndex);
		}
		else {
			retAuthRecord = authRecords.get(0);
		}
		return retAuthRecord;
	}

	public String getDirID() {
		if (nwRecord != null) {
			return nwRecord.getDirectoryId();
		} 
		return "";
	}

	/**
	 * Gets the frequency recorded at the latest scan.
	 * 
	 * @return The frequency
	 */
	public double getFrequency() {
		return frequency;
	}

	public synchronized ArrayList<AccessPoint> getHopOnAccessPointList(){
	    return hopOnAccessPoints;
	}

	public String getLogString() {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("Network properties : %s - BSSID = %s, AccessType = %s, Instance = %s",
				this.getSSID(), this.getBSSID(), this.getAccessType(), this.getCreationTime()));
		return builder.toString();
	}

	public boolean getManagedQoEFlag() {
		return managedQoEFlag;
	}

	/**
	 * Moves currentAuthIndex to the next enabled record and makes that record's network record and
	 * access type current. With records A enabled, B disabled, C enabled and index 0, the call
	 * returns C and sets index 2. When nothing remains, the index stays put and the same record is
	 * returned again.
	 */
	public AuthRecord getNextEnabledAuthRecord() {
		int newAuthIndex = nextEnabledAuthIndex();
		if(newAuthIndex >= 0 && newAuthIndex < authRecords.size()){
			currentAuthIndex = newAuthIndex;
		}
		AuthRecord retAuthRecord = authRecords.get(currentAuthIndex);
		if(retAuthRecord != null){
			nwRecord = retAuthRecord.getNwRecord();
			syncAccessTypeFromRecord();
			
		}
		return retAuthRecord;
	}

	private int noConnectReason = 0; 
    public int getNoConnectReason() {
		return noConnectReason;
	}
	public void setNoConnectReason(int noConnectReason) {
		this.noConnectReason = noConnectReason;
	}

	public String getRedirectionUrl(){
		return redirectionUrl;
	}
	
	public ProfileCredentials getSMCCredential() {
		return smcCredential;
	}

	/**
	 * Gets the SSID associated with the WiFi access point.
	 * 
	 * @return The SSID
	 */
	public String getSSID() {
		return ssid;
	}

	
	/**
	 * Gets the security associated with the WiFi access point.
	 * 
	 * @return The security string (ex: "WPA2")
	 */
	public String getSecurity() {
		return security;
	}

	public boolean getSendFalsePositiveRecord() {
		return sendFalsePositiveRecord;
	}

	public int getSignalLevel() {
		return signalLevel;
	}

	public String getTCMsg() {
	    return tcMessage;
	}

	public ThemisAPResponse.Source getThemisDataSource(){
		return themisSource;
	}
	
	/**
	 * With a known status the result is 5 when the network is not a false positive and has a
	 * non-negative score or a recorded login success, otherwise 0. With an unknown status it is
	 * loginSuccessConfidence, so -1 or 5.
	 */
	public int getThemisDerivedConfidence(){
		if (isThemisStatusKnown()) {
		    if(!themisFalsePositive && (getBestThemisPredictedSuccess() >= 0 || loginSuccessConfidence == 5)){
		        return 5;
		    }
		    return 0;
		} else {
		    return loginSuccessConfidence;
		}
	}

	public Location getThemisLocation() {
		return themisLocation;
	}

	public ArrayList<ApNetworkResult> getThemisNetworksResponse(){
		return themisNetworks;
	}
	
	public QoeMetrics getThemisQoE(){
		return themisQoE;
	}
	
	public int getThemisRankingStatus(){
		return themisRankingStatus;
	}
	
	public String getWifiKey() {
		return wifiKey;
	}

	/**
	 * A predictedBlob of 0 on any result counts as auto-connectable, whatever its score.
	 */
	public synchronized boolean hasAutoConnectableThemisResponse() {
		for (ApNetworkResult nwResult : themisNetworks) {
		    if (nwResult.predictedBlob == 0) { //probeType 0 means auto connectable 
			    return true;
			}
		}
		return false;
	}

	public synchronized boolean hasEmptyThemisNetworksResponse() {
		return (themisNetworks.size() == 0);
	}

	/**
	 * Does not move the index. nextEnabledAuthIndex returns either -1 or an in-range index, so the
	 * result is true exactly when an enabled record follows currentAuthIndex.
	 */
	public boolean hasNextEnabledAuthRecord() {
		JsonLog.ConnectionLog.i(TAG, "Size of mAuthRecordsList ::",Integer.toString(authRecords.size()));
		//If all auth are disabled return false. Also if nextEnabledAuthIndex is last
		boolean hasNext = false;
		if(nextEnabledAuthIndex() == -1){ // returns -1 if no more auth records.
			hasNext = false;
		}else if((nextEnabledAuthIndex() < authRecords.size() )){
			hasNext = true;
		}
		return hasNext;
	}

    public boolean hasSecurity() {
    	// "WPA2" gives true. "Open", an empty string and null give false.
    	return security != null && security.length() > 0 && !security.contains("Open");
    }

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The hash combines the SSID and BSSID hashes. It is used by equals and
		// compareTo.
		return 31 * ssid.hashCode() + bssid.hashCode();
	}

    
    /**
     * Takes the first stored directory record, forces its auth method to "FH.2", builds records
     * from the list, picks up its key and manual-login exclusivity, and sets both access types to
     * FHIS2. The first record is read before the null check, so an empty store list fails at
     * get(0).
     */
    public void initFhisNetworkFields(Context context) {
        IpassNwListStore nwListStore = IpassNwListStore.getInstance(context);
        IpassNwRecordList recList = nwListStore.getNetworkRecord(ssid, security);
        directoryRecords = recList.clone();
        nwRecord = directoryRecords.get(0);
        nwRecord.setAuthMethod("FH.2");
        AuthNetworkRecordBuilder nwrb = AuthNetworkRecordBuilder.getInstance();
	    authRecords = nwrb.buildAuthRecords(context, directoryRecords);
	    if(nwRecord != null){
            if (nwRecord.getSecurityKey() != null && nwRecord.getSecurityKey().length() > 0) {
                wifiKey = nwRecord.getSecurityKey();
                nwRecord.setAuthMethod("FH.2");
            }
            BlacklistNetworkStore blacklistStore = BlacklistNetworkStore.getInstance(context);
        	if(blacklistStore.isManualLoginNetwork(ssid, bssid)){
        		JsonLog.ConnectionLog.d(TAG, "N/W is set exclusive from profile ", ssid);
                authRecords.setExclusive(true);
            }

            setAccessType(EnumAuthenticationMethod.FHIS2);
            setAltAccessType(EnumAuthenticationMethod.FHIS2);
        }
    }

	/**
	 * Adopts the first auth record's network record. An empty key on that record leaves any
	 * earlier wifiKey in place. When the list is empty, nwRecord and the access type keep their
	 * previous values.
	 */
	public void initNetworkFields() {
		if(authRecords.size() > 0 && authRecords.get(0) != null){
			nwRecord = authRecords.get(0).getNwRecord();
			if(nwRecord != null){
				if (nwRecord.getSecurityKey() != null && nwRecord.getSecurityKey().length() > 0) {
					wifiKey = nwRecord.getSecurityKey();
				}
				syncAccessTypeFromRecord();
				// default to hidden if record says not broadcast
				hidden = !nwRecord.getBroadcast(); 
			}
		}
		else {
			JsonLog.ConnectionLog.i(TAG, "Not a OMC managed network");
		}
		
		if(supportsAuthentication()){
			JsonLog.ConnectionLog.i(TAG, String.format("%s initialized with %s (%s)", ssid, accessType, themisNetworks.toString()));
		}
	}

	/**
	 * A preferred network always qualifies. Otherwise the access type decides: the five listed
	 * methods never qualify, Other and Unknown qualify only for DIRECTORY or THEMIS records, and
	 * all others qualify. Security that needs a key must then have one, and the network must not
	 * be exclusive, e.g. a WPA2 directory network with no key returns false.
	 */
	public boolean isAutoConnectable() {
		boolean autoConnectable = false;
		switch (accessType) {
		case GC:
		case CG:
		case PRP1:
		case FLT1:
		case FLT2:
			autoConnectable = false;
					
			break;
		case Other:
		case Unknown:
			autoConnectable = (nwRecord != null && (nwRecord.getSource() == Source.DIRECTORY || nwRecord.getSource() == Source.THEMIS));
			break;
		default: 
			autoConnectable = true;
			break;
		}
		if(this.preferred || (autoConnectable && (!requiresPsk() || (requiresPsk() && pskDefined())) && !isExclusive())){
			return true;
		}
		return false;
	}

	/**
	 * True if the network is based on directory record source and not exclusive
	 */
	public boolean isDirectoryNetwork() {
		if(nwRecord != null){
			if((nwRecord.getSource() == Source.DIRECTORY)
					&& !isExclusive()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isExclusive() {
		return authRecords.isExclusive();
	}

	/**
	 * @return the falsePostive
	 */
	public boolean isFalsePostiveNetwork() {
		return falsePositiveNetwork;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * The checks run in order: a user-probe success wins, a list holding only user-probe records
	 * loses, and otherwise a non-exclusive DIRECTORY or THEMIS current record qualifies.
	 */
	public boolean isIpassIdentifiedNetwork() {
		if(userProbSuccess){
			return true;
		}
		if(authRecords.hasOnlyUserProbeAuthRecord()){
			return false;
		}
		return isDirectoryNetwork() || isThemisTruePositiveNetwork();
	}

	public boolean isMarkedForFHIS2UserProbe() {
	    if(userProbSuccess){
            return false;
        }
        // True only for an FHIS2 access type whose records are all user probes, and only until a
        // user probe succeeds.
        return authRecords.hasOnlyUserProbeAuthRecord() && accessType == EnumAuthenticationMethod.FHIS2;
	}
	
	public boolean isMovingNetwork(){
		return movingNetwork;
	}
	
	public boolean isPreferred() {
		return preferred;
	}
	
	public boolean isRoamingAlertShown() {
		return roamingAlertShown;
	}

	public boolean isSecured() {
		// Reads the raw capabilities, unlike hasSecurity and requiresPsk, which read the security
		// string.
		return capabilities.contains("WPA") || capabilities.contains("WEP");
	}

	public boolean isSsidSame(WiFiNetwork config) {
		if (config == null || config.ssid == null) {
			JsonLog.ConnectionLog.e(TAG, "config/ssid is null");
			return false;
		}
		return config.ssid.equals(this.ssid);
	}

	public boolean isSsidSame(String ssid) {
		// An empty argument is only logged; a null argument is logged and then throws
		// NullPointerException at equals.
		if(StringUtils.isNullOrEmpty(ssid)){
			JsonLog.ConnectionLog.e(TAG, "ssid is null/empty");
		}
		return ssid.equals(this.ssid);
	}

	public boolean isTempBlacklisted() {
		return tempBlacklisted;
	}

	public boolean isThemisDefinedNetwork() {
		return canUseThemisResponse() && !hasEmptyThemisNetworksResponse() && !isExclusive();
	}

	public boolean isThemisFalsePositiveNetwork() {
		return themisFalsePositive;
	}

	public boolean isThemisStatusKnown() {
		// Only these two ranking status values count as known; every other value leaves confidence
		// to loginSuccessConfidence.
		return (this.themisRankingStatus == 2 || 
				this.themisRankingStatus == 50);
	}

	public boolean isThemisTruePositiveNetwork() {
	    if (nwRecord != null) {
	        if ((nwRecord.getSource() == Source.THEMIS)
	                && !isExclusive()) {
	            return true;
	        }
	    }
		return false;
	}
	
	public boolean isUserProbeEnabled() {
	    return userProbeEnabled;
	}

	public void OnLoginSuccess() {
		// Makes getThemisDerivedConfidence return 5 whenever the ranking status is unknown, and
		// counts toward 5 when it is known.
		loginSuccessConfidence = 5;
	}

	public boolean pskDefined() {
		return (wifiKey != null && wifiKey.length() > 0);
	}

	public boolean removeConfig() {
		// Same directory-or-THEMIS test as isIpassIdentifiedNetwork, but without the user-probe
		// rules.
		return isDirectoryNetwork() || isThemisTruePositiveNetwork();
	}

	public boolean requiresPsk() {
		// Substring matching means "WPA2" already matches "WPA". "EAP", "8021X" and "Open" need no
		// key.
		if (security != null && (security.contains("WPA") || security.contains("WPA2") || security.contains("WEP"))) {
			return true;
		}
		return false;
	}

	public boolean requiresUsernamePassword(){
		// Other and Unknown defer to the record's EAP support and return false when there is no
		// record; every other method needs credentials.
		switch(accessType){
		case Other:
		case Unknown:
			if(nwRecord != null){
				return nwRecord.isSupportedEapProtocol();
			}
			else{
				return false;
			}
		default:
			return true;
		}
	}
	
	/**
	 * Resyncs fields from the first record before re-enabling all records, so the network looks as
	 * it did before any attempt and the next call to getNextEnabledAuthRecord starts at index 0.
	 */
	public void resetAuthRecordIteration() {
		currentAuthIndex = -1;
		initNetworkFields();
		authRecords.enableAllRecords();
		JsonLog.ConnectionLog.i(TAG, ssid+": AuthRecords Iteration has been reset...");
	}

	/**
	 * Sets the access type (authentication procedure) for this WiFi network.
	 * 
	 * @param accessType - The enum for the access type (authentication procedure)
	 */
	public void setAccessType(EnumAuthenticationMethod accessType) {
		this.accessType = accessType;
	}
	void setAltAccessType(EnumAuthenticationMethod altAccessType) {
		this.altAccessType = altAccessType;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public void setCaptchaURL(String captchaUrl) {
		this.captchaUrl = captchaUrl;
	}

	public void setCmPolicy(CMPolicyXmlParser.NetworkRule cmPolicy) {
		this.cmPolicy = cmPolicy;
	}

	public void setConfigured(boolean configured) {
		if (this.configured != configured) {
			this.configured = configured;
		}
	}

	public void setEapInnerIdenity(String eapInnerIdentity){
		this.eapInnerIdentity = eapInnerIdentity;
	}
	public void setEapOuterIdenity(String eapOuterIdentity){
		this.eapOuterIdentity = eapOuterIdentity;
	}

	public void setExclusive(boolean exclusive) {
		authRecords.setExclusive(exclusive);
	}

	/**
	 * @param falsePostive the falsePostive to set
	 */
	public void setFalsePostiveNetwork(boolean falsePostive) {
		this.falsePositiveNetwork = falsePostive;
	}

	/**
	 * Set frequency to given netFreq
	 * 
	 * @param netFreq The frequency recorded from the latest scan result
	 */
	public void setFrequency(double netFreq) {
		frequency = netFreq;
	}

	public void setManagedQoEFlag(boolean qoeFlag) {
		managedQoEFlag = qoeFlag;
	}

	public void setNetworkId(int netId) {
		networkId = netId;
	}

	public void setNetworkRecord(IpassNwRecord nwRecord) {
		// A null record is ignored, so the current record and access type stay as they are.
		if(nwRecord != null){
			this.nwRecord = nwRecord;
			syncAccessTypeFromRecord();
		}
	}

	public void setPassword(String key) {
		// Format 0 lets applyWifiSecurity detect hex WEP keys.
		setPassword(key, 0);
	}

	public void setPassword(String key, int keyMgmtFormat){
		wifiKey = key;
		passwordFormat = keyMgmtFormat;
		
	}
	
	public void setPolicyAuthApplied(boolean policyAuthApplied) {
		this.policyAuthApplied = policyAuthApplied;
	}

	public void setPreferred(boolean preferred) {
		this.preferred = preferred;
	}
	
	/**
	 * Sets the network rank and records the time it was set.
	 * 
	 * @param rank The rank of the network
	 */
	public void setRank(int rank) {
		// The timestamp is taken from System.currentTimeMillis.
		this.rank = rank;
		this.lastRankTime = System.currentTimeMillis();
	}
	
	public void setRedirectionUrl(String redirectionUrl){
		this.redirectionUrl = redirectionUrl;
	}
	
	public void setRoamingAlertShown(boolean roamingAlertShown) {
		this.roamingAlertShown = roamingAlertShown;
	}

	public void setSMCCredential(ProfileCredentials credential) {
		this.smcCredential = credential;
	}

	/**
	 * Sets the security string for this WiFi network.
	 * 
	 * @param netSecurity The security string (ex: "WPA")
	 */
	public void setSecurity(String netSecurity) {
		security = StringUtils.null2Empty(netSecurity);
	}

	public void setSendFalsePositiveRecord(boolean sendFalsePositiveRecord) {
		this.sendFalsePositiveRecord = sendFalsePositiveRecord;
	}

	public void setSsid(String ssid) {
		this.ssid = StringUtils.null2Empty(ssid);
	}

	public void setTCMsg(String message) {
	    tcMessage = message;
	}
	
	public void setThemisMinSignalLevel(int themisMinSignalLevel){
		this.themisMinSignalLevel = themisMinSignalLevel;
	}
	
	/**
	 * An unusable response only clears themisUsable and keeps older results, which then stay
	 * blocked. A usable one replaces results and metadata and applies them at once, but that only
	 * happens if setThemisRankingStatus already set a known status. Otherwise the next
	 * loadDirectoryRecord applies them.
	 */
	public synchronized void setThemisNetworksResponse(Context context, ThemisAPResponse response){
		this.themisUsable = response.canUse();
		
		if (this.themisUsable) {
			// The list is cleared and refilled in place, so an instance sharing it through copy
			// sees the new results too.
			themisNetworks.clear();
			themisNetworks.addAll( response.getThemisNetworksResponse());
			// The response is applied after the source and restriction fields are updated, so it
			// sees the restriction value from this response.
			themisSource = response.getSource();
			themisProfileRestricted = response.getProfileRestricted();
			movingNetwork = response.isMobile();
			themisQoE = response.qoeResponse;
			setThemisLocation(response);
			applyThemisResponse(context);
		}
	}

	private void setThemisLocation(ThemisAPResponse response){
		// -181.0 marks an unknown coordinate
		if(response.getLatitude() != -181.0 && response.getLongitude() != -181.0) {
			themisLocation = new Location("location");
			themisLocation.setLatitude(response.getLatitude());
			themisLocation.setLongitude(response.getLongitude());
		}
	}

	public void setThemisRankingStatus(int themisRankingStatus) {
		this.themisRankingStatus = themisRankingStatus;
	}

	public void setUserProbSuccess(boolean userProbeSuccess){
        this.userProbSuccess = userProbeSuccess;
    }

	public void setUserProbeEnabled(boolean userProbeEnabled) {
		this.userProbeEnabled = userProbeEnabled;
	}

	/*
	 * Disables all following auth records that use the same network record as the current one,
	 * to reduce the number of auth iterations.
	 */
	public void skipCurrentNwRecord() {
		AuthRecord authRecord = getCurrentAuthRecord();
		// Null Check
		IpassNwRecord nwRecord = null ;
		// Records are matched by object identity (==), and only those after the current index are
		// disabled; earlier ones are left alone.
		if(authRecord != null ){
			nwRecord = getCurrentAuthRecord().getNwRecord() ;
		}else{
			 return ;
		}
		int i = currentAuthIndex + 1;
		while(i < authRecords.size()){
			authRecord = authRecords.get(i);
			if(authRecord != null && authRecord.getNwRecord() == nwRecord){
				authRecord.setEnabled(false);
			}
			i = i + 1;
		}
	}
	
	public boolean ssidDefined() {
		return (ssid != null && ssid.length() > 0);
	}
	
	/**
	 * Gets the BSSID with the colons removed.
	 * 
	 * @return bssid The BSSID  without ( : )
	 */
	public String stripBssid(String bssid) {
		// Removes colons only; other separators and letter case stay as they are.
		if (bssid == null){
			return "";
		}
		String strippedBssid = "";
		for (int i = 0;i < bssid.length(); i++){
			if (bssid.charAt(i) != ':') {
				strippedBssid = strippedBssid + bssid.charAt(i);
			}
		}
		return strippedBssid;
	}
	
	public boolean supportsAuthentication(){
		// Other, Unknown and exclusive networks do not support authentication, which also hides
		// confidence and access type in toString.
		return accessType != EnumAuthenticationMethod.Other && accessType != EnumAuthenticationMethod.Unknown && !isExclusive();
	}
	
	public boolean supportsEap() {
		return capabilities.contains("EAP");
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override public String toString() {
		// Produces, for example, Cafe(aa:bb): lvl=-60 freq=2412.0 cap=[ESS], adding ocn and acc
		// only for networks that support authentication.
		final StringBuilder result = new StringBuilder();
		result.append(this.ssid);
		result.append("(" + this.bssid + "):");
		result.append(" lvl=" + this.signalLevel);
		result.append(" freq=" + this.frequency);
		result.append(" cap=" + this.capabilities);
		if (supportsAuthentication()) {
			result.append(" ocn=" + getThemisDerivedConfidence());
			result.append(" acc=" + this.accessType);
		}
		return result.toString();
	}

	/**
	 * Does nothing when the policy lists no auth services for this SSID. Otherwise it discards
	 * premium-method records and then applies only the first service's method to the
	 * premium-method records that remain.
	 */
	private synchronized void applyCmPolicyAuth(){
	    List<AuthService> policyAuthServices = CMPolicyManager.getInstance().getAuthServices(ssid);
	    if(policyAuthServices.size() == 0){
	        return;
	    }
	    authRecords.discardRecords(EnumAuthenticationMethod.getPremiumAuthMethods());
	    applyPolicyAuthMethod(policyAuthServices.get(0).authMethod);
    }
	
	/**
	 * Carries only the SSID and the encryption code from android2ipassWifiEncryption, with source
	 * UNKNOWN and empty auth fields.
	 */
	private IpassNwRecord createDefaultNwRecord(){
		return new IpassNwRecord(ssid, "", "", "", "", android2ipassWifiEncryption(security), "", Source.UNKNOWN, 1000, "", "", "");
	}

	/**
	 * Needs a non-null nwRecord; every caller checks it first.
	 */
	private void syncAccessTypeFromRecord(){
		setAccessType(NetworkUtil.getAccessType((nwRecord.getAuthMethod())));
		setAltAccessType(NetworkUtil.getAccessType((nwRecord.getAltAuthMethod())));
	}

    /**
     * Scans forward from the index after currentAuthIndex and skips null or disabled records. With
     * index 1 and records 2 disabled, 3 enabled, it returns 3; running past the end returns -1.
     */
    private int nextEnabledAuthIndex()  {
		int i = currentAuthIndex;
		do{
			i = i+1;
			if(i >= authRecords.size()){
				return -1; 
			}
			else {
				AuthRecord tempAuthRecord = authRecords.get(i);
				if(tempAuthRecord != null && tempAuthRecord.isEnabled()){
					return i;
				}
			}			
		}while(true);
	}
    
	//Utility functions
	@TargetApi (18)
	private void applyEnterpriseConfig(Context context, WifiConfiguration wc, Credentials creds){
		IpassNwRecord nwRec = nwRecord;
		if (nwRec == null) {
			JsonLog.ConnectionLog.e(TAG, "no record exists");
			return;
		}
		IpassNwRecord.EapConfig eapConfig = nwRec.getEapConfig();
		if(eapConfig == null || creds == null){
			return;
		}
		WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
		enterpriseConfig.setIdentity(eapInnerIdentity);
		enterpriseConfig.setAnonymousIdentity(eapOuterIdentity);
		enterpriseConfig.setPassword(creds.getPassword());

		String protocol = eapConfig.getProtocol();
		String eapMethod = getEapMethod(protocol);
		String phase2Method = getPhase2Method(protocol);
		
		// "TTLS-MSCHAPV2" selects TTLS with MSCHAPV2 and "PEAP" selects PEAP with no phase 2. A
		// method outside these three leaves the EAP method unset.
		if(eapMethod.equalsIgnoreCase("PEAP")){
			enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
		}
		else if(eapMethod.equalsIgnoreCase("TTLS")){
			enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
		}
		else if(eapMethod.equalsIgnoreCase("TLS")){
			enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
		}
		// phase2Method is null when the protocol has no phase 2 part
		if("MSCHAPV2".equalsIgnoreCase(phase2Method)){
			enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
		}
		if("MSCHAP".equalsIgnoreCase(phase2Method)){
			enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
		}
		if("PAP".equalsIgnoreCase(phase2Method)){
			enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
		}
		
		if(eapConfig.getIsValidateServerCertificate()){
			String[] serverNames = eapConfig.getServerNameList();
			if(serverNames != null && serverNames.length > 0){
				enterpriseConfig.setSubjectMatch(serverNames[0]);
			}
		}
		// A failure while loading the certificate is logged and the configuration is still stored,
		// just without a CA certificate.
		try{
			String caFileName = eapConfig.getCaFileName();
			 if (!StringUtils.isNullOrEmpty(caFileName)) {
				CertKey key = new CertKey(caFileName);
				CertificateManager certManager = new CertificateManager(context);
				Certificate cert = certManager.getValidCert(key);
				if(cert!= null){
					X509Certificate x509Cert = cert.getX509Certificate();
					if(x509Cert != null) {
						enterpriseConfig.setCaCertificate(x509Cert);
					}
				}
			 }
		 }
		 catch(Exception e){
			 JsonLog.ConnectionLog.e(TAG, "Exception:", e.getMessage());
		 }
		wc.enterpriseConfig = enterpriseConfig;
	}
	
	/**
	 * The pre-SDK-18 path writes the same enterprise values as named supplicant fields through
	 * WifiEnterpriseFields, with the CA given as the certificate manager's name for the valid
	 * certificate.
	 */
	private void applySupplicantConfig(Context context, WifiConfiguration wc, Credentials creds){
		IpassNwRecord nwRec = nwRecord;
		if (nwRec == null) {
			JsonLog.ConnectionLog.e(TAG, "no record exists");
			return;
		}
		WifiEnterpriseFields fieldSetter = WifiEnterpriseFields.getInstance();
		IpassNwRecord.EapConfig eapConfig = nwRec.getEapConfig();
		if(eapConfig == null || creds == null){
			return;
		}
		
		String username = creds.getUsername();
		String domain = creds.getDomain();
		String custPrefix = creds.getCustomerPrefix();
		String prefix = nwRec.getPrefix();
		
		String eapMethod = getEapMethod(eapConfig.getProtocol());
		String phase2Method = getPhase2Method(eapConfig.getProtocol());
		
		fieldSetter.setEnterpriseValue("eap", eapMethod, wc);
		fieldSetter.setEnterpriseValue("phase2", "auth="+phase2Method, wc);
		
		fieldSetter.setEnterpriseValue("anonymous_identity", eapOuterIdentity, wc);
		fieldSetter.setEnterpriseValue("identity", eapInnerIdentity, wc);

		String caFileName = eapConfig.getCaFileName();
		if(!StringUtils.isNullOrEmpty(caFileName)){
			CertKey key = new CertKey(caFileName);
			CertificateManager certManager = new CertificateManager(context);
			String caCert = certManager.getValidCertUname(key);
			fieldSetter.setEnterpriseValue("ca_cert", caCert, wc);	
		}
	
		fieldSetter.setEnterpriseValue("password", creds.getPassword(), wc);
	}
	
	// eg. TTLS-MSCHAPV2
	private String getEapMethod(String protocol){
		// Returns the part before the first "-", or the whole string when there is none, e.g.
		// "TLS" gives "TLS". A null protocol throws NullPointerException.
		String [] strings = protocol.split("-");
		return strings[0];		
	}
	
	private String getPhase2Method(String protocol){
		String [] strings = protocol.split("-");
		// Only a two-part protocol yields a phase 2 method: "TTLS-PAP" gives "PAP", while "TLS"
		// and three-part strings give null.
		if(strings.length == 2){	
			return strings[1];
		}
		return null;
	}
	
	private void applyWifiSecurity(Context context, final WifiConfiguration wc, Credentials creds) {
		// All bit sets are cleared first so bits from an earlier security mode cannot carry into
		// this one.
		wc.allowedAuthAlgorithms.clear();
		wc.allowedGroupCiphers.clear();
		wc.allowedKeyManagement.clear();
		wc.allowedPairwiseCiphers.clear();
		wc.allowedProtocols.clear();
		
		// An empty security string is written back into the field as "Open", which changes later
		// hasSecurity and requiresPsk results.
		if (TextUtils.isEmpty(security)) {
			security = "Open";
			JsonLog.ConnectionLog.w(TAG, "Empty security, assuming open");
		} 
		
		if (security.equals("WEP")) {
			if (!TextUtils.isEmpty(wifiKey)) {
				// Format 0 keeps a hex key of 10, 26 or 58 characters as is and quotes anything
				// else, e.g. "abc12" becomes "\"abc12\"". Format 1 always quotes, and other
				// formats use the key raw.
				if(passwordFormat == 0){
					if(isWepKey(wifiKey)){
						wc.wepKeys[0] = wifiKey;
					}
					else{
						wc.wepKeys[0] = WiFiNetwork.convertToQuotedString(wifiKey);
					}
				}
				else
					wc.wepKeys[0] = (passwordFormat == 1) ? convertToQuotedString(wifiKey) : wifiKey;
			}
			wc.wepTxKeyIndex = 0;

			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

		} else if (security.equals("WPA") || security.equals("WPA2")) {
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wc.allowedProtocols.set(security.equals("WPA2") ? WifiConfiguration.Protocol.RSN : WifiConfiguration.Protocol.WPA);
			if (!TextUtils.isEmpty(wifiKey)) {
				// A 64-character hex string is passed as a raw key; anything else is quoted as a
				// passphrase, e.g. "secret123" becomes "\"secret123\"".
				if(wifiKey.length() == 64 && isHexKey(wifiKey)){
					wc.preSharedKey = wifiKey;
				}
				else{
					wc.preSharedKey = WiFiNetwork.convertToQuotedString(wifiKey);
				}
			}
		} else if (security.equals("EAP")) {			
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			// The SDK level picks between the enterprise API and the supplicant field path.
			if(Build.VERSION.SDK_INT >= 18) {
				applyEnterpriseConfig(context, wc, creds);
			}
			else{
				applySupplicantConfig(context,wc, creds);
			}
				
		} else if (security.equals("8021X")) {			
			// 802.1X gets only cipher, key-management and protocol bits; no credentials or
			// enterprise settings are written.
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					
		} else if (security.equals("Open")) {			
			// Security strings outside the handled ones set no bits at all after the clearing
			// above.
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
	}
	
	
	/**
	 * Maps security strings to numeric codes: "WEP" gives "2" and "WPA2" gives "512". "8021X"
	 * gives 4|8 = "12", "EAP" gives 64|128|1024|2048 = "3264", and any unknown string gives "1". A
	 * null argument throws NullPointerException.
	 */
	public static String android2ipassWifiEncryption(String security){
		if(security.equals("Open")){
			return "1";
		}
		else if(security.equals("WEP")){
			return "2";
		}
		else if(security.equals("WPA")){
			return "16";
		}
		else if(security.equals("WPA2")){
			return "512";
		}
		else if(security.equals("8021X")){
			return Integer.toString(Integer.valueOf("4") | Integer.valueOf("8"));
		}
		else if(security.equals("EAP")){
			return Integer.toString(Integer.valueOf("64") | Integer.valueOf("128") | Integer.valueOf("1024") | Integer.valueOf("2048"));
		}
		return "1";
	}
	
	/**
	 * Accepts only the single codes listed. Every other string, including combined values such as
	 * "12", maps to "Open", and null throws NullPointerException.
	 */
	public static String ipass2AndroidWifiEncryption(String ipassEncryption) {
		if (ipassEncryption.equals("1")) {
			return "Open";
		} else if (ipassEncryption.equals("2")) {
			return "WEP";
		} else if (ipassEncryption.equals("16")) {
			return "WPA";
		} else if (ipassEncryption.equals("512")) {
			return "WPA2";
		}
		else if (ipassEncryption.equals("4") || ipassEncryption.equals("8")) {
			return "8021X";
		}
		else if (ipassEncryption.equals("64") || 
				ipassEncryption.equals("128") ||
				ipassEncryption.equals("1024") ||
				ipassEncryption.equals("2048")) {
			return "EAP";
		}
		else {
			return "Open";
		}
	}

	public static String stripSsidQuotes(String ssid){
		if(StringUtils.isNullOrEmpty(ssid)){
			return "";
		}
		// Strings of two characters or fewer come back unchanged, so "\"\"" keeps its quotes;
		// "\"Home\"" becomes Home.
		if(ssid.length() <= 2){
			return ssid;
		}
    	if(ssid.charAt(0) == '"' && ssid.charAt(ssid.length()-1) == '"'){
    		ssid = ssid.substring(1, ssid.length()-1);
    	}
    	return ssid;
	}
	
	private static boolean isHexKey(String key) {
		// An empty string passes because the loop never runs; the callers check the length first.
		for(int i = key.length() -1; i >=0; i--) {
			char c = key.charAt(i);
			if(!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isWepKey(String key) {
		int len = key.length();
		/* WEP-40, WEP-104, and some vendors using 256-bit */  
		if (len == 10 || len == 26 || len == 58) {
			return isHexKey(key);
		} else { /* Ascii */
			return false;
	    }
	}
	
	/**
	 * adds "double quotes" around string if there are none
	 * @param stringVal
	 * @return converted string
	 */
	public static String convertToQuotedString(String stringVal) {
	    
		// Null or empty input gives "". A lone quote character counts as already quoted, because
		// its first and last characters are the same quote.
		if (TextUtils.isEmpty(stringVal)) { // if given bad value
	        return "";
	    }
	    int lastPos = stringVal.length() - 1;
	    if ((lastPos < 0) || (stringVal.charAt(0) != '"' || stringVal.charAt(lastPos) != '"')) {
	    	return "\"" + stringVal + "\"";
	    } else {
	        return stringVal;
	    }
	}
	
	public static String getScanResultSecurity(ScanResult scanResult) {
		final String cap = scanResult.capabilities;
		final String[] securityModes = { "WEP", "WPA", "WPA2", "8021X", "EAP"};
		// Checks run from the last mode to the first, so "[WPA2-EAP-CCMP]" gives EAP,
		// "[WPA-PSK][WPA2-PSK]" gives WPA2, and "[ESS]" gives Open.
		for (int i = securityModes.length - 1; i >= 0; i--) {
			if (cap.contains(securityModes[i])) {
				return securityModes[i];
			}
		}
		return "Open";
	}

	/**
	 * updates other network fields using this scan result, assuming this network is new
	 * @param scanResult the scan result to copy from
	 */
	public void updateFromScanResult(ScanResult scanResult) {
		// Security is set before the default record is built, because that record takes its
		// encryption code from security. A BSSID of "any" already held is kept by setBssid.
		setSsid(scanResult.SSID);
		if(networkId == -1){
			// -2 marks a network entry that comes from a scan result
			setNetworkId(-2);
		}
		setBssid(scanResult.BSSID);
		setSignal(scanResult.level);
		setFrequency(scanResult.frequency);
		setSecurity(getScanResultSecurity(scanResult));
		setCapabilities(scanResult.capabilities);
		nwRecord = createDefaultNwRecord();
	}
		
	/**
	 * Copies network fields (not connection history) into the given wifi network configuration.
	 * 
	 * @param wc the configuration to fill in
	 */
	public void updateWifiConfiguration(Context context, WifiConfiguration wc, Credentials creds) {
		// Fills identity fields and then the security settings. The SSID is quoted unless it
		// already is, e.g. Home becomes "\"Home\"".
		wc.priority = priority;
		//the hidden SSID property needs to be added for WPA supplicant networks in order to
		//discover them. So we are using this property to create a hidden network.
		wc.hiddenSSID = hidden;
		wc.SSID = WiFiNetwork.convertToQuotedString(ssid);
		wc.networkId = networkId;
		applyWifiSecurity(context, wc, creds);
	}

	public void updateWifiKey(Context context, WifiConfiguration wc){
		// With null credentials both enterprise paths return early, so EAP networks get only their
		// bit sets here.
		applyWifiSecurity(context, wc, null);
	}

	/**
	 * An immutable snapshot of one access point. Equality and hashing use only the BSSID, so a set
	 * holds one entry per BSSID whatever its signal or frequency.
	 */
	public static class AccessPoint {

		private final String bssid;

		private final int signalLevel;

		private final double frequency;
		
		/**
		 * Private, so only this class creates instances, through addAccessPoint,
		 * addHopOnAccessPoint and clone.
		 */
		private AccessPoint(String bssid, int signalLevel, double frequency) {
			this.bssid = bssid;
			this.signalLevel = signalLevel;
			this.frequency = frequency;
		}

		@Override
		public AccessPoint clone() {
			return new AccessPoint(this.bssid, this.signalLevel, this.frequency);
		}

		@Override
		public boolean equals(Object object) {
			// Compares BSSID hash codes, so a non-null bssid is needed for any comparison.
			return object != null && object instanceof AccessPoint && hashCode() == ((AccessPoint) object).hashCode();
		}

		public String getBssid() {
			return bssid;
		}

		public double getFrequency() {
			return frequency;
		}

		public int getSignalLevel() {
			return signalLevel;
		}

		@Override
		public int hashCode() {
			return bssid.hashCode();
		}

		@Override
		public String toString() {
			return "bssid = " + bssid + ", signalStr = " + signalLevel + ", frequency = " + frequency;
		}
	}
}
