package com.sollevel.auth;

import android.content.Context;

import com.cytaren.aca.AcaDynamicPasswordJni;
import com.cytaren.aca.DynamicPasswordGenerator;
import com.cytaren.iSEEL.SpapEncryptHelper;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.UserPreferences;
import com.sollevel.data.eap.CredentialNaiFormat;
import com.sollevel.data.eap.CredentialType;
import com.sollevel.data.eap.PlainNaiFormat;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.NaiStringBuilder;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * An authentication attempt for one network record: holds the provider prefix and suffix, auth
 * format and password mode used to build the NAI, plus the enabled and Themis probe flags the
 * record list acts on.
 */
public class AuthRecord
{
    private final String providerPrefix;
    private final String providerSuffix;
    private String authFormat;
    private final IpassNwRecord nwRecord;
    private EnumAuthenticationMethod authMethod;
    private boolean enabled = true;
    private boolean networkUSIDEnabled;
    private final IpassNwRecord.EnumNwPasswordMode passwordMode;
    private boolean requiresNAI = false;
    private AuthRecordCredentials credentialInfo;
    private final boolean iseelEnabled;
    private boolean themisProbe;
    private boolean themisUserProbe;

    /**
     * Builds a record that never needs an NAI, since requiresNAI stays false, so buildNaiString
     * returns "" for it until setRequiresNAI(true) is called.
     */
    public AuthRecord(IpassNwRecord nwRecord)
    {
        this.nwRecord = nwRecord;
        authMethod = NetworkUtil.getAccessType(nwRecord.getAuthMethod());
        // no providers or unique sids for these records
        providerPrefix = "";
        providerSuffix = "";
        authFormat = "";
        networkUSIDEnabled = false;
        iseelEnabled = false;
        passwordMode = nwRecord.getPasswordMode();
        themisProbe = false;
        themisUserProbe = false;
    }

    /**
     * Campus-style record: the account, format value and credential source decide whether
     * getAuthCreds builds a campus NAI and a separate outer NAI.
     */
    public AuthRecord(IpassNwRecord nwRecord, String authFormat, String account, PlainNaiFormat authFormatValue,
            CredentialNaiFormat credentialSource, String providerPrefix, String providerSuffix, boolean networkUSIDEnabled)
    {
        requiresNAI = true;
        this.nwRecord = nwRecord;
        authMethod = NetworkUtil.getAccessType(nwRecord.getAuthMethod());
        // Null prefix or suffix become "" so the NAI builder is never handed null for these parts.
        this.providerPrefix = providerPrefix == null ? "" : providerPrefix;
        this.providerSuffix = providerSuffix == null ? "" : providerSuffix;
        this.authFormat = authFormat;
        credentialInfo = new AuthRecordCredentials(account, authFormatValue, credentialSource);
        this.networkUSIDEnabled = networkUSIDEnabled;
        this.passwordMode = nwRecord.getPasswordMode();
        iseelEnabled = false;
        themisProbe = false;
        themisUserProbe = false;
    }
    
    /**
     * Only this constructor and the one without a network record can turn iSEEL on; in the others
     * iseelEnabled is always false, so canDoISEELAuth is false.
     */
    public AuthRecord(IpassNwRecord nwRecord, String authFormat, String providerPrefix, String providerSuffix, boolean networkUSIDEnabled, boolean themisProbe, boolean themisUserProbe)
    {
        requiresNAI = true;
        this.nwRecord = nwRecord;
        authMethod = NetworkUtil.getAccessType(nwRecord.getAuthMethod());
        this.providerPrefix = providerPrefix == null ? "" : providerPrefix;
        this.providerSuffix = providerSuffix == null ? "" : providerSuffix;
        this.authFormat = authFormat;
        this.networkUSIDEnabled = networkUSIDEnabled;
        iseelEnabled = nwRecord.isISEELEnabled();
        passwordMode = nwRecord.getPasswordMode();
        this.themisProbe = themisProbe;
        this.themisUserProbe = themisUserProbe;
    }

