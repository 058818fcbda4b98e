/*
 * Holds per-SSID SSL error rules read from the GlobalCMPolicy XML file in the app profile.
 * initialize clears the map, loadConfig feeds the file to errorReader, and its listener appends
 * one rule per parsed error under that SSID. getSslConfig returns the rule list for an SSID, or
 * null when there is none. A missing file leaves the map empty; a parse failure is only logged and
 * keeps the rules added so far.
 */
package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.PolicyFileName;
import com.sollevel.data.SslErrorPolicyParser;
import com.sollevel.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SslErrorPolicy
{
    private static final PolicyFileName LOG = new PolicyFileName("GlobalCMPolicy", "XML");

    private String className = SslErrorPolicy.class.getName();

    /**
     * Keyed by SSID; each list keeps rules in the order the parser reported them, duplicates
     * included.
     */
    private HashMap<String, List<SslErrorRule>> errorsByNetwork = new HashMap<String, List<SslErrorRule>>();

    public enum Type
    {
        NONE, UNTRUSTED, EXPIRED, INVALID
    };

    public SslErrorPolicyParser errorReader = new SslErrorPolicyParser(new SslErrorPolicyParser.SslErrorListener()
    {

        @Override
        public void addSslError(Type type, String ssid, boolean ignore)
        {
            // Fetches or creates the SSID's list. Putting it back is harmless when it already
            // existed, because it is the same list object.
            List<SslErrorRule> errors = errorsByNetwork.get(ssid);
            if(errors == null)
            {
                errors = new ArrayList<SslErrorRule>();
            }
            errors.add(new SslErrorRule(type, ignore));
            
            errorsByNetwork.put(ssid, errors);
        }
    });

    /**
     * Inner, non-static class, so each rule belongs to an enclosing SslErrorPolicy instance. It
     * pairs an error type with whether that error should be ignored.
     */
    public class SslErrorRule
    {
        private Type        errorType;
        private boolean     ignore;

        SslErrorRule(Type errorType, boolean ignore)
        {
            this.errorType = errorType;
            this.ignore = ignore;
        }

        public Type getErrorType()
        {
            return errorType;
        }

        public boolean shouldIgnore()
        {
            return ignore;
        }
    }

    private void loadConfig(Context context)
    {
        Config.EnumFileLocation location[] = new Config.EnumFileLocation[]
        { Config.EnumFileLocation.AppProfile };
        File file = Config.getInstance(context).findConfigFile(location, LOG);

        if (file != null && file.exists())
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(file);
                errorReader.readXML(fis);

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

    /**
     * Returns the list object held in the map, so changes a caller makes to it affect later
     * lookups until the next initialize.
     */
    public List<SslErrorRule> getSslConfig(String ssid)
    {
        return errorsByNetwork.get(ssid);
    }
    
    /**
     * Earlier entries are dropped first, so a reload replaces the map instead of appending to it.
     */
    public void initialize(Context context)
    {
        errorsByNetwork.clear();
        loadConfig(context);
    }
}
