/*
 * Holds one access-point network's authentication settings: SSID, name prefix and suffix, auth
 * methods, security mode and key, password mode, and optional EAP, FHIS2 and PRP
 * sub-configurations. Values come in through the setters and the full constructor, and several
 * setters parse strings, such as the comma-separated prefix and suffix lists, the broadcast flag
 * and the gateway URL flag. setPasswordMode derives the mode from user preferences and the
 * iseelEnabled flag, so setISEELEnabled has to run first for iSeel to be chosen. clone builds a
 * separate copy that recreates the nested configurations, and toString prints a multi-line summary
 * of the record.
 */
package com.sollevel.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.sollevel.data.eap.CredentialNaiFormat;
import com.sollevel.data.eap.PlainNaiFormat;
import com.sollevel.util.Logger;
import com.sollevel.util.NumberParser;
import com.sollevel.util.StringUtils;

/**
 * Represents record of Access Point network records
 */

public class IpassNwRecord implements Serializable
{
    /* Password modes
     * Static:  it's a static password
     * iSeel :  this password requires or has the capability of getting generic dynamic password
     * DynPwd:  this password requires a dynamic password
     */
    public enum EnumNwPasswordMode{
        Static,
        iSeel,
        DynPwd
    };
    
    // source of this network, set by directory or generated from themis result
    public enum Source {
      UNKNOWN,
      DIRECTORY,
      THEMIS  
    };
    
    /**
     * All fields are final, so instances never change; clone returns a new instance that shares
     * the same string references.
     */
    public static class PrpAuthConfig
    {
        private final String blob;
        private final String uidType;
        private final String uid;
        private final boolean wildcard;
        
        public PrpAuthConfig(String blob, String uidType, String uid, boolean wildcard)
        {
            this.blob = blob;
            this.uidType = uidType;
            this.uid = uid;
            this.wildcard = wildcard;
        }
        
        public PrpAuthConfig clone()
        {
            return new PrpAuthConfig(blob, uidType, uid, wildcard);
        }
        
        public String getBlob()
        {
            return blob;
        }

        public String getUid()
        {
            return uid;
        }

        public String getUidType()
        {
            return uidType;
        }

        public boolean isWildcard()
        {
            return wildcard;
        }
        
    }

    private String accessProcedure;
    private String altAuthMethod;
    private String authMethod;
    private String oldAuthMethod;
    /**
     * Wall-clock milliseconds set at construction and by updateAccessTime; clone copies the
     * source's value over the copy's own.
     */
    private long lastAccessTime;
    private int priority;
    /**
     * Defaults to true; setBroadcast turns it off only for a non-empty value other than true.
     */
    private boolean broadcast = true;
    
    private String prefix;
    private String suffix;
    private String securityMode;
    private String securityKey;
    private String ssid;
    
    private EapConfig eapConfig;
    private Fhis2AuthConfig fhis2AuthConfig;
    /**
     * Never null; getPRPAuthConfigs hands out a copy of this list, and clone clones each entry
     * into the copy's list.
     */
    private List<PrpAuthConfig> prpAuthConfigs = new ArrayList<>();
    
    private boolean gatewayReturnedUrlFlag = false;
    /**
     * Starts empty rather than null, so getLocalContentURL returns an empty string until a URL is
     * set.
     */
    private String localContentUrl = "";
    
    /**
     * preferred password mode of this network
     */
    private EnumNwPasswordMode passwordMode = EnumNwPasswordMode.Static;
    private boolean enabled = true;
    
    private String directoryId;
    private Source source;
    
    /**
     * Null until setSupportedPrefixList or setSupportedSuffixList gets non-blank text; toString
     * prints a null or empty list as [].
     */
    private String[] supportedPrefixList;
    private String[] supportedSuffixList;
    /**
     * Raised only by setISEELEnabled and read by setPasswordMode.
     */
    private boolean iseelEnabled;
    private String commonRateSelector;
    
