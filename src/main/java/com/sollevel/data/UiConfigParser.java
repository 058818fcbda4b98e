/*
 * Reads branding settings from the UIConfig XML. On end tags, the TitleText and SplashScreenImage
 * text replace the title and splash screen values that the two getters return.
 */
package com.sollevel.data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * UiConfig.XML parse class. 
 */
public class UiConfigParser extends XmlConfigParser
{
    /**
     * Public name of the UI config policy file, built from base name UIConfig and extension XML.
     */
    public static final PolicyFileName uiConfigFile = new PolicyFileName("UIConfig", "XML");    
    
    private static final String[] reBrandPath = {"UIConfig", "ReBrand"};
    private static final String[] titlePath = {"UIConfig", "ReBrand", "TitleText"};
    private static final String[] splashPath = {"UIConfig", "ReBrand", "SplashScreenImage"};
    private static final String[] alertPath = {"UIConfig", "ReBrand", "NetworkAlertMsg"};
    private static final String[] logoPath = {"UIConfig", "ReBrand", "LogoImage"};

    /**
     * Built-in title kept when the file has no TitleText; splashScreen likewise stays empty
     * without a SplashScreenImage element.
     */
    private String title = "Open Mobile"; 
    private String splashScreen = ""; 
    
    public String getSplashScreen()
    {
        return splashScreen;
    }

    public String getTitle()
    {
        return title;
    }
    
    /**
     * Re-uses the base class' XML parsing function and adds support for
     * getting configuration settings stored in UIConfig.XML file.
     */
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
    {
        int eventType = xpp.getEventType();
        
        // Start tags carry no stored data here; both kept values are element text, which is read
        // at the end tag.
        switch (eventType)
        {
            case XmlPullParser.START_TAG:
                if(isCurrentPath(reBrandPath))
                {
                    xpp.getAttributeValue(null, "id");
                } 
                   break;

            case XmlPullParser.END_TAG:
                if(isCurrentPath(titlePath))
                {
                    // A later TitleText replaces an earlier one, so the last one in the file wins.
                    title = getText();
                }
                else if(isCurrentPath(splashPath))
                {
                    splashScreen = getText();
                }
                else if(isCurrentPath(alertPath))
                {
                    getText();
                }
                else if(isCurrentPath(logoPath))
                {
                    getText();
                }
                break;
        }
        return true;
    }

    
}
