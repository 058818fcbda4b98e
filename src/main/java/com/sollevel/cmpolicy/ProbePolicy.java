/*
 * Loads the probe exclusion list from GlobalCMPolicy.XML and exposes it as manufacturer entries.
 * The context is stored at construction, and initialize() must run before
 * getProbeExcludedManufacturers() returns parsed data; before that it returns an empty list.
 * initialize() builds a fresh ExcludeModelsParser, finds the file in the application profile
 * location only, and feeds it to the parser, which holds the results. ManufacturerExclusion and
 * its nested ExcludedModel are the value types that the parser results are expressed in.
 */
package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.ExcludeModelsParser;
import com.sollevel.data.PolicyFileName;
import com.sollevel.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that processes the probe exclude list from the GlobalCMPolicy.XML file.
 */
public class ProbePolicy
{
	
    private static final PolicyFileName policyFile = new PolicyFileName("GlobalCMPolicy", "XML");
    /**
     * Stays null until initialize() runs; the getter checks for this instead of failing.
     */
    private ExcludeModelsParser policyReader;
    private Context context;
	
    /**
     * Construct a ProbePolicy object using the specified parent context.
     * 
     * @param context	the parent application context.
     */
    public ProbePolicy(Context context)
    {
        // Kept so that initialize() can load the policy later without taking a context argument.
        this.context = context;
    }

	/**
	 * Load the policy from the GlobalCMPolicy.XML file. 
	 * 
	 * @param ctx the parent application context.
	 */
    private void loadPolicy(Context ctx)
    {
        Config.EnumFileLocation[] searchPath = new Config.EnumFileLocation[] { Config.EnumFileLocation.AppProfile };
        File xmlFile = Config.getInstance(ctx).findConfigFile(searchPath, policyFile);
        // A missing file is not an error: nothing is read and the parser keeps no entries from
        // this call.
        if (xmlFile != null  && xmlFile.exists()) {
            FileInputStream inStream = null;
            try 
            {
                inStream = new FileInputStream(xmlFile);
                // Parse failures are caught below and only logged, so whatever the parser
                // collected before the failure is still returned by the getter.
                policyReader.readXML(inStream);
            } 
            catch (Exception e) 
            {
                Logger.error("SMC.ProbePolicy", "Exception:", e.getMessage());
            }
            finally
            {
                // inStream is still null if opening the file threw, so the close is skipped in
                // that case.
                if (inStream != null)
                {
                    try 
                    {
                        inStream.close();
                    } 
                    catch (IOException e) 
                    {
                        Logger.error("SMC.ProbePolicy", "IOException:", e.getMessage());
                    }
                }
            }
        }
    }
    
    /**
     * Get a list of manufactures and models for which probing should be disabled.
     * 
     * @return a list of ManufactureExclusion entries, empty if none exist.
     */
    public List<ManufacturerExclusion> getProbeExcludedManufacturers()
    {
        // The parser's list is returned directly; with no initialize() yet, a new empty list is
        // built on each call.
        return ((policyReader != null) ? policyReader.getManufacturers() : new ArrayList<ManufacturerExclusion>());
    }

	/**
	 * Initialize this object on the specified applications context.
	 */
    public void initialize()
    {
        // A new parser on each call means entries from an earlier initialize() are dropped rather
        // than merged.
        policyReader = new ExcludeModelsParser();
        loadPolicy(context);
    }

    /**
     * Policy that contains the name of a manufacturer, and the models and SDK Levels for which Probing 
     * should be disabled.
     */
    public static class ManufacturerExclusion 
    {
        private final String name;
        private final boolean excludeAll;
        /**
         * Starts empty and only grows through addModels(); getModels() hands out this same list,
         * so callers can change it.
         */
        private List<ExcludedModel> models = new ArrayList<ExcludedModel>();
    
        public static class ExcludedModel
        {
            private String name;
            private int minOsVersion;
            private int maxOsVersion;
        
            public int getMaxOsVersion() 
            {
                return maxOsVersion;
            }
        
            public int getMinOsVersion() 
            {
                return minOsVersion;
            }
        
            public String getName() 
            {
                return name;
            }
        
            public void setMaxOsVersion(int maxOsVersion)
            {
                this.maxOsVersion = maxOsVersion;
            }
        
            public void setMinOsVersion(int minOsVersion)
            {
                this.minOsVersion = minOsVersion;
            }
        
            public void setName(String name)
            {
                this.name = name;
            }
        
            @Override
            public String toString() { 
                StringBuilder b = new StringBuilder();
                b.append("[Name:");
                b.append(name);
                // Zero means no bound was set, so it is left out: name "M", min 21, max 0 prints
                // "[Name:M, MinSdkVersion:21]".
                if (minOsVersion != 0)
                {
                    b.append(", ");
                    b.append("MinSdkVersion:");
                    b.append(minOsVersion);
                }
                if (maxOsVersion != 0)
                {
                    b.append(", ");
                    b.append("MaxSdkVersion:");
                    b.append(maxOsVersion);
                }
                b.append("]");
                return b.toString();
            }
        }
        
        public ManufacturerExclusion (String name, boolean excludeAll)
        {
            this.name = name;
            this.excludeAll = excludeAll;
        }
        
        public void addModels(List<ExcludedModel> models)
        {
            // Appends rather than replaces, so repeated calls can add the same model twice.
            this.models.addAll(models);
        }
        
        public List<ExcludedModel> getModels()
        {
            return models;
        }
    
        public String getName()
        {
            return name;
        }
        
        public boolean isExcludeAll()
        {
            return excludeAll;
        }
        
        @Override
        public String toString()
        {
            StringBuilder b = new StringBuilder();
            b.append("Name:");
            b.append(name);
            b.append(", ");
            b.append("ExcludeAll:");
            b.append(excludeAll);
            b.append(", ");
            // The separator after each part is always added, so name "X", excludeAll true and no
            // models gives "Name:X, ExcludeAll:true, ".
            if (models != null && models.size() > 0)
            {
                b.append("Models:{");
                for (ExcludedModel model: models)
                {
                    b.append(model.toString());
                    b.append(" ");
                }
                b.append("}");
                b.append(", ");
            }           
            return b.toString();
        }
    }
}