    public IpassNwRecord()
    {
        // Even an empty record carries a creation time.
        updateAccessTime();
    }
    
    public IpassNwRecord(String ssid, String prefix, String suffix, String authMethod,
            String altAuthMethod, String securityMode, String securityKey, Source source,
            int priority, String dirId, String supportedPrefixList,
            String accessProcedure)
    {
        updateAccessTime();
        this.ssid = ssid;
        this.prefix = prefix;
        this.suffix = suffix;
        this.authMethod = authMethod;
        this.altAuthMethod = altAuthMethod;
        this.securityMode = securityMode;
        this.securityKey = securityKey;
        this.source = source;
        this.priority = priority;
        this.directoryId = dirId;
        // Both supported lists start null and iseelEnabled false whatever is passed in; the lists
        // are filled only through their setters.
        this.supportedPrefixList = null;
        this.supportedSuffixList = null;
        this.iseelEnabled = false;
        this.accessProcedure = accessProcedure;
    }
    
    /**
     * creates a string representation of the set of strings
     * in a specified lexical order, sorting a copy of the given array
     */
    private String sortedListToString(String[] list)
    {
        // Null or empty input gives []; otherwise a copy is sorted so the stored array keeps its
        // order, e.g. {"b","a"} prints as [a, b], and records with the same entries in different
        // orders print alike.
        if (list != null && list.length > 0) {
            String[] sortedList = Arrays.copyOf(list, list.length);
            Arrays.sort(sortedList);
            return Arrays.toString(sortedList);
        }
        return "[]"; 
    }

    @Override
    protected IpassNwRecord clone()
    {
        // Starts from the no-argument constructor and then overwrites each field, including
        // lastAccessTime, so the copy keeps the source's access time.
        IpassNwRecord nw = new IpassNwRecord();
        nw.ssid =  this.ssid;
        nw.prefix = this.prefix;
        nw.suffix = this.suffix;
        nw.securityMode = this.securityMode;
        nw.securityKey = this.securityKey;
        nw.authMethod = this.authMethod;
        nw.oldAuthMethod = this.oldAuthMethod;
        nw.accessProcedure = this.accessProcedure;

        nw.iseelEnabled = this.iseelEnabled;
        nw.altAuthMethod = this.altAuthMethod;
        nw.lastAccessTime = this.lastAccessTime;
        nw.priority = this.priority;
        nw.source = this.source;
        nw.passwordMode = this.passwordMode;
        nw.broadcast = this.broadcast;
        nw.directoryId = this.directoryId;
        
        // The FHIS2 config is cloned because addBlobId can change it; cloning keeps changes to the
        // copy's sub-configs away from the source.
        if (this.fhis2AuthConfig != null)
            nw.fhis2AuthConfig = this.fhis2AuthConfig.clone();
        
        for (PrpAuthConfig prpAuthConfig : this.prpAuthConfigs)
        {
            nw.prpAuthConfigs.add(prpAuthConfig.clone());
        }
        
        if (eapConfig != null)
        {
            // EapConfig is rebuilt through its constructor, which splits the server names and
            // trusted CAs again; its authentication method is taken from this record's authMethod.
            nw.eapConfig =
                new EapConfig(eapConfig.account, eapConfig.protocol, authMethod, 
                        eapConfig.innerTunnelFormat, eapConfig.outerTunnelFormat,
                        eapConfig.concatenatedServerNames, eapConfig.concatenatedTrustedCAs,
                        eapConfig.caFileName, eapConfig.validateServerCertificate);
        }
        else
        {
            this.eapConfig = null;
        }
        
        nw.gatewayReturnedUrlFlag = this.gatewayReturnedUrlFlag;
        nw.localContentUrl = this.localContentUrl;
        // The prefix and suffix arrays are shared with the source rather than copied; the setters
        // assign new arrays instead of changing these.
        nw.supportedPrefixList = this.supportedPrefixList;
        nw.supportedSuffixList = this.supportedSuffixList;
        nw.commonRateSelector = this.commonRateSelector;
        nw.enabled = this.enabled;
        
        return nw;
    }

