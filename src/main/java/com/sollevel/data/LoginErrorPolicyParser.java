/*
 * Turns login error policy XML into CommonErrorInfo retry entries and hands them to a
 * LoginErrorPolicyListener while parsing. A top-level Retry gets a fresh list and entry at its
 * start tag and collects Error codes. At its end tag it is reported through onErrorsFound as a
 * one-entry list. Each Network starts its own list, every nested Retry adds one entry, and the
 * Network end tag reports the ssid with that list through onNetworkFound.
 */
package com.sollevel.data;

import com.sollevel.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This is a parse class for parsing CM Policy login error policy.
 */
public class LoginErrorPolicyParser extends XmlConfigParser
{
    // parse path
    private final String[] retryPath             = {"CMPolicy", "LoginErrorPolicy", "Retry"};
    private final String[] errorPath             = {"CMPolicy", "LoginErrorPolicy", "Retry", "Error"};
    private final String[] networkPath           = {"CMPolicy", "LoginErrorPolicy", "Networks", "Network"};
    private final String[] networkRetryPath      = {"CMPolicy", "LoginErrorPolicy", "Networks", "Network", "Retry"};
    private final String[] networkErrorPath      = {"CMPolicy", "LoginErrorPolicy", "Networks", "Network", "Retry", "Error"};

    // member variables
    private LoginErrorPolicyListener listener;
    /**
     * Replaced rather than cleared at each top-level Retry or Network start, so a list already
     * passed to the listener is not changed by later elements.
     */
    List<CommonErrorInfo> policies = null;
    CommonErrorInfo currentPolicy = null;

    // data fields
    private String ssid;
    private String type;

    public LoginErrorPolicyParser(LoginErrorPolicyListener listener)
    {
        this.listener = listener;
    }

    // maps the retry type: 1 for 'am-i-on', otherwise 0
    private int toTypeValue(String type)
    {
        // The type attribute must be present, since a null here throws NullPointerException; the
        // check ignores case, so AM-I-ON also maps to 1.
        if(type.equalsIgnoreCase("am-i-on"))
            return 1;
        else
            return 0;
    }

    /**
     * Re-uses the base class' XML parsing function and adds support for
     * getting configuration settings related to login errors.
     */
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
    {
        int eventType = xpp.getEventType();

        // process the various pieces of data
        switch (eventType)
        {
            case XmlPullParser.START_TAG:

                if(isCurrentPath(retryPath))
                {
                    policies = new ArrayList<CommonErrorInfo>();
                    currentPolicy = new CommonErrorInfo();

                    type =  xpp.getAttributeValue(null, "type");
                    currentPolicy.errorLimit = toTypeValue(type);

                }else if(isCurrentPath(networkPath))
                {
                    ssid = xpp.getAttributeValue(null, "ssid");
                    policies = new ArrayList<CommonErrorInfo>();
                } else if(isCurrentPath(networkRetryPath))
                {
                    // Each Retry inside a Network gets its own entry, which is added to the
                    // network's list at that Retry's end tag.
                    currentPolicy = new CommonErrorInfo();

                    type =  xpp.getAttributeValue(null, "type");
                    currentPolicy.errorLimit = toTypeValue(type);
                }
                    break;

            case XmlPullParser.END_TAG:
                if(isCurrentPath(errorPath))
                {
                    String code = getText();
                    // An empty or missing code is skipped by break; a non-numeric code makes
                    // Integer.parseInt throw NumberFormatException out of processXml.
                    if(StringUtils.isNullOrEmpty(code)) break;
                    currentPolicy.errorCodes.add(Integer.parseInt(code));


                }else if(isCurrentPath(retryPath))
                {
                    policies.add(currentPolicy);
                    // Example: Retry type=am-i-on with Error 5 and 7 reaches the listener as one
                    // entry with errorLimit 1 and codes [5, 7].
                    listener.onErrorsFound(policies);
                } else if(isCurrentPath(networkPath))
                {
                    // Example: a Network with ssid x and two Retry children reports x with a
                    // two-entry list in document order.
                    listener.onNetworkFound(ssid,policies);
                }else if(isCurrentPath(networkRetryPath))
                {
                    policies.add(currentPolicy);
                }else if(isCurrentPath(networkErrorPath))
                {
                    String code = getText();
                    if(StringUtils.isNullOrEmpty(code)) break;
                    currentPolicy.errorCodes.add(Integer.parseInt(code));
                }
                break;
        }

        return true;
    }

    public interface LoginErrorPolicyListener
    {
        public abstract void onErrorsFound(List<CommonErrorInfo> retries);
        public abstract void onNetworkFound(String ssid, List<CommonErrorInfo> retries);
    }
}
