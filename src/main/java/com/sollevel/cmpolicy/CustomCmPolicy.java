package com.sollevel.cmpolicy;

import com.sollevel.data.PolicyFileName;
import com.sollevel.data.XmlConfigParser;
import com.sollevel.util.StringUtils;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Defines the Custom connection manager policy.
 */
public class CustomCmPolicy extends XmlConfigParser
{
   /**
    * The fixed XML filename used by this object.
    */
    public static final PolicyFileName policyFile = new PolicyFileName("CustomCMPolicy", "XML");

   // a map of per-network SSL exclusions
    private HashMap<String, SslErrorEntry> sslErrors = new HashMap<>();
   /**
   * Determine if the network specified by ssid is allowed to login securely.
   *
   * @param ssid the SSID of network to check
   *
   * @return true if the network is allowed to login securely
   */
    public boolean allowedInSecureLogin(String ssid)
    {
        // A missing entry means the network is not allowed; there is no default exclusion.
        SslErrorEntry error = sslErrors.get(ssid);
        // Both conditions must hold, compared without case: ignore must be "yes" and error must be
        // "untrusted". Any other error value never allows secure login.
        return (error != null && error.ignore.equalsIgnoreCase("yes")
                && error.error.equalsIgnoreCase("untrusted"));
    }
   /**
    * Process the current tag to extract the attributes used by this module.
    *
    * @param parser object that handles XML parsing.
    *
    * @return always true.
    * @throws org.xmlpull.v1.XmlPullParserException XmlPullParserException.
    */
    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        String tagName = parser.getName();
        // Only SslError start tags are read; every other event passes through and parsing
        // continues.
        if (parser.getEventType() == XmlPullParser.START_TAG && tagName.equals("SslError"))
        {
            // attributes we're interested in
            String error = StringUtils.null2Empty(parser.getAttributeValue("", "error"));
            // Missing attributes become empty strings, so the comparisons in allowedInSecureLogin
            // never see null.
            String ignore = StringUtils.null2Empty(parser.getAttributeValue("", "ignore"));
            // An entry without an ssid is stored under the empty-string key.
            String ssid = StringUtils.null2Empty(parser.getAttributeValue("", "ssid"));
            SslErrorEntry temp = new SslErrorEntry(ssid, error, ignore);
            // A later SslError for the same ssid replaces the earlier one; only the last entry
            // counts.
            sslErrors.put(ssid, temp);
        }
        return (true);
    }
    
   /**
    *   Reset internal state.
    */
    public void reset()
    {
        // Clears the map only; callers must parse again to repopulate it.
        sslErrors.clear();
    }
    
   /**
    * A container for Ssl error information.
    */
    private class SslErrorEntry
    {
        // Ssl Error to suppress
        private final String error;
        // Whether to ignore or not
        private final String ignore;
        
        /**
         * Constructs an SSLError information object using the specified data.
         * 
         * @param ssid the ssid of the network
         * @param error the error to ignore
         * @param ignore yes or no
         */ 
        SslErrorEntry(String ssid, String error, String ignore)
        {
            this.error = error;
            this.ignore = ignore;
        }
    }
}