    /**
     * Creates a record without a network record.
     * 
     * @param isISEELEnabled
     * @param networkUSIDEnabled
     * @param authFormat
     * @param passwordMode
     */
    public AuthRecord(boolean isISEELEnabled, boolean networkUSIDEnabled, String authFormat,
            IpassNwRecord.EnumNwPasswordMode passwordMode)
    {
        // nwRecord is null here, so getDirId would throw and getAuthCreds logs the SSID as "".
        requiresNAI = true;
        nwRecord = null;
        authMethod = EnumAuthenticationMethod.Unknown;
        providerPrefix = "";
        providerSuffix = "";
        this.authFormat = authFormat;
        this.networkUSIDEnabled = networkUSIDEnabled;
        iseelEnabled = isISEELEnabled;
        this.passwordMode = passwordMode;
        // themisUserProbe is not set here and keeps its default of false.
        this.themisProbe = false;
    }
    
    
    /**
     * Builds the NAI with placeholder values in place of the credentials.
     * 
     * @param context appContext
     * @return default NAI string
     */
    private String buildDefaultNai(final Context context)
    {
        // Placeholder tokens stand in for real credentials, so the string depends only on the
        // record's setup; AuthRecordList compares these strings to spot duplicates.
        boolean isEaaSCustomer = canDoISEELAuth(context);
        boolean doDynamicPassword = passwordMode == IpassNwRecord.EnumNwPasswordMode.DynPwd;
        return buildNaiWithDefaults(context, isEaaSCustomer, doDynamicPassword, "##USID##", "##CUSTPREFIX##", "##USERNAME##", "##DOMAIN##", "##ISEELUNAME##");
    }
    
    /**
     * Build the NAI based on the 'record' credentials. At this point, we're headed
     * off to a campus network if we have an 'account' string.
     * 
     * @param context Context object
     * @param config Config object
     * @param uniqueSid unique session id for this session unique identifier
     * @param credentials users' credentials
     * @param iSEELEnabled is iSEEL enabled?
     * @param eccUsername ECC User Name
     * @param doDynamicPassword is this a dynamic pwd?
     * @return built NAI
     */
    private String buildNaiFromCredentials(final Context context, final Config config, final String uniqueSid, final Credentials credentials,
            boolean iSEELEnabled, String eccUsername, boolean doDynamicPassword)
    {
        String naiString = null;
        // A non-empty account means a campus network, whose NAI uses the record's own format value
        // and leaves the provider prefix and suffix empty.
        if (credentialInfo != null && !StringUtils.isNullOrEmpty(credentialInfo.account))
        {
            naiString = buildCampusNai(config, iSEELEnabled, doDynamicPassword, uniqueSid, credentials, eccUsername);
        }
        else
        {
            // Non-campus 802.1X NAIs also pass "" for the provider prefix and suffix, unlike the
            // non-802.1X path in getAuthCreds.
            naiString = buildNaiString(config, iSEELEnabled, doDynamicPassword, uniqueSid, credentials.getCustomerPrefix(), credentials.getUsername(),
                    credentials.getDomain(), eccUsername, "", ""); 
        }
        
        return naiString;
    }

