/*
 * Turns the AuthServices section of the policy XML into AuthService objects, one per Service
 * element, and hands each to the listener when that element closes. processXml runs once per pull
 * event and keeps the Service, API and Portal being built in fields. A child element's start fills
 * in the object its parent's start created, and the parent's end files a copy into the enclosing
 * AuthService. Those fields are then reset so the next sibling starts empty.
 */
package com.sollevel.data.inflightv2;

import com.sollevel.data.XmlConfigParser;
import com.sollevel.util.Logger;
import com.sollevel.util.NumberParser;
import com.sollevel.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>
 * This parser reads the AuthServices section of the GlobalCMPolicy
 * and reports the portals and api for each auth method.
 *</p>
 */
class AuthServicesParser extends XmlConfigParser
{
    private static final String[] SERVICE_PATH = new String[] { "CMPolicy",
            "InflightPolicyV2", "AuthServices", "Service" };

    private static final String[] API_PATH = new String[] { "CMPolicy",
            "InflightPolicyV2", "AuthServices", "Service", "API" };

    private static final String[] API_URL_PATH = new String[] { "CMPolicy",
            "InflightPolicyV2", "AuthServices", "Service", "API", "UrlEntry" };

    private static final String[] PORTAL_PATH = new String[] { "CMPolicy",
            "InflightPolicyV2", "AuthServices", "Service", "Portal" };

    private static final String[] PORTAL_URL_PATH = new String[] { "CMPolicy",
            "InflightPolicyV2", "AuthServices", "Service", "Portal", "UrlEntry" };

    /**
     * Receives each finished AuthService together with its authMethod attribute, once per closing
     * Service element.
     */
    private AuthServiceListener listener;

    private AuthService authService;
    private AuthService.ApiInfo api;
    private AuthService.PortalInfo portal;
    private String referralId;
    private EnumServiceCategory category;
    private String currentAuthMethod;


    // take the listener we expect to be receiving all of the inforamtoin
    // gathered by reading the XML.
    AuthServicesParser(AuthServiceListener listener)
    {
        super();
        this.listener = listener;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(SERVICE_PATH))
                {
                    // The authMethod is kept in its own field because it is passed to the listener
                    // as the key when the Service closes.
                    currentAuthMethod = parser.getAttributeValue(null, "authMethod");
                    authService = new AuthService(currentAuthMethod);
                }
                else if (isCurrentPath(API_PATH))
                {
                    // we read in an api
                    api = new AuthService.ApiInfo();
                    // If the category attribute is missing or empty, category is left as it was,
                    // which is null after the previous API was filed. searchEnum ignores case, so
                    // "portalstatus" gives PortalStatus, while an unknown name gives null.
                    String categoryString = parser.getAttributeValue(null, "category");
                    if (!StringUtils.isNullOrEmpty(categoryString))
                    {
                        category = EnumServiceCategory.searchEnum(categoryString);
                    }
                    api.retryInterval = NumberParser.getInteger(parser.getAttributeValue(null, "retryInterval"));
                }
                else if (isCurrentPath(API_URL_PATH))
                {
                    // only one url per API is kept.
                    api.url = parser.getAttributeValue(null, "url");
                    api.userAgent = parser.getAttributeValue(null, "useragent");
                }
                else if (isCurrentPath(PORTAL_PATH))
                {
                    // The referalID attribute, read with that spelling, becomes this portal's key
                    // in the AuthService; a Portal without it is stored under a null key.
                    referralId = parser.getAttributeValue(null, "referalID");
                    portal = new AuthService.PortalInfo();
                    portal.airlineCode = parser.getAttributeValue(null, "airlineCode");
                    portal.userVisible = parser.getAttributeValue(null, "visibleToUser");
                }
                else if (isCurrentPath(PORTAL_URL_PATH))
                {
                    // assuming there is only one url per portal.
                    portal.url = parser.getAttributeValue(null, "url");
                    portal.userAgent = parser.getAttributeValue(null, "useragent");
                }

                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(API_PATH))
                {
                    // An API with no recognised category is not stored, because apis is keyed by
                    // category.
                    if (category == null)
                    {
                        Logger.i("SMC.AuthServicePolicy", "Unable to read this type of category");
                    }
                    else
                    {
                        // A clone is stored. category is then reset so that a later API without a
                        // category attribute is not filed under this one's category.
                        authService.apis.put(category, api.clone());
                        category = null;
                        api = null;
                    }
                }
                else if (isCurrentPath(SERVICE_PATH))
                {
                    // The listener gets a copy whose ApiInfo objects are separate but whose portal
                    // entries are shared with this one. authService is then cleared until the next
                    // Service start creates a new one.
                    listener.updateAuthService(currentAuthMethod, authService.clone());
                    authService = null;
                    currentAuthMethod = null;
                }
                else if (isCurrentPath(PORTAL_PATH))
                {
                	// Portals with the same referral id replace one another, so the last one
                	// inside the Service is kept.
                	authService.portals.put(referralId, portal.clone());
                	referralId = null;
                	portal = null;
                }
                break;

            default:
                // do nothing
                break;
        }
        // Returns true for every event, whatever element was seen.
        return true;
    }

    /**
     * InflightPolicyManager implements this by mapping each authMethod to its AuthService, so a
     * later Service with the same authMethod replaces the earlier one.
     */
    public interface AuthServiceListener
    {
        public void updateAuthService(String authMethod, AuthService authService);
    }
}
