package com.sollevel.conn;

import android.content.Context;

import com.fendatro.smartconnect.profile.ProfileCredentials;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.util.StringUtils;

/*
   This class provides authentication credentials from the profile or from local preferences.
   The profile is used when one was given.
*/
class CredentialsProvider
{
    /**
     * Exactly one source is set: profile when given, otherwise store; the getters rely on that.
     */
    private ProfileCredentials profile;
    private UserPreferences store;
    private Context context;

    CredentialsProvider(Context c)
    {
        context = c;
        store = UserPreferences.getInstance(c);
        profile = null;
    }

    CredentialsProvider(Context c,ProfileCredentials p)
    {
        context = c;
        store = null;
        profile = p;
    }

    String getDomain() {
        return profile != null
            ? profile.getDomain()
            : store.getDomain();
    }

    String getPassword(boolean removeOnExit) {
        if (profile != null)
            return profile.getPassword();
        else {
            // Read before clearing, so this call still returns the password even when it is not
            // remembered.
            String password = store.getPassword();
            if (removeOnExit && store.getRememberpwd() == false)
                store.clearPassword();
            return password;
        }
    }

    String getPrefix() {
        if (profile != null)
            return profile.getPrefix();
        else {
            String prefix = store.getPrefix();
            // An empty stored prefix falls back to the customer prefix from Config; the profile
            // prefix gets no such fallback.
            if (StringUtils.isNullOrEmpty(prefix)) {
                prefix = Config.getInstance(context).getCustomerAuthPrefix();
            }
            return prefix;

        }
    }

    String getUserName() {
        return profile != null
            ? profile.getUserName()
            : store.getUserName();
    }

    /**
     * getCredentials returns prefix, user name, password and domain.
     * When removeOnExit is set and the password is not remembered, the stored password is cleared
     * after it is read.
     * @param removeOnExit whether to clear a password that is not remembered
     * @return the credentials, flagged as coming from a profile or not
     */
    public Credentials getCredentials(boolean removeOnExit)
    {
        // The last flag tells callers whether the credentials came from a profile.
        if(profile != null)
            return new Credentials(getPrefix(),getUserName(),getPassword(removeOnExit),getDomain(), true);
        else
            return new Credentials(getPrefix(),getUserName(),getPassword(removeOnExit),getDomain(), false);
    }
    /**
     * Returns the auto connect setting
     * @return - boolean - auto connect value (true/false)
     */
    public boolean isAutoConnectEnabled()
    {
        return Config.getInstance(context).isAutoConnect();
    }


}
