package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.sollevel.constants.EnumCredentialType;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.util.Iterator;
import java.util.Locale;

/**
 * 
 * Keeps user preferences such as user name, password, clientid etc All
 * persistent preferences should be placed here
 */
public class UserPreferences
{
    private static final String LOG_TAG = "OM.UserPref";
    private static String sessionIdPrefixKey = "SessionIdentifierPrefix";
    private static SharedPreferences preferences;
    private static Context context;
    private static UserPreferences instance = null;
    private UserOptionStore  credentialStore;
    private int minimumRankingThreshold = 0;
    private String vpnHostName;

    /**
     * private constructor which enforced singleton
     */
    private UserPreferences()
    {
        // The static context must already be set by getInstance before this runs, since the
        // default preferences are read from it.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        credentialStore = UserOptionStore.getInstance(context);
        // These reads discard their results and change no stored value.
        preferences.getBoolean("debugging", false);
        preferences.getBoolean("test_profile", false);

        // Auto connect can be one of the 3 values: 0 - false, 1 - true, 2 - not set.
        // If auto_connect_new is not set, copy the value of auto_connect (deprecated
        // boolean) into it.
        if(!preferences.contains("auto_connect_new"))
        {
            Editor editor = preferences.edit();
            int autoConnect = 2;
            if(preferences.contains("auto_connect"))
                autoConnect = preferences.getBoolean("auto_connect", false) ? 1 : 0;
            editor.putInt("auto_connect_new", autoConnect);
            // commit writes synchronously, so the migrated value is on disk before the constructor
            // returns.
            editor.commit();
        }
        // Read once at construction; later changes to themis_min_threshold_ps are not seen by this
        // instance.
        minimumRankingThreshold = preferences.getInt("themis_min_threshold_ps", 0);
        preferences.getInt("vpn_mode", 1);
        // Cached here so getVpnHostName can fill it from the VPN configuration when it is empty.
        vpnHostName = preferences.getString("vpn_location", "");
        preferences.getBoolean("vpn_app_permission", false);
    }

    /**
     * Reads the limit as a float, falling back to an int read when the stored value has that type;
     * any further failure leaves the default of 4.
     */
    private float readMdsUsageLimit()
    {
        float val = (float)4;
        try
        {
            val =  preferences.getFloat("mds_usage_limit", val);
        }
        catch(ClassCastException e)
        {
            Logger.e(LOG_TAG, e.getMessage());
            try
            {
                // An int stored under this key makes getFloat throw ClassCastException, so it is
                // read again as an int and widened.
                val = preferences.getInt("mds_usage_limit", 4);
            }
            catch(Exception ex)
            {
                Logger.e(LOG_TAG, ex.getMessage());
            }
        }
        return val;
    }

    /**
     * Singleton instance of shared UserPreferences
     * @param ctx - application context
     * 
     * @return instance of UserPreferences
     */
    public synchronized static UserPreferences getInstance(Context ctx)
    {
        // The context is replaced on every call, even when it is null, while the instance is only
        // created once with a non-null context.
        context = ctx;
        // A null context with no instance yet returns null.
        if (ctx != null)
            if (instance == null)
            {
                instance = new UserPreferences();
            }
        return instance;
    }

    /**
     * @return clientID timestamp. If this is not set, the current time is stored and returned
     */
    public String getClientIDTimestamp()
    {
        // The literal string "null" marks an unset timestamp; resetClientIDTimestamp stores the
        // same value.
        String CTIME = preferences.getString("timestamp", "null");
        if(CTIME.equals("null"))
        {
            CTIME = String.valueOf(System.currentTimeMillis());
        }
        // Writes back on every call, so the first read fixes the generated time for later calls.
        setClientIDTimestamp(CTIME);
        return CTIME;
    }

    String getStoredDomain()
    {
        return preferences.getString("domain", "");
    }
    
