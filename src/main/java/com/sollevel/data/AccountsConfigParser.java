/*
 * Reads the accounts policy XML into plain settings: processXml handles one parser event per call,
 * matches the element path against the fixed path arrays through isCurrentPath, and writes the
 * matching field. Start tags supply attribute data, namely the resource references for display
 * texts, the Domain marker and the ACA flag. End tags supply element text: prefix, defaults,
 * domain values, modify flags and auth format. Fields start with built-in defaults, so an element
 * missing from the file leaves its default, and setUpAutoAssignedAccounts fills part of the same
 * state without any XML.
 */
package com.sollevel.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.sollevel.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This is a parse class for accounts configuration file.
 */
public class AccountsConfigParser extends XmlConfigParser {

	/**
	 * Public name of the policy file this parser reads, built from base name Accounts and
	 * extension XML.
	 */
	public static final PolicyFileName configFile = new PolicyFileName("Accounts", "XML");
	
	private final String[] accountPath = {"Accounts", "Account"};
	private final String[] displayTextPath = {"Accounts", "Account", "DisplayText"};
    private final String[] descriptionPath = {"Accounts", "Account", "Description"};	
	private final String[] showPath = {"Accounts", "Account", "Attributes", "Prefix", "Display", "Show"};
	private final String[] allowModifyPath = {"Accounts", "Account", "Attributes", "Prefix", "Display", "AllowModify"};
	private final String[] prefixDisplayTextPath = {"Accounts", "Account", "Attributes", "Prefix", "Display", "DisplayText"};
    private final String[] prefixDefaultPath = {"Accounts", "Account", "Attributes", "Prefix", "DefaultValue"};
    private final String[] usernameDefaultPath = {"Accounts", "Account", "Attributes", "Username", "DefaultValue"};
    private final String[] passwordDefaultPath = {"Accounts", "Account", "Attributes", "Password", "DefaultValue"};
    /**
     * Domain is matched on its start tag only to record that the element exists; its values and
     * display flags come from the longer paths below it.
     */
    private final String[] domainPath = {"Accounts", "Account", "Attributes", "Domain"};
    private final String[] domainValuePath = {"Accounts", "Account", "Attributes", "Domain", "List", "Value"};
	private final String[] domainShowPath = {"Accounts", "Account", "Attributes", "Domain", "Display", "Show"};
    private final String[] authFormatPath = {"Accounts", "Account", "Attributes", "AuthFormat"};
    private final String[] usernameAllowModifyPath = {"Accounts", "Account", "Attributes", "Username", "Display", "AllowModify"};
    private final String[] domainAllowModifyPath = {"Accounts", "Account", "Attributes", "Domain", "Display", "AllowModify"};
    private final String[] passwordAllowModifyPath = {"Accounts", "Account", "Attributes", "Password", "Display", "AllowModify"};
    private final String[] passwordEditCachePath = {"Accounts", "Account", "Attributes", "Password", "Cache", "AllowEditCache"};

    private final String[] usernameDisplayTextPath = {"Accounts", "Account", "Attributes", "Username", "Display", "DisplayText"};
    private final String[] domainDisplayTextPath = {"Accounts", "Account", "Attributes", "Domain", "Display", "DisplayText"};
    private final String[] passwordDisplayTextPath = {"Accounts", "Account", "Attributes", "Password", "Display", "DisplayText"};
    private final String[] preAuthPath = {"Accounts", "PreAuthValidation"};
    private final String[] acaPath = {"Accounts",  "ACA"};

    /**
     * Stays empty until a Prefix/DefaultValue end tag or setUpAutoAssignedAccounts sets it.
     */
    private String prefix = "";
    /**
     * Each Domain/List/Value text is appended in document order and nothing here clears the list,
     * so parsing into the same instance twice repeats entries.
     */
    private ArrayList<String> domainList = new ArrayList<String>();
    /**
     * Visibility and modify flags default to true and prefixModifiable to false, so a file without
     * the matching Display element keeps these values.
     */
    private boolean domainVisible = true;
    private boolean usernameModifiable = true;
    private boolean domainModifiable = true;
    private boolean passwordModifiable = true;

    private boolean prefixModifiable = false;
    private boolean cacheEditable = true;
    /**
     * The useDefault flags are set at a DisplayText start tag and read again at the same element's
     * end tag to skip text handling, so each carries state only within one DisplayText element.
     */
    private boolean useDefaultUsername = false;
    private boolean useDefaultPassword = false;
    private boolean useDefaultDomain = false;
    private String usernameDefault = "";
    private String passwordDefault = "";
    /**
     * Used when no AuthFormat element is present; the AuthFormat text, or the authFormat argument
     * of setUpAutoAssignedAccounts, replaces it whole.
     */
    private String authFormat = "%a%u@%d";
   private String resourceFileName="";
   /**
    * Becomes true as soon as a Domain start tag is seen, even when the Domain element holds no
    * values.
    */
   private boolean domainConfigured = false;
    private boolean preAuthEnabled = false;
    private boolean acaEnabled = false;
   String resourceValue ;