    public String getAccessProcedure()
    {
        return accessProcedure;
    }  
    
    public String getAltAuthMethod()
    {
        return altAuthMethod;
    }

    /**
     * Returns auth information as a colon separated string
     * @return prefix, suffix, auth method, security mode, security key and password mode
     */
    public String getAuthInfo()
    {
        // String.format prints null fields as the word null, e.g. prefix a with everything else
        // unset gives a:null:null:null:null:Static; the result includes the security key.
        String info = String.format("%s:%s:%s:%s:%s:%s", prefix, suffix, authMethod,
                securityMode, securityKey, passwordMode.toString());
        return info;
    }

    /**
     * returns the authentication method value
     * @return authentication method 
     */
    public String getAuthMethod()
    {
        return authMethod;
    }

    public boolean getBroadcast()
    {
        return broadcast;
    }

    /**
     * getCommonRateSelector() 
     * @return the common rate selector
     */
    public String getCommonRateSelector()
    {
        return commonRateSelector;
    }    

    public String getDirectoryId()
    {
        return directoryId;
    }

    public EapConfig getEapConfig()
    {
        return eapConfig;
    }
    
    public Fhis2AuthConfig getFHIS2AuthConfig() 
    {
        return fhis2AuthConfig;
    }

    public boolean getGatewayReturnedURLFlag()
    {
        return gatewayReturnedUrlFlag;
    }
    
    /**
     * getLocalContentURL() API returns a string
     * @return String
     */
    public String getLocalContentURL()
    {
        return localContentUrl;
    }

    public String getOldAuthMethod() {
        return oldAuthMethod;
    }

    public List<PrpAuthConfig> getPRPAuthConfigs()
    {
        // A copy of the list, so adding or removing items on it leaves the record unchanged; the
        // entries themselves are shared but immutable.
        return new ArrayList<>(prpAuthConfigs);
    }
    
