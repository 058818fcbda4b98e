/*
 * Holds per-SSID auto-redirect settings read from the GlobalCMPolicy XML file in the app profile.
 * initialize empties the map, then loadConfig streams the file through configReader, whose sink
 * callback adds one AutoRedirectSetting under its SSID for each parsed entry.
 * getAutoRedirectConfig answers lookups from that map, so it returns null until initialize has run
 * and for any SSID with no entries.
 */
package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.AutoRedirectPolicyXmlParser;
import com.sollevel.data.AutoRedirectSetting;
import com.sollevel.data.Config;
import com.sollevel.data.PolicyFileName;
import com.sollevel.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AutoRedirectPolicy
{
    private static final PolicyFileName LOG = new PolicyFileName("GlobalCMPolicy", "XML");

    private String                      className           = AutoRedirectPolicy.class.getName();

    /**
     * Keyed by SSID. Each list keeps parser order, and repeated entries for one SSID and type are
     * all kept, so a caller scanning the list meets the earliest one first.
     */
    private HashMap<String, List<AutoRedirectSetting>> configsByNetwork = new HashMap<String, List<AutoRedirectSetting>>();

    public enum Type
    {
        NONE,
        AM_I_ON,
    }

    public AutoRedirectPolicyXmlParser configReader = new AutoRedirectPolicyXmlParser(new AutoRedirectPolicyXmlParser.AutoRedirectSink()
    {

        @Override
        public void addAutoRedirectNetwork(String ssid, Type type, boolean isEnabled)
        {
            // The first entry for an SSID creates its list; later entries append to the existing
            // list.
            if (configsByNetwork.get(ssid) == null)
            {
                List<AutoRedirectSetting> configs = new ArrayList<AutoRedirectSetting>();
                configs.add(new AutoRedirectSetting(type, isEnabled));
                configsByNetwork.put(ssid, configs);
            }
            else
                configsByNetwork.get(ssid).add(new AutoRedirectSetting(type, isEnabled));
        }
    });

    private void loadConfig(Context context)
    {
        Config.EnumFileLocation location[] = new Config.EnumFileLocation[]
        { Config.EnumFileLocation.AppProfile };
        File file = Config.getInstance(context).findConfigFile(location, LOG);
        
        // A missing file leaves the map empty instead of failing. On a parse error the exception
        // is only logged, and entries added before the error stay in the map.
        if (file != null && file.exists())
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(file);
                configReader.readXML(fis);
            }
            catch (Exception e)
            {
                Logger.e(className, "Exception:", e.getMessage());
            }
            finally
            {
                closeStream(fis);
            }
        }
    }
    
    private void closeStream(FileInputStream fis)
    {
        if (fis != null)
        {
            try
            {
                fis.close();
            }
            catch(IOException ex)
            {
                Logger.e(className, "IOException:", ex.getMessage());
            }
        }
    }


    public List<AutoRedirectSetting> getAutoRedirectConfig(String ssid)
    {
        // Returns null rather than an empty list when the SSID has no entries.
        return configsByNetwork.get(ssid);
    }

    public void initialize(Context context)
    {
        configsByNetwork.clear();
        loadConfig(context);
    }
}