    /**
     * Sets up the user authentication credentials (NAI) from the defined source, depending on the AuthRecord setup.
     * @param context
     * @param config
     * @param iSEELEnabled
     * @param doDynamicPassword
     * @param uniqueSid
     * @param credentials
     * @param eccUsername
     * @return the NAI, or null if there is no credential source
     */
    private String buildNaiFromDefinedSource(final Context context, final Config config, boolean iSEELEnabled, boolean doDynamicPassword, 
            final String uniqueSid, Credentials credentials, String eccUsername)
    {
        String naiString = null;
        // Returns null when there is no credential source, or when its type is neither
        // USER_SPECIFIED nor DEFINED_SOURCE; getAuthCreds then uses the inner NAI as the outer
        // NAI.
        if (credentialInfo != null && credentialInfo.credentialSource != null)
        {
            CredentialNaiFormat naf = credentialInfo.credentialSource;
            CredentialType credType = naf.getCredentialType();
            // client configured, take value
            if (credType == CredentialType.USER_SPECIFIED)
            {
                naiString = naf.getValue();
            }
            // pull from defined source
            else if (credType == CredentialType.DEFINED_SOURCE)
            {
                if (!StringUtils.isNullOrEmpty(credentialInfo.account))
                {
                    ConnectionLog.i("OM.AuthRecord", "account defined, must be campus network");
                    String customerPrefix = credentials.getCustomerPrefix();
                    naiString = naf.getNaiString(
                                config, iSEELEnabled, doDynamicPassword, uniqueSid, customerPrefix, credentials.getUsername(), credentials.getDomain(),
                                eccUsername, providerPrefix, providerSuffix, networkUSIDEnabled);
                }
                else
                {
                    naiString = buildNaiString(config, iSEELEnabled, doDynamicPassword, uniqueSid, credentials.getCustomerPrefix(), credentials.getUsername(),
                        credentials.getDomain(), eccUsername, providerPrefix, providerSuffix);   
                }
            }
        }
        return naiString;
    }
    
    /**
     * returns the NAI string(password is not included !!) built with this record's provider prefix and suffix
     * 
     * @param context context used to get the config
     * @param iSEELenabled is iSEEL enabled?
     * @param doDynamicPassword is this a dynamic pwd?
     * @param uniqueSessionId unique session id
     * @param customerPrefix customer prefix
     * @param username user name
     * @param domain domain
     * @param eccUserName ECC user name
     * @return string that is the nai.
     */
    private String buildNaiWithDefaults(final Context context, boolean iSEELenabled, boolean doDynamicPassword,
        String uniqueSessionId, String customerPrefix, String username, String domain, String eccUserName)
    {
        Config config = Config.getInstance(context);
        return buildNaiString(config, iSEELenabled, doDynamicPassword, uniqueSessionId, customerPrefix, username, domain, eccUserName, providerPrefix,
            providerSuffix);
        
    }

    /**
     * If we have an account string set, then we're headed off to a campus environment that uses the
     * authentication format value of this record.
     * 
     * @param config Config object
     * @param iSEELEnabled  is iSEEL enabled?
     * @param doDynamicPassword is this a dynamic pwd?
     * @param uniqueSid Unique session Id
     * @param credentials User credentials
     * @param eccUsername   ECC User name
     * @return The NAI string that is going to be used for this authentication attempt
     */
    private String buildCampusNai(Config config, boolean iSEELEnabled, boolean doDynamicPassword, 
            final String uniqueSid, Credentials credentials, String eccUsername)
    {
        // Callers reach this only when credentialInfo has a non-empty account; authFormatValue
        // must also be non-null or this throws.
        return credentialInfo.authFormatValue.getNaiString(
                    config, 
                    iSEELEnabled,
                    doDynamicPassword,
                    uniqueSid, 
                    credentials.getCustomerPrefix(),
                    credentials.getUsername(),
                    credentials.getDomain(),
                    eccUsername,
                    "",
                    "", 
                    networkUSIDEnabled);
    }

    
    /**
     * This method does the NAI string building.
     * @param config
     * @param iSEELEnabled
     * @param doDynamicPassword
     * @param uniqueSid
     * @param customerPrefix
     * @param username
     * @param domain
     * @param eccUserName
     * @param providerPrefix
     * @param providerSuffix
     * @return the complete NAI string, or an empty string if no NAI is required
     */
    private String buildNaiString(Config config, boolean iSEELEnabled, boolean doDynamicPassword, 
            final String uniqueSid, String customerPrefix, String username, String domain,
            String eccUserName, String providerPrefix, String providerSuffix)
    {
        String result = "";
        // Records that don't need an NAI always yield "", never null.
        if (requiresNAI)
        {
            NaiStringBuilder naiStrBuilder = new NaiStringBuilder();             
        
            // use this record's auth format, else the one from the credentials
            if (!authFormat.isEmpty())
            {
                naiStrBuilder.setAuthFormat(authFormat);
            }
            else
            {
                applyAuthFormat(naiStrBuilder);
            }
            naiStrBuilder.setNetworkUSIDEnabled(networkUSIDEnabled);        
            naiStrBuilder.setUniqueSID(uniqueSid);
            naiStrBuilder.setCustomerPrefix(customerPrefix);
            naiStrBuilder.setUserName(username);
            naiStrBuilder.setEccUserName(eccUserName);
            naiStrBuilder.setDomain(domain);
            naiStrBuilder.setProviderPrefix(providerPrefix);
            naiStrBuilder.setProviderSuffix(providerSuffix);
            naiStrBuilder.setiSEELEnabled(iSEELEnabled);
            naiStrBuilder.setDynPasswordAuthEnabled(doDynamicPassword);
            result = naiStrBuilder.naiString(config);
        }
        return result;
    }

