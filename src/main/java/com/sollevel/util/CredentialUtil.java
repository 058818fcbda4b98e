package com.sollevel.util;

import android.content.Context;

import com.sollevel.conn.Credentials;
import com.sollevel.data.AccountsConfigParser;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;

public class CredentialUtil 
{
    /*
     *  Checks if the username and password are present together with a domain, a prefix,
     *  or, when no domain is configured, a domain inside the username.
     */
    private static boolean hasCredentials(Context context, String username, String password, String domain, String prefix) {
        AccountsConfigParser accountsConfig = Config.getInstance(context).getAccounts();
                
        boolean hasUserName     = !StringUtils.isNullOrEmpty(username);
        boolean hasPasswd       = !StringUtils.isNullOrEmpty(password);
        boolean hasDomain       = !StringUtils.isNullOrEmpty(domain);
        boolean hasPrefix       = !StringUtils.isNullOrEmpty(prefix);
        boolean hasDomainInUserName = false;
        
        // When a domain is configured, a domain inside the username does not count; a separate
        // domain or prefix is then required.
        if (!accountsConfig.isDomainConfigured()) {
            // If domain is not configured, domain in username is checked.
            hasDomainInUserName = hasUserName && isDomainPresent(username);
        }

        // The first username check repeats hasUserName and does not change the result.
        return (!StringUtils.isNullOrEmpty(username) && (hasUserName && hasPasswd && (hasDomainInUserName || hasDomain || hasPrefix)));
    }
    
    /** 
     * Looks in the app config and user prefs to determine whether essential
     * login credentials have been setup
     * @return true, if valid credentials appear to be present.  Returns false otherwise. Only performs a minimum
     * amount of validation needed determined at the time of a particular function call.
     */
    public static boolean areCredentialsSet(Context context) {
        UserPreferences userPrefs = UserPreferences.getInstance(context);
        return hasCredentials(context, userPrefs.getUserName(), userPrefs.getPassword(), userPrefs.getDomain(), userPrefs.getPrefix() );
    }
    
    /** 
     * Looks in the app config and the given credentials to determine whether essential
     * login credentials have been setup
     * @return true, if valid credentials appear to be present.  Returns false otherwise. Only performs a minimum
     * amount of validation needed determined at the time of a particular function call.
     */
    public static boolean areCredentialsSet(Context context, Credentials credentials) {
        // A null credentials object counts as not set rather than raising an exception.
        if (credentials == null)
        {
            return false;
        }
        return hasCredentials(context, credentials.getUsername(), credentials.getPassword(), credentials.getDomain(), credentials.getCustomerPrefix());
    }
    
    /**
     * Returns the configured auth format that should be used when performing client 
     * based authentication 
     * @param context
     * @return The authentication format
     */
    public static String getAuthFormat(Context context) {
        return Config.getInstance(context).getAccounts().getAuthFormat();
    }
    
    /**
     * Returns a formatted Network Access Identifer (NAI) currently set in
     * the UserPreferences. Returns an empty string if no user name is set in UserPreferences
     * @return The formatted NAI
     */
    @SuppressWarnings("unused")
    public static String getFormattedNai(Context context) {
        UserPreferences userPrefs = UserPreferences.getInstance(context);
        AccountsConfigParser accountsConfig = Config.getInstance(context).getAccounts();
        
        NaiStringBuilder nai = new NaiStringBuilder();
        nai.setAuthFormat(accountsConfig.getAuthFormat());
        
        //Check if prefix is present
        if(!StringUtils.isNullOrEmpty(userPrefs.getPrefix())) {
            nai.setCustomerPrefix(userPrefs.getPrefix());
        }

        //Check if username is present
        if(!StringUtils.isNullOrEmpty(userPrefs.getUserName())) {
            nai.setUserName(userPrefs.getUserName());
        }
        
        // check if domain is present
        if(!StringUtils.isNullOrEmpty(userPrefs.getDomain()))
        {
            nai.setDomain(userPrefs.getDomain());
        }   
        String toRet="";
        // Build the NAI only when a username is present
        if(!StringUtils.isNullOrEmpty(userPrefs.getUserName())) {
            toRet = nai.naiString(Config.getInstance(context));
        }
    
        // Removing the trailing '@' its present in the toRet
        if( toRet.endsWith("@") ) {
            StringBuffer sb = new StringBuffer(toRet);
            sb.deleteCharAt(sb.length()-1);
            toRet = sb.toString();
    }
        return toRet;
    }
    
