/*
 * Builds the outcome of an authorization reply from its XML: processXml looks only at end tags and
 * copies the text of result, action, profile/profileId, profile/pin and reason into fields that
 * the getters and toString expose.
 */
package com.sollevel.data;

import com.sollevel.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the information in the authorization response.
 */
public class AuthorizationResponse extends XmlConfigParser
{
    private final String[] resultPath = {"authorizationResponse", "result"};    
    private final String[] actionPath = {"authorizationResponse", "action"};
    private final String[] profileIdPath = {"authorizationResponse", "profile", "profileId"};
    private final String[] pinPath = {"authorizationResponse", "profile", "pin"};
    private final String[] reasonPath = {"authorizationResponse", "reason"};

    /**
     * Starts false and is only ever set to true, so a reply without a result element, or with
     * result text other than Authorized, reads as rejected.
     */
    private boolean authorized = false;
    private String profileId = "";
    private String pin = "";
    private String reason = null;  
    private String action = null;
    
    public String getAction() 
    {
    	return action;
    }

    public String getPin() 
    {
		return pin;
	}

	public String getProfileId()
    {
    	return profileId;
    }

    public boolean isAuthorized()
    {
    	return authorized;
    }

    /**
     * Re-uses the base class' XML parsing function and adds support for
     * getting parsing the authorization response.
     */
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
    {
        int eventType = xpp.getEventType();     
                
        if(eventType == XmlPullParser.END_TAG)
		{
			if(isCurrentPath(resultPath))
			{
			    // The comparison ignores case, so AUTHORIZED also counts.
			    if(getText().equalsIgnoreCase("Authorized")) {
			        authorized = true;
			    }
			} else if(isCurrentPath(actionPath))
			{
			    action = getText();
			} else if(isCurrentPath(profileIdPath))
			{
				profileId = getText();
			} else if(isCurrentPath(pinPath))
			{
				pin = getText();
			} else if(isCurrentPath(reasonPath))
			{
				reason = getText();
			}
		}	
                
        return true;
    }

	@Override
	public String toString() {
		// The pin is never printed, only whether it is empty, so this string does not reveal the
		// pin; reason appears here although no getter returns it.
		return new StringBuffer().append("AuthorizationResponse [")
		.append("\n action\t= ").append(action)
		.append("\n reason\t= ").append(reason)
		.append("\n result\t= ").append(authorized ? "Authorized" : "Rejected")
		.append("\n profileid\t= ").append(profileId)
		.append("\n pin\t\t= ").append(StringUtils.isNullOrEmpty(pin)? "empty":"not empty")
		.append("\n]").toString();
	}

}
