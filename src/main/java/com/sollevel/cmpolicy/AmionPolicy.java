package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.CommonErrorInfo;
import com.sollevel.data.Config;
import com.sollevel.data.LoginErrorPolicyParser;
import com.sollevel.data.PolicyFileName;
import com.sollevel.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class that handles the AMION policy.
 * 
 * The policy is defined in GlobalCMPolicy.xml, and is used to identify the error
 * codes for which an AMION retry is required.
 */
public class AmionPolicy 
{
    private static final PolicyFileName policyFile = new PolicyFileName("GlobalCMPolicy", "XML");
    private String logTag  = AmionPolicy.class.getName();
    
    /**
     * Per-network rule lists, keyed by SSID; a repeated network replaces its earlier list.
     */
    private HashMap<String, List<CommonErrorInfo>> networkRules = new HashMap<String, List<CommonErrorInfo>>();
    /**
     * Rules that apply to every network; repeated error blocks accumulate rather than replace.
     */
    private List<CommonErrorInfo> globalRules = new ArrayList<CommonErrorInfo>();
    
    private LoginErrorPolicyParser policyReader = new LoginErrorPolicyParser(new LoginErrorPolicyParser.LoginErrorPolicyListener()
    {
        @Override
        public void onErrorsFound(List<CommonErrorInfo> lErrors)
        {
            // addAll appends, so without the clear in initialize a reload would duplicate global
            // rules.
            globalRules.addAll(lErrors);
        }

        @Override
        public void onNetworkFound(String network, List<CommonErrorInfo> lErrors)
        {
            networkRules.put(network, lErrors);
        }
    });
    
    /**
     * Load the policy from the GlobalCMPolicy.XML file. 
     * 
     * @param context the parent application context.
     */
    private void loadPolicy(Context context)
    {
        Config.EnumFileLocation[] searchPath = new Config.EnumFileLocation[] { Config.EnumFileLocation.AppProfile };
        File xmlFile = Config.getInstance(context).findConfigFile(searchPath, policyFile);
        if (xmlFile != null && xmlFile.exists()) 
        {
            FileInputStream inStream = null;
            try 
            {
                inStream = new FileInputStream(xmlFile);
                // Failures are logged and swallowed, leaving whatever rules were read so far in
                // place.
                policyReader.readXML(inStream);
            } 
            catch (Exception e)
            {
                Logger.error(logTag, "Exception:", e.getMessage());
            }
            finally {
                closeStream(inStream);
            }
        }
    }
    
    /**
     * Close a file stream.
     * 
     * @param inStream the stream to close.
     */
    private void closeStream(FileInputStream inStream) 
    {
        if (inStream != null) 
        {
            try
            {
                inStream.close();
            } catch (IOException e) 
            {
                Logger.error(logTag, "IOException:", e.getMessage());
            }
        }
    }
	
    /**
     * Check to see if the supplied error code is in the specified error info list. 
     * 
     * @param errorLimit the error limit to check for
     * @param errorInfos the error info list to check in
     * @param errorCode the error code to check for
     * 
     * @return true, the error code is in the error list for the given limit
     */
    private boolean matchesRule(int errorLimit, List<CommonErrorInfo> errorInfos, int errorCode)
    {
        // attempt to find a rule for this error code

        for (CommonErrorInfo errorInfo : errorInfos) {
            // Only rules with the requested limit are considered.
            if (errorInfo.errorLimit == errorLimit) 
            {
                if (errorInfo.errorCodes != null) 
                {
                    // Every rule with the requested limit is checked until one lists the code.
                    if (errorInfo.errorCodes.contains(errorCode))
                    {
                        return true;
                    }
                }
            }
        }
        // An empty list, or one with no matching limit, yields false.
        return false;
    }
	
    /**
     * Initialize this object on the specified applications context.
     *
     * @param context the context to create the policy in.
     */
    public void initialize(Context context)
    {
        // Both collections are cleared so a reload starts from an empty policy.
        networkRules.clear();
        globalRules.clear();
        loadPolicy(context);
    }
	
    /**
     * Determine if AMION needs to be used for the giving network SSID based on
     * the error code being passed in.
     *
     * @param ssid    the SSID to check.
     * @param errorCode the error code to check.
     * 
     * @return true if an AMION retry is required for the error code.
     */
    public boolean isAmIonRequired(String ssid, int errorCode)
    {
        // attempt to find a rule for this error code
        boolean amion = matchesRule(1, globalRules, errorCode);
        // Global rules are checked first; the per-network list only adds matches, it can never
        // override a global match.
        if (!amion)
        {
            List<CommonErrorInfo> errorInfo = networkRules.get(ssid);
            if (errorInfo != null) {
                // The limit is always 1 here, so rules with other limits never trigger AMION.
                amion = matchesRule(1, errorInfo, errorCode);
            }
        }
        
        Logger.info(logTag, String.format("AMION retry for %s %d  result: %s", ssid, errorCode, Boolean.valueOf(amion)));
        return (amion);
    }
}