    /**
     * Return the NAI prefix for authentication.
     * @param context
     * @return The NAI prefix for authentication
     */
    public static String getPrefix(Context context) {
        // The user's prefix takes priority; the configured customer prefix is used only when it is
        // empty.
        String prefix = UserPreferences.getInstance(context).getPrefix();
        if (StringUtils.isNullOrEmpty(prefix)) {
            prefix = Config.getInstance(context).getCustomerAuthPrefix();
        }
        return prefix;
    }
    
    /**
     * Returns a formatted Network Access Identifer (NAI) from the unverified values
     * in the UserPreferences. Returns an empty string if no unverified user name is set
     * @return The formatted NAI
     */
    @SuppressWarnings("unused")
    public static String getUnverifiedNai(Context context) {
        UserPreferences userPrefs = UserPreferences.getInstance(context);
        AccountsConfigParser accountsConfig = Config.getInstance(context).getAccounts();

        NaiStringBuilder nai = new NaiStringBuilder();
        nai.setAuthFormat(accountsConfig.getAuthFormat());

        //Check if prefix is present
        if(!StringUtils.isNullOrEmpty(userPrefs.getUnverifiedPrefix())) {
            nai.setCustomerPrefix(userPrefs.getUnverifiedPrefix());
        }

        // check if username is present
        if(!StringUtils.isNullOrEmpty(userPrefs.getUnverifiedUserName())) {
            nai.setUserName(userPrefs.getUnverifiedUserName());
        }

        // check if domain is present
        if(!StringUtils.isNullOrEmpty(userPrefs.getUnverifieddomain())) {
            nai.setDomain(userPrefs.getUnverifieddomain());
        }

        String toRet="";
        // Build the NAI only when a username is present
        if(!StringUtils.isNullOrEmpty(userPrefs.getUnverifiedUserName())) {
            toRet = nai.naiString(Config.getInstance(context));
        }

        // Removing the trailing '@' its present in the toRet
        if( toRet.endsWith("@") ) {
            StringBuffer sb = new StringBuffer(toRet);
            sb.deleteCharAt(sb.length()-1);
            toRet = sb.toString();
        }
        return toRet;
    }

    /**
     * Tests if domain name is configured.
     * @param config
     * @return true if domain name is configured, otherwise, false.
     */
    public static boolean isDomainConfigured(Config config) {
        AccountsConfigParser accountsConfig = config.getAccounts();
        return accountsConfig.isDomainConfigured();
    }
    
    /**
     * Tests if either domain name or customer prefix is set
     * @param context
     * @return true, if either user's domain or prefix is set up
     */
    public static boolean isDomainOrPrefixSet(Context context) {
        String domain = UserPreferences.getInstance(context).getDomain();
        // getPrefix is called twice; a prefix that holds "@" is already non-empty, so the second
        // test decides the result.
        if (!StringUtils.isNullOrEmpty(domain) ||
            isDomainPresent(getPrefix(context))  ||
            !StringUtils.isNullOrEmpty(getPrefix(context)) ) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks if domain is present in username
     * @param username
     * @return true if domain is present in username, otherwise, false.
     */
    public static boolean isDomainPresent(String username) {
        String [] userNameInfo = username.split("@");
        if (userNameInfo != null && userNameInfo.length > 1 && userNameInfo[1].length() > 0) {
            // if domain is provided in the username like '@domain'
            return true;
        } else {
            return false;
        }
    }

}