    /**
     * Anything missing, empty or unrecognised is treated as MANUAL_ASSIGNED; only UserSelected is
     * matched case-sensitively.
     */
    public EnumCredentialType getCredType()
    {
        EnumCredentialType result = EnumCredentialType.MANUAL_ASSIGNED;
        String type = preferences.getString("CRED_TYPE", null);
        if(!StringUtils.isNullOrEmpty(type))
        {
            if(type.equalsIgnoreCase("AutoAssigned"))
                result = EnumCredentialType.AUTO_ASSIGNED;
            else if(type.equalsIgnoreCase("ACAMigrated"))
                result = EnumCredentialType.ACA_MIGRATED;
            else if (type.equals("UserSelected"))
                result = EnumCredentialType.MANUAL_ASSIGNED;
        }
        return result;
        
    }
    public boolean isAutoAssignedCredentials()
    {
        EnumCredentialType type = getCredType();
        return (type == EnumCredentialType.AUTO_ASSIGNED || type == EnumCredentialType.ACA_MIGRATED) ;
    }
    
    /**
     * Dynamic password auth needs an auto-assigned or migrated credential type plus both a
     * non-empty token and secret.
     */
    public boolean canDoDynamicPasswordAuth()
    {
        boolean result = isAutoAssignedCredentials();
        
        if(result)
        {
            String userAuthToken = getAcaUserAuthToken();
            String secret = getAcaSecret();
            result =  (!StringUtils.isNullOrEmpty(userAuthToken) && !StringUtils.isNullOrEmpty(secret));
        }
        return result;
    }
    
    public String getAcaSecret()
    {
        return credentialStore.getAcaSecret();
    }
    
    public String getAcaUserAuthToken()
    {
        return credentialStore.getACAUserAuthToken();
    }
    
    public boolean isAutoconnect()
    {
        // 0 is false, 1 is true and 2 (also the default) is unset, so only 1 counts as enabled.
        return preferences.getInt("auto_connect_new", 2) == 1;
    }

    public boolean autoConnectPrefExists()
    {
        // Any stored value other than 2 means the user has made a choice.
        return preferences.getInt("auto_connect_new", 2) != 2;
    }

    /**
     * @return whether the password should be remembered
     */
    public boolean getRememberpwd()
    {
        AccountsConfigParser accounts = Config.getInstance(context).getAccounts();
        if (accounts.allowEditCache())
        {
            return preferences.getBoolean("savepwd", false);
        }
        
        return false;
        
    }
    
    /**
     * @return an editor for the preferences
     */
    public Editor getEditor()
    {
        return preferences.edit();
    }

    /**
     * Defaults to "4"
     * @return Mds Usage limit
     */
    public float getMdsUsageLimit()
    {
        return readMdsUsageLimit();
    }

    /**
     * @return Mds Usage limit in bytes
     */
    public long getMdsUsageLimitBytes()
    {
        // The limit is multiplied by the unit and truncated, so 4 with the default unit of 1024^3
        // gives 4294967296 bytes.
        return (long) (getMdsUsageLimit() * getMdsUsageUnit());
    }

    /**
     * @return warn user before they hit the usage limit
     */
    public boolean isMdsUsageWarningEnabled()
    {
        return preferences.getBoolean("mds_usage_warning", false);
    }

    /**
     * @return Mds Usage limit units
     */
    public long getMdsUsageUnit()
    {
        // The default is 1073741824, one GiB, which fits in int before widening to long.
        return preferences.getLong("mds_usage_unit", 1024 * 1024 * 1024);
    }

    /**
     * Defaults to 1
     * @return Mds Usage start date
     */
    public int getMdsUsageStartDate()
    {
        return preferences.getInt("usage_start_date", 1);
    }


    /**
     * @return the username
     */
    public String getUserName()
    {
        AccountsConfigParser accounts = Config.getInstance(context).getAccounts();
        // When editing the user name is not allowed, the value configured for the account always
        // wins over the stored one.
        if (accounts.allowModifyUsername())
        {
            return preferences.getString("username", "");            
        }
        else
        {
            return accounts.usernameDefaultValue();
        }
    }

    /**
     * @return the temporary username
     */
    public String getUnverifiedUserName()
    {
        return preferences.getString("temp_username", "");
    }


    /**
     * @return user pin
     */

    public String getPin()
    {
        return preferences.getString("pin", "");
    }

    public String getUnverifiedPrefix()
    {
        return preferences.getString("temp_prefix", "");
    }

