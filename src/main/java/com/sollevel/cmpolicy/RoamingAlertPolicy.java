package com.sollevel.cmpolicy;

import android.content.Context;

import app.event.EventManager;
import app.event.ExtendedEvent;
import app.event.TypedListener;
import app.handler.ServiceEventHandler;
import app.handler.AlertInfo;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.Config;
import com.sollevel.data.PolicyFileName;
import com.sollevel.data.RoamingAlertXmlParser;
import com.sollevel.data.XmlConfigParser;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.util.Logger;
import com.sollevel.util.OmFormatUtils;
import com.sollevel.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
* Roaming policy to check if a wifi network is a roaming network or not.
* Parses the roaming rules mentioned in the PartnerCMPolicy.xml file.
*/
public class RoamingAlertPolicy
{
    private static final PolicyFileName policyFile = new PolicyFileName("PartnerCMPolicy", "XML");
    private static final String logTag = RoamingAlertPolicy.class.getSimpleName();
    
    private Map<String, RoamingRule> alertRules = null;
    private boolean alertsEnabled;

    private ServiceEventHandler alertDisplay;
    private RoamingRule shownRule;
    
    private TypedListener<ExtendedEvent> eventListener;
    
    public interface AlertCallback
    {
     
    }
    
    /**
     * class to hold information about individual excluded network 
     * Contains information of excluded NetworkName and MAC address
     */
    class ExcludedNetwork
    {
        /** SSID of excluded network. */
        private String ssid;
        /** MAC address of excluded network. */
        private String bssid;
        
        /** Constructor.
         * @param name Network name of excluded network
         * @param mac MAC address.
         */
        public ExcludedNetwork(String name, String mac)
        {
            this.ssid = name;
            // The BSSID is normalised so it compares against one converted the same way.
            bssid = OmFormatUtils.convertToOMFormat(mac);
        }
        
       /**
        * Compare with other network excluded objects.
        * @param o excluded network object.
        * @return true if excluded network is same else false.
        */
        public boolean compareTo(ExcludedNetwork o)
        {
            // SSIDs must match ignoring case. An exclusion with no BSSID matches every BSSID of
            // that SSID; otherwise the checked BSSID must match ignoring case.
            return (this.ssid.compareToIgnoreCase(o.ssid) == 0) &&
                 ((StringUtils.isNullOrEmpty(this.bssid)) ||
                 (o.bssid != null && this.bssid.compareToIgnoreCase(o.bssid) == 0));
        }

        /**
         * Represent this object as a string.
         */
        @Override
        public String toString()
        {
            // Without a BSSID only the SSID is shown.
            if (bssid == null) return (ssid);
            StringBuilder b = new StringBuilder();
            b.append(ssid);
            b.append(" <");
            b.append(bssid);
            b.append(">");
            return (b.toString());
        }
    }

    /**
     * class to hold information about individually configured roaming rule 
     * Contains information of alertName, authmethodprefix and excluded networks for that roaming rule
     * 
     */
    class RoamingRule
    {
        /**name of the alert to be displayed for this rule */
        private String alertName = null;
        /**authentication method prefix for this rule */
        private String authMethodPrefix = null;
        /**list of excluded networks for this rule */
        private List<ExcludedNetwork> exclusions = null;
        
        RoamingRule(String prefix, String name)
        {
            authMethodPrefix = prefix;
            alertName = name;
            exclusions = new LinkedList<ExcludedNetwork>();
        }
        
       /**
        * Add excluded network to the list of exclusions
        * @param currEx excluded network information to be added to the list of exclusions
        **/    
        void addExclusion(ExcludedNetwork currEx)
        {
            exclusions.add(currEx);
        }
        