    private void applyAuthFormat(NaiStringBuilder naiStrBuilder)
    {
        // Leaves the builder's own default format in place when there is no format value or it is
        // empty.
        if (credentialInfo != null && credentialInfo.authFormatValue != null)
        {
            String fmt =credentialInfo.authFormatValue.getValue();
            if (!StringUtils.isNullOrEmpty(fmt))
                naiStrBuilder.setAuthFormat(fmt);
            
        }
    }

    /**
     * Does the spap encryption.
     * 
     * @param challenge The challenge string
     * @param sessionId The session Id to use for the process
     * @param credentials The credentials
     * @param passwords Receives the encrypted user name and the encrypted password
     * @param userName The user name
     * @param password The password
     * @param encryptedName The encrypted name
     * @return True if the encryption was a success, else false.
     */
    private boolean encryptSpap(final String challenge, final String sessionId, final Credentials credentials, 
            ArrayList<StringBuilder> passwords, String userName, String password, String encryptedName)
    {
        // SPAPEncrypt reads the attributes by position, so this order must be kept.
        ArrayList<String> passwordAtt = new ArrayList<String>();
        passwordAtt.add(credentials.getUsername());
        passwordAtt.add(credentials.getPassword());
        passwordAtt.add(challenge);
        passwordAtt.add(sessionId);
        passwordAtt.add(userName);
        passwordAtt.add(password);
        passwordAtt.add(encryptedName);
        
        StringBuilder spapSUsername = new StringBuilder();
        StringBuilder spapPassword = new StringBuilder();
        
        // The two builders are filled in place: index 0 gets the encrypted user name and index 1
        // the encrypted password, as getAuthCreds expects.
        passwords.add(spapSUsername);
        passwords.add(spapPassword);
        boolean result = Boolean.valueOf(SpapEncryptHelper.SPAPEncrypt(passwordAtt, passwords));
        if (result)
        {
            ConnectionLog.i("", "SPAP encryption Success");
        }
        else
        {
            ConnectionLog.e("", "SPAP encryption Failure");
        }
        return result;
    }
    
    
    /**
     * Can the current configuration do ISEEl Authentication
     * 
     * @param context The context to use
     * @return True if iSEEL authentication can be performed, else false.
     */
    public boolean canDoISEELAuth(final Context context)
    {
        // Both the record's own flag and the global iSEEL setting must be on.
        return iseelEnabled && ISEELAccessHelper.getInstance(context).isISEELEnabled();
    }

    /**
     * getAuthCreds forms nai and password for all auth types
     * 
     * @param passwordGen to support password generation
     * @param context Context object
     * @param config Config object
     * @param userPrefs   User preferences
     * @param uniqueSid sid to use for this connection attempt
     * @param challenge Challenge string to use
     * @param sid   Id of the session to use
     * @param credentials user credentials information
     * @param map receives the PASSWORD, NAI and OUTER_NAI values
     * @param user user name passed to the SPAP encryption
     * @param pass password passed to the SPAP encryption
     * @param encPass encrypted name passed to the SPAP encryption
     * @return true if success in getting the credentails, else false.
     */
    public boolean getAuthCreds(DynamicPasswordGenerator passwordGen, final Context context, final Config config, final UserPreferences userPrefs, final String uniqueSid, 
             final String challenge, final String sid, 
            final Credentials credentials, Map<String, String> map, String user, String pass, String encPass)
    {
        return getAuthCreds(passwordGen, context, config, userPrefs, uniqueSid, challenge, sid, credentials, canDoISEELAuth(context), map, user, pass, encPass);
    }
    