    /**
     * Get the prefix. If modifying the prefix is not allowed, or no prefix is
     * stored, the customer auth prefix is returned.
     * @return the prefix
     */
    public String getPrefix()
    {
        // Falls back to the customer auth prefix; when changing the prefix is not allowed, a
        // stored prefix is also wiped as a side effect.
        AccountsConfigParser accounts = Config.getInstance(context).getAccounts();
        String manualPrefix = preferences.getString("prefix", "");
        String defaultPrefix = Config.getInstance(context).getCustomerAuthPrefix();
        if (!accounts.allowModifyPrefix())
        {
            if (!StringUtils.isNullOrEmpty(manualPrefix))
            {
                // Remove the saved prefix
                Logger.i(LOG_TAG, manualPrefix + "prefix cleared");
                clearPrefix();
            }
            manualPrefix = defaultPrefix;
        }
        else if(StringUtils.isNullOrEmpty(manualPrefix))
            manualPrefix = defaultPrefix;
        return manualPrefix;
    }

    /**
     * @return the temporary domain
     */
    public String getUnverifieddomain()
    {
        return preferences.getString("temp_domain", "");
    }

    /**
     * Returns stored domain. If none exists, returns the first domain return Domain
     */
    public String getDomain()
    {
        // Has side effects: a stored domain that fails the checks below is cleared before the
        // default is returned.
        AccountsConfigParser accounts = Config.getInstance(context).getAccounts();

        // if for some reason accounts.xml says we should not show a domain list
        // return the default
        if (!accounts.showDomain())
        {
            // Assumes the domain list has at least one entry whenever the domain list is hidden.
            return accounts.getDomainList().get(0);
        }

        // get stored domain it could be ""
        String storedDomain = getStoredDomain();

        boolean fRet = false;

        // if you are allowed to modify domain
        if (accounts.allowModifyDomain())
        {
            // stored domain is > 0, return it;
            if(accounts.getDomainList().size() < 1 || !StringUtils.isNullOrEmpty(storedDomain))
            {
                return storedDomain;
            }
        } else
        // you are not allowed to modify domain
        {
            // if stored domain in the list of valid domains, return the domain;
            if (accounts.getDomainList().size() > 1)
            {
                Iterator<String> itr = accounts.getDomainList().iterator();
                while (itr.hasNext())
                {
                    if (storedDomain.compareToIgnoreCase(itr
                            .next()) == 0)
                    {
                        fRet = true;
                        break;
                    }
                }

                if (fRet != false)
                    return storedDomain;
            }
            // if the domain list is empty, or it is of size 1 and the currently
            // stored domain is the same;
            else if ( accounts.getDomainList().size() != 1
                    || storedDomain.compareToIgnoreCase(accounts
                            .getDomainList().get(0)) == 0)
                // return stored domain
                return storedDomain;
        }

        // clear domain if above options failed (this will set stored domain to
        // "")
        clearDomain();

        // return the default domain
        return accounts.getDomainList().get(0);
    }

    /**
     * @return the Email
     */
    public String getEmail()
    {
        return preferences.getString("email", "");
    }

    /**
     * @return Email Address used for account activation.
     */
    public String getActivationEmail()
    {
        return preferences.getString("ACTIVATION_EMAIL", "");
    }


    /**
     * @return password for user
     */
    public String getPassword()
    {
        AccountsConfigParser accounts = Config.getInstance(context).getAccounts();
        if (accounts.allowModifyPassword())
        {
            // The credential store takes priority; the plain preference is used only when the
            // store returns null.
            String pass = credentialStore.getPassword();
            if (pass != null)
            {
                return pass;
            }
            else
            {
                return preferences.getString("passwd", "");
            }
        }
        else
        {
            //return password from accounts.
            return accounts.passwordDefaultValue();
        }
    }

    /**
     * Clears the password 
     */
    public void clearPassword()
    {
        // Has no effect when modifying the password is not allowed, because setPassword then
        // writes nothing.
        setPassword("");
    }
    
    /**
     * @return the unverified password
     */
    public String getUnverifiedPassword()
    {
        AccountsConfigParser accounts = Config.getInstance(context).getAccounts();
        if (accounts.allowModifyPassword())
        {
            String pass =  credentialStore.getUnverifiedPassword();
            if(pass != null)
            {
                return pass;
            }
            else
            {
                return preferences.getString("temp_passwd", "");
            }
        }
        else
        {
            //return password from accounts.
            return accounts.passwordDefaultValue();
        }
    }
    