       /**
        * Check if the current network is in the exclusion list for this rule
        * @param rule The current rule that applies to the passed in network
        * @param net wifi network to check if it is in exclusion list
        * @return true if network is exclusion of false for rule.
        **/
        boolean isExcluded(RoamingRule rule, WiFiNetwork net)
        {
            // The network is wrapped the same way as configured exclusions so the BSSID formats
            // match.
            ExcludedNetwork toCheck = new ExcludedNetwork(net.ssid, net.bssid);
            for(ExcludedNetwork curr: exclusions)
            {
                // Order matters: the configured exclusion is the receiver, so its empty BSSID acts
                // as a wildcard.
                if(curr.compareTo(toCheck))
                {
                    Logger.info(logTag, "Network " + toCheck.toString() + "is excluded from roaming alerts...");
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @param authMethod the authentication method of the network
     * @return Roaming rule whose prefix matches the authentication method, or null
     */
    private RoamingRule findRule(String authMethod)
    {
        // A null or empty auth method never matches any rule.
        if(authMethod != null && authMethod.length() > 0)
        {
            // Rules are in a HashMap, so if several prefixes match, which one wins is not fixed.
            for(RoamingRule rule: alertRules.values())
            {
                if(authMethod.startsWith(rule.authMethodPrefix))
                {
                    return rule;
                }
            }
        }
        return null;    //No rule matched
    }

    private void closeStream(FileInputStream inStream) {
        if (inStream != null) 
        {
            try
            {
                inStream.close();
            } catch (IOException e) 
            {
                Logger.error(logTag, "IOException: ", e.getMessage());
            }
        }
    }

    private boolean showRoamingAlert(WiFiNetwork currentNw, EnumConnectionMode mode, AlertCallback callback)
    {
        boolean status = false;
        AlertInfo alertInfo=null;
        // Callers check isRoaming first, so a rule is found here; without a match rule.alertName
        // would throw.
        RoamingRule rule = findRule(currentNw.getAuthMethod());

        alertInfo = new AlertInfo(){};
        
        // Any alert already shown is dismissed first, so at most one is tracked.
        dismissRoamingAlert();
        
        if(alertDisplay != null)
            status = alertDisplay.showAlert(rule.alertName, alertInfo);
        
        // alert has been shown successfully
        if(status)
        {
            // The listener is only attached once an alert is visible, so the next event dismisses
            // it.
            refreshEventListener();
            // Recorded so dismissRoamingAlert knows which alert to close.
            shownRule = rule;
            currentNw.setRoamingAlertShown(true);
        }
        return status;
    }
    
    private boolean loadFile(File source)
    {
        if(source.exists())
        {
            try
            {
                parseFile(source);
                // True only when parsing finished; false for a missing file or any parse error.
                return true;
            }
            catch(Exception e)
            {
                Logger.error(logTag, "Exception occured while loading file...");
                e.printStackTrace();
            }
        }
        return false;
    }

    private void refreshEventListener()
    {
        // The previous listener is detached before a new one replaces it, so only one is attached.
        EventManager.getInstance().detachListener(eventListener);
        eventListener = new TypedListener<ExtendedEvent>(ExtendedEvent.class)
        {
            @Override
            public void onEvent(ExtendedEvent evt)
            {
                // Any extended event dismisses the current alert.
                dismissRoamingAlert();
            }
        };
        EventManager.getInstance().attachListener(eventListener); 
    }

    private void parseFile(final File source) throws IOException, XmlPullParserException
    {
        XmlConfigParser policyReader = new RoamingAlertXmlParser(new RoamingAlertXmlParser.AlertListener() 
        {
            @Override
            public void addAlert(String authMethodPrefix, String alertName) 
            {
                RoamingRule rule = new RoamingRule(authMethodPrefix, alertName);
                // Rules are keyed by prefix; a repeated prefix replaces the earlier rule and its
                // exclusions.
                alertRules.put(authMethodPrefix, rule);
            }

            @Override
            public void enableAlerts(boolean enableAlert) 
            {
                alertsEnabled = enableAlert;
            }

            @Override
            public void exludeNetwork(String authMethodPrefix, String network, String bssid) 
            {
                // Exclusions for a prefix with no rule yet are dropped, so the rule must come
                // first in the file.
                RoamingRule rule = alertRules.get(authMethodPrefix);
                if(rule != null)
                {
                    rule.addExclusion(new ExcludedNetwork(network, bssid));
                }
            }
        });
        FileInputStream inStream = null;
        try 
        {
            inStream = new FileInputStream(source);
            policyReader.readXML(inStream);
        }
        finally 
        {
            // Parse exceptions still propagate to loadFile after the stream is closed.
            closeStream(inStream);
        }
    }
    
    private void dismissRoamingAlert()
    {
        // Nothing to do when no alert was shown; this also keeps the listener untouched.
        if (shownRule == null) return;
        if (alertDisplay != null)
            alertDisplay.dismissAlert(shownRule.alertName);
            
        shownRule = null;
       
        EventManager.getInstance().detachListener(eventListener);
        eventListener = null;
    }
    
    /**
     * Initialize the Alert policy using appropriate bundles.
     * @param ctx the application context
     * @param handler the handler that displays the roaming alerts
     */
    void initialize(Context ctx, ServiceEventHandler handler)
    {
        Config cfg = Config.getInstance(ctx);
        // A fresh map each time, so rules from an earlier load never remain.
        this.alertRules = new HashMap<String, RoamingRule>();
        
        // Locations are searched in this order; the partner profile copy takes precedence over the
        // bundled one.
        File source = cfg.findConfigFile( new Config.EnumFileLocation[] { Config.EnumFileLocation.AppProfile_PartnerConfig, 
                 Config.EnumFileLocation.AppProfile,
                 Config.EnumFileLocation.AppBundle_PartnerConfig }, 
                 policyFile);
        
        if (source != null) 
        {
            loadFile(source);
            Logger.info(logTag, "Loading from path = " + source.getPath());
        }     
        else 
        {
            Logger.info(logTag, "File not found fileName = " + policyFile);
        }
      
        // Set after loading; until then alerts cannot be displayed.
        this.alertDisplay=handler;
    }
    
    /**
     * @param network       WiFi network to check if roaming
     * @return              true if this network is roaming / false otherwise
     */
    public boolean isRoaming(WiFiNetwork network) 
    {
        // Exclusive networks are never treated as roaming.
        if(network.isExclusive())
            return false;
        
        RoamingRule rule = findRule(network.getAuthMethod());

        // A network is roaming only when a rule matches its auth method and no exclusion of that
        // rule covers it.
        if (rule == null || rule.isExcluded(rule, network))
            return false;
        
        return true;
    }
    
    /**
    * Process the preConnect event, and display an alert for the roaming wifi network.
    * @param evt Pre-Connect event
    * @param callback the alert callback
    * @return true if need to return and not proceed further
    */
    public boolean processPreconnectEvent(OMPreConnectEvent evt, AlertCallback callback)
    {
        WiFiNetwork network = evt.getWifiNetwork();
        EnumConnectionMode mode = evt.getConnectionMode();
        
        // Cleared first so the flag only reflects an alert shown for this event.
        network.setRoamingAlertShown(false);
        boolean shown = false;
            
        if (isRoaming(network))
        {
            shown = showRoamingAlert(network, mode, callback);
        }
        // False when an alert was shown, so the caller stops; true to proceed.
        return !shown;
    }

    
    /**
     * Process the preLogin event, and display an alert if this network is a roaming
     * @param evt Pre-Login event
     * @return always false
     */
    public boolean processPreloginEvent(OMPreLoginEvent evt)
    {
        WiFiNetwork network = evt.getWifiNetwork();
        EnumConnectionMode mode = evt.getConnectionMode();

        if(isRoaming(network))
        {
            showRoamingAlert(network, mode, new AlertCallback(){});
        }
        // Always false; a prelogin alert never stops the caller.
        return false;
    }
}
