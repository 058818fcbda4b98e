package com.sollevel.data;

import com.sollevel.cmpolicy.SslErrorPolicy;
import com.sollevel.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This is a parse class for parsing CM Policy ssl error handling policy.
 */
public class SslErrorPolicyParser extends XmlConfigParser
{
    // parse path
    private final String[] sslErrorPath             = {"CMPolicy", "SslErrorPolicy", "SslError"};

    // member variables
    private SslErrorListener listener;

    // data fields
    private String error;
    private String ignore;
    private String ssid;

    public SslErrorPolicyParser(SslErrorListener listener)
    {
        // When listener is null the field stays null, and the first SslError end tag throws a
        // NullPointerException.
        if(listener != null) this.listener = listener;
    }

    /**
     * Transforms a string into a SslErrorPolicy type
     * @param str the error name
     * @return the matching type, or NONE if unknown
     */
    private SslErrorPolicy.Type parseType(String str)
    {
        if(str != null)
        {
            if(str.equalsIgnoreCase("untrusted"))
                return SslErrorPolicy.Type.UNTRUSTED;
            if(str.equalsIgnoreCase("expired"))
                return SslErrorPolicy.Type.EXPIRED;
            if(str.equalsIgnoreCase("invalid"))
                return SslErrorPolicy.Type.INVALID;
        }
        return SslErrorPolicy.Type.NONE;
    }

    /**
     * Parses Ssl error policy
     * {@link com.sollevel.data.XmlConfigParser#processXml(org.xmlpull.v1.XmlPullParser)}
     */
    @Override
    public boolean processXml(XmlPullParser xpp) throws XmlPullParserException
    {
        int eventType = xpp.getEventType();

        // process the various pieces of data
        switch (eventType)
        {
            case XmlPullParser.START_TAG:

                // All three attributes are read again on every SslError start tag, so a missing
                // attribute becomes null and does not keep its earlier value.
                if(isCurrentPath(sslErrorPath))
                {
                    ssid   = xpp.getAttributeValue(null, "ssid");
                    error  = xpp.getAttributeValue(null, "error");
                    ignore = xpp.getAttributeValue(null, "ignore");
                }
                break;

            case XmlPullParser.END_TAG:
                if(isCurrentPath(sslErrorPath))
                {
                    // Only "Yes", in any case, sets ignore; a missing or empty attribute means the
                    // error is not ignored.
                    boolean ignoreError = StringUtils.isNullOrEmpty(ignore) ? false : ignore.equalsIgnoreCase("Yes");
                    SslErrorPolicy.Type sslError = parseType(error);
                    listener.addSslError(sslError, ssid, ignoreError);
                }
                break;
        }
        return true;
    }

    public interface SslErrorListener
    {
    	/**
    	 * Callback that adds a ssl error policy entry
    	 * @param sslError  is the error to add
    	 * @param ssid the network the entry applies to
    	 * @param ignore whether the error is ignored
    	 */
        public abstract void addSslError(SslErrorPolicy.Type sslError, String ssid, boolean ignore);
    }
}
