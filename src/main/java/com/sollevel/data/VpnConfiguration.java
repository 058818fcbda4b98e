/*
 * Builds the VPN gateway list and hotspot protection settings by passing XML policy files through
 * a HotspotProtectionXml parser whose listener writes into this object's fields. The constructor
 * loads GlobalHotspotProtection first, then HotspotProtection. Because the listener only appends,
 * the second file adds to the first unless it signals an override, which empties the list and
 * drops the default. After the second load, the host stored in UserPreferences is checked against
 * the gateways and replaced by the default gateway's host, or by an empty string, when it matches
 * none of them.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.data.Config.EnumFileLocation;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VpnConfiguration{

	private Config config;
	private Context context;
	private GatewayEntry defaultGateway;
	private boolean hotspotProtection;
	/**
	 * Shared across both file loads and filled only through the listener's addGateway.
	 */
	private List<GatewayEntry> gateways = new ArrayList<GatewayEntry>();
	private int defaultConnectLevel;
	private boolean defaultConnectFlag;
	
	/**
	 * Field initialisers run before the constructor body, so the parser and its listener already
	 * exist when loadConfigFile uses them.
	 */
	private HotspotProtectionXml vpnConfigParser = new HotspotProtectionXml(new HotspotProtectionXml.HotspotListener() {
		@Override
		public void onOverrideGatewayList(boolean override) {
			Logger.i("OM.VpnConfig", "override=", override);
			if (override)
			{
				//override the default gateway list 
				gateways.clear();
				// Clearing the default along with the list keeps it from pointing at a gateway
				// that is no longer listed.
				defaultGateway = null;
			}
		}
		
		@Override
		public void onHotspotProtection(boolean enable) {
			hotspotProtection = enable;
		}
		
		@Override
		public void addGateway(GatewayEntry gateway) {
			if (gateway != null)
			{
				gateways.add(gateway);
				// A later default replaces an earlier one, so the last gateway marked default
				// wins.
				if (gateway.isDefault())
				{
					defaultGateway = gateway;
					Logger.i("OM.VpnConfig", "Default gateway is:", gateway.getHostName());
				}
				
				//set displayText from resource
				ResourceInfo resources = gateway.getResources();
				if (resources != null)
				{
					String resourceFile = resources.getResourceFileName();
					String name_id = resources.getResourceId();
					// Comes back empty when no localized file is found; opening an empty path
					// throws, and that exception is logged below.
					String fileName = resolveResourcePath(resourceFile, name_id);
					
					ResourceXmlParser resourceParser = new ResourceXmlParser();
					FileInputStream in = null;
					try
					{
						in = new FileInputStream(fileName);
						resourceParser.readXML(in);
					}
					catch (Exception e)
					{
						Logger.e("OM.VpnConfig", "Exception:", e.getMessage());
					}
					// in is non-null only when the file was opened, so the display text is set
					// only in that case.
					if (in != null)
					{
						gateway.setDisplayText(resourceParser.getResourceValue(name_id));
					}					
					
				}
				else
				{
					Logger.e("OM.VpnConfig", "resource cannot be null!");
				}
				
			}
			else
			{
				Logger.e("OM.VpnConfig", "gateway cannot be null!");
			}
		}

		@Override
		public void onDefaultConnectLevel(int connectLevel, boolean force) {
			defaultConnectLevel = connectLevel;
			defaultConnectFlag = force;
		}
	});
	
	public VpnConfiguration(Context context, Config config)
	{
		this.config = config;
		this.context = context;

		// The two locations are handed to findConfigFile as the places to look for the global
		// file.
		Config.EnumFileLocation[] paths  = { EnumFileLocation.AppProfile, EnumFileLocation.AppBundle_OmClientConfig };
		loadConfigFile(paths, "GlobalHotspotProtection");

		// Loaded second, so its gateways follow the global ones; this load also runs the
		// stored-host check.
		paths = new Config.EnumFileLocation[]  { EnumFileLocation.AppProfile, EnumFileLocation.AppProfile_Custom };
		loadConfigFile(paths, "HotspotProtection");
	}
	
	//find resource filepath according to locale.
	private String resolveResourcePath(String key, String name_id)
	{
		String fileName = "";
		if (key != null && name_id != null)
		{
			Locale loc = Locale.getDefault();
			// Example: fr_FR becomes fr-FR, any English locale becomes en-US and any Spanish one
			// es-ES, so key res under en_GB looks for res-en-US.
			String language = loc.toString().replace("_", "-"); 
			String defaultPrefix = Locale.getDefault().getLanguage();
			if (defaultPrefix.equals("en"))
			{
				language = defaultPrefix+"-US";
			}
			else if (defaultPrefix.equals("es"))
			{
				language = defaultPrefix+"-ES";
			}
			
			String localeKey = key + "-" + language;
			
			Config.EnumFileLocation[] paths = new Config.EnumFileLocation[]{
				EnumFileLocation.AppProfile, 	EnumFileLocation.AppProfile_Custom, EnumFileLocation.AppBundle_OmClientConfig
			};
			File file = config.findConfigFile(paths, new PolicyFileName(localeKey, "XML"));
			if (file != null)
			{
				fileName = file.toString();
				Logger.i("OM.VpnConfig", fileName, "found");
				return fileName;
			}
		}
		
		// Empty when either argument is null or no matching file exists.
		return fileName;
	}
	
    private void loadConfigFile(EnumFileLocation[] paths, String filename)
    {
    	File file = config.findConfigFile(paths, new PolicyFileName(filename, "XML"));
        // A missing file is skipped, leaving any state parsed earlier unchanged.
        if (file != null && file.exists())
        {        
            FileInputStream in = null;
            try
            {
                in = new FileInputStream(file);
                vpnConfigParser.readXML(in);
            }
            catch (Exception e)
            {
                Logger.e("OM.VpnConfig", "Exception:", e.getMessage());
            }
            finally
            {
                // Closed in finally so the stream is released even when parsing throws.
                if (in != null)
                {
                	try
                	{
                		in.close();
                	}
                	catch(IOException ie)
                	{
                		Logger.e("OM.VpnConfig", "IOException:", ie.getMessage());
                	}
                }
            }
        }
        // Runs after the last load, even when the file was missing, so the stored host always names a
        // loaded gateway or the default.
        if ("GlobalHotspotProtection".equals(filename))
        {
            return;
        }
        UserPreferences preferences = UserPreferences.getInstance(context);
        String hostName = preferences.getVpnHostName();
        boolean found = false;
        if ( !StringUtils.isNullOrEmpty(hostName))
        {
			for(GatewayEntry gatewayEntry: gateways)
			{
				// Exact, case-sensitive match; setVpnHostName stores hosts lower-cased with the
				// English locale.
				if (gatewayEntry.getHostName().equals(hostName))
				{
					found = true;
					break;
				}
			}
        }
        // Also reached when no host is stored, so an empty preference receives the default
        // gateway's host.
        if(!found)
        {
            // if the vpnHostName is not explicitly set by user
    		hostName = (defaultGateway != null)?defaultGateway.getHostName():"";
    		preferences.setVpnHostName(hostName);
        }
    }
    public String getDefaultHostName()
    {
		String hostName = (defaultGateway != null)?defaultGateway.getHostName():"";
		// Example: no default marked and gateways [a, b] gives a's host; an empty list gives an
		// empty string.
		if (StringUtils.isNullOrEmpty(hostName) && gateways.size() > 0)
		{
			GatewayEntry entry = gateways.get(0);
			if (entry != null)
			{	
				hostName = entry.getHostName();
			}
		}
		return hostName;
    }

}