    public boolean areCredentialsSaved()
    {
        // Defaults to true when the key has never been written.
        return preferences.getBoolean("cred_state", true);
    }   
        

    
    /**
     * Sets the pin
     * 
     * @param pin
     */
    public void setPin(String pin)
    {
        Editor editor = getEditor();
        editor.putString("pin", pin);
        editor.commit();
    }

    /**
     * Clears the domain
     */
    public void clearDomain()
    {
        Editor editor = getEditor();
        editor.putString("domain", "");
        editor.commit();
    }

    /**
     * Clears the prefix
     */
    public void clearPrefix()
    {
        Editor editor = getEditor();
        editor.putString("prefix", "");
        editor.commit();
    }


    /**
     * Reset the clientID creation timestamp
     */
    public void resetClientIDTimestamp()
    {
        setClientIDTimestamp("null");
    }

    /**
     * Sets the clientID timestamp
     * 
     * @param timestamp
     */
    public void setClientIDTimestamp(String timestamp)
    {
        Editor editor = getEditor();
        editor.putString("timestamp", timestamp);
        editor.commit();
    }

    /**
     * sets the auto connect preference
     * 
     * @param autoConnect
     */
    public void setAutoconnect(boolean autoConnect)
    {
        Editor editor = getEditor();
        editor.putInt("auto_connect_new", autoConnect ? 1 : 0);
        editor.commit();                
    }

    public void removeAutoconnectPref()
    {
        Editor editor = preferences.edit();
        editor.putInt("auto_connect_new", 2);
        editor.commit(); 
    }

    /**
     * sets the prefix, username, domain and the remember password flag
     */
    public void setCredentials(String prefix, String userName, String domain, boolean savepwd)
    {
        Editor editor = getEditor();
        editor.putString("prefix", prefix);
        editor.putString("username", userName);
        editor.putString("domain", domain);
        editor.putBoolean("savepwd", savepwd);
        editor.commit();
    }
    
    
    public void setDynamicCredData(String type, String email, String secret, String userAuthToken)
    {
        Editor editor = getEditor();
        editor.putString("CRED_TYPE", type);
        editor.putString("ACTIVATION_EMAIL", email);
        editor.commit();
        
        // The secret and token are stored only as a pair; if either is empty the old values
        // remain, while the type and email are always overwritten.
        if(!StringUtils.isNullOrEmpty(secret) && !StringUtils.isNullOrEmpty(userAuthToken))
        {
            credentialStore.setACASecret(secret);
            credentialStore.setACAUserAuthToken(userAuthToken);
        }
    }
    
    /**
     * @param password
     */
    public void setPassword(String password)
    {
        // A password is stored only when the accounts configuration allows editing it; otherwise
        // the call is silently dropped.
        if(Config.getInstance(context).getAccounts().allowModifyPassword())
        {
            credentialStore.setPassword(password);
        }        
    }

    /**
     * sets the boolean for using blacklist database A
     * @param dbA
     */
    public void setUsingBlacklistDbA(boolean dbA)
    {
        Editor editor = getEditor();
        editor.putBoolean("using blnwrk_a.db", dbA);
        editor.commit();
    }


    /**
     * @return whether blacklist database A is in use
     */
    public boolean isUsingBlacklistDbA()
    {
        return preferences.getBoolean("using blnwrk_a.db", true);
    }

    /**
     * Returns a boolean representing whether or not to use wifi file A or B
     * @return
     */
    public boolean isUsingWifiA()
    {
        return preferences.getBoolean("using wifi_a.db", true);
    }

    /**
     * Gets the users profile ID
     * @return
     */
    public String getProfileID()
    {
        return preferences.getString("profile_id", "");
    }

