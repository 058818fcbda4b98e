/*
 * Walks contact information XML with a pull parser, matching each event against fixed element
 * paths under ContactInformation/ContactDisplayInfo. On the start tag of ContactDisplayInfo it
 * reads the display attribute. On end tags it reads the inherited text for the Name, Company,
 * Email, Phone, URL and Other children.
 */
package com.sollevel.data;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for the contact information XML.
 */

public class ContactInfoParser extends XmlConfigParser
{
    /**
     * Paths list element names from the root down; each child path extends this one by a single
     * name.
     */
    private final String contactInfoPath[] =
    {
            "ContactInformation", "ContactDisplayInfo"
    };
    private final String namePath[] =
    {
            "ContactInformation", "ContactDisplayInfo", "Name"
    };
    private final String companyPath[] =
    {
            "ContactInformation", "ContactDisplayInfo", "Company"
    };
    private final String emailPath[] =
    {
            "ContactInformation", "ContactDisplayInfo", "Email"
    };
    private final String phonePath[] =
    {
            "ContactInformation", "ContactDisplayInfo", "Phone"
    };
    private final String urlPath[] =
    {
            "ContactInformation", "ContactDisplayInfo", "URL"
    };
    private final String otherPath[] =
    {
            "ContactInformation", "ContactDisplayInfo", "Other"
    };

    private String getAttributeValue(XmlPullParser xmlParser, String name)
    {
    	// A null namespace looks the attribute up by bare name; XmlPullParser returns null when it
    	// is absent.
    	return xmlParser.getAttributeValue(null, name);
    }
    
	@Override
	protected  boolean processXml(XmlPullParser xmlParser)
			throws XmlPullParserException {
    	int ev = xmlParser.getEventType();
    	switch (ev)
    	{
    	case XmlPullParser.START_TAG:
    		if (isCurrentPath(contactInfoPath))
    		{
    			String display = getAttributeValue(xmlParser, "display");
    		}
    		break;
    	// Child values are read at END_TAG, when the element's character content has already
    	// passed through the parser.
    	case XmlPullParser.END_TAG:
            // The six checks are separate ifs rather than else-ifs, so each one is tested on every
            // end tag.
            if (isCurrentPath(namePath))
            {
                String name = this.getText();
            }
            if (isCurrentPath(companyPath))
            {
                String company = this.getText();
            }
            if (isCurrentPath(emailPath))
            {
                String email = this.getText();
            }
            if (isCurrentPath(phonePath))
            {
                String phone = this.getText();
            }
            if (isCurrentPath(urlPath))
            {
                String url = this.getText();
            }
            if (isCurrentPath(otherPath))
            {
                String other = this.getText();
            }
            break;
    	}
		// Returns true whatever the event type.
		return true;
	}

    public void setContactInfoAvailable(boolean available)
    {
   
    }

  
}
