package com.sollevel.update;

import android.content.Context;

import app.event.EventCenter;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.PreferenceProfileProvider;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.PolicyFileName;
import com.sollevel.data.PreferenceProfile;
import com.sollevel.data.PreferenceProfilesParser;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Loads the preference profiles for smartconnect from XML and keeps track of the active one.
 * */
public class PreferenceProfileManager implements
        PreferenceProfileProvider, PreferenceProfilesParser.PreferenceProfilesListener {

    private Context context;
    private Config config;
    private Hashtable<String, PreferenceProfile> profiles;
    private PreferenceProfilesParser xmlReader;
    private ApplicationPrefs applicationPrefs;
    private String activeProfileId;

    PreferenceProfileManager(Context context) {
        this.context = context;
        config = Config.getInstance(context);
        profiles = new Hashtable<String, PreferenceProfile>();
        applicationPrefs = ApplicationPrefs.getInstance(context);
        // The stored active id is restored before loading, so it may name a profile that is absent
        // from the file.
        activeProfileId = applicationPrefs.getActivePreferenceProfileIdID();
        xmlReader = new PreferenceProfilesParser(this);

        /* AppProfile_Custom is the client specific location, AppProfile the default provisioned one;
         * the custom location is passed first (see loadProfiles) */
        Config.EnumFileLocation[] location = new Config.EnumFileLocation[]{Config.EnumFileLocation.AppProfile_Custom, Config.EnumFileLocation.AppProfile};
        String profileConfigName = "PreferenceProfiles";
        loadProfiles(location, profileConfigName);
    }

    /**
     * Loading all availible profiles localy (provisioned or client specific one)
     *
     * @param location collection of of location for the prefference profile to search for
     * @param profileConfigName name of the profile
     */
    private void loadProfiles(Config.EnumFileLocation[] location, String profileConfigName) {
        // A missing file leaves profiles empty, so getActive returns null.
        File file = config.findConfigFile(location, new PolicyFileName(profileConfigName, "XML"));
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                xmlReader.readXML(fis);
            } catch (Exception ex) {
                Logger.error("SMCPreferenceProfileManager", "Exception:", ex.getMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioex) {
                        Logger.error("SMCPreferenceProfileManager", "IOException:", ioex.getMessage());
                    }
                }
            }
        }
    }

    private void broadcastProfileChange() {
        int state = ApplicationPrefs.getInstance(context).getAppActivatedState();
        // Listeners are notified only in activated states 2 or 3; in other states a change is
        // silent.
        if (state == 2 || state == 3) {
            EventCenter.getInstance().broadcast(new OMPreferenceProfileChangeEvent());
        }
    }

    /*
     * interface PreferenceProfileProvider
     */
    /**
     * Makes the profile with the given id active, unless an active profile already exists.
     * @param profileId name of profile
     * @return true if an active profile already exists or the given profile was made active.
     */
    @Override
    public boolean setDefaultPreferenceProfile(String profileId) {
        // An existing valid active profile wins, so the given id is ignored and still reported as
        // true.
        if (activeProfileId != null && profiles.get(activeProfileId) != null) {
            /*
             * Profile already exist and are active here.
             */
            Logger.warn("SMCPreferenceProfileManager", "Default active profile already exist");
        } else if (profiles.get(profileId) == null) {
            /*
             * No profile with this id was loaded.
             */
            Logger.error("SMCPreferenceProfileManager", "Default preference profile doesn't match with any exist profile");
            return false;
        } else {
            activeProfileId = profileId;
            applicationPrefs.setActivePreferenceProfileIdID(profileId);
        }
        // This broadcast also runs when nothing changed because an active profile already existed.
        broadcastProfileChange();
        return true;
    }

    /**
     * Returns the active {@link com.fendatro.smartconnect.ISMCPreferenceProfile}, or null if there is none.
     */
    @Override
    public ISMCPreferenceProfile getActive() {
        // An active id that is not in the map still returns null through the lookup below.
        if (profiles.isEmpty() || StringUtils.isNullOrEmpty(activeProfileId)) {
            return null;
        }
        return profiles.get(activeProfileId);
    }

    /*
     * interface PreferenceProfilesListener
     */
    @Override
    public void addPreferenceProfile(PreferenceProfile pp) {
        // A duplicate ID replaces the earlier profile; a null ID makes Hashtable throw.
        profiles.put(pp.getID(), pp);
    }

    @Override
    public void setAllowModifyFlag(boolean allow) {
    }
}