    /**
     * Keyed by Username, Domain, Password, Description or Prefix; a later element of the same kind
     * replaces the earlier entry, so with several Account elements the last one wins.
     */
    Map<String, ResourceInfo> resourceReferences = new HashMap<String, ResourceInfo>();

	public boolean allowEditCache()
	{
	    return cacheEditable; 
	}	
	public boolean allowModifyDomain()
	{
	    return domainModifiable;
	}
	public boolean allowModifyPassword()
	{
	    return passwordModifiable; 
	}
	public boolean allowModifyPrefix()
	{
		return prefixModifiable;
	}
	public boolean allowModifyUsername()
	{
	    return usernameModifiable; 
	}
	public String getAuthFormat()
	{
		return authFormat;
	}
	/**
	 * Returns the live list, not a copy, so changes made by the caller show up in this parser.
	 */
	public ArrayList<String> getDomainList()
	{
		return domainList;
	}	
	public boolean getIsAcaEnabled()
    {
        return acaEnabled;
    }
    public boolean getIsPreAuthValidationEnabled()
    {
        return preAuthEnabled;
    }    
	public String getPrefix()
	{
		return prefix;
	}
    public String getResourceFilename()
    {
        return resourceFileName;
    }

	public boolean isDomainConfigured()
	{
		return domainConfigured;
	}
	public String passwordDefaultValue()
	{
	  return passwordDefault;
	}
    /**
     * Re-uses the base class' XML parsing function and adds support for
     * getting configuration settings stored in Accounts.XML file.
     */
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
    {
        // Only START_TAG and END_TAG are handled; other event types pass through the switch
        // untouched, and the method returns true in every case.
        int eventType = xpp.getEventType();

        // process the various pieces of data
        switch (eventType)
        {
            case XmlPullParser.START_TAG:

                //Set the display text found in string resources
                if(isCurrentPath(usernameDisplayTextPath))
                {
                    // The result is kept so that the end tag of this DisplayText can skip reading
                    // text when the default resource is in use.
                    useDefaultUsername = useDefaultResourceValue(xpp);

                    ResourceInfo ri = new ResourceInfo();
                    // A missing ResourceID or ResourceFile attribute comes back as null from
                    // XmlPullParser and is passed to the setter as is.
                    ri.setResourceId(resourceValue = getAttributeValue(xpp, "ResourceID"));
                    ri.setResourceFileName(resourceValue = getAttributeValue(xpp,"ResourceFile"));
                    // Only the username display text updates resourceFileName; the other display
                    // texts keep their file only in their own ResourceInfo.
                    resourceFileName = resourceValue;
                    resourceReferences.put("Username", ri);

                } else if(isCurrentPath(domainDisplayTextPath))
                {

                    useDefaultDomain = useDefaultResourceValue(xpp);

                    ResourceInfo ri = new ResourceInfo();
                    ri.setResourceId(resourceValue = getAttributeValue(xpp, "ResourceID"));
                    ri.setResourceFileName(resourceValue = getAttributeValue(xpp,"ResourceFile"));
                    resourceReferences.put("Domain", ri);

                } else if(isCurrentPath(passwordDisplayTextPath))
                {

                    useDefaultPassword = useDefaultResourceValue(xpp);

                    ResourceInfo ri = new ResourceInfo();
                    ri.setResourceId(resourceValue = getAttributeValue(xpp, "ResourceID"));
                    ri.setResourceFileName(resourceValue = getAttributeValue(xpp,"ResourceFile"));
                    resourceReferences.put("Password", ri);
                }else if(isCurrentPath(accountPath))
                {
                    getAttributeValue(xpp, "Name");
                }
                else if(isCurrentPath(descriptionPath))
                {
                    ResourceInfo ri = new ResourceInfo();
                    ri.setResourceId(resourceValue = getAttributeValue(xpp, "ResourceID"));
                    ri.setResourceFileName(resourceValue = getAttributeValue(xpp,"ResourceFile"));
                    resourceReferences.put("Description", ri);
                }
                else if(isCurrentPath(domainPath))
                {
                     domainConfigured = true;
                }
                else if(isCurrentPath(prefixDisplayTextPath))
                {
                    // The prefix branch keeps no flag from useDefaultResourceValue, so its end tag
                    // below always reaches getText.
                    useDefaultResourceValue(xpp);

                    ResourceInfo ri = new ResourceInfo();
                    ri.setResourceId(resourceValue = getAttributeValue(xpp, "ResourceID"));
                    ri.setResourceFileName(resourceValue = getAttributeValue(xpp,"ResourceFile"));
                    resourceReferences.put("Prefix", ri);
                }
                else if(isCurrentPath(acaPath))
                {
                	// Only an Enabled value equal to yes, ignoring case, switches ACA on; any
                	// other value leaves acaEnabled as it was, so this branch never turns it off.
                	if(StringUtils.null2Empty(getAttributeValue(xpp, "Enabled")).equalsIgnoreCase("yes"))
                        acaEnabled = true;
                }
                    break;

            case XmlPullParser.END_TAG:

                if(isCurrentPath(prefixDefaultPath))
			    {
			        prefix = getText();
			    }
                else if(isCurrentPath(domainValuePath))
                {
                    // Example: Value elements a then b under Domain/List give domainList [a, b].
                    domainList.add(getText());
                }
			    else if(isCurrentPath(domainShowPath))
                {
			    	domainVisible = getBoolean();
                } 
                else if(isCurrentPath(usernameAllowModifyPath))
                {
			    	usernameModifiable = getBoolean();
                } 
                else if(isCurrentPath(domainAllowModifyPath))
                {
			    	domainModifiable = getBoolean();
                }
				else if(isCurrentPath(passwordAllowModifyPath))
				{
					passwordModifiable = getBoolean();
				}
                else if(isCurrentPath(showPath))
                {
                    getBoolean();
                }
                else if(isCurrentPath(allowModifyPath))
                {
                    prefixModifiable = getBoolean();
                }
                else if(isCurrentPath(prefixDisplayTextPath))
                {
                    getText();
                }
                else if(isCurrentPath(usernameDefaultPath))
                {
                    usernameDefault = getText();                    
                }
                else if(isCurrentPath(passwordDefaultPath))
                {
                    passwordDefault = getText();                                        
                }
                else if(isCurrentPath(usernameDisplayTextPath))
                {
                    // This break leaves the whole switch, so the method goes straight to return
                    // true when the default resource is used.
                    if(useDefaultUsername) // no work if using default resource id
                        break;

                    getText();
                   
                } else if(isCurrentPath(domainDisplayTextPath))
                {
                    if(useDefaultDomain)
                        break;

                    getText();
                    
                } else if(isCurrentPath(passwordDisplayTextPath))
                {
                    if(useDefaultPassword)
                        break;

                    getText();
                   
                }  else if(isCurrentPath(passwordEditCachePath))
                {
                        cacheEditable = getBoolean();

                } else if(isCurrentPath(authFormatPath)) {
                    authFormat = getText();
                }
                // account display text and description
                else if(isCurrentPath(displayTextPath) || isCurrentPath(descriptionPath))
                {
                	getText();
                }
                else if(isCurrentPath(preAuthPath))
                {
                    preAuthEnabled = false;
                        preAuthEnabled = getBoolean();
                }
                break;
        }
        return true;
    }