    /**
     * getAuthCreds forms nai and password for all auth types
     * 
     * @param passwordGen password generator
     * @param context Context object
     * @param config Config object
     * @param userPrefs   User preferences
     * @param uniqueSid sid to use for this connection attempt
     * @param challenge Challenge string to use
     * @param sid   Id of the session to use
     * @param credentials user credentials information
     * @param isISEELEnabled True if ise is enabled in this scenario, else false.
     * @param map receives the PASSWORD, NAI and OUTER_NAI values
     * @param user user name passed to the SPAP encryption
     * @param pass password passed to the SPAP encryption
     * @param encPass encrypted name passed to the SPAP encryption
     * @return true if success in getting the credentails, else false.
     */
    public boolean getAuthCreds(DynamicPasswordGenerator passwordGen, final Context context, final Config config, final UserPreferences userPrefs, final String uniqueSid, 
            final String challenge, final String sid, final Credentials credentials, final boolean isISEELEnabled, Map<String, String> map, String user, String pass, String encPass)        
    {
        String eccUsername = null;
        boolean ret = false;
        String password = null;
        boolean doDynamicPassword = false;
        
        if (credentials != null)
        {
            String ssid = (nwRecord == null) ? "" : nwRecord.getSsid();
            ConnectionLog.i("OM.AuthRecord", "getAuthCreds for Network=", ssid, ", iSEELEnabled=", iseelEnabled, ", canDoISEELAuth=", isISEELEnabled,  ", PasswordMode=", passwordMode); 

            ret = true;
            // Dynamic password mode takes priority over iSEEL, so eccUsername stays null and no
            // SPAP encryption runs.
            if (passwordMode == IpassNwRecord.EnumNwPasswordMode.DynPwd)
            {
                password = getDynamicPassword(passwordGen, config, userPrefs, context, sid, challenge);
                
                doDynamicPassword = true;
                map.put("PASSWORD", password);
                ConnectionLog.i("OM.AuthRecord", "Dynamic password generated, client will do dynamic password authentication");
            }
            else
            {
                if (isISEELEnabled)
                {
                    ArrayList<StringBuilder> passwords = new ArrayList<>();
                    // The encrypted user name from SPAP is passed into the NAI builders as the ECC
                    // user name.
                    ret = encryptSpap(challenge, sid, credentials, passwords, user, pass, encPass);
                    if (ret)
                    {
                        // extract Encrypted User and Encrypted Passwords
                        eccUsername = passwords.get(0).toString();
                        password = passwords.get(1).toString();
                        map.put("PASSWORD", password);
                    }
                }
                else
                {
                    password = credentials.getPassword();
                	map.put("PASSWORD", password);
                }
            }
            if (ret)
            {
                String builtNai;
                // Only 802.1X records use the campus or credential-based paths; all other methods
                // apply this record's provider prefix and suffix.
                if (authMethod == EnumAuthenticationMethod.X8021)
                    builtNai = buildNaiFromCredentials(context, config, uniqueSid, credentials, isISEELEnabled, eccUsername, doDynamicPassword);
                else 
                    builtNai = buildNaiString(config, isISEELEnabled, doDynamicPassword, uniqueSid, credentials.getCustomerPrefix(), credentials.getUsername(),
                    credentials.getDomain(), eccUsername, providerPrefix, providerSuffix);   
                
                map.put("NAI", builtNai);
                String builtOuterNai = buildNaiFromDefinedSource(context, config, isISEELEnabled, doDynamicPassword, uniqueSid, credentials, eccUsername);
                // The outer NAI falls back to the inner NAI when no defined source produced one.
                if (builtOuterNai != null)
                    map.put("OUTER_NAI", builtOuterNai);
                else
                    map.put("OUTER_NAI", builtNai);  // default outernai is same as NAI
            }
            else {
                ConnectionLog.i("OM.AuthRecord", "Failed to form NAI");
            }            
         }
         else {
             ConnectionLog.i("OM.AuthRecord", "No credentials to form NAI");
         }
         
         return ret;
    }
   