    /**
     * Credential values are reported only as empty or not empty, and the user name goes through
     * the log filter first.
     */
    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append("### UserPref\n");
        str.append("getClientID=");
        str.append(ApplicationPrefs.getInstance(context).getClientID());
        str.append("\ngetPrefix=");
        str.append(getPrefix());
        str.append("\ngetUsername=");
        str.append(CoreUtil.getLogFilteredString(StringUtils.null2Empty(getUserName()), 2));
        str.append("\ngetDomain=");
        str.append(getDomain());
        str.append("\ngetPassword=");
        str.append(getPassword().length() > 0 ? "not empty" : "empty");
        str.append("\ngetRememberpwd=");
        str.append(getRememberpwd());
        str.append("\ngetprofileID=");
        str.append(getProfileID());
        str.append("\ngetPin=");
        str.append(StringUtils.isNullOrEmpty(getPin()) ? "empty" : "not empty");
        str.append("\n");
        return str.toString();
    }

    /**
     * auth_check_result saves the result of the most recent auth check.
     * @return
     */
    public String getAuthCheckResult()
    {
        return preferences.getString("auth_check_result", "");
    }

    /**
     * Saves the result of the most recent auth check.
     * @param str auth_check_result
     */
    public void setAuthCheckResult(String str)
    {
        Editor editor = getEditor();
        editor.putString("auth_check_result", str);
        editor.commit();
    }

    /**
     * @return the auth check result from the previous auth check.
     */
    public String getPreviousAuthCheck()
    {
        return preferences.getString("previous_auth_check_result", "");
    }

    /**
     * @param str the auth check result for the previous auth check.
     */
    public void setPreviousAuthCheck(String str)
    {
        Editor editor = getEditor();
        editor.putString("previous_auth_check_result", str);
        editor.commit();
    }

    /**
     * @return Full NAI of the previous auth check.
     */
    public String getPreviousNAIForAuthCheck()
    {
        return preferences.getString("previous_auth_check_NAI", "");
    }

    public void setPreviousNAIForAuthCheck(String str)
    {
        Editor editor = getEditor();
        editor.putString("previous_auth_check_NAI", str);
        editor.commit();
    }

    public long getProbeDialerCounter()
    {
        return preferences.getLong("probe_dialer_counter", 0);
    }

    public void setProbeDialerCounter(long cnt)
    {
        Editor editor = getEditor();
        editor.putLong("probe_dialer_counter", cnt);
        editor.commit();
    }

    public String getSessionIdentifierPrefix()
    {
        return preferences.getString(sessionIdPrefixKey, "");
    }

    public void setSessionIdentifierPrefix(String newPrefix)
    {
        Editor editor = getEditor();
        editor.putString(sessionIdPrefixKey,newPrefix);
        editor.commit();
    }
    
    /**
     * Clear out the preferences
     */
    public void clearPrefs()
    {
        // Each getEditor call returns a separate editor, so the clear and the commit are chained on
        // the same one.
        getEditor().clear().commit();
    }
    
    /**
     * Clear out the user credential data from prefs
     */
    public void clearUserCredData()
    {
        Editor editor = getEditor();
        editor.remove("hashValue");
        editor.remove("counterValue");
        editor.commit();
    }

    /*
     * Get the minimum ranking threshold.
     */
    public int getMinimumRankingThreshold()
    {
        return minimumRankingThreshold;
    }
    
    public String getVpnHostName()
    {
       // An empty host name is replaced from the VPN configuration's default and kept in memory,
       // but not written back.
       if (StringUtils.isNullOrEmpty(vpnHostName))
       {
         VpnConfiguration vpnConfiguraton = Config.getInstance(context).getVpnConfig();
         if (vpnConfiguraton != null)
         {
             // if the vpnHostName is not explicitly set by user
             vpnHostName = vpnConfiguraton.getDefaultHostName();
         }
       }

       return vpnHostName;
    }
    
    public void setVpnHostName(String hostName)
    {
        // Lowercased with a fixed locale so stored names do not change with the device language; a
        // null argument throws.
        vpnHostName = hostName.toLowerCase(Locale.ENGLISH);
        Editor editor = preferences.edit();
        editor.putString("vpn_location", vpnHostName);
        editor.commit();
    }

    public boolean isISEELKeysValid()
    {
        return preferences.getBoolean("iseel_keys_valid", false);
    }
    
    public void setISEELKeysValid(boolean status)
    {
        Editor editor = getEditor();
        editor.putBoolean("iseel_keys_valid", status);
        editor.commit();
    }
}