    public EnumNwPasswordMode getPasswordMode()
    {
        return passwordMode;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public int getPriority()
    {
        return priority;
    }
    
    public String getSecurityKey()
    {
        return securityKey;
    }
    
    public String getSecurityMode()
    {
        return securityMode;
    }

    /**
     * builds a sorted list of strings in a concatenated string format
     * @return list of strings in a string format
     */
    public String getSortedPrefixListStrRepresentation()
    {
        return sortedListToString(supportedPrefixList);
    }
    
    /**
     * builds a sorted list of strings in a concatenated string format
     * @see getSortedPrefixListStrRepresentation()
     * @return list of strings in a string format
     */
    public String getSortedSuffixListStrRepresentation()
    {
        return sortedListToString(supportedSuffixList);
    }
    
    public Source getSource()
    {
        return source;
    }
    
    public String getSsid()
    {
        return ssid;
    }    

    public String getSuffix()
    {
        return suffix;
    }
    
    public String[] getSupportedPrefixList()
    {
        return supportedPrefixList;
    }

    public String[] getSupportedSuffixList()
    {
        return supportedSuffixList;
    }
    
    public boolean is8021X()
    {
        boolean is8021X = false;
        try
        {
            int supportedSecModes = 0x00;
            // The OR of the listed bits is 0x0CCC; e.g. securityMode 2048 (0x0800) gives true, 1
            // gives false, and a null or non-numeric value throws NumberFormatException and gives
            // false.
            supportedSecModes = Integer.valueOf(securityMode);
            // bit mask of the supported 802.1X security modes
            if (((0x0004 | 0x0008 | 0x0040 | 0x0080 | 0x0400 | 0x0800) & supportedSecModes) > 0x00)
                is8021X = true;
        }
        catch(NumberFormatException nfe)
        {
            is8021X = false;
        }

        return is8021X;
    }
    
    public boolean isISEELEnabled()
    {
        return iseelEnabled;
    }

    public boolean isSupportedEapProtocol()
    {
        EapConfig eapConfig = getEapConfig();
        if (eapConfig != null)
        {
            String protocol = eapConfig.getProtocol();
            if (protocol != null)
            {
                // Only PEAP-MSCHAPV2, TTLS-MSCHAPV2 and TTLS-PAP, matched in any case, count; a
                // missing EAP config or protocol gives false.
                if ((protocol.compareToIgnoreCase("PEAP-MSCHAPV2") == 0) ||
                    (protocol.compareToIgnoreCase("TTLS-MSCHAPV2") == 0) ||
                    (protocol.compareToIgnoreCase("TTLS-PAP") == 0))
                    return true;
            }
        }
        
        return false;
    }

    public void setAccessProcedure(String accessProcedure)
    {
        this.accessProcedure = accessProcedure;
    }
    
    /**
     * setAuthMethod API sets the authentication method value
     * @param name
     */
    public void setAuthMethod(String name)
    {
        this.authMethod = name;
    }
    
    public void setBroadcast(String val)
    {
        // Reset to true first, so null or empty input leaves broadcast on; after that only true in
        // any case keeps it on, e.g. "TRUE" stays true while "false" or "yes" turns it off.
        this.broadcast = true;
        if (StringUtils.isNullOrEmpty(val))
        {
            return;
        }
        
        if (val.equalsIgnoreCase("true"))
        {
            this.broadcast = true;
        }
        else
        {
            this.broadcast = false;
        }
    }
    /**
     * setCommonRateSelector sets the common rate selection 
     * @param val String value
     */
    public void setCommonRateSelector(String val)
    {
        this.commonRateSelector = val;
    }

    public void setDirectoryId(String dirId){
        this.directoryId = dirId;
    }

    public void setEapConfig(EapConfig eapConfig)
    {
        this.eapConfig = eapConfig;
    }
    
    public void setFHIS2AuthConfig(Fhis2AuthConfig config)
    {
        fhis2AuthConfig = config;
    }
    
    public void setGatewayReturnedURLFlag(String value){
        boolean gatewayReturnedUrlFlag = false;
        // returns true if value = "true", and
        //               false in every other case (including the case of no gateway)
        Logger.debug("SMC.IpassNwRecord", "gateway returned url bool is set to " + value);
        // The raw value is logged before the comparison.
        gatewayReturnedUrlFlag = value.equalsIgnoreCase("TRUE");
        this.gatewayReturnedUrlFlag = gatewayReturnedUrlFlag;
    }
    
    public void setISEELEnabled(Config config, String iseel)
    {
        // Acts only when the profile supports ISEEL and the trimmed text parses to 1; it never
        // sets the flag back to false, so an earlier true stays.
        if (config.getProfileISEELSupported())
        {
            iseel = iseel.trim();
            if ((! StringUtils.isNullOrEmpty(iseel)) && (1 == NumberParser.getInteger(iseel)))
                iseelEnabled = true;
        }
    }
    
    /**
     * setURL API sets the local content URL
     * @param curl
     */
    public void setLocalContentURL(String curl){
        this.localContentUrl = curl;
    }
    
    /**
     * Priority is given as below:
     * 1) DynPwd
     * 2) iSeel
     * 3) Static
     */
    public void setPasswordMode(UserPreferences gPrefs)
    {
        // Starts from Static on each call so no earlier mode survives; user preferences win over
        // ISEEL, e.g. iseelEnabled true with dynamic passwords available still yields DynPwd.
        passwordMode = EnumNwPasswordMode.Static;
        if (gPrefs.canDoDynamicPasswordAuth())
            passwordMode = EnumNwPasswordMode.DynPwd;
        else if (iseelEnabled)
            passwordMode = EnumNwPasswordMode.iSeel;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }
    
    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void setSecurityKey(String securityKey)
    {
        this.securityKey = securityKey;
    }

    public void setSecurityMode(String app)
    {
        this.securityMode = app;
    }
    
    public void setSource(Source source)
    {
        this.source = source;
    }
    
    public void setSsid(String ssid)
    {
        this.ssid = ssid;
    }
    
    public void setSuffix(String suffix)
    {
        this.suffix = suffix;
    }
    
    public void setSupportedPrefixList(String prefixes)
    {
        // Splits on commas without trimming items, so "a, b," gives "a" and " b", since split
        // drops trailing empty items; blank text sets the list to null.
        if (prefixes.trim().length() > 0)
            supportedPrefixList = prefixes.split(",");
        else
            supportedPrefixList = null;
    }
    
    public void setSupportedSuffixList(String suffixes)
    {
        // Same splitting rules as setSupportedPrefixList.
        if (suffixes.trim().length() > 0)
            supportedSuffixList = suffixes.split(",");
        else
            supportedSuffixList = null;
    }

    /**
     * Returns a String representation of this object
     * @return String
     */
    public String toString()
    {
        // Lists are printed through their sorted forms so order does not matter; EAP details are
        // added only when an EAP config exists and securityMode parses to exactly 2048, one of the
        // bits is8021X checks.
        StringBuffer sb = new StringBuffer();

        sb.append("\nWifiNetworkRecord [");
        sb.append("\n   Prefix               = ");
        sb.append(prefix);
        sb.append("\n   Suffix               = ");
        sb.append(suffix);
        sb.append("\n   Security             = ");
        sb.append(securityMode);
        sb.append("\n   AuthMethod           = ");
        sb.append(authMethod);
        sb.append("\n   OldAuthMethod        = ");
        sb.append(oldAuthMethod);
        sb.append("\n   AccessProcedure      = ");
        sb.append(accessProcedure);
        sb.append("\n   AltAuthMethod        = ");
        sb.append(altAuthMethod);
        sb.append("\n   SecurityKey          = ");
        sb.append(securityKey);
        sb.append("\n   IsEnabled            = ");
        sb.append(enabled);
        sb.append("\n   SupportedPrefixList  = ");
        sb.append(getSortedPrefixListStrRepresentation());
        sb.append("\n   SupportedSuffixList  = ");
        sb.append(getSortedSuffixListStrRepresentation());
        sb.append("\n   ISEELEnabled         = ");
        sb.append(iseelEnabled);
        sb.append("\n   PasswordMode         = ");
        sb.append(passwordMode.toString());

        if ((eapConfig != null) && (Integer.valueOf(securityMode) == 2048))
            sb.append(eapConfig.toString());

        sb.append("\n]");
        return sb.toString();
    }

    /* update the last access time */
    public void updateAccessTime()
    {
        // Milliseconds since the epoch from the system clock.
        lastAccessTime = System.currentTimeMillis();
    }
    
    /**
     * Defines EAP/802.1x config information
     */
    public static class EapConfig {

        private String account;
        private String authenticationMethod;
        private String caFileName;
        private PlainNaiFormat innerTunnelFormat;
        private CredentialNaiFormat outerTunnelFormat;
        private String protocol;
        private String[] serverNameList;
        private String[] trustedCAList;
        private String concatenatedServerNames;
        private String concatenatedTrustedCAs;
        private boolean validateServerCertificate;
        
        public EapConfig(String account, String protocol, String authenticationMethod,
                PlainNaiFormat innerTunnelNaiFormat, CredentialNaiFormat outerTunnelNaiFormat,
                String concatenatedServerNames, String concatenatedTrustedCAs,
                String caFileName, boolean validateServerCertificate)
        {
            this.account = account;
            this.protocol = protocol;
            this.caFileName = caFileName;
            this.authenticationMethod = authenticationMethod;
            this.concatenatedServerNames = concatenatedServerNames;
            this.concatenatedTrustedCAs = concatenatedTrustedCAs;
            this.innerTunnelFormat = innerTunnelNaiFormat;
            this.outerTunnelFormat = outerTunnelNaiFormat;
            this.validateServerCertificate = validateServerCertificate;
            
            // Null or blank strings leave the lists null; otherwise the text is split on the
            // literal | character, e.g. a|b gives {a, b}, while the joined forms are kept for the
            // getters and toString.
            if (concatenatedServerNames != null &&
                    concatenatedServerNames.trim().length() > 0)
            {
                serverNameList = concatenatedServerNames.split("\\|");
            }
            if (concatenatedTrustedCAs != null &&
                    concatenatedTrustedCAs.trim().length() > 0)
            {
                trustedCAList = concatenatedTrustedCAs.split("\\|");
            }
        }

        public String getAccount()
        {
            return account;
        }
        
        public String getAuthenticationMethod()
        {
            return authenticationMethod;
        }
        
        @Deprecated
        public String getCaFileName()
        {
            return caFileName;
        }
        
        public String getConcatenatedServerNames() 
        {
            return concatenatedServerNames;
        }
        
        public String getConcatenatedTrustedCAs()
        {
            return concatenatedTrustedCAs;
        }
        
        public PlainNaiFormat getInnerTunnelFormat()
        {
            return innerTunnelFormat;
        }
        
        public boolean getIsValidateServerCertificate()
        {
            return validateServerCertificate;
        }
        
        public CredentialNaiFormat getOuterTunnelFormat()
        {
            return outerTunnelFormat;
        }
        
        public String getProtocol()
        {
            return protocol;
        }
        
        public String[] getServerNameList()
        {
            return serverNameList;
        }
        
        public String[] getTrustedCAList()
        {
            return trustedCAList;
        }
        
        public void setValidateServerCertificate(boolean flag)
        {
            validateServerCertificate = flag;
        }
        
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("\n   Protocol             = ");
            sb.append(protocol);
            if (!StringUtils.isNullOrEmpty(caFileName))
            {
                sb.append("\n   CA certificate       = ");
                sb.append(caFileName);
            } 
            if(!StringUtils.isNullOrEmpty(account))
            {
                sb.append("\n   Account       =");
                sb.append(account);
            }
            
            // Server names and trusted CAs are printed only when server certificate validation is
            // on.
            if (validateServerCertificate)
            {
                if (concatenatedServerNames != null)
                {
                    sb.append("\n   Server Names     = ");
                    sb.append(concatenatedServerNames);
                }
                if (concatenatedTrustedCAs != null)
                {
                    sb.append("\n   Trusted CA       = ");
                    sb.append(concatenatedTrustedCAs);
                }
            }
            
            return sb.toString();
        }
    }
    
    public static class Fhis2AuthConfig
    {
        /**
         * A set, so adding the same blob ID twice keeps one; getBlobIds returns a fresh list in
         * the set's unspecified order.
         */
        private final Set<Long> blobIds = new HashSet<Long>();
        private boolean wildcardEnabled = false;
        
        public Fhis2AuthConfig()
        {
        }
        
        public void addBlobId(long blobId)
        {
            this.blobIds.add(blobId);
        }
        
        public Fhis2AuthConfig clone()
        {
            Fhis2AuthConfig config = new Fhis2AuthConfig();
            // Copies the IDs into the new instance's own set, so later addBlobId calls on either
            // instance stay separate.
            config.blobIds.addAll(this.blobIds);
            config.wildcardEnabled = this.wildcardEnabled;
            return config;
        }
        
        public List<Long> getBlobIds()
        {
            return new ArrayList<Long>(blobIds);
        }
        
        public void setUseWildcard(boolean wildcardEnabled)
        {
            this.wildcardEnabled = wildcardEnabled;
        }
        
        public boolean useWildcard()
        {
            return wildcardEnabled;
        }
    }
}