    private String getAttributeValue(XmlPullParser xml, String attributeName)
    {
        // A null namespace looks the attribute up by name alone; XmlPullParser returns null when
        // the attribute is absent.
        return xml.getAttributeValue(null, attributeName);
    }

    /**
     * Sets the account data manually.
     * @param allowModifyPrefix indicates is prefix is modifable
     * @param prefix the prefix to set
     * @param isDomainConfigured indicates is domain configured
     * @param enableAca indicates is aca enabled
     * @param enablePreauth indicates is pre-auth enabled
     * @param authFormat the format to set the  username
     * @param resourceFileName - the filename where resources are located
     */
    public void setUpAutoAssignedAccounts(boolean allowModifyPrefix, String prefix, boolean isDomainConfigured, boolean enableAca, boolean enablePreauth, String authFormat, String resourceFileName) {
        // Overwrites these seven fields, whatever an earlier parse set; domainList, the username,
        // domain and password modify flags, domain visibility, cache flag, defaults and
        // resourceReferences keep their current values.
        domainConfigured = isDomainConfigured;
        this.prefix = prefix;
        prefixModifiable = allowModifyPrefix;
        acaEnabled = enableAca;
        preAuthEnabled = enablePreauth;
        this.authFormat = authFormat;
        this.resourceFileName = resourceFileName;
    }

    public boolean showDomain()
	{
		return domainVisible;
	}


	
	public String usernameDefaultValue()
	{
	  return usernameDefault;
	}
}
