/*
 * Reports each AutoRedirect element found under CMPolicy/AutoRedirectPolicy to an
 * AutoRedirectSink. processXml handles one pull event per call. At an AutoRedirect start tag it
 * saves the ssid, type and enabled attributes into fields. At the matching end tag it logs them,
 * turns type and enabled into their typed forms, and passes one network to the sink. The three
 * fields carry values only from a start tag to its end tag, and the next element overwrites them.
 */
package com.sollevel.data;

import com.sollevel.cmpolicy.AutoRedirectPolicy;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for the AutoRedirectPolicy section of the CMPolicy XML.
 *
 */
public class AutoRedirectPolicyXmlParser extends XmlConfigParser 
{
    public interface AutoRedirectSink
    {
        void addAutoRedirectNetwork(String network, AutoRedirectPolicy.Type type, boolean enabled);
    }

    private final String[] autoRedirectPath = {"CMPolicy", "AutoRedirectPolicy", "AutoRedirect"};

    private String networkSsid;
    private String networkType;
    private String networkEnabled;
    private AutoRedirectSink listener;
    
    public AutoRedirectPolicyXmlParser(AutoRedirectSink listener)
    {
        if (listener != null)
        {
            this.listener = listener;
        }        
    }
        
    /**
     * Matches "am-i-on" without regard to case and returns AM_I_ON; null or any other text gives
     * NONE, so "AM-I-ON" maps to AM_I_ON and "portal" maps to NONE.
     */
    private AutoRedirectPolicy.Type parseAutoRedirectType(String rawType)
    {
        AutoRedirectPolicy.Type type = AutoRedirectPolicy.Type.NONE;
        
        if ((rawType != null) && rawType.equalsIgnoreCase("am-i-on"))
        {
            type = AutoRedirectPolicy.Type.AM_I_ON;
        }
                
        return type;
    }       
        
    @Override
    protected boolean processXml(XmlPullParser xml) throws XmlPullParserException 
    {
        switch (xml.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(autoRedirectPath))
                {
                    // XmlPullParser returns null for an attribute the element lacks, so any of
                    // these three can be null when the end tag is handled.
                    networkSsid = xml.getAttributeValue(null, "ssid");
                    networkType = xml.getAttributeValue(null, "type");
                    networkEnabled = xml.getAttributeValue(null, "enabled");                
                }
                break;
           
            case XmlPullParser.END_TAG:                
                if (isCurrentPath(autoRedirectPath))
                {
                    String indentifier = String.format("%s : %s : %s", networkSsid, networkType, networkEnabled);
                    Logger.debug("OM.AutoRedirectPolicyXml", "Found AutoRedirectPolicy for network ",indentifier);
                                        
                    // A missing or empty enabled attribute means enabled, and only "no" in any
                    // case disables: "NO" gives false, while "false" or "0" give true.
                    boolean enabled = StringUtils.isNullOrEmpty(networkEnabled) ? true : !(networkEnabled.equalsIgnoreCase("no"));
                    
                    listener.addAutoRedirectNetwork(networkSsid, parseAutoRedirectType(networkType), enabled);                    
                }
                break;
        }
        
        return true;
    }
}