    public EnumAuthenticationMethod getAuthMethod()
    {
        return authMethod;
    }
    
    public String getDirId()
    {
        // Throws when the record was built without a network record.
        return nwRecord.getDirectoryId();
    }
   
    
    public String getDynamicPassword(DynamicPasswordGenerator passwordGen, Config config, UserPreferences userPrefs, 
            Context context, String sid, String challenge)
    {
        String password;
        String acaSecret = userPrefs.getAcaSecret();
        String userAuthToken = userPrefs.getAcaUserAuthToken();
        AcaDynamicPasswordJni.PLATFORM_IDENTIFIER eANDROID = AcaDynamicPasswordJni.PLATFORM_IDENTIFIER.eANDROID;
        String customer = UserPreferences.getInstance(context).getSessionIdentifierPrefix();
        // Customer prefix "1M" selects the OTP generator; every other prefix gets the dynamic
        // password generator.
        if(!StringUtils.isNullOrEmpty(customer) && customer.equals("1M")) 
        {
            password = passwordGen.getOTPPassword(userAuthToken, acaSecret, eANDROID.getValue(), sid, challenge);
            if(Config.getInstance(context).isBetaCustomer())
                ConnectionLog.i("OM.AuthRecord", "otp password generated");
        }
        else
        {
            password = passwordGen.getDynamicPassword(userAuthToken, acaSecret, eANDROID.getValue(), sid, challenge);
            if(config.isBetaCustomer())
                ConnectionLog.i("OM.AuthRecord", "dynamic password generated");
        }
        
        return password;
    }
    
    public boolean getNetworkUSIDEnabled()
    {
        return networkUSIDEnabled;
    }

    public IpassNwRecord.EnumNwPasswordMode getNwPasswordMode()
    {
        return passwordMode;
    }
    
    public IpassNwRecord getNwRecord()
    {
        return nwRecord;
    }
    
    /**
     * 
     * @return true if record is enabled, otherwise false
     */
    public boolean isEnabled()
    {
        return enabled;
    }
    
    public boolean  isThemisProbe(){
    	return themisProbe;
    }
    
    public boolean isThemisUserProbe(){
    	return themisUserProbe;
    }
    
    public void setAuthMethod(EnumAuthenticationMethod authMethod)
    {
        this.authMethod = authMethod;
    }

    /**
     * Despite the name, this sets the auth format string, not the method.
     */
    public void setAuthMethod(String authFormat)
    {
        this.authFormat = authFormat;
    }
    
    /**
     * 
     * @param enabled true to mark record as enabled, otherwise false.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    public void setNetworkUSIDEnabled(boolean networkUSIDEnabled)
    {
        this.networkUSIDEnabled = networkUSIDEnabled;
    }
    
    public void setRequiresNAI(boolean val)
    {
        requiresNAI = val;
    }
    
    public void setThemisProbe(boolean val){
    	themisProbe = val;
    }
    
    public void setThemisUserProbe(boolean val){
    	themisUserProbe = val;
    }
    
    
    public String toString(final Context context)
    {
       // Also serves as the duplicate key in AuthRecordList, so changes here change which records
       // count as duplicates.
       return authMethod.name() + "-" + "\"" + buildDefaultNai(context) + "\""; 
    }
        
    /**
     * Encapsulates the credentials and information used to form the NAI at login time for a specific record
     *
     */
    private static class AuthRecordCredentials
    {
        private String account ;
        private PlainNaiFormat authFormatValue;
        private CredentialNaiFormat credentialSource;
        
        AuthRecordCredentials(String account, PlainNaiFormat authFormatValue, CredentialNaiFormat credentialSource)
        {
            this.account = account;
            this.authFormatValue = authFormatValue;
            this.credentialSource = credentialSource;
        }
    }
}
